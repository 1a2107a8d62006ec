/*
 * Signals that setting the auto-lock time succeeded; failures reach onError.
 */
package app.lock.callback;

public interface AutoLockTimeCallback extends LockErrorCallback {
    void onAutoLockTimeSet();
}
