/*
 * Receives the passcode list as one JSON string, or a LockError.
 */
package app.lock.callback;

public interface PasscodeListCallback extends LockErrorCallback {
    void onPasscodeList(String json);
}
