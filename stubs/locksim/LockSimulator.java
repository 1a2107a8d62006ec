// Stands in for the app's BLE door lock (no such device here): one lock as the app's own protocol
// (app.lock.protocol) meets it. Its BLE name is its eq_id; it serves one GATT service with a notify and a write
// characteristic, UUIDs of its own that it sets into GattManager's setting. It reads the app's writes (pieces of up
// to 20 bytes whose first byte counts down to 00; then a nonce byte and XXTEA with XxteaCodec.key XOR the nonce)
// and answers "00" + XXTEA(command, status, data) with the key as it is, list records in plain counted pieces, and,
// as a KR lock (eq_id "MWHS"/"MW100T", app.ProductIds), plain FF04 frames. It keeps its clock, unlock records,
// battery, door mode, cards, fingerprints, passwords and settings, and its firmware, which it takes anew block by
// block over the firmware-update service (app.ble.gatt); a new lock in setting mode takes its id from the app, and
// a Wi-Fi one joins the Tuya cloud when told. start.AppRunner.placeLock puts it on the air through Robolectric's
// Bluetooth shadows.
package locksim;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import app.ProductIds;
import app.ble.gatt.BleConnectionManager;
import app.lock.protocol.GattManager;
import app.lock.protocol.XxteaCodec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.home.sdk.TuyaSimulator;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

public class LockSimulator {
    public static final UUID SERVICE = UUID.randomUUID(), NOTIFY = UUID.randomUUID(), WRITE = UUID.randomUUID();
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int DELTA = 0x9E3779B9;

    public final String eqId, address;
    public String cId;
    public final boolean kr;
    // a new lock in setting mode: it says so to the setup query (7) and takes the id sent with the time when bound (6)
    public boolean setting;
    // how far the lock's wall clock runs ahead of the phone's, in ms
    public long clock;
    // volts x 10
    public int battery = 53;
    // the door: 0 closed, 1 open, 2 normal-open
    public int mode;
    public boolean muted, inRange = true;
    // unlock records not yet cleared by the app: 10 bytes in hex, [type][4 bytes][yyMMddHHmm]; type 04 is an e-key
    public final List<String> records = new ArrayList<>();
    // cards by number (8 hex) and fingerprints by number (2 hex), each with its effect time yyMMddHH; passwords by
    // kind: "admin" (command 5), "seeds" of the dynamic passwords (command 3), the KR "once" and "never" ones; a
    // dynamic password withdrawn (command 19) by its number, as "withdrawn"
    public final Map<String, String> cards = new HashMap<>(), fingerprints = new HashMap<>(), passwords = new HashMap<>();
    // settings by command, as sent: 21 the direction (1 left, 2 right), 32 alarm, 33 sensitivity, 34 push
    public final Map<Integer, String> settings = new HashMap<>();
    // the firmware it runs: a header of 16 bytes (version at 4-5 and 14-15, length in words at 6-7, image id at 8-11)
    // and its blocks; upload is the one being written to it
    public byte[] image = bytes("00000000" + "0100" + "0400" + "42424242" + "0000" + "0100"), upload;
    // encrypted commands by id: each takes the data after the command byte (hex) and answers by reply/list
    public final Map<Integer, Consumer<String>> commands = new HashMap<>();
    // KR frames by sub command (byte 3): each takes the frame's body (hex) and gives 1 (done) or 0 (refused)
    public final Map<Integer, Function<String, Integer>> krCommands = new HashMap<>();
    public final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY),
            ota = new BluetoothGattService(BleConnectionManager.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);

    private final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final StringBuilder pieces = new StringBuilder();
    // the effect time of the card or fingerprint being added, while the lock waits for it
    private String cardTime, fingerTime;
    private boolean touched;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private Consumer<String> relay;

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
        for (UUID c : new UUID[]{BleConnectionManager.writeCharUuid, BleConnectionManager.notifyCharUuid}) {
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(c, BluetoothGattCharacteristic.PROPERTY_NOTIFY
                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            ch.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            ota.addCharacteristic(ch);
        }

        // time sync: id + yyMMddHHmmss
        commands.put(1, d -> setTime(1, d));
        // the time set when the lock is bound: a lock in setting mode takes the id
        commands.put(6, d -> {
            if (setting)
                this.cId = d.substring(0, 8).toUpperCase();
            setting = false;
            setTime(6, d);
        });
        commands.put(2, d -> reply(2, operate(d)));
        // the seeds of the dynamic passwords: id + seeds + their byte sum
        commands.put(3, d -> {
            String seeds = d.substring(8, d.length() - 2);
            boolean ok = ours(d) && sum(seeds).equals(d.substring(d.length() - 2));
            if (ok)
                passwords.put("seeds", seeds);
            reply(3, ok ? "00" : "09");
        });
        // details: id, 3 bytes of it, battery, model
        commands.put(4, d -> reply(4, ours(d) ? "00" + this.cId.substring(2) + hex(battery) + hex(eqId.substring(0, 6).getBytes()) : "01"));
        commands.put(11, d -> {
            reply(11, !ours(d) ? "01" : records.isEmpty() ? "03" : "00");
            if (ours(d) && !records.isEmpty())
                list(String.join("", records));
        });
        // the admin password: id + its digits
        commands.put(5, d -> {
            if (ours(d))
                passwords.put("admin", d.substring(8));
            reply(5, ours(d) ? "00" : "04");
        });
        // a fingerprint: id + effect time + 02; the lock asks for the finger (touch)
        commands.put(8, d -> {
            fingerTime = ours(d) ? d.substring(8, 16) : null;
            touched = false;
            reply(8, ours(d) ? "00" : "04");
        });
        commands.put(13, d -> listOf(13, d, fingerprints));
        commands.put(14, d -> reply(14, remove(d, fingerprints, "00")));
        // a fingerprint's effect time: id + number + time
        commands.put(15, d -> {
            boolean has = ours(d) && fingerprints.containsKey(d.substring(8, 10));
            if (has)
                fingerprints.put(d.substring(8, 10), d.substring(10));
            reply(15, !ours(d) ? "04" : has ? "00" : "0101");
        });
        // a card: id + effect time; the lock answers when one is held to it (swipe)
        commands.put(16, d -> {
            cardTime = ours(d) ? d.substring(8) : null;
            if (!ours(d))
                reply(16, "04");
        });
        commands.put(17, d -> reply(17, remove(d, cards, "00000000")));
        commands.put(18, d -> listOf(18, d, cards));
        commands.put(19, d -> {
            if (ours(d))
                passwords.put(d.substring(8), "withdrawn");
            reply(19, ours(d) ? "00" : "04");
        });
        // reset: the lock forgets its cards, fingerprints, passwords and records
        commands.put(20, d -> {
            if (ours(d)) {
                cards.clear();
                fingerprints.clear();
                passwords.clear();
                records.clear();
            }
            reply(20, ours(d) ? "00" : "04");
        });
        for (int c : new int[]{21, 22})
            commands.put(c, d -> {
                if (ours(d))
                    settings.put(21, String.valueOf(c - 20));
                reply(c, ours(d) ? "00" : "04");
            });
        // gun box: the alarm, the sensitivity and the push, answered with the value set
        for (int c : new int[]{32, 33, 34})
            commands.put(c, d -> {
                if (ours(d))
                    settings.put(c, d.substring(8));
                reply(c, ours(d) ? "00" + d.substring(8) : "04");
            });
        commands.put(12, d -> {
            if (ours(d))
                records.clear();
            reply(12, ours(d) ? "00" : "01");
        });
        commands.put(7, d -> reply(7, setting ? "0A" : "00"));
        // Wi-Fi settings, "00000" + {"s": network, "p": password, "t": pairing token} + NUL in ASCII: the lock joins
        // the Tuya cloud (as a product of ProductIds.idsS) with the token
        commands.put(50, d -> {
            String text = new String(bytes(d));
            JSONObject wifi = JSON.parseObject(text.substring(5, text.indexOf(0)));
            reply(50, TuyaSimulator.activate(wifi.getString("t"), "ty" + eqId, ProductIds.idsS[0]) == null ? "01" : "00");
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
        // KR passwords: 05 a one-time one (4 digits), 06 clears it, 09 the never-expiring one (up to 12, F-padded)
        krCommands.put(5, d -> {
            passwords.put("once", d.substring(4, 8));
            return 1;
        });
        krCommands.put(6, d -> passwords.remove("once") != null ? 1 : 0);
        krCommands.put(9, d -> {
            passwords.put("never", d.substring(4, 16).replace("F", ""));
            return 1;
        });
    }

    /** A card held to the lock: while the lock adds one it takes this card with the time asked for. */
    public synchronized void swipe(String card) {
        if (cardTime != null) {
            cards.put(card, cardTime);
            reply(16, "0000" + card + cardTime);
        }
        cardTime = null;
    }

    /** A finger laid on the lock while it enrols one: the first time it asks for it again, the second it keeps it. */
    public synchronized void touch() {
        if (fingerTime == null)
            return;
        if (!touched) {
            touched = true;
            reply(9, "0001");
            return;
        }
        int no = 1;
        while (fingerprints.containsKey(hex(no)))
            no++;
        fingerprints.put(hex(no), fingerTime);
        reply(10, "00" + hex(no) + fingerTime);
        fingerTime = null;
    }

    // a list query: 00 and the records (number + effect time) in counted pieces, 03 when there are none
    private void listOf(int cmd, String d, Map<String, String> held) {
        StringBuilder s = new StringBuilder();
        new TreeMap<>(held).forEach((no, time) -> s.append(no).append(time));
        reply(cmd, !ours(d) ? "04" : held.isEmpty() ? "03" : "00");
        if (ours(d) && !held.isEmpty())
            list(s.toString());
    }

    // deletes the numbered entry after the id, or every entry for `all`; 0101 when it has no such entry
    private String remove(String d, Map<String, String> held, String all) {
        String no = d.substring(8);
        if (!ours(d))
            return "04";
        if (no.equals(all))
            held.clear();
        else if (held.remove(no) == null)
            return "0101";
        return "00";
    }

    // The firmware-update service: 00 on the first characteristic asks for the running image (8 header bytes from
    // byte 4 back); 16 bytes there are a new image's header, then the lock asks for each block by its index on the
    // second and takes [index lo, hi, 16 bytes]; asked for the block past the last, the new image runs.
    synchronized void firmware(UUID c, byte[] v) {
        if (c.equals(BleConnectionManager.writeCharUuid) && v.length == 1) {
            send(ota.getCharacteristic(c), Arrays.copyOfRange(image, 4, 12));
        } else if (c.equals(BleConnectionManager.writeCharUuid) && v.length == 16) {
            String id = new String(v, 8, 4);
            upload = id.equals("BBBB") || id.equals("SSSS") ? new byte[((v[7] & 0xFF) << 8 | v[6] & 0xFF) * 4] : null;
            if (upload != null)
                send(ota.getCharacteristic(BleConnectionManager.notifyCharUuid), new byte[2]);
        } else if (upload != null && v.length == 18) {
            int no = (v[1] & 0xFF) << 8 | v[0] & 0xFF;
            System.arraycopy(v, 2, upload, no * 16, Math.min(16, upload.length - no * 16));
            if (++no * 16 >= upload.length)
                image = upload;
            send(ota.getCharacteristic(c), new byte[]{(byte) no, (byte) (no >> 8)});
        }
    }

    void setTime(int cmd, String d) {
        Date t = new SimpleDateFormat("yyMMddHHmmss").parse(d.substring(Math.min(8, d.length())), new ParsePosition(0));
        if (t != null && ours(d))
            clock = t.getTime() - System.currentTimeMillis();
        reply(cmd, t != null && ours(d) ? "00" : "01");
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
                if (c.getService() == ota)
                    firmware(c.getUuid(), c.getValue());
                else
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

    /** A command a net box passes on (the app's pieces of up to 20 bytes, hex); the answer goes back to the box. */
    public synchronized void relay(String command, Consumer<String> box) {
        relay = box;
        for (int i = 0; i < command.length(); i += 40)
            receive(bytes(command.substring(i, Math.min(command.length(), i + 40))));
        relay = null;
    }

    private void send(String frame) {
        if (relay != null) {
            relay.accept(frame);
            return;
        }
        send(notify, bytes(frame));
    }

    private void send(BluetoothGattCharacteristic c, byte[] value) {
        BluetoothGatt g = gatt;
        BluetoothGattCallback a = app;
        main.post(() -> {
            c.setValue(value);
            a.onCharacteristicChanged(g, c);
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
