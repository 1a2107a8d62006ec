// Stands in for the app's BLE door lock (no such device here): one lock as the app's own protocol
// (app.lock.protocol) meets it. Its BLE name is its eq_id; it serves one GATT service with a notify and a write
// characteristic, UUIDs of its own that it sets into GattManager's setting. It reads the app's writes (pieces of up
// to 20 bytes whose first byte counts down to 00; then a nonce byte and XXTEA with XxteaCodec.key XOR the nonce)
// and answers "00" + XXTEA(command, status, data) with the key as it is, list records in plain counted pieces, and,
// as a KR lock (eq_id "MWHS"/"MW100T", app.ProductIds), plain FF04 frames. It keeps its clock, unlock records,
// battery and door mode. start.AppRunner.placeLock puts it on the air through Robolectric's Bluetooth shadows.
package locksim;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import app.ProductIds;
import app.lock.protocol.GattManager;
import app.lock.protocol.XxteaCodec;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

public class LockSimulator {
    public static final UUID SERVICE = UUID.randomUUID(), NOTIFY = UUID.randomUUID(), WRITE = UUID.randomUUID();
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int DELTA = 0x9E3779B9;

    public final String eqId, cId, address;
    public final boolean kr;
    // how far the lock's wall clock runs ahead of the phone's, in ms
    public long clock;
    // volts x 10
    public int battery = 53;
    // the door: 0 closed, 1 open, 2 normal-open
    public int mode;
    public boolean muted, inRange = true;
    // unlock records not yet cleared by the app: 10 bytes in hex, [type][4 bytes][yyMMddHHmm]; type 04 is an e-key
    public final List<String> records = new ArrayList<>();
    // cards, fingerprints and passwords the lock holds, by number
    public final Map<String, String> cards = new HashMap<>(), fingerprints = new HashMap<>(), passwords = new HashMap<>();
    // encrypted commands by id: each takes the data after the command byte (hex) and answers by reply/list
    public final Map<Integer, Consumer<String>> commands = new HashMap<>();
    // KR frames by sub command (byte 3): each takes the frame's body (hex) and gives 1 (done) or 0 (refused)
    public final Map<Integer, Function<String, Integer>> krCommands = new HashMap<>();
    public final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);

    private final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final StringBuilder pieces = new StringBuilder();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    public LockSimulator(String eqId, String cId, String address, String timezone) {
        this.eqId = eqId;
        this.cId = cId.toUpperCase();
        this.address = address;
        kr = eqId.startsWith(ProductIds.idsO[0]) || eqId.startsWith(ProductIds.idsP[0]);
        long now = System.currentTimeMillis();
        clock = TimeZone.getTimeZone(timezone).getOffset(now) - TimeZone.getDefault().getOffset(now);
        GattManager.serviceUuid = SERVICE.toString();
        GattManager.notifyUuid = NOTIFY.toString();
        GattManager.writeUuid = WRITE.toString();
        notify.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));

        // time sync: id + yyMMddHHmmss
        commands.put(1, d -> {
            Date t = new SimpleDateFormat("yyMMddHHmmss").parse(d.substring(Math.min(8, d.length())), new ParsePosition(0));
            if (t != null && ours(d))
                clock = t.getTime() - System.currentTimeMillis();
            reply(1, t != null && ours(d) ? "00" : "01");
        });
        commands.put(2, d -> reply(2, operate(d)));
        // details: id, 3 bytes of it, battery, model
        commands.put(4, d -> reply(4, ours(d) ? "00" + cId.substring(2) + hex(battery) + hex(eqId.substring(0, 6).getBytes()) : "01"));
        commands.put(11, d -> {
            reply(11, !ours(d) ? "01" : records.isEmpty() ? "03" : "00");
            if (ours(d) && !records.isEmpty())
                list(String.join("", records));
        });
        commands.put(12, d -> {
            if (ours(d))
                records.clear();
            reply(12, ours(d) ? "00" : "01");
        });
        // gun box alarm: id + 00 mutes it
        commands.put(35, d -> {
            if (ours(d))
                muted = d.endsWith("00");
            reply(35, ours(d) ? "00" : "01");
        });
        krCommands.put(3, d -> {
            mode = 1;
            records.add("04" + "00000000" + now("yyMMddHHmm"));
            return 1;
        });
    }

    /** The app's callback of one new connection; what the app writes reaches the lock. */
    public synchronized BluetoothGattCallback connect(BluetoothGatt gatt, BluetoothGattCallback app) {
        this.gatt = gatt;
        this.app = app;
        pieces.setLength(0);
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                app.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                receive(c.getValue());
            }
        };
    }

    /** The lock's wall clock in the given pattern. */
    public String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(System.currentTimeMillis() + clock));
    }

    synchronized void receive(byte[] value) {
        String h = hex(value);
        if (kr && h.startsWith("FF04")) {
            String body = h.substring(4, h.length() - 4);
            Function<String, Integer> c = krCommands.get(Integer.parseInt(h.substring(6, 8), 16));
            if (c != null && sum(body).equals(h.substring(h.length() - 4, h.length() - 2)))
                krReply(Integer.parseInt(h.substring(6, 8), 16), c.apply(body));
            return;
        }
        pieces.append(h.substring(2));
        if (!h.startsWith("00"))
            return;
        byte[] b = bytes(pieces.toString());
        pieces.setLength(0);
        byte[] plain = xxtea(Arrays.copyOfRange(b, 1, b.length), b[0], false);
        if (plain != null && plain.length > 0 && commands.containsKey(plain[0] & 0xFF))
            commands.get(plain[0] & 0xFF).accept(hex(plain).substring(2));
    }

    // Command 2: the door operation, itself encrypted with the key XOR the byte sum of the lock's yyMMddHH; it
    // reads op, id [, end yyMMddHHmm, start yyMMddHHmm, two daily windows HHmm-HHmm] and gives the status
    String operate(String d) {
        String c = null;
        // this hour, or the last one for a command sent as the hour turned
        for (int h = 0; h < 2 && (c == null || !ours(c.substring(2))); h++) {
            String hour = new SimpleDateFormat("yyMMddHH").format(new Date(System.currentTimeMillis() + clock - h * 3600000L));
            byte[] open = xxtea(bytes(d), Integer.parseInt(sum(hour), 16), false);
            c = open == null || open.length < 5 ? null : hex(open);
        }
        if (c == null)
            return "12";
        if (!ours(c.substring(2)))
            return "04";
        String now = now("yyMMddHHmm"), time = now.substring(6);
        if (c.length() >= 46) {
            if (now.compareTo(c.substring(10, 20)) > 0)
                return "05";
            if (now.compareTo(c.substring(20, 30)) < 0)
                return "06";
            if (!within(time, c.substring(30, 34), c.substring(34, 38)) && !within(time, c.substring(38, 42), c.substring(42, 46)))
                return "07";
        }
        int op = Integer.parseInt(c.substring(0, 2), 16);
        // 01 Open, 02 Close, 03 Open2, 04 Close2, 05 LongOpen, 06 LongOpen2
        mode = op == 2 || op == 4 ? 0 : op >= 5 ? 2 : 1;
        records.add("04" + "00000000" + now);
        return "00";
    }

    private static boolean within(String time, String from, String to) {
        return time.compareTo(from) >= 0 && time.compareTo(to) <= 0;
    }

    private boolean ours(String d) {
        return d.toUpperCase().startsWith(cId);
    }

    /** Answers a command: 00, then XXTEA of the command, the status and the data (hex). */
    public void reply(int cmd, String data) {
        send("00" + hex(xxtea(bytes(hex(cmd) + data), 0, true)));
    }

    /** Plain list records after a reply, in pieces of 19 bytes whose first byte counts down to 00. */
    public void list(String data) {
        int n = (data.length() + 37) / 38;
        for (int i = 0; i < n; i++)
            send(hex(n - 1 - i) + data.substring(i * 38, Math.min(data.length(), i * 38 + 38)));
    }

    // A KR status frame: FF04, length, sub, door, 0, low battery, 0, the result at bytes 8 to 10, sum, 03
    void krReply(int sub, int result) {
        String body = String.format("0B%02X%02X00%02X00%02X%02X%02X", sub, mode == 0 ? 1 : 0, battery < 48 ? 1 : 0, result, result, result);
        send("FF04" + body + sum(body) + "03");
    }

    private void send(String frame) {
        byte[] value = bytes(frame);
        BluetoothGatt g = gatt;
        BluetoothGattCallback a = app;
        main.post(() -> {
            notify.setValue(value);
            a.onCharacteristicChanged(g, notify);
        });
    }

    // XXTEA on little-endian words; encrypting appends the byte count as a word, decrypting checks and drops it
    // (null when it does not fit). The key is XxteaCodec.key, zero-padded to 16 bytes, each byte XOR nonce.
    static byte[] xxtea(byte[] data, int nonce, boolean encrypt) {
        int[] k = new int[4];
        for (int i = 0; i < Math.min(16, XxteaCodec.key.length); i++)
            k[i >>> 2] |= ((XxteaCodec.key[i] ^ nonce) & 0xFF) << ((i & 3) << 3);
        int n = encrypt ? (data.length + 3) / 4 + 1 : data.length / 4;
        if (n < 2)
            return null;
        int[] v = new int[n];
        for (int i = 0; i < (encrypt ? data.length : n * 4); i++)
            v[i >>> 2] |= (data[i] & 0xFF) << ((i & 3) << 3);
        if (encrypt)
            v[n - 1] = data.length;
        int rounds = 6 + 52 / n, sum = encrypt ? 0 : rounds * DELTA;
        for (; rounds > 0; rounds--) {
            if (encrypt)
                sum += DELTA;
            int e = sum >>> 2 & 3;
            for (int i = 0; i < n; i++) {
                int p = encrypt ? i : n - 1 - i, y = v[(p + 1) % n], z = v[(p + n - 1) % n];
                int mx = ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4)) ^ ((sum ^ y) + (k[p & 3 ^ e] ^ z));
                v[p] += encrypt ? mx : -mx;
            }
            if (!encrypt)
                sum -= DELTA;
        }
        int length = encrypt ? n * 4 : v[n - 1];
        if (length < 0 || length > (n - 1) * 4 + (encrypt ? 4 : 0))
            return null;
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++)
            out[i] = (byte) (v[i >>> 2] >>> ((i & 3) << 3));
        return out;
    }

    // byte sum of a hex string, mod 256, as two hex digits
    static String sum(String hex) {
        int s = 0;
        for (byte b : bytes(hex))
            s += b & 0xFF;
        return hex(s & 0xFF);
    }

    static String hex(int b) {
        return String.format("%02X", b);
    }

    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes)
            s.append(hex(b & 0xFF));
        return s.toString();
    }

    static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
