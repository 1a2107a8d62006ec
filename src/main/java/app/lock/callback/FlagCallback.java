/*
 * Receives an int flag value, or a LockError through onError.
 */
package app.lock.callback;

public interface FlagCallback extends LockErrorCallback {
    void onFlag(int flag);
}
