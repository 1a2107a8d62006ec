/*
 * Signals a clear operation finished, or reports its LockError through onError.
 */
package app.lock.callback;

public interface ClearCallback extends LockErrorCallback {
    void onClear();
}
