/*
 * Reports a switch's new on state after a change, or a LockError.
 */
package app.lock.callback;

public interface SwitchChangedCallback extends LockErrorCallback {
    void onSwitchChanged(boolean on);
}
