/*
 * Delivers three int values at once, or a LockError through onError.
 */
package app.lock.callback;

public interface TripleIntCallback extends LockErrorCallback {
    void onTriple(int first, int second, int third);
}
