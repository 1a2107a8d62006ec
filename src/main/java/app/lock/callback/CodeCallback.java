/*
 * Receives a code as text; failures arrive as a LockError instead.
 */
package app.lock.callback;

public interface CodeCallback extends LockErrorCallback {
    void onCode(String code);
}
