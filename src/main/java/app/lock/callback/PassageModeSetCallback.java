/*
 * Signals passage mode was set; failures arrive through inherited onError.
 */
package app.lock.callback;

public interface PassageModeSetCallback extends LockErrorCallback {
    void onPassageModeSet();
}
