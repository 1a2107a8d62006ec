/*
 * Reports a boolean state, or a LockError through the inherited onError.
 */
package app.lock.callback;

public interface StateCallback extends LockErrorCallback {
    void onState(boolean state);
}
