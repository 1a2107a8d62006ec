/*
 * Receives the address as JSON text, or a LockError through onError.
 */
package app.lock.callback;

public interface AddressCallback extends LockErrorCallback {
    void onAddress(String json);
}
