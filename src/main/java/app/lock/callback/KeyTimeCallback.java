/*
 * Receives JSON text together with a long time value, or a LockError.
 */
package app.lock.callback;

public interface KeyTimeCallback extends LockErrorCallback {
    void onKeyTime(String json, long time);
}
