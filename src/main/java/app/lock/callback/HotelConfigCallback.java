/*
 * Signals hotel configuration finished; failures reach the inherited onError.
 */
package app.lock.callback;

public interface HotelConfigCallback extends LockErrorCallback {
    void onHotelConfigured();
}
