/*
 * Contract that screens implement so shared code can reach their presenter, activity, context,
 * navigation, toasts, closing and slide-to-close setting through one type. getHostActivity
 * defaults to getActivity.
 */
package app.base.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.base.helper.ActivityPresenter;

public interface ActivityHost {

    ActivityPresenter getPresenter();

    Activity getActivity();

    default Activity getHostActivity() {
        return getActivity();
    }

    Context getContext();

    void startActivity(Intent i, Class<?> cls);

    void startActivityForResult2(Intent i, Class<?> cls, Integer requestCode);

    void showToast(int resId);

    void finish2();

    boolean isSlideCloseEnabled();
}
