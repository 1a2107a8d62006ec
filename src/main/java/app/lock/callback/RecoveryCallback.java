/*
 * Reports a recovered count as an int, or a LockError instead.
 */
package app.lock.callback;

public interface RecoveryCallback extends LockErrorCallback {
    void onRecovered(int count);
}
