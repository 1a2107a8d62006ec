package app.lock.ble;

import app.account.SessionManager;
import app.lock.codec.AppUtil;
import lock.model.LockSession;
import lock.model.ProtocolVersion;
import util.JsonUtil;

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

    /**
     * Adds the lock just found ('V'): it takes the signed-in user's uid, a new admin passcode and a
     * new lock key. Its reply goes with api command 2 to CommandResponseTask, which hands the
     * LockData to the pending StringIntCallback. The lock's type is not known before it answers.
     */
    public void handleDevice(ExtendedBluetoothDevice device) {
        BleGlobalState state = BleGlobalState.InstanceHolder.instance;
        LockData data = new LockData();
        data.uid = Integer.parseInt(SessionManager.currentUser.appId);
        data.adminPwd = AppUtil.randomDigits(7);
        data.lockKey = AppUtil.randomDigits(10);
        state.apiCommand = 2;
        state.lockData = data;
        CommandSender.send(0, 86, null, data.uid, data.adminPwd, data.lockKey);
    }

    public void sendControl(int count, LockData data) {
        LockSession session = buildPacket(data);
        session.command = 18;
        session.number = count;
        CommandSender.sendSession(session);
    }

    /**
     * Control action 3 unlocks as a key holder: the lock answers the check ('U') of the key's uid
     * with a challenge, and CommandResponseTask (api command 14) answers that with the unlock ('G'),
     * the challenge plus the lock key.
     */
    public void sendByType(int type, LockData data) {
        BleGlobalState state = BleGlobalState.InstanceHolder.instance;
        state.apiCommand = 14;
        state.lockData = data;
        state.randomNumber = data.getLockKey();
        CommandSender.send(JsonUtil.fromJsonClass(data.getLockVersion(), ProtocolVersion.class).major, 85, null, data.getUid());
    }
}
