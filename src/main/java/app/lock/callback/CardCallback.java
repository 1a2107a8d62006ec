/*
 * Reports a card number as a long, or that add mode began.
 */
package app.lock.callback;

public interface CardCallback extends LockErrorCallback {
    void onCard(long cardNumber);
    void onAddModeEntered();
}
