/*
 * Signals a card deletion finished; failures arrive through the inherited onError.
 */
package app.lock.callback;

public interface CardDeletedCallback extends LockErrorCallback {
    void onCardDeleted();
}
