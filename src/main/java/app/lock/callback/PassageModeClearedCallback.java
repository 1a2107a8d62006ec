/*
 * Signals passage mode was cleared; errors reach the inherited onError.
 */
package app.lock.callback;

public interface PassageModeClearedCallback extends LockErrorCallback {
    void onPassageModeCleared();
}
