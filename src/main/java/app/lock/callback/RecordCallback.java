/*
 * Receives records as JSON text, or a LockError through onError.
 */
package app.lock.callback;

public interface RecordCallback extends LockErrorCallback {
    void onRecords(String json);
}
