/*
 * Signals a passcode change finished; failures come through inherited onError.
 */
package app.lock.callback;

public interface ModifyPasscodeCallback extends LockErrorCallback {
    void onPasscodeModified();
}
