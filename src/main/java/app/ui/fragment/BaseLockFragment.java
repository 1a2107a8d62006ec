/*
 * Base fragment for lock screens that also serves as an ActivityHost by handing each host call to
 * its attached activity, cast to ActivityHost. A host activity that doesn't implement ActivityHost
 * causes a ClassCastException, and a detached fragment hits a NullPointerException. initView sets
 * the fragment up in one fixed order: it stores the context and root view, then runs listeners,
 * view model, data and the remaining setup.
 */
package app.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.base.helper.ActivityPresenter;
import app.base.ui.activity.ActivityHost;

import com.drasalin.elock.main.app.MyBaseApplication;

public abstract class BaseLockFragment extends Fragment implements ActivityHost {

    public View rootView;
    public Context activity;

    protected abstract void initListener();

    protected abstract void initViewModel();

    protected abstract void initData();

    protected abstract void initOthers();

    /**
     * The fields are set before the hooks run, so subclasses may call findView and use activity
     * inside any of them.
     */
    public void initView(Activity activity, View rootView) {
        this.activity = activity;
        this.rootView = rootView;

        initListener();
        initViewModel();
        initData();
        initOthers();
    }

    /**
     * rootView is null until initView runs.
     */
    public final View findView(int resId) {
        return rootView.findViewById(resId);
    }

    /**
     * Looks strings up through MyBaseApplication.instance rather than through the fragment's own
     * context.
     */
    public String getStringRes(int msgId) {
        return MyBaseApplication.instance.getString(msgId);
    }

    // The host calls below are forwarded to the activity this fragment is attached to.
    @Override
    public void showToast(int resId) {
        ((ActivityHost) getActivity()).showToast(resId);
    }

    /**
     * Only shows the resource as a toast; no activity result is set.
     */
    public void setResultCode(int resId) {
        showToast(resId);
    }

    public void showMessage(int resId) {
        showToast(resId);
    }

    @Override
    public void startActivity(Intent intent, Class targetClass) {
        ((ActivityHost) getActivity()).startActivity(intent, targetClass);
    }

    @Override
    public void startActivityForResult2(Intent intent, Class targetClass, Integer requestCode) {
        ((ActivityHost) getActivity()).startActivityForResult2(intent, targetClass, requestCode);
    }

    @Override
    public ActivityPresenter getPresenter() {
        return ((ActivityHost) getActivity()).getPresenter();
    }

    @Override
    public void finish2() {
        ((ActivityHost) getActivity()).finish2();
    }

    @Override
    public boolean isSlideCloseEnabled() {
        return ((ActivityHost) getActivity()).isSlideCloseEnabled();
    }

    /**
     * Returns whatever the host reports, not getActivity() itself.
     */
    @Override
    public Activity getHostActivity() {
        return ((ActivityHost) getActivity()).getHostActivity();
    }
}
