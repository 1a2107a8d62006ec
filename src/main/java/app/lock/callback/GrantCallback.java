/*
 * Reports whether access was granted as a boolean, or a LockError.
 */
package app.lock.callback;

public interface GrantCallback extends LockErrorCallback {
    void onGranted(boolean granted);
}
