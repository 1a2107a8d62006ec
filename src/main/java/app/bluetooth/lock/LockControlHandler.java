/*
 * Gives screens one entry point for driving the lock over Bluetooth. getInstance builds the shared
 * handler and fetches or creates the LockCommander. Every other method reads that static manager,
 * so getInstance has to run first. Scanning and connecting store a LockCallback on the GATT
 * client. Most lock commands are a ChunkedPayload with a numeric type and a hex-string payload
 * that usually starts with the lock id, placed on the gattManager queue. Methods taking a map read
 * the lock's fields by keys such as eq_c_id, and a missing key makes toString throw a
 * NullPointerException.
 */
package app.bluetooth.lock;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;

import app.account.DeviceUtils;
import app.ble.gatt.LockCommander;
import app.lock.protocol.GattManager;
import app.lock.protocol.ChunkedPayload;
import app.lock.protocol.LockResponseHandler;
import app.lock.protocol.QueuedWorker;
import app.lock.codec.AppUtil;
import app.lock.util.StringHelper;

import app.base.util.AppUtils;

import com.base.main.sys.BaseApplication;
import com.smartlockbluetoothlib.service.OperationLock;

import app.util.ActivityUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class LockControlHandler extends Handler {

    /**
     * Created once by getInstance and returned on every later call.
     */
    public static LockControlHandler service;
    /**
     * Shared commander whose client and gattManager back all commands; null until getInstance
     * runs.
     */
    public static LockCommander manager;

    public final String tag = LockControlHandler.class.getName();

    /**
     * Builds the handler only on first use; an existing LockCommander.instance is reused,
     * otherwise one is made from BaseApplication.instance and stored back so later users get the
     * same object.
     */
    public static LockControlHandler getInstance() {
        if (service == null) {
            service = new LockControlHandler();
            Application application = BaseApplication.instance;
            if (LockCommander.instance == null) {
                LockCommander.instance = new LockCommander(application);
            }
            manager = LockCommander.instance;
        }
        return service;
    }

    // Asks the user to switch Bluetooth on when it is off.
    public boolean checkBluetoothEnabled(Activity activity) {
        // Request code 9999 goes with the permission request; when it returns false the method
        // stops and Bluetooth is not checked.
        if (!AppUtils.requestLocationPermission(activity, 9999)) {
            return false;
        }
        if (manager.client.gattManager.isBluetoothEnabled()) {
            return true;
        } else {
            BluetoothAdapter adapter = manager.client.gattManager.bluetoothAdapter;
            // The enable prompt is launched only when an adapter exists and is off, under request
            // code 9998; the method still returns false, so the caller has to start again once the
            // user has answered.
            if (adapter != null && !adapter.isEnabled()) {
                Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activity.startActivityForResult(enabler, 9998);
            }
            return false;
        }
    }

    /**
     * Returns true whenever the permission and Bluetooth checks pass, even if the inner
     * isBluetoothEnabled test then fails and no scan starts; otherwise it returns false without
     * touching the address list.
     */
    public boolean startScan(Activity activity, LockCallback callback) {
        if (checkBluetoothEnabled(activity)) {
            LockCommander commander = manager;
            GattManager gattManager = commander.client.gattManager;
            if (gattManager.isBluetoothEnabled()) {
                // Any running scan is stopped first, and the callback is stored before
                // startLeScan, so it is already in place when scanning begins.
                gattManager.stopScan();
                gattManager.scanning = true;
                gattManager.client.callback = callback;
                gattManager.bluetoothAdapter.startLeScan(gattManager.scanCallback);
            }
            GattManager scanOwner = commander.client.gattManager;
            // The address list is cleared while holding its monitor, so code synchronizing on the
            // same set never sees it half-cleared.
            synchronized (scanOwner.connectedAddresses) {
                scanOwner.connectedAddresses.clear();
                return true;
            }
        } else {
            return false;
        }
    }

    public void stopScan() {
        manager.client.gattManager.stopScan();
    }

    /**
     * Stops scanning, disconnects only when a GATT object exists and the adapter is on, and clears
     * the address list in every case.
     */
    public void disconnect() {
        GattManager gattManager = manager.client.gattManager;
        gattManager.stopScan();
        if (gattManager.gatt != null && gattManager.bluetoothAdapter.isEnabled()) {
            gattManager.gatt.disconnect();
        }
        gattManager.connectedAddresses.clear();
    }

    /**
     * Command type 11 with the lock id as its whole payload.
     */
    public void queryLockState(String lockMac) {
        LockResponseHandler protocol = manager.client;
        QueuedWorker worker = protocol.gattManager;
        ChunkedPayload command = new ChunkedPayload(protocol, 11);
        ChunkedPayload.setEncodedPayload(command, lockMac);
        worker.enqueue(command);
    }

    /**
     * Type 7 carries no lock id, unlike the other queries here.
     */
    public void queryCards() {
        LockResponseHandler protocol = manager.client;
        ChunkedPayload command = new ChunkedPayload(protocol, 7);
        ChunkedPayload.setEncodedPayload(command, "");
        protocol.gattManager.enqueue(command);
    }

    /**
     * Type 4 with the lock id as payload.
     */
    public void queryFingerprints(String lockMac) {
        LockResponseHandler protocol = manager.client;
        ChunkedPayload command = new ChunkedPayload(protocol, 4);
        ChunkedPayload.setEncodedPayload(command, lockMac);
        protocol.gattManager.enqueue(command);
    }

    /**
     * Joins the ids in list order with StringHelper.concatTwo and upper-cases them before the
     * checksum is taken, so the checksum is computed over the upper-case text; an empty list gives
     * an empty id string.
     */
    public void setFingerprintsOrCards(Map<String, Object> map, ArrayList<String> sidList) {
        String hexSid = "";

        for (String sid: sidList) {
            hexSid = StringHelper.concatTwo(hexSid, sid);
        }

        String strSid = hexSid.toUpperCase();
        int codeLength = strSid.length();

        String lockMac = map.get("eq_c_id").toString();
        LockResponseHandler protocol = manager.client;
        ChunkedPayload command = StringHelper.createAdapterWrapper(protocol, protocol, 3);
        // payload: lock id, the ids, then a one-byte checksum of the ids in hex
        ChunkedPayload.setEncodedPayload(command, StringHelper.buildTwo(lockMac, strSid)
                .append(AppUtil.bytesToHex(new byte[]{AppUtil.hexSum(strSid)})).toString());
        // This is the only command built in this class whose timeout is changed, here to 30000L.
        command.timeout = 30000L;
        protocol.gattManager.enqueue(command);
    }

    /**
     * Synchronized on the handler, so it cannot interleave with the other synchronized commands of
     * the same instance. Admin keys and keys of type 0x01 send OperationLock.Close with just the
     * converted current time; other keys send Close2 with a date range and two time slots. Any
     * exception is printed and swallowed, and nothing is sent. Examples are a missing key, an
     * eq_key_type that is not an Integer, or a day value lacking its HH:mm part.
     */
    public synchronized void addTimedKey(Map<String, Object> map) {
        try {
            String mac = map.get("eq_c_id").toString();
            // The key-type cast only runs when DeviceUtils.isAdmin is false, because ||
            // short-circuits.
            if (DeviceUtils.isAdmin(map) || (int) map.get("eq_key_type") == 0x01) {
                manager.sendOperation(mac, OperationLock.Close, getTime(map, new Date()), null, null, null, null, null, null);
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                String lockMac = map.get("eq_c_id").toString();
                String startDate = map.get("eq_start_day").toString();
                String endDate = map.get("eq_end_day").toString();
                String slot1 = map.get("eq_start_time1").toString();
                String slot2 = map.get("eq_end_time1").toString();
                String slot3 = map.get("eq_start_time2").toString();
                String slot4 = map.get("eq_end_time2").toString();
                // Start and end days are parsed with the pattern yyyy-MM-dd HH:mm in the phone's
                // default zone and are not passed through getTime; the slot strings go on as
                // given.
                manager.sendOperation(lockMac, OperationLock.Close2, getTime(map, new Date()), sdf.parse(startDate), sdf.parse(endDate), slot1, slot2, slot3, slot4);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void openLock(Map<String, Object> map) {
        openLockWithMode(map, false);
    }

    /**
     * singleMode picks LongOpen or LongOpen2 instead of Open or Open2; the admin test, parsing and
     * exception handling match addTimedKey.
     */
    public synchronized void openLockWithMode(Map<String, Object> map, boolean singleMode) {
        try {
            String mac = map.get("eq_c_id").toString();
            if (DeviceUtils.isAdmin(map) || (int) map.get("eq_key_type") == 0x01) {
                manager.sendOperation(mac, singleMode ? OperationLock.LongOpen : OperationLock.Open, getTime(map, new Date()), null, null, null, null, null, null);
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                String startDate = map.get("eq_start_day").toString();
                String endDate = map.get("eq_end_day").toString();
                String slot1 = map.get("eq_start_time1").toString();
                String slot2 = map.get("eq_end_time1").toString();
                String slot3 = map.get("eq_start_time2").toString();
                String slot4 = map.get("eq_end_time2").toString();
                manager.sendOperation(mac, singleMode ? OperationLock.LongOpen2 : OperationLock.Open2, getTime(map, new Date()), sdf.parse(startDate), sdf.parse(endDate), slot1, slot2, slot3, slot4);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Converts the given time into the lock's time zone when one is set.
    public final Date getTime(Map<String, Object> map, Date date) {
        // Converts from the phone's default zone id to the zone stored under eq_timezone; if the
        // key is absent or StringHelper.isMapValueEmpty reports it empty, the same Date object is
        // returned unchanged.
        if (map.get("eq_timezone") != null && !StringHelper.isMapValueEmpty(map, "eq_timezone")) {
            return ActivityUtils.convertTimeZone(date, TimeZone.getDefault().getID(), map.get("eq_timezone").toString());
        }
        return date;
    }

    /**
     * Returns the phone's time before conversion, while the lock receives the converted time, so
     * the two can differ by the zone offset. Command type 1.
     */
    public Date syncLockKeyTime(Map<String, Object> map) {
        Date time = new Date();
        String lockMac = map.get("eq_c_id").toString();
        Date lockTime = getTime(map, time);
        LockResponseHandler protocol = manager.client;
        ChunkedPayload command = StringHelper.createAdapterWrapper(protocol, protocol, 1);
        // The payload is the lock id followed by the converted time in LockResponseHandler.FORMAT1.
        ChunkedPayload.setEncodedPayload(command, StringHelper.newBuilderWith(lockMac).append(LockResponseHandler.FORMAT1.format(lockTime)).toString());
        protocol.gattManager.enqueue(command);
        return time;
    }

    /**
     * Same time handling as syncLockKeyTime, but the command comes from setTimeCommand.
     */
    public Date syncLockTime(Map<String, Object> map) {
        Date time = new Date();
        String lockMac = map.get("eq_c_id").toString();
        Date lockTime = getTime(map, time);
        LockResponseHandler protocol = manager.client;
        protocol.gattManager.enqueue(protocol.setTimeCommand(lockMac, lockTime));
        return time;
    }

    /**
     * Mode 1 sends type 21 and mode 2 sends type 22, both with only the lock id; for any other
     * mode command stays null, and null is what gets enqueued.
     */
    public void setLockTimeMode(Map<String, Object> map, int mode) {
        String lockMac = map.get("eq_c_id").toString();
        LockResponseHandler protocol = manager.client;
        QueuedWorker worker = protocol.gattManager;
        ChunkedPayload command;
        if (mode == 1) {
            command = new ChunkedPayload(protocol, 21);
            ChunkedPayload.setEncodedPayload(command, lockMac);
        } else if (mode != 2) {
            command = null;
        } else {
            command = new ChunkedPayload(protocol, 22);
            ChunkedPayload.setEncodedPayload(command, lockMac);
        }
        worker.enqueue(command);
    }

    public void delFingerprint(String lockMac, int mode) {
        LockResponseHandler protocol = manager.client;
        // Only values that fit in one unsigned byte, 0 to 255, are sent; others are ignored
        // without notice.
        if (mode >= 0 && mode <= 255) {
            protocol.gattManager.enqueue(protocol.deleteFingerCommand(lockMac, mode));
        }
    }

    /**
     * Type 32 with the lock id followed by 01 for on or 00 for off.
     */
    public void setAlarm(Map<String, Object> map, boolean isOn) {
        String lockMac = map.get("eq_c_id").toString();
        LockResponseHandler protocol = manager.client;
        ChunkedPayload command = StringHelper.createAdapterWrapper(protocol, protocol, 32);
        ChunkedPayload.setEncodedPayload(command, StringHelper.newBuilderWith(lockMac).append(isOn ? "01" : "00").toString());
        protocol.gattManager.enqueue(command);
    }

    /**
     * Same layout as setAlarm, under type 34.
     */
    public void setPush(Map<String, Object> map, boolean isOn) {
        String lockMac = map.get("eq_c_id").toString();
        LockResponseHandler protocol = manager.client;
        ChunkedPayload command = StringHelper.createAdapterWrapper(protocol, protocol, 34);
        ChunkedPayload.setEncodedPayload(command, StringHelper.newBuilderWith(lockMac).append(isOn ? "01" : "00").toString());
        protocol.gattManager.enqueue(command);
    }

    public void setSensitive(Map<String, Object> map, int mode) {
        String lockMac = map.get("eq_c_id").toString();
        LockResponseHandler protocol = manager.client;
        ChunkedPayload command = StringHelper.createAdapterWrapper(protocol, protocol, 33);
        // Each of modes 0, 1 and 2 appends its own four-digit hex value after the lock id; any
        // other mode leaves the payload unset, yet the command is still enqueued.
        if (mode == 0) {
            ChunkedPayload.setEncodedPayload(command, StringHelper.newBuilderWith(lockMac).append("012c").toString());
        } else if (mode == 1) {
            ChunkedPayload.setEncodedPayload(command, StringHelper.newBuilderWith(lockMac).append("01f4").toString());
        } else if (mode == 2) {
            ChunkedPayload.setEncodedPayload(command, StringHelper.newBuilderWith(lockMac).append("0320").toString());
        }
        protocol.gattManager.enqueue(command);
    }

    /**
     * Type 12 with the lock id as payload.
     */
    public void queryRecords(String lockMac) {
        LockResponseHandler protocol = manager.client;
        ChunkedPayload command = new ChunkedPayload(protocol, 12);
        ChunkedPayload.setEncodedPayload(command, lockMac);
        protocol.gattManager.enqueue(command);
    }

    public void queryDetailsTime(Map<String, Object> map, long time) {
        String lockMac = map.get("eq_c_id").toString();
        LockResponseHandler protocol = manager.client;
        // The command queued here comes from deleteDynPasswordCommand, given the lock id and the
        // time argument.
        protocol.gattManager.enqueue(protocol.deleteDynPasswordCommand(lockMac, time));
    }

    /**
     * The callback replaces any earlier one on the client before connect is called with the
     * address and 0.
     */
    public void setCallback(String mac, LockCallback callback) {
        GattManager gattManager = manager.client.gattManager;
        gattManager.client.callback = callback;
        GattManager.connect(gattManager, mac, 0);
    }
}
