package app.bluetooth.lock;

import app.ble.gatt.BleCallback;
import app.ble.model.ResponseRecord;
import app.ble.model.StatusRecord;
import app.ble.model.TextPair;

import com.drasalin.elock.main.app.MyBaseApplication;
import com.metalwareplus.elock.R;

import java.util.List;

/**
 * No-op defaults for every lock event. Subclasses override only the events they handle.
 */
public class LockCallback implements BleCallback {
    @Override
    public void onDisconnected() {
    }

    /**
     * Shows a toast for a result code. -20 and -21 share one message, as do -3, -4 and -16. Every
     * other value, including 0 and positives, gets the generic failure text.
     */
    public void showErrorMessage(int errorCode) {
        Integer msgId;
        MyBaseApplication ins;
        switch (errorCode) {
            case -31:
                ins = MyBaseApplication.instance;
                msgId = R.string.btlCardNotExist;
                break;
            case -30:
                ins = MyBaseApplication.instance;
                msgId = R.string.btlCardExist;
                break;
            case -29:
                ins = MyBaseApplication.instance;
                msgId = R.string.btlCardFull;
                break;
            case -28:
                ins = MyBaseApplication.instance;
                msgId = R.string.btlFingerNotExist;
                break;
            case -27:
                ins = MyBaseApplication.instance;
                msgId = R.string.btlFingerExist;
                break;
            case -26:
                ins = MyBaseApplication.instance;
                msgId = R.string.btlFingerFull;
                break;
            case -25:
                ins = MyBaseApplication.instance;
                msgId = R.string.btlDeviceFailure;
                break;
            case -24:
                ins = MyBaseApplication.instance;
                msgId = R.string.btlDoorIsClose;
                break;
            case -23:
                ins = MyBaseApplication.instance;
                msgId = R.string.btlDoorIsOpen;
                break;
            case -22:
                ins = MyBaseApplication.instance;
                msgId = R.string.btlSysTimeError;
                break;
            case -18:
                ins = MyBaseApplication.instance;
                msgId = R.string.btlDeviceNotInSetting;
                break;
            case -17:
                ins = MyBaseApplication.instance;
                msgId = R.string.btlKeyLoseEfficacy;
                break;
            case -21:
            case -20:
                ins = MyBaseApplication.instance;
                msgId = R.string.btlKeyNotInTimes;
                break;
            case -19:
                ins = MyBaseApplication.instance;
                msgId = R.string.btlKeyHasExpired;
                break;
            case -2:
                ins = MyBaseApplication.instance;
                msgId = R.string.btlTimeOut;
                break;
            case -1:
                ins = MyBaseApplication.instance;
                msgId = R.string.btlUnknownError;
                break;

            case -16:
            case -3:
            case -4:
                ins = MyBaseApplication.instance;
                msgId = R.string.btlHandleFail;
                break;


            default:
                ins = MyBaseApplication.instance;
                msgId = R.string.btlOperationFailed;
                break;
        }
        // The toast goes through the application instance rather than an activity. A null instance
        // throws here.
        ins.showToast(msgId);
    }

    public void onOpenLock(int errorCode) {}

    public void onCloseLock(int errorCode) {}

    public void onSyncTime(int errorCode) {
    }

    public void onSyncKeyTime(int errorCode) {}

    public void onSetTimeMode(int errorCode, int mode) {
    }

    public void onSetVolume(int errorCode) {}

    public void onSetKeys(int errorCode) {}

    public void onQueryState(int errorCode) {}

    public void onDeleteCard(int errorCode) {}

    public void onDeleteFingerprint(int errorCode) {
    }

    public void onClearCards(int errorCode) {
    }

    public void onClearFingerprints(int errorCode) {}

    public void onResetLock(int errorCode) {
    }

    public void onRegisterState(int errorCode, boolean isRegistered) {}

    public void onLockOpenState(int errorCode, boolean opened) {
    }

    public void onInitLock(int errorCode) {
    }

    public void onAddCard(final int errCode) {}

    public void onAddFingerprint(int errCode) {}

    public void onLongOpenState(int errCode, boolean opened) {
    }

    public void onFingerprintEvent(final int errCode, final StatusRecord record) {}

    public void onQueryFingerprint(final int errCode, final List<StatusRecord> records) {
        // records may be null; its size is read only when the list is present.
        String ver = "onQueryFingerprint:" + errCode + "==>" + (records == null ? "" : records.size());
    }

    public void onCardEvent(final int errCode, final TextPair pair) {
    }

    public void onQueryCard(final int errCode, final List<TextPair> records) {
        String msg = "onQueryCard:" + errCode + "==>" + (records == null ? "" : records.size());
    }

    public void onQueryUnlockRecord(final int errCode, final List<ResponseRecord> records) {
        String msg = "onQueryUnlockRecord:" + errCode + "==>" + (records == null ? "" : records.size());
    }

    /**
     * Any of these values may be null and then appears as "null" in the text.
     */
    public void onQueryLockDetails(final int errCode, final String mac, final Float vol, final String ver, final Integer timeZone) {
        String info = "onQueryLockDetails:" + errCode + "==>" + mac + "/" + vol + "/" + ver + "/" + timeZone + "/";
    }

    public void onOperationResult(int errCode, boolean op, int timeout) {}

    public void onSetAlarm(int errCode, final Boolean enabled) {
        String info = "onGbSetAlarm:" + errCode + " | " + enabled;
    }

    public void onSetPush(int errCode, final Boolean enabled) {
        String info = "onGbSetPush:" + errCode + " | " + enabled;
    }

    public void onSetSensitive(int errCode, final Integer mode) {
        String info = "onGbSetSensetive:" + errCode + " | " + mode;
    }
}
