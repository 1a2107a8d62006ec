/*
 * Receives a dialog's result: the caller's tag plus an optional value, or cancellation.
 */
package app.dialog;

public interface DialogCallback {
    void onConfirm(Integer tag, Object arg);
    void onCancel(Integer tag);
}
