/*
 * Signals all cards were cleared; failures reach the inherited onError method.
 */
package app.lock.callback;

public interface CardsClearedCallback extends LockErrorCallback {
    void onCardsCleared();
}
