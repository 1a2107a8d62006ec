/*
 * Reports a fingerprint number, add mode with its byte total, or a collection count.
 */
package app.lock.callback;

public interface FingerprintCallback extends LockErrorCallback {
    void onFingerprint(long fingerprintNumber);
    void onAddModeEntered(byte total);
    void onCollected(byte count);
}
