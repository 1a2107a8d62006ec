/*
 * One-button notice showing a title; pressing the button passes the caller's tag to onConfirm with
 * no value and closes the dialog, which clears the tag. showWithTitle and showWithTitleId set tag
 * and title before showing, while plain show blanks both.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.metalwareplus.elock.R;

public class TipDialog extends BaseDialog implements View.OnClickListener {

    public TextView titleView;
    public View confirmButton;
    public Integer tag;

    public TipDialog(Context context, DialogCallback callback) {
        super(context, R.style.LoadingDialog, R.layout.dialog_a_tip);
        this.callback = callback;
    }

    @Override
    public void initWindow() {
        // Back closes the dialog without reaching the callback; outside touches are ignored.
        setCancelable(true);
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

        confirmButton.setOnClickListener(this);
    }

    public void showWithTitleId(int resId, Integer tag) {
        this.tag = tag;
        titleView.setText(resId);
        // Dialog.show is called directly, bypassing the override that would clear the tag and
        // title.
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

                // Dismiss sits inside the case, so clicks from other views leave it open.
                this.dismiss();
                break;
        }
    }

    @Override
    public void show() {
        tag = null;
        titleView.setText("");
        super.show();
    }
}
