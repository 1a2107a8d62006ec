/*
 * Receives the passage mode list as JSON text, or a LockError.
 */
package app.lock.callback;

public interface PassageModeListCallback extends LockErrorCallback {
    void onPassageModeList(String json);
}
