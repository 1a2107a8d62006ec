/*
 * Receives the admin passcode as a string, or a LockError instead.
 */
package app.lock.callback;

public interface AdminPasscodeCallback extends LockErrorCallback {
    void onAdminPasscode(String passcode);
}
