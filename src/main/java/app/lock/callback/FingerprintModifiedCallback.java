/*
 * Signals a fingerprint modification finished; errors arrive through onError.
 */
package app.lock.callback;

public interface FingerprintModifiedCallback extends LockErrorCallback {
    void onFingerprintModified();
}
