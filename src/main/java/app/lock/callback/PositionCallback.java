/*
 * Reports a position as one byte, or a LockError through onError.
 */
package app.lock.callback;

public interface PositionCallback extends LockErrorCallback {
    void onPosition(byte position);
}
