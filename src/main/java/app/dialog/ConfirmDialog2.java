/*
 * Shows a modal two-button confirmation with a title, reports the chosen button to a
 * DialogCallback, and then closes. BaseDialog receives the style and layout. initWindow sizes the
 * window to its content and lets back or an outside tap cancel it. initViews binds the title, both
 * buttons and their labels. pendingId is passed to the callback from either button and is cleared
 * whenever dismiss runs.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.metalwareplus.elock.R;

public class ConfirmDialog2 extends BaseDialog implements View.OnClickListener {

    public TextView titleText;
    public TextView confirmText;
    public TextView cancelText;
    public Integer pendingId;

    public View confirmButton;
    public View cancelButton;

    public ConfirmDialog2(Context context, DialogCallback callback) {
        super(context, R.style.LoadingDialog, R.layout.dialog_a_confirm);
        this.callback = callback;
    }

    @Override
    public void initWindow() {
        // Back and outside taps close the dialog without going through onClick, so neither
        // callback method runs on that path.
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    @Override
    public void initViews() {
        titleText = findViewById(R.id.textTitle);
        confirmButton = findViewById(R.id.btnConfirm);
        cancelButton = findViewById(R.id.btnCancel);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        confirmText = findViewById(R.id.textConfirm);
        cancelText = findViewById(R.id.textCancel);
        confirmText.setText(R.string.directionLeft);
        cancelText.setText(R.string.directionRight);
    }

    public void showMessage(int messageId, Integer id) {
        pendingId = null;
        // messageId is a string resource, so the int overload of setText looks the text up.
        titleText.setText(messageId);
        super.show();
    }

    @Override
    public void dismiss() {
        pendingId = null;
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnConfirm:
                // The callback runs before dismiss because dismiss clears pendingId, which the
                // callback must still receive.
                if (callback != null) {
                    callback.onConfirm(pendingId, null);
                }
                dismiss();
                break;
            case R.id.btnCancel:
                if (callback != null) {
                    callback.onCancel(pendingId);
                }
                dismiss();
                break;
        }
    }

    @Override
    public void show() {
        pendingId = null;
        // A plain show blanks out any title left over from an earlier showMessage.
        titleText.setText("");
        super.show();
    }

}
