/*
 * Signals a passcode deletion finished; errors come through inherited onError.
 */
package app.lock.callback;

public interface DeletePasscodeCallback extends LockErrorCallback {
    void onPasscodeDeleted();
}
