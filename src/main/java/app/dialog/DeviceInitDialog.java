/*
 * Shows a non-cancelable progress dialog for a multi-step device setup, and the caller decides
 * when its confirm button may close it. setConfirmEnabled stores an enabled flag in the button's
 * tag and switches the label between an OK text and a please-wait text. onClick reads that tag
 * back and, only when it is true, calls the callback and dismisses. initViews binds the tick view
 * and the per-step progress bars and icons, which stay public so the caller can drive them
 * directly.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.base.widgets.finish.TickView;
import com.metalwareplus.elock.R;

public class DeviceInitDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Holds a tick state and four step results, each starting at -1 until the caller sets it.
     */
    public static class DeviceInitState {
        public int tickState = -1;
        public int stepOneResult = -1;
        public int stepTwoResult = -1;
        public int stepThreeResult = -1;
        public int stepFourResult = -1;
    }

    public TextView confirmButton;
    public TickView tickView;
    public TextView statusText;

    public View layoutStep3;
    public View layoutStep4;
    public ProgressBar progressStep1;
    public ProgressBar progressStep2;
    public ProgressBar progressStep21;
    public ProgressBar progressStep3;
    public ProgressBar progressStep4;
    public ImageView iconStep1;
    public ImageView iconStep2;
    public ImageView iconStep21;
    public ImageView iconStep3;
    public ImageView iconStep4;

    public int currentStep = 1;

    public DeviceInitDialog(Context context, DialogCallback callback) {
        super(context, R.style.LoadingDialog2, R.layout.dialog_device_init);
        this.callback = callback;
    }

    @Override
    public void initWindow() {
        // Back and outside taps are both disabled, so the confirm button is the user's only way to
        // close the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    @Override
    public void initViews() {
        tickView = findViewById(R.id.mTickView);
        statusText = findViewById(R.id.textStep21);
        layoutStep3 = findViewById(R.id.layoutStep3);
        layoutStep4 = findViewById(R.id.layoutStep4);
        iconStep1 = findViewById(R.id.viewStep1);
        iconStep2 = findViewById(R.id.viewStep2);
        iconStep21 = findViewById(R.id.viewStep21);
        iconStep3 = findViewById(R.id.viewStep3);
        iconStep4 = findViewById(R.id.viewStep4);
        progressStep1 = findViewById(R.id.progressStep1);
        progressStep2 = findViewById(R.id.progressStep2);
        progressStep21 = findViewById(R.id.progressStep21);
        progressStep3 = findViewById(R.id.progressStep3);
        progressStep4 = findViewById(R.id.progressStep4);
        confirmButton = findViewById(R.id.btnConfirm);
        confirmButton.setOnClickListener(this);
    }

    public void setConfirmEnabled(boolean enabled) {
        // The tag acts as the enabled flag. The button stays clickable, and onClick checks the tag
        // instead.
        confirmButton.setTag(enabled);
        confirmButton.setText(enabled ? R.string.ok : R.string.pleaseWait);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnConfirm:
                // The tag is unboxed to a boolean here, so setConfirmEnabled must run before the
                // button can be tapped. While the tag holds false, a tap does nothing.
                if ((Boolean) confirmButton.getTag()) {
                    if (callback != null) {
                        callback.onConfirm(null, null);
                    }
                    dismiss();
                }
                break;
        }
    }


}
