package app.lock.callback;

/**
 * The type CallbackManager keeps the one pending callback as.
 */
public interface LockErrorCallback extends LockCallback {
}
