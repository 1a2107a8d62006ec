/*
 * Signals a fingerprint deletion finished; failures reach the inherited onError.
 */
package app.lock.callback;

public interface FingerprintDeletedCallback extends LockErrorCallback {
    void onFingerprintDeleted();
}
