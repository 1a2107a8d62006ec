/*
 * Yes/no dialog with a title that hands the caller's tag back through the callback when either
 * button is pressed, then closes. The tag is set by the showWith methods and passed to onConfirm
 * with no extra argument or to onCancel. It is cleared on every dismiss and every plain show, so
 * each showing carries its own tag.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.metalwareplus.elock.R;

public class ConfirmDialog extends BaseDialog implements View.OnClickListener {
    public TextView titleView;
    public View confirmButton;
    public View cancelButton;
    public Integer tag;

    public ConfirmDialog(Context context, DialogCallback callback) {
        super(context, R.style.LoadingDialog, R.layout.dialog_a_confirm);
        this.callback = callback;
    }

    @Override
    public void initWindow() {
        // Back key and outside touches can't close it, so every close goes through a button and
        // the callback.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);
    }

    @Override
    public void initViews() {
        titleView = findViewById(R.id.textTitle);
        confirmButton = findViewById(R.id.btnConfirm);
        cancelButton = findViewById(R.id.btnCancel);

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    public void showWithTitleId(int resId, Integer tag) {
        this.tag = tag;
        titleView.setText(resId);
        // Calls Dialog.show directly; going through this class's show() would clear the tag and
        // title just set.
        super.show();
    }

    public void showWithTitle(String title, Integer tag) {
        this.tag = tag;
        titleView.setText(title);
        super.show();
    }

    @Override
    public void dismiss() {
        tag = null;
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnConfirm:
                if (callback != null)
                    callback.onConfirm(tag, null);
                break;

            case R.id.btnCancel:
                if (callback != null)
                    callback.onCancel(tag);
                break;

            default:
                // Clicks from any other view leave the dialog open.
                return;
        }

        this.dismiss();
    }

    @Override
    public void show() {
        tag = null;
        titleView.setText("");
        super.show();
    }
}
