/*
 * Holds the LockResponseHandler given at construction in its client field.
 */
package app.lock.protocol;

public final class ClientContext {
    public final LockResponseHandler client;

    public ClientContext(LockResponseHandler lockResponseHandler, byte b) {
        this.client = lockResponseHandler;
    }
}
