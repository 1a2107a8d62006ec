/*
 * Adds no method; callers get only the inherited onError for failures.
 */
package app.lock.callback;

public interface IntResultCallback extends LockErrorCallback {
}
