/*
 * Delivers one int event value, or a LockError through onError.
 */
package app.lock.callback;

public interface IntEventCallback extends LockErrorCallback {
    void onIntEvent(int value);
}
