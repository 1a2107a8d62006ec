/*
 * Reports whether a switch is on, or a LockError via onError.
 */
package app.lock.callback;

public interface SwitchCallback extends LockErrorCallback {
    void onSwitch(boolean on);
}
