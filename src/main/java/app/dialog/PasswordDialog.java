/*
 * Six-digit PIN entry: a hidden EditText holds the digits while six digit views show one mark per
 * typed character. Tapping the edit area focuses the input and raises the keyboard. Confirm hands
 * the text to the callback with a null tag and closes the dialog only at full length; cancel
 * reports a null tag and closes. Each show clears the input.
 */
package app.dialog;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import app.base.util.AppUtils;

import com.metalwareplus.elock.R;

import java.util.ArrayList;
import java.util.List;

public class PasswordDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Compared with the input length on confirm. Its initializer runs after initViews, so a value
     * set there would be lost.
     */
    public int maxLength = 6;
    public List<View> digitViews;
    public List<View> boxViews;
    public TextView lengthHint;
    public EditText passwordInput;
    public View digit1;
    public View digit2;
    public View digit3;
    public View digit4;
    public View digit5;
    public View digit6;

    public PasswordDialog(Context context, DialogCallback callback) {
        super(context, R.style.LoadingDialog, R.layout.dialog_a_num_password);
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnConfirm:
                // A full-length entry closes the dialog, but the callback runs either way, so a
                // short entry still reaches onConfirm while the dialog stays open.
                if (passwordInput.getText().toString().length() == maxLength)
                    super.dismiss();

                if(callback != null)
                    callback.onConfirm(null, passwordInput.getText().toString());
                break;

            case R.id.btnCancel:
                if(callback != null)
                    callback.onCancel(null);
                super.dismiss();
                break;

            case R.id.viewEdit:
                // Focuses the hidden input first, then asks AppUtils to show the keyboard with a
                // delay of 300.
                AppUtils.focusEditText(passwordInput);
                AppUtils.showKeyboardDelayed(context, 300);
                break;
        }
    }

    @Override
    public void initWindow() {
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Zero decor padding lets the wrapped content reach the window edges.
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        getWindow().setAttributes(lp);
        getWindow().setGravity(Gravity.CENTER);
    }

    @Override
    public void initViews() {
        // 密码模块的初始化
        lengthHint = findViewById(R.id.passwordNoti);
        passwordInput = findViewById(R.id.editPassword);
        // 密码字符框
        digit1 = findViewById(R.id.viewNum1);
        digit2 = findViewById(R.id.viewNum2);
        digit3 = findViewById(R.id.viewNum3);
        digit4 = findViewById(R.id.viewNum4);
        digit5 = findViewById(R.id.viewNum5);
        digit6 = findViewById(R.id.viewNum6);

        // 写入tag
        digit1.setTag(1);
        digit2.setTag(2);
        digit3.setTag(3);
        digit4.setTag(4);
        digit5.setTag(5);
        digit6.setTag(6);

        digitViews = new ArrayList<>();
        boxViews = new ArrayList<>();
        digitViews.add(digit1);
        digitViews.add(digit2);
        digitViews.add(digit3);
        digitViews.add(digit4);
        digitViews.add(digit5);
        digitViews.add(digit6);

        boxViews.add(findViewById(R.id.view1));
        boxViews.add(findViewById(R.id.view2));
        boxViews.add(findViewById(R.id.view3));
        boxViews.add(findViewById(R.id.view4));
        boxViews.add(findViewById(R.id.view5));
        boxViews.add(findViewById(R.id.view6));

        // 密码框改变时触发
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                for (View digitView: digitViews) {
                    // Mark i shows when i is at most the text length, e.g. "123" shows marks 1 to
                    // 3 and hides 4 to 6; the Integer tag is unboxed for the comparison.
                    digitView.setVisibility((int)digitView.getTag() <= text.length() ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });

        findViewById(R.id.viewEdit).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);
        findViewById(R.id.btnConfirm).setOnClickListener(this);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void show() {
        super.show();
        // Cleared after showing, which fires afterTextChanged and hides all six marks.
        passwordInput.setText("");
    }
}
