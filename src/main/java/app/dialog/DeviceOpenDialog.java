/*
 * Shows a non-cancelable checklist for opening a device. Each step has a spinner that is replaced
 * by a pass or fail icon, and a tick view shows the overall outcome. The caller fills a
 * DeviceOpenState and passes it to applyState, which sets every spinner, icon and the tick index
 * from it and then shows the dialog. currentStage decides whether the step 2 and 2.1 rows appear
 * at all. The text setters append details, such as a battery reading, to base strings. The confirm
 * button, gated by its tag through setConfirmEnabled, is the user's only way to close the dialog.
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

public class DeviceOpenDialog extends BaseDialog implements View.OnClickListener {

    /**
     * As applyState reads them, each result uses -1 for still running, 0 for failed and any other
     * value for passed. tickState selects the tick view's index.
     */
    public static class DeviceOpenState {
        public int tickState = -1;
        public int stepZeroResult = -1;
        public int stepOneResult = -1;
        public int stepTwoResult = -1;
        public int stepTwoOneResult = -1;
        public int stepThreeResult = -1;
    }

    public TextView confirmButton;
    public TickView tickView;

    public TextView stepZeroText;
    public TextView stepTwoText;
    public TextView stepTwoOneText;
    public ProgressBar progressStep0;
    public ProgressBar progressStep1;
    public ProgressBar progressStep2;
    public ProgressBar progressStep21;
    public ProgressBar progressStep3;
    public View layoutStep2;
    public View layoutStep21;
    public ImageView iconStep0;
    public ImageView iconStep1;
    public ImageView iconStep2;
    public ImageView iconStep21;
    public ImageView iconStep3;

    /**
     * In applyState, only the value 1 shows the step 2 and 2.1 rows; any other value hides both.
     */
    public int currentStage = 1;

    public DeviceOpenDialog(Context context, DialogCallback callback) {
        super(context, R.style.LoadingDialog2, R.layout.dialog_device_open);
        this.callback = callback;
    }

    @Override
    public void initWindow() {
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
        stepZeroText = (TextView) findViewById(R.id.textStep0);
        stepTwoText = (TextView) findViewById(R.id.textStep2);
        stepTwoOneText = (TextView) findViewById(R.id.textStep21);
        iconStep0 = findViewById(R.id.viewStep0);
        iconStep1 = findViewById(R.id.viewStep1);
        iconStep2 = findViewById(R.id.viewStep2);
        iconStep21 = findViewById(R.id.viewStep21);
        iconStep3 = findViewById(R.id.viewStep3);
        progressStep0 = findViewById(R.id.progressStep0);
        progressStep1 = findViewById(R.id.progressStep1);
        progressStep2 = findViewById(R.id.progressStep2);
        progressStep21 = findViewById(R.id.progressStep21);
        progressStep3 = findViewById(R.id.progressStep3);
        layoutStep2 = findViewById(R.id.layoutStep2);
        layoutStep21 = findViewById(R.id.layoutStep21);
        confirmButton = findViewById(R.id.btnConfirm);
        confirmButton.setOnClickListener(this);
    }

    public void setConfirmEnabled(boolean enabled) {
        // The enabled flag lives in the tag that onClick unboxes, so this must run before the
        // button can be tapped.
        confirmButton.setTag(enabled);
        confirmButton.setText(enabled ? R.string.ok : R.string.pleaseWait);
    }

    public void setStepTwoOneText(String device_Battery) {
        // Appends the battery text after the base string. applyState resets the row to the bare
        // base string while stepTwoOneResult is -1, so call this only once that result is set.
        stepTwoOneText.setText(getContext().getText(R.string.tryGetBatteryFinish)
                + device_Battery
        );
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public void setStepZeroText(String textMsg) {
        stepZeroText.setText(getContext().getText(R.string.findDevice)
                + textMsg
        );
    }

    public void setStepTwoText(String text) {
        stepTwoText.setText(getContext().getText(R.string.tryInitTime)
                + text
        );
    }

    public void applyState(DeviceOpenState state) {
        // A tickState of -1, 0 or 1 selects index 0, 3 or 1. Any other value leaves the tick view
        // as it was.
        if (state.tickState == -1) {
            tickView.setIndex(0);
        }
        if (state.tickState == 0) {
            tickView.setIndex(3);
        }
        if (state.tickState == 1) {
            tickView.setIndex(1);
        }
        if (currentStage == 1) {
            layoutStep2.setVisibility(View.VISIBLE);
            layoutStep21.setVisibility(View.VISIBLE);
            progressStep2.setVisibility(state.stepTwoResult == -1 ? View.VISIBLE : View.GONE);
            progressStep21.setVisibility(state.stepTwoOneResult == -1 ? View.VISIBLE : View.GONE);
            iconStep2.setVisibility(state.stepTwoResult == -1 ? View.GONE : View.VISIBLE);
            iconStep21.setVisibility(state.stepTwoOneResult == -1 ? View.GONE : View.VISIBLE);
            if (state.stepTwoResult != -1) {
                iconStep2.setImageResource(state.stepTwoResult == 0 ? R.drawable.fail : R.drawable.success);
            }
            if (state.stepTwoOneResult != -1) {
                iconStep21.setImageResource(state.stepTwoOneResult == 0 ? R.drawable.fail : R.drawable.success);
            }
            // Rows still pending get their bare base text back, which drops any detail appended
            // earlier. Finished rows keep whatever detail was set on them.
            if (state.stepTwoResult == -1) {
                stepTwoText.setText(getContext().getText(R.string.tryInitTime));
            }
            if (state.stepTwoOneResult == -1) {
                stepTwoOneText.setText(getContext().getText(R.string.tryGetBattery));
            }
        } else {
            layoutStep2.setVisibility(View.GONE);
            layoutStep21.setVisibility(View.GONE);
        }


        // Example: stepZeroResult 1, stepOneResult 0 and stepThreeResult -1 hide spinners 0 and 1.
        // They show a success icon for step 0 and a fail icon for step 1, and leave spinner 3
        // visible with its icon gone.
        progressStep0.setVisibility(state.stepZeroResult == -1 ? View.VISIBLE : View.GONE);
        progressStep1.setVisibility(state.stepOneResult == -1 ? View.VISIBLE : View.GONE);
        progressStep3.setVisibility(state.stepThreeResult == -1 ? View.VISIBLE : View.GONE);
        iconStep0.setVisibility(state.stepZeroResult == -1 ? View.GONE : View.VISIBLE);
        iconStep1.setVisibility(state.stepOneResult == -1 ? View.GONE : View.VISIBLE);
        iconStep3.setVisibility(state.stepThreeResult == -1 ? View.GONE : View.VISIBLE);
        if (state.stepZeroResult != -1) {
            iconStep0.setImageResource(state.stepZeroResult == 0 ? R.drawable.fail : R.drawable.success);
        }
        if (state.stepOneResult != -1) {
            iconStep1.setImageResource(state.stepOneResult == 0 ? R.drawable.fail : R.drawable.success);
        }
        if (state.stepThreeResult != -1) {
            iconStep3.setImageResource(state.stepThreeResult == 0 ? R.drawable.fail : R.drawable.success);
        }
        if (state.stepZeroResult == -1) {
            stepZeroText.setText(getContext().getText(R.string.findDevice));
        }

        // Because applyState ends by showing the dialog, each state update also puts the dialog on
        // screen.
        show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnConfirm:
                // A tap closes the dialog only while the tag is true; otherwise the tap is
                // ignored.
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
