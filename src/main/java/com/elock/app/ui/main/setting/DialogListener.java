package com.elock.app.ui.main.setting;

import app.account.SessionManager;
import app.account.model.AccountBean;
import app.dialog.DialogCallback;
import app.net.api.NetworkManager;
import app.util.ActivityUtils;

import com.drasalin.elock.activity.main.sys.Activity_MenuSystemSetting;

/**
 * The security-verify password dialog. The account password typed in is checked by the server
 * as a login of the current account; the answer goes to the page's verifyCallback.
 */
public class DialogListener implements DialogCallback {
    public final Activity_MenuSystemSetting activity;

    public DialogListener(Activity_MenuSystemSetting activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm(Integer tag, Object password) {
        AccountBean user = SessionManager.getCurrentUser();
        activity.pageHelper.showLoading("");
        // e-mail accounts have no phone and log in with area code "1"
        boolean byEmail = ActivityUtils.isEmpty(user.phone);
        NetworkManager.getInstance().sendRequest(activity.verifyCallback, 201,
                byEmail ? "1" : user.countryCode, byEmail ? user.email : user.phone, (String) password);
    }

    @Override
    public void onCancel(Integer tag) {
        // the box goes back to the saved setting
        activity.refreshSecurityCheck();
    }
}
