/*
 * Wraps one ProgressDialog for a screen. showLoading sets the message and shows the dialog only
 * when it is not already visible, so repeated calls just change the text; show is the same call.
 * Every closing method here (hide, dismiss, dismissLoading, close and release) ends in the same
 * dismiss.
 */
package app.base.helper;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 页面协助类：加载中对话框
 */
public class ActivityPresenter {

    public ProgressDialog dialog;

    public ActivityPresenter(Context context) {
        dialog = new ProgressDialog(context);
    }

    /**
     * 显示加载框
     *
     * @param msg 提示文字
     */
    public void showLoading(String msg) {
        dialog.setMessage(msg);
        if (!dialog.isShowing())
            dialog.show();
    }

    public void show(String msg) {
        showLoading(msg);
    }

    public void setMessage(String msg) {
        dialog.setMessage(msg);
    }

    /**
     * 隐藏加载框
     */
    public void hideLoading() {
        dialog.dismiss();
    }

    public void hide() {
        hideLoading();
    }

    public void dismiss() {
        hideLoading();
    }

    public void dismissLoading() {
        hideLoading();
    }

    public void close() {
        hideLoading();
    }

    /**
     * 页面结束时释放
     */
    public void release() {
        hideLoading();
    }
}
