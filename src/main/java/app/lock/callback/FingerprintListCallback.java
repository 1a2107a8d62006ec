/*
 * Receives the fingerprint list as JSON text, or a LockError.
 */
package app.lock.callback;

public interface FingerprintListCallback extends LockErrorCallback {
    void onFingerprintList(String json);
}
