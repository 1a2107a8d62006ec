package app.lock.callback;

import com.ttlock.bl.sdk.entity.LockError;

/**
 * Base of the lock-operation callbacks: every operation can fail with a LockError.
 */
public interface LockCallback {
    void onError(LockError error);
}
