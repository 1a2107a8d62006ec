/*
 * Receives the card list as one JSON string, or a LockError.
 */
package app.lock.callback;

public interface CardListCallback extends LockErrorCallback {
    void onCardList(String json);
}
