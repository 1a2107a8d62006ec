/*
 * Receives passcode info as JSON plus a long time, or a LockError.
 */
package app.lock.callback;

public interface PasscodeInfoCallback extends LockErrorCallback {
    void onPasscodeInfo(String json, long time);
}
