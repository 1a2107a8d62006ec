/*
 * Signals a reset finished; failures come through the inherited onError method.
 */
package app.lock.callback;

public interface ResetCallback extends LockErrorCallback {
    void onReset();
}
