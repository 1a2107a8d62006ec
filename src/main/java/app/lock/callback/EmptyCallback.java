/*
 * Declares no method of its own; only the inherited onError applies.
 */
package app.lock.callback;

public interface EmptyCallback extends LockErrorCallback {
}
