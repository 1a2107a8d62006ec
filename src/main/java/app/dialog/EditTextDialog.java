/*
 * Single-line text prompt with a title, an input box and two buttons. Confirm passes the caller's
 * tag and the typed text as a String to onConfirm, cancel passes the tag to onCancel, and both
 * then close the dialog and clear the tag. setInput prefills text and hint; show and the showWith
 * methods don't touch the input, so earlier text remains until setInput is called again.
 */
package app.dialog;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.metalwareplus.elock.R;

public class EditTextDialog extends BaseDialog implements View.OnClickListener {

    public TextView titleView;
    public EditText inputView;
    public View confirmButton;
    public View cancelButton;
    public Integer tag;

    public EditTextDialog(Context context, DialogCallback callback) {
        super(context, R.style.LoadingDialog, R.layout.dialog_a_confirm_edit);
        this.callback = callback;
    }

    @Override
    public void initWindow() {
        // Only the buttons can close it; back and outside touches are ignored.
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
        inputView = findViewById(R.id.editText);
        confirmButton = findViewById(R.id.btnConfirm);
        cancelButton = findViewById(R.id.btnCancel);

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        inputView.setText("");
        inputView.setHint("");
        inputView.setInputType(InputType.TYPE_CLASS_TEXT);
    }

    public void showWithTitleId(int resId, Integer tag) {
        this.tag = tag;
        titleView.setText(resId);
        // Dialog.show is called directly so this class's show() doesn't wipe the tag and title.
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

    public void setInput(String input, String hint) {
        // Null becomes an empty box; the input type is reset to plain text each time.
        inputView.setText(input == null ? "" : input);
        inputView.setHint(hint);
        inputView.setInputType(InputType.TYPE_CLASS_TEXT);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnConfirm:
                if (callback != null)
                    callback.onConfirm(tag, inputView.getText().toString());
                break;

            case R.id.btnCancel:
                if (callback != null)
                    callback.onCancel(tag);
                break;

            default:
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
