/*
 * Receives a bare acknowledgement; failures come through the inherited onError.
 */
package app.lock.callback;

public interface AckCallback extends LockErrorCallback {
    void onAck();
}
