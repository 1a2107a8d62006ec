/*
 * Receives the lock's time as a long, or a LockError.
 */
package app.lock.callback;

public interface LockTimeCallback extends LockErrorCallback {
    void onLockTime(long time);
}
