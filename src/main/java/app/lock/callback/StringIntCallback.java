/*
 * Receives JSON text paired with an int value, or a LockError.
 */
package app.lock.callback;

public interface StringIntCallback extends LockErrorCallback {
    void onPair(String json, int specialValue);
}
