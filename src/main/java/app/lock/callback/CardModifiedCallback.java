/*
 * Signals a card modification finished; errors come through the inherited onError.
 */
package app.lock.callback;

public interface CardModifiedCallback extends LockErrorCallback {
    void onCardModified();
}
