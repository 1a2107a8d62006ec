/*
 * Number picker dialog with a title. showWithTitleAndValue sets the tag, title and starting value;
 * confirm returns the chosen value with the tag, while cancel returns just the tag. Either button
 * closes it, and the tag is reset on the next plain show rather than on dismiss, since dismiss
 * isn't overridden here.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.metalwareplus.elock.R;

public class TextPickerDialog extends BaseDialog implements View.OnClickListener {

    public TextView titleView;
    public NumberPicker numberPicker;
    public View confirmButton;
    public View cancelButton;
    public Integer tag;

    public TextPickerDialog(Context context, DialogCallback callback) {
        super(context, R.style.LoadingDialog, R.layout.dialog_a_text_picker);

        this.callback = callback;
    }

    @Override
    public void initWindow() {
        // Only the buttons close it.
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
        TextView textUnit = findViewById(R.id.textUnit);
        numberPicker = findViewById(R.id.numberPicker);
        cancelButton = findViewById(R.id.btnCancel);
        confirmButton = findViewById(R.id.btnConfirm);

        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    public void showWithTitleAndValue(String title, Integer tag, int value) {
        this.tag = tag;
        titleView.setText(title);
        numberPicker.setValue(value);
        // Dialog.show is used directly so this class's show() doesn't clear what was just set.
        super.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnConfirm:
                if (callback != null)
                    callback.onConfirm(tag, numberPicker.getValue());
                break;

            case R.id.btnCancel:
                if (callback != null)
                    callback.onCancel(tag);
                break;

            default:
                return;
        }

        dismiss();
    }

    @Override
    public void show() {
        tag = null;
        titleView.setText("");
        super.show();
    }
}
