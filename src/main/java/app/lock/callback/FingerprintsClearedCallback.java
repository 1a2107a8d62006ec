/*
 * Signals all fingerprints were cleared; failures come through inherited onError.
 */
package app.lock.callback;

public interface FingerprintsClearedCallback extends LockErrorCallback {
    void onFingerprintsCleared();
}
