/*
 * Reports a boolean enabled state, or a LockError through inherited onError.
 */
package app.lock.callback;

public interface EnabledCallback extends LockErrorCallback {
    void onEnabled(boolean enabled);
}
