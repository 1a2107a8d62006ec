/*
 * Holds at most one pending request callback, keyed by its request code, in a shared singleton
 * that the lock classes consult.
 */
package app.lock.ble;

import android.util.SparseArray;

import app.lock.callback.DeviceCallback;
import app.lock.callback.EmptyCallback;
import app.lock.callback.LockErrorCallback;

import com.ttlock.bl.sdk.entity.LockError;

public final class CallbackManager {
    public DeviceCallback deviceCallback = null;
    public EmptyCallback listener = null;
    public SparseArray<LockErrorCallback> callbacks;

    private CallbackManager() {
        this.callbacks = new SparseArray<>(1);
        this.callbacks.clear();
    }

    public static CallbackManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Returns true when the callback is rejected: while any entry is pending, the new callback
     * gets LOCK_IS_BUSY and is not stored, even when it uses the same code.
     */
    public boolean addCallback(int reqCode, LockErrorCallback callback) {
        boolean busy;
        if (this.callbacks.size() > 0) {
            callback.onError(LockError.LOCK_IS_BUSY);
            busy = true;
        } else {
            this.callbacks.put(reqCode, callback);
            busy = false;
        }
        return busy;
    }

    public LockErrorCallback takeCallback() {
        // Example: an empty store gives key -1, get returns null and nothing is cleared; a single
        // entry under 5 is returned and the store is emptied.
        int reqCode = this.callbacks.size() == 0 ? -1 : this.callbacks.keyAt(0);
        LockErrorCallback callback = this.callbacks.get(reqCode);
        if (callback != null) {
            this.callbacks.clear();
        }
        return callback;
    }

    public LockErrorCallback peekCallback() {
        int reqCode = this.callbacks.size() == 0 ? -1 : this.callbacks.keyAt(0);
        return this.callbacks.get(reqCode);
    }

    public static class InstanceHolder {
        public static final CallbackManager instance = new CallbackManager();
    }
}
