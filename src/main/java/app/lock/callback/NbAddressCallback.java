/*
 * Signals the NB address was configured, passing a battery byte.
 */
package app.lock.callback;

public interface NbAddressCallback extends LockErrorCallback {
    void onNbAddressConfigured(byte battery);
}
