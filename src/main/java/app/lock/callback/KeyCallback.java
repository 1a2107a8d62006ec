/*
 * Receives a key as a string, or a LockError instead.
 */
package app.lock.callback;

public interface KeyCallback extends LockErrorCallback {
    void onKey(String key);
}
