/*
 * Turns GattManager's delayed per-command messages into timeout reports: msg.what carries the
 * command id, and each delivery notifies LockResponseHandler with code -2.
 */
package app.lock.protocol;

import android.os.Handler;
import android.os.Message;

public final class GattMessageHandler extends Handler {
    public final GattManager owner;

    public GattMessageHandler(GattManager owner) {
        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message msg) {
        LockResponseHandler.notify(this.owner.client.frameBuffer.client,
                msg.what, -2);
    }
}
