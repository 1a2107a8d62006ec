/*
 * Delivers one string value, or a LockError through inherited onError.
 */
package app.lock.callback;

public interface StringEventCallback extends LockErrorCallback {
    void onString(String value);
}
