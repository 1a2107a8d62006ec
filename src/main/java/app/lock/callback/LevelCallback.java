/*
 * Reports a level as one byte, or a LockError through onError.
 */
package app.lock.callback;

public interface LevelCallback extends LockErrorCallback {
    void onLevel(byte level);
}
