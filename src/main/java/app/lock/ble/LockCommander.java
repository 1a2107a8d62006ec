package app.lock.ble;

import lock.model.LockSession;

import com.ttlock.bl.sdk.api.ExtendedBluetoothDevice;
import com.ttlock.bl.sdk.entity.LockData;

/**
 * Builds the sessions of lock operations from a lock's LockData and sends them. The commands of
 * the operations below are their request codes in CallbackManager.
 */
public final class LockCommander {

    // A session carrying the lock's credentials, addressed to the connected lock
    public LockSession buildPacket(LockData data) {
        LockSession session = new LockSession();
        session.key = data.getUid();
        session.lockKey = data.getLockKey();
        session.keyToken = data.getAdminPwd();
        session.macAddress = BleGlobalState.InstanceHolder.instance.connectedAddress;
        return session;
    }

    // Adds the lock just found: the session names the device
    public void handleDevice(ExtendedBluetoothDevice device) {
        LockSession session = new LockSession();
        session.command = 2;
        session.lockName = device.getName();
        session.macAddress = device.getAddress();
        CommandSender.sendSession(session);
    }

    public void sendControl(int count, LockData data) {
        LockSession session = buildPacket(data);
        session.command = 18;
        session.number = count;
        CommandSender.sendSession(session);
    }

    // Operation type, e.g. 3 unlock
    public void sendByType(int type, LockData data) {
        LockSession session = buildPacket(data);
        session.command = 4;
        session.mode = type;
        CommandSender.sendSession(session);
    }
}
