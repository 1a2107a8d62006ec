/*
 * Default handling of API outcomes. ResponseParser and publishRequest call showNetworkError for a
 * null response, handleError for a failed envelope or an exception, and onResult with the parsed
 * object. Errors appear as toasts through the application instance, with server codes turned into
 * string resources by getErrorMessageRes, and two codes also log the user out.
 */
package app.net.api;

import app.base.util.AppUtils;

import com.drasalin.elock.main.app.MyBaseApplication;
import com.metalwareplus.elock.R;

public class ApiResultHandler {

    /**
     * Ignores the request code and always shows the network-error text.
     */
    public void showNetworkError(int code) {
        MyBaseApplication.instance2.showToast(getErrorMessageRes("NET_WORK_ERROR"));
    }

    /**
     * Shows the mapped message first, then logs out for PLEAS_SIGN_IN or GATEWAY_ERROR, so the
     * user gets both the toast and the logout.
     */
    public void handleError(int code, String errMessage) {
        MyBaseApplication.instance2.showToast(getErrorMessageRes(errMessage));
        if ("PLEAS_SIGN_IN".equals(errMessage) || "GATEWAY_ERROR".equals(errMessage)) {
            AppUtils.logout2();
        }
    }

    /**
     * Receives the parsed object, which is null when the envelope had no data or the action has no
     * parser branch; this base version does nothing, so subclasses override it to use the result.
     */
    public void onResult(int code, Object data) {

    }

    /**
     * Maps a server error code to a string resource id, or returns null for a null, empty or
     * unknown code. A null is switched as an empty string because a switch on a null String
     * throws. Codes must match the server text exactly as written here. Several codes share one
     * message: GATEWAY_ERROR uses the network-error text, and both REG_BY_ codes use signInError.
     */
    public static Integer getErrorMessageRes(String errMessage) {
        Integer resId;

        switch (errMessage == null ? "" : errMessage) {
            case "NET_WORK_ERROR":
                resId = R.string.networkError;
                break;
            case "SYS_ERROR":
                resId = R.string.systemError;
                break;
            case "DATA_ENCRYPT_ERROR":
                resId = R.string.dataEncryptError;
                break;
            case "PARAMS_ERROR":
                resId = R.string.paramsError;
                break;
            case "PARAM_TRANSITION_ERROR":
                resId = R.string.paramTransitionError;
                break;
            case "MODIFY_ERROR":
                resId = R.string.modifyFail;
                break;
            case "USERNAME_OR_PASSWORD_ERROR":
                resId = R.string.usernameOrPasswordError;
                break;
            case "USERNAME_FORMAT_ERROR":
                resId = R.string.usernameFormatError;
                break;
            case "PASSWORD_FORMAT_ERROR":
                resId = R.string.passwordFormatError;
                break;
            case "CHANGE_PASSWORD_ERROR":
                resId = R.string.changePasswordError;
                break;
            case "VERIFY_CODE_ERROR":
                resId = R.string.verifyCodeError;
                break;
            case "VERIFY_CODE_SEND_FAILED":
                resId = R.string.verifyCodeSendFail;
                break;
            case "VERIFY_CODE_PAST_DUE":
                resId = R.string.verifyCodePastDue;
                break;
            case "USERNAME_EXIST":
                resId = R.string.usernameExist;
                break;
            case "USERNAME_NOT_EXIST":
                resId = R.string.usernameNotExist;
                break;
            case "USERNAME_NOT_FOUND":
                resId = R.string.usernameNotFound;
                break;
            case "PLEAS_SIGN_IN":
                resId = R.string.pleaseLogin;
                break;
            case "GATEWAY_ERROR":
                resId = R.string.networkError;
                break;
            case "NO_ADMIN_PERMISSION":
                resId = R.string.noAdminPermission;
                break;
            case "NO_PERMISSION":
                resId = R.string.noPermission;
                break;
            case "LOCK_LOSE_EFFICACY":
                resId = R.string.keyLoseEfficacy;
                break;
            case "OLD_PASSWORD_ERROR":
                resId = R.string.oldPasswordError;
                break;
            case "USER_NOT_VERIFY":
                resId = R.string.usernameNotVerify;
                break;
            case "BINDDING_DEVICE_ERROR":
                resId = R.string.bindingDeviceError;
                break;
            case "DEVICE_NOT_BINDING":
                resId = R.string.deviceNotBinding;
                break;
            case "USER_EKEY_EXIST":
                resId = R.string.userKeyExist;
                break;
            case "BINDDING_DEVICE_EXIST":
                resId = R.string.bindingDeviceExist;
                break;
            case "ACCREDIT_FAIL":
                resId = R.string.accreditFail;
                break;
            case "SHARE_KEY_FAILED":
                resId = R.string.keyShareFail;
                break;
            case "DYN_PASSWORD_EMPTY":
                resId = R.string.dynPasswordEmpty;
                break;
            case "REG_BY_PHONE_ERROR":
                resId = R.string.signInError;
                break;
            case "REG_BY_EMAIL_ERROR":
                resId = R.string.signInError;
                break;
            case "SEND_EKEY_ERROT":
                resId = R.string.keySendFail;
                break;
            default:
                resId = null;
        }

        return resId;
    }
}
