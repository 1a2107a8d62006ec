/*
 * Adapts the BleCallback protocol events to a second set of hooks that lock screens override. Most
 * protocol methods pass their arguments straight on to one or more of the empty hooks at the
 * bottom, in the order written. As a result, one event can fire several hooks, and several events
 * can end in the same hook. A few protocol methods do nothing of their own, and onDisconnected
 * turns a dropped link into onUnknownError. showErrorMessage works on its own: it maps a lock
 * error code to a string resource and shows it as a toast through the application object.
 */
package app.bluetooth.lock;

import app.ble.gatt.BleCallback;
import app.ble.model.ResponseRecord;
import app.ble.model.StatusRecord;
import app.ble.model.TextPair;

import com.drasalin.elock.main.app.MyBaseApplication;
import com.metalwareplus.elock.R;

import java.util.List;

/**
 * Subclasses may override either a protocol method or a hook; overriding a protocol method without
 * calling super means the hooks it forwards to no longer fire for that event.
 */
public class LockCallback implements BleCallback {
    @Override
    public void onDisconnected() {
        // A disconnect carries no code, so screens only learn of it through onUnknownError, and
        // overriding onUnknownError also catches every disconnect.
        onUnknownError();
    }

    // The protocol's events are passed on under the names the screens override.
    public void onConnectFailed(int code, String message) { onFailed(code, message); }

    /**
     * Scan results are dropped here; a screen that needs found devices must override this method
     * itself.
     */
    public void onDeviceFound(String address, String name) {}

    /**
     * One read result fires two hooks with the same name and value, onOpenSuccess first and then
     * onWriteFailed, so a screen overriding both receives both calls for every read.
     */
    public void onReadResult(String name, String value) { onOpenSuccess(name, value); onWriteFailed(name, value); }

    /**
     * Each write result reaches onDeviceChanged and then onDeviceReady with identical arguments.
     */
    public void onWriteResult(String name, String value) { onDeviceChanged(name, value); onDeviceReady(name, value); }

    /**
     * The two strings are handed to onOpenFailed as its name and value, in that order.
     */
    public void onCommandSent(String first, String second) { onOpenFailed(first, second); }

    /**
     * Picks a string resource for the code in the switch and shows it as a toast through
     * MyBaseApplication.instance, cast to MyBaseApplication, so that instance must be set before
     * the call. For example, -20 and -21 both show btlKeyNotInTimes, while -5 matches no case and
     * shows btlOperationFailed.
     */
    public void showErrorMessage(int errorCode) {
        Integer msgId;
        android.app.Application ins;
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

            // Three codes share btlHandleFail; the order of the case labels has no effect on which
            // message is picked.
            case -16:
            case -3:
            case -4:
                ins = MyBaseApplication.instance;
                msgId = R.string.btlHandleFail;
                break;


            // Every code not listed above, including zero and all positive values, ends up with
            // the generic btlOperationFailed message.
            default:
                ins = MyBaseApplication.instance;
                msgId = R.string.btlOperationFailed;
                break;
        }
        ((MyBaseApplication) ins).showToast(msgId);
    }

    /**
     * A doorplate status fires five hooks in a row with the same code: onOpenResult,
     * onUnlockResult, onLockResult, onBindComplete, then onConnected.
     */
    public void onDoorplateStatus(int errorCode) {
        onOpenResult(errorCode); onUnlockResult(errorCode); onLockResult(errorCode); onBindComplete(errorCode); onConnected(errorCode);
    }

    public void onCloseLock(int errorCode) {}

    /**
     * onConnectResult is also fired by onDoorLockState, so a screen overriding only that hook
     * cannot tell a latch state from a lock state.
     */
    public void onDoorLatchState(int errorCode) {
        onConnectResult(errorCode);
    }

    /**
     * Five hooks receive the same code in order; onConnectResult is the fourth of them.
     */
    public void onDoorLockState(int errorCode) {
        onSyncResult(errorCode); onSendTimeResult(errorCode); onQueryResult(errorCode); onConnectResult(errorCode); onLockStatus(errorCode);
    }

    /**
     * The mode argument becomes the direction parameter of onDirectionResult.
     */
    public void onAddAdmin(int errorCode, int mode) {
        onDirectionResult(errorCode, mode);
    }

    public void onSetVolume(int errorCode) {}

    /**
     * A voltage event fires onVerifyResult, onDisconnectResult and onCommandResult, each with the
     * same code.
     */
    public void onVoltage(int errorCode) { onVerifyResult(errorCode); onDisconnectResult(errorCode); onCommandResult(errorCode); }

    /**
     * A set-time event reaches onRecordUploaded and then onQueryFinished.
     */
    public void onSetTime(int errorCode) { onRecordUploaded(errorCode); onQueryFinished(errorCode); }

    public void onStringRequestResult(int errorCode) { onCardDeleted(errorCode); }

    /**
     * onDeleteResult is reached from this method, onCheckResult and onLockStrategy, all with only
     * the code, so the hook cannot tell the three apart.
     */
    public void onFrozenTime(int errorCode) {
        onDeleteResult(errorCode);
    }

    public void onClearCards(int errorCode) {
    }

    public void onClearFingerprints(int errorCode) {}

    public void onCheckResult(int errorCode) {
        onDeleteResult(errorCode);
    }

    /**
     * isRegistered is passed on as the ready flag of onStartSetup.
     */
    public void onLockInfo(int errorCode, boolean isRegistered) { onStartSetup(errorCode, isRegistered); }

    /**
     * The opened flag becomes the success flag of onPairConfirm; onGetModel feeds onPairResult the
     * same way.
     */
    public void onSetModel(int errorCode, boolean opened) {
        onPairConfirm(errorCode, opened);
    }

    public void onInitLock(int errorCode) {
    }

    public void onAddCard(final int errCode) {}

    public void onGetTime(int errCode) { onEffectTimeResult(errCode); }

    public void onGetModel(int errCode, boolean opened) {
        onPairResult(errCode, opened);
    }

    /**
     * The record is handed on unchanged as the record argument of onAddFingerResult.
     */
    public void onQueryId(final int errCode, final StatusRecord record) { onAddFingerResult(errCode, record); }

    public void onQueryFingerprint(final int errCode, final List<StatusRecord> records) {
        String ver = "onQueryFingerprint:" + errCode + "==>" + (records == null ? "" : records.size());
    }

    /**
     * The version pair is delivered through onCardAdded together with the code.
     */
    public void onQueryVersion(final int errCode, final TextPair pair) {
        onCardAdded(errCode, pair);
    }

    public void onQueryCard(final int errCode, final List<TextPair> records) {
        String msg = "onQueryCard:" + errCode + "==>" + (records == null ? "" : records.size());
    }

    public void onQueryUnlockRecord(final int errCode, final List<ResponseRecord> records) {
        String msg = "onQueryUnlockRecord:" + errCode + "==>" + (records == null ? "" : records.size());
    }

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

    /**
     * Battery level events carry only a code and reach screens as onSetResult.
     */
    public void onBatteryLevel(int errCode) { onSetResult(errCode); }

    public void onLockStrategy(int errCode) { onDeleteResult(errCode); }

    public void onAddAdminResult(int errCode) { onNetBoxResult(errCode); }

    /**
     * Fires onNeverExpireResult and then onSetPermanentResult with one code.
     */
    public void onModeState(int errCode) { onNeverExpireResult(errCode); onSetPermanentResult(errCode); }

    /**
     * onSwitchState ends in onOnceResult and onSensorState in onClearResult; each of these two
     * hooks has a single source in this class.
     */
    public void onSwitchState(int errCode) { onOnceResult(errCode); }

    public void onSensorState(int errCode) { onClearResult(errCode); }

    // The events as the screens name them
    public void onFailed(int code, String message) {}
    /**
     * Every hook below is empty, so an event whose hook a screen does not override is dropped with
     * no error.
     */
    public void onOpenSuccess(String name, String value) {}
    public void onWriteFailed(String name, String value) {}
    public void onDeviceChanged(String name, String value) {}
    public void onDeviceReady(String name, String value) {}
    public void onOpenFailed(String name, String value) {}
    /**
     * Within this class only onDisconnected calls this hook.
     */
    public void onUnknownError() {}
    public void onSyncResult(int result) {}
    public void onSendTimeResult(int result) {}
    public void onQueryResult(int result) {}
    /**
     * Called once per onDoorLatchState and once per onDoorLockState.
     */
    public void onConnectResult(int result) {}
    public void onLockStatus(int result) {}
    public void onOpenResult(int result) {}
    public void onUnlockResult(int result) {}
    public void onLockResult(int result) {}
    public void onBindComplete(int result) {}
    public void onConnected(int result) {}
    public void onVerifyResult(int result) {}
    public void onDisconnectResult(int result) {}
    public void onCommandResult(int result) {}
    public void onSetResult(int result) {}
    public void onStartSetup(int result, boolean ready) {}
    public void onAddFingerResult(int result, StatusRecord record) {}
    public void onRecordUploaded(int result) {}
    public void onQueryFinished(int result) {}
    public void onDeleteResult(int result) {}
    public void onEffectTimeResult(int result) {}
    public void onCardAdded(int result, TextPair pair) {}
    public void onCardDeleted(int result) {}
    public void onDirectionResult(int result, int direction) {}
    public void onNetBoxResult(int result) {}
    public void onPairConfirm(int result, boolean success) {}
    public void onPairResult(int result, boolean success) {}
    public void onNeverExpireResult(int result) {}
    public void onSetPermanentResult(int result) {}
    public void onOnceResult(int result) {}
    public void onClearResult(int result) {}
}
