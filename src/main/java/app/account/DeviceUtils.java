/*
 * Maps a device description to its LockConfig and keeps small per-lock data in SharedPreferences.
 * findDeviceType picks a row of the deviceTypes table by the kind of object it gets, then tests
 * that row's entries in order. Battery text, unlock info, password records, fingerprints, cards
 * and the long-open flag are stored as JSON or booleans under the lock's id string. They live in
 * preference files whose names end with the signed-in account, so SessionManager.currentUser must
 * be set before any of these calls. The password record methods that write share the AppUtil.class
 * lock, and a shared MediaPlayer and a vibration helper give connect feedback.
 */
package app.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import app.ProductIds;
import app.lock.codec.AppUtil;
import app.lock.util.StringHelper;
import app.model.data.ReminderRecord;
import app.model.data.TimedRecord;
import app.model.lock.LockConfig;
import app.model.lock.LockTask;
import app.main.feature.sendkey.model.SubDeviceBean;

import com.alibaba.fastjson.JSON;
import com.drasalin.elock.activity.main.next.device.doorLock.BT_Activity_Device_Common;
import com.drasalin.elock.activity.main.next.device.doorLock.BT_Activity_Device_Common_KR;
import com.drasalin.elock.activity.main.next.device.doorLock.BT_Activity_Device_Park;
import com.drasalin.elock.activity.main.next.device.doorNetwork.Activity_Device_NetBox;
import com.drasalin.elock.bean.Card;
import com.drasalin.elock.bean.Finger;
import com.drasalin.elock.main.app.MyBaseApplication;
import com.drasalin.tt.activity.Activity_TTLOCK_Common;
import com.metalwareplus.elock.R;
import com.ttlock.bl.sdk.api.ExtendedBluetoothDevice;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DeviceUtils {

    /**
     * Marker instances listed in the second LockTask array of the deviceTypes entries. All are
     * built with identical arguments, so two markers differ only as separate objects. The aliases
     * below give some of them several names.
     */
    public static final LockTask cardFeature = new LockTask(0, 0, null);
    public static final LockTask passwordFeature = new LockTask(0, 0, null);
    public static final LockTask fingerFeature = new LockTask(0, 0, null);

    public static final LockTask featureD = new LockTask(0, 0, null);
    public static final LockTask featureE = new LockTask(0, 0, null);
    public static final LockTask featureF = new LockTask(0, 0, null);
    public static final LockTask featureG = new LockTask(0, 0, null);
    public static final LockTask featureH = new LockTask(0, 0, null);
    public static final LockTask featureI = new LockTask(0, 0, null);
    public static final LockTask featureJ = new LockTask(0, 0, null);
    public static final LockTask featureK = new LockTask(0, 0, null);
    public static final LockTask featureL = new LockTask(0, 0, null);
    public static final LockTask featureM = new LockTask(0, 0, null);
    public static final LockTask featureN = new LockTask(0, 0, null);
    public static final LockTask featureO = new LockTask(0, 0, null);
    public static final LockTask featureP = new LockTask(0, 0, null);
    public static final LockTask featureQ = new LockTask(0, 0, null);
    public static final LockTask featureR = new LockTask(0, 0, null);
    public static final LockTask featureS = new LockTask(0, 0, null);
    public static final LockTask featureT = new LockTask(0, 0, null);
    public static final LockTask featureU = new LockTask(0, 0, null);
    public static final LockTask featureV = new LockTask(0, 0, null);

    // The names the screens test the markers by.
    public static final LockTask keyFeature = featureD;
    /**
     * One marker under two names: code that tests DYN_FLAG or unlockRecordType sees featureE
     * either way.
     */
    public static final LockTask DYN_FLAG = featureE, unlockRecordType = featureE;
    // BLE locks of the common protocol; they are also connected at once to a stored eq_address.
    public static final LockTask bleFeature = featureF, addressFeature = featureF, BLE_FLAG = featureF;
    // Locks with their own page, which holds the admin menu.
    public static final LockTask adminFeature = featureG;
    public static final LockTask directConnect = featureH;
    // Locks answering plain FF04 frames.
    public static final LockTask ADMIN_FLAG = featureI;
    public static final LockTask lockDirectionFeature = featureJ;
    public static final LockTask timeLimitFeature = featureK;
    public static final LockTask shareFeature = featureL;
    public static final LockTask extraFeature = featureM;
    public static final LockTask otaFeature = featureN;
    public static final LockTask password5Feature = featureO;
    public static final LockTask normalOpenFeature = featureP;
    /**
     * featureQ to featureT get related names here, and in deviceTypes all four appear together
     * only in the idsM and idsS entries.
     */
    public static final LockTask gunBoxFeature = featureQ, gbWarningFeature = featureR, gbSensitiveFeature = featureS, gbPushFeature = featureT;
    public static final LockTask openCloseFeature = featureU;
    /**
     * featureV is listed only by the idsN, idsM and idsS entries.
     */
    public static final LockTask resetDeviceFeature = featureV;

    /**
     * findDeviceType reads row 0 for locks matched by eq_id prefix, row 1 for DeviceBean products,
     * row 3 for entries matched by eq_tuya_pid, and row 4 for ExtendedBluetoothDevice and
     * SubDeviceBean objects; it never reads row 2. Entry 0 of each row it reads has an empty code
     * list, so it never matches and serves only as the fallback. Within a row the first matching
     * entry wins, so an earlier entry whose code is a prefix of a later entry's code hides that
     * later entry.
     */
    public static LockConfig[][] deviceTypes = new LockConfig[][] {
                new LockConfig[] {
                    new LockConfig(0, R.string.door, R.drawable.logo_door, new String[] {
                    }, null, BT_Activity_Device_Common.class, true, new LockTask[]{}, new LockTask[]{}, 1),

                    new LockConfig(0, R.string.door, R.drawable.logo_door, ProductIds.idsA, null, BT_Activity_Device_Common.class, true, new LockTask[]{},
                            new LockTask[]{featureH, featureF, fingerFeature, passwordFeature}, 1),

                    new LockConfig(0, R.string.link, R.drawable.logo_door, ProductIds.idsQ, null, BT_Activity_Device_Common.class, true, new LockTask[]{},
                            new LockTask[]{featureH, featureF, fingerFeature, passwordFeature}, 1),

                    new LockConfig(0, R.string.park, R.drawable.logo_car, ProductIds.idsR, null, BT_Activity_Device_Park.class, true, new LockTask[]{},
                            new LockTask[]{featureG}, 2),

                    new LockConfig(0, R.string.door, R.drawable.logo_door, ProductIds.idsO, null, BT_Activity_Device_Common_KR.class, true, new LockTask[]{},
                            new LockTask[]{featureH, featureI, featureG}, 3),

                    new LockConfig(0, R.string.door, R.drawable.logo_door, ProductIds.idsP, null, BT_Activity_Device_Common_KR.class, true, new LockTask[]{},
                            new LockTask[]{featureH, featureI, featureG, featureO}, 3),

                    new LockConfig(0, R.string.fingerprintLock, R.drawable.logo_finger, ProductIds.idsC, null, BT_Activity_Device_Common.class, true, new LockTask[]{},
                            new LockTask[]{featureK, featureG, cardFeature, featureM, featureJ, featureF}, 1),

                    new LockConfig(0, R.string.door, R.drawable.logo_door, ProductIds.idsE, null,
                            BT_Activity_Device_Common.class, true, new LockTask[]{},
                            new LockTask[]{featureK, featureG, passwordFeature, featureD, featureL, featureM, featureJ, featureF}, 1),

                    new LockConfig(0, R.string.door, R.drawable.logo_finger, ProductIds.idsF, null,
                            BT_Activity_Device_Common.class, true, new LockTask[]{},
                            new LockTask[]{featureK, featureG, passwordFeature, featureD, featureL, cardFeature, featureM, featureJ, featureF}, 1),

                    new LockConfig(0, R.string.door, R.drawable.logo_door, ProductIds.idsG, null,
                            BT_Activity_Device_Common.class, true, new LockTask[]{},
                            new LockTask[]{featureK, featureG, passwordFeature, featureD, featureL, cardFeature, featureE, featureM, featureJ, featureF}, 1),

                    new LockConfig(0, R.string.door, R.drawable.logo_door, ProductIds.idsH, null,
                            BT_Activity_Device_Common.class, true, new LockTask[]{},
                            new LockTask[]{featureK, featureG, passwordFeature, featureD, featureL, featureE, featureM, featureJ, featureF}, 1),

                    new LockConfig(0, R.string.door, R.drawable.logo_door, ProductIds.idsI, null,
                            BT_Activity_Device_Common.class, true, new LockTask[]{},
                            new LockTask[]{featureK, featureG, cardFeature, featureN, featureM, featureF}, 1),

                    new LockConfig(0, R.string.door, R.drawable.logo_door, ProductIds.idsJ, null,
                            BT_Activity_Device_Common.class, true, new LockTask[]{},
                            new LockTask[]{featureK, featureG, passwordFeature, featureD, featureL, cardFeature, featureN, featureM, featureF}, 1),

                    new LockConfig(0, R.string.door, R.drawable.logo_door, ProductIds.idsK, null,
                            BT_Activity_Device_Common.class, true, new LockTask[]{},
                            new LockTask[]{featureK, featureG, passwordFeature, featureD, featureL, featureN, featureM, featureF, featureP}, 1),

                    new LockConfig(0, R.string.door, R.drawable.logo_door, ProductIds.idsL, null,
                            BT_Activity_Device_Common.class, true, new LockTask[]{},
                            new LockTask[]{featureK, featureG, passwordFeature, featureD, featureL, cardFeature, featureN, featureE, featureM, featureF}, 1),

                    new LockConfig(0, R.string.door, R.drawable.logo_door, ProductIds.idsD, null,
                            BT_Activity_Device_Common.class, true, new LockTask[]{},
                            new LockTask[]{featureK, featureG, passwordFeature, featureD, featureL, featureN, featureE, featureM, featureF}, 1),

                    new LockConfig(0, R.string.door, R.drawable.logo_door, ProductIds.idsB, null,
                            BT_Activity_Device_Common.class, true, new LockTask[]{},
                            new LockTask[]{featureK, featureG, featureN, featureM, featureF}, 1),

                    new LockConfig(0, R.string.door, R.drawable.logo_door, ProductIds.idsN, null,
                            BT_Activity_Device_Common.class, true, new LockTask[]{},
                            new LockTask[]{featureK, featureG, featureV, cardFeature, featureM, featureF}, 1),

                    new LockConfig(3, R.string.door, R.drawable.logo_door, ProductIds.idsM, null, BT_Activity_Device_Common.class, true, new LockTask[]{},
                            new LockTask[]{featureK, featureV, cardFeature, featureM, featureQ, featureU, featureT, featureR, featureS, featureG}, 1)
                },
                new LockConfig[] {
                    new LockConfig(1, R.string.door, R.drawable.logo_door, new String[] {}, null, null, true, new LockTask[]{}, new LockTask[]{}, 1),

                    new LockConfig(1, R.string.netbox, R.drawable.logo_netbox, ProductIds.idsT, null, Activity_Device_NetBox.class, true, new LockTask[]{}, new LockTask[]{}, 1)
                },
                new LockConfig[] {

                },
                new LockConfig[] {
                    new LockConfig(3, R.string.door, R.drawable.logo_door, new String[] {},
                            null, BT_Activity_Device_Common.class, true, new LockTask[]{}, new LockTask[]{}, 1),

                    new LockConfig(3, R.string.door, R.drawable.logo_door, ProductIds.idsS, null, BT_Activity_Device_Common.class, true, new LockTask[]{},
                            new LockTask[]{featureK, featureV, cardFeature, featureM, featureQ, featureU, featureT, featureR, featureS, featureG}, 1),
                },
                new LockConfig[] {
                        new LockConfig(4, R.string.door, R.drawable.logo_door, new String[] {},
                                null, Activity_TTLOCK_Common.class, true, new LockTask[]{}, new LockTask[]{featureG}, 1),
                },
    };

    /**
     * 根据设备信息查找配置，未匹配时返回该类别的第一个（默认）配置
     */
    public static LockConfig findDeviceType(Object obj) {
        LockConfig[][] lockConfigs = deviceTypes;
        if (obj instanceof Map) {
            Map map = (Map) obj;
            // A present eq_tuya_pid takes precedence: only row 3 is searched, by exact match, and
            // eq_id is not read at all.
            if (map.get("eq_tuya_pid") != null) {
                String productId = map.get("eq_tuya_pid").toString();
                for (LockConfig deviceConfig : lockConfigs[3]) {
                    for (String test : deviceConfig.codes) {
                        if (test.equals(productId)) {
                            return deviceConfig;
                        }
                    }
                }
                // No row 3 entry carries that product id, so the row's fallback is returned.
                return lockConfigs[3][0];
            }
            // Without eq_tuya_pid the map must hold eq_id, or this line throws. Its string form is
            // matched by prefix, so an id that starts with one of the idsA codes returns that
            // entry even if more characters follow; no match gives row 0's fallback.
            String mac = map.get("eq_id").toString();
            for (LockConfig deviceConfig : lockConfigs[0]) {
                for (String test : deviceConfig.codes) {
                    if (mac.startsWith(test)) {
                        return deviceConfig;
                    }
                }
            }
            return lockConfigs[0][0];
        }
        // Product ids are matched exactly. A null product id equals no code and falls through to
        // row 1's fallback.
        if (obj instanceof DeviceBean) {
            String productId = ((DeviceBean)obj).getProductId();
            for (LockConfig deviceConfig : lockConfigs[1]) {
                for (String test : deviceConfig.codes) {
                    if (test.equals(productId)) {
                        return deviceConfig;
                    }
                }
            }
            return lockConfigs[1][0];
        }
        // A bare string is taken as a lock id and tested by prefix against row 0, just like eq_id
        // above.
        if (obj instanceof String) {
            String mac = (String) obj;
            if (mac != null) {
                for (LockConfig deviceConfig : lockConfigs[0]) {
                    for (String test : deviceConfig.codes) {
                        if (mac.startsWith(test)) {
                            return deviceConfig;
                        }
                    }
                }
            }
            return lockConfigs[0][0];
        }
        // Any other type, and null (instanceof is false for null), yields null, so callers must
        // handle a missing config.
        if (!(obj instanceof ExtendedBluetoothDevice) && !(obj instanceof SubDeviceBean)) {
            return null;
        }
        // Both types share row 4's single entry with no code test.
        return lockConfigs[4][0];
    }

    /**
     * Turns a raw reading into display text and saves it as the lock's latest ReminderRecord.
     * Locks whose eq_id starts with an idsO code get "0" when power is exactly 0 and "1"
     * otherwise; every other lock gets a percentage.
     */
    public static String recordBattery(Map<String, Object> unlockMessage, float power) {
        String ret = null;
        ReminderRecord ri = new ReminderRecord();
        // The map must carry eq_id; without it this throws before anything is saved.
        String mac = unlockMessage.get("eq_id").toString();
        boolean isManual = false;
        String[] macStr = ProductIds.idsO;
        for (String str : macStr) {
            if (mac.startsWith(str)) {
                isManual = true;
                break;
            }
        }
        if (!isManual) {
            // An idsQ match still leads to a percentage, only on another scale: 3.0 to 3.7 for
            // idsQ locks, 4.6 to 6.0 for the rest.
            macStr = ProductIds.idsQ;
            for (String str : macStr) {
                if (mac.startsWith(str)) {
                    isManual = true;
                    break;
                }
            }
            BigDecimal p;
            if (isManual) {
                // Example for idsQ: power 3.35 gives 0.35 / 0.7 = 0.5, shown as 50%.
                p = new BigDecimal(((double) power - 3) / 0.7d);
            } else {
                // Example for other locks: 5.3 gives 0.7 / 1.4 = 0.5, shown as 50%. A reading of
                // 4.0 gives a negative value and 6.5 gives about 1.36, which the clamp below turns
                // into 0% and 100%.
                p = new BigDecimal((power - 4.6) / 1.4d);
            }
            BigDecimal max = new BigDecimal(1);
            if (p.compareTo(max) >= 0) {
                p = max;
            } else if (p.compareTo(BigDecimal.ZERO) <= 0) {
                p = BigDecimal.ZERO;
            }
            // A BigDecimal built from a double keeps its binary error. A float 3.35 yields about
            // 0.4999999 here, and scaling by 100 and rounding half up to a whole number turns
            // 49.99999 into 50.
            ret = p.multiply(new BigDecimal(100)).setScale(0, BigDecimal.ROUND_HALF_UP).toString() + "%";
        } else {
            ret = power == 0 ? "0" : "1";
        }
        ri.title = mac;
        ri.time = System.currentTimeMillis();
        ri.memo = ret;
        // The record is keyed by its title, the lock id, so each lock keeps only its latest
        // reading, which getUnlockInfo reads back.
        saveUnlockInfo(ri);
        return ret;
    }

    /**
     * Drops all saved password records of one lock. It holds the same AppUtil.class lock as
     * savePasswordRecords and appendPasswordRecord, so it cannot fall between an append's read and
     * its write.
     */
    public static void clearPasswordRecords(Map<String, Object> bo) {
        String mac = bo.get("eq_id").toString();
        synchronized (AppUtil.class) {
            SharedPreferences prefer = MyBaseApplication.instance2.getSharedPreferences(StringHelper.newBuilderWith("GKLOCK_PASWD_RECORD_").append(SessionManager.currentUser.account).toString(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefer.edit();
            editor.remove(mac);
            // commit writes synchronously, so the entry is gone from storage before the lock is
            // released.
            editor.commit();
        }
    }

    public static void savePasswordRecords(String mac, LinkedList<TimedRecord> records) {
        // This shares the AppUtil.class lock with appendPasswordRecord, so a save cannot land between
        // that method's read and its write.
        synchronized (AppUtil.class) {
            SharedPreferences prefer = MyBaseApplication.instance2.getSharedPreferences("GKLOCK_PASWD_RECORD_" + SessionManager.currentUser.account, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefer.edit();

            PasswordRecordList list = new PasswordRecordList();
            list.records = records;

            editor.putString(mac, JSON.toJSONString(list));
            editor.commit();
        }
    }

    /**
     * Reads the lock's stored list, adds one record at the end and writes the whole list back.
     * Without the lock, two appends could read the same list, and one record would be lost.
     */
    public static void appendPasswordRecord(String mac, TimedRecord rd) {
        synchronized (AppUtil.class) {
            SharedPreferences prefer = MyBaseApplication.instance2.getSharedPreferences("GKLOCK_PASWD_RECORD_" + SessionManager.currentUser.account, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefer.edit();

            // A lock with no entry parses "{}" into a PasswordRecordList whose records field keeps
            // its empty initial list, so the first append stores a one-element list.
            PasswordRecordList list = JSON.parseObject(prefer.getString(mac, "{}"), PasswordRecordList.class);
            list.records.add(rd);

            editor.putString(mac, JSON.toJSONString(list));
            editor.commit();
        }
    }

    /**
     * A missing entry reads as "[]", which gives an empty list. The array is copied into an
     * ArrayList because Arrays.asList is fixed-size, so callers can add and remove entries.
     */
    public static List<Finger> getFingerprints(String mac) {
        SharedPreferences prefer = MyBaseApplication.instance2.getSharedPreferences(StringHelper.newBuilderWith("GKLOCK_FINGERPRINT_").append(SessionManager.currentUser.account).toString(), Context.MODE_PRIVATE);
        return new ArrayList(Arrays.asList(JSON.parseObject(prefer.getString(mac, "[]"), Finger[].class)));
    }

    /**
     * Takes the lock id from the map's eq_id, while getFingerprints takes it directly. Both must
     * name the same lock for a save and a read to meet.
     */
    public static void saveFingerprints(Map<String, Object> bo, List<Finger> list) {
        String mac = bo.get("eq_id").toString();
        SharedPreferences prefer = MyBaseApplication.instance2.getSharedPreferences(StringHelper.newBuilderWith("GKLOCK_FINGERPRINT_").append(SessionManager.currentUser.account).toString(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefer.edit();
        // A null list stores null, which SharedPreferences treats as removing the key. getFingerprints
        // then returns an empty list.
        editor.putString(mac, list==null?null:JSON.toJSONString(list));
        editor.commit();
    }

    public static void saveCards(Map<String, Object> bo, List<Card> list) {
        String mac = bo.get("eq_id").toString();
        SharedPreferences prefer = MyBaseApplication.instance2.getSharedPreferences(StringHelper.newBuilderWith("GKLOCK_CARD_").append(SessionManager.currentUser.account).toString(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefer.edit();
        // As with fingerprints, a null list stores null, which removes this lock's card entry.
        editor.putString(mac, list==null?null:JSON.toJSONString(list));
        editor.commit();
    }

    /**
     * Reads a flag stored under "long_" plus the lock id in the per-account settings file; an
     * unset flag reads as false.
     */
    public static boolean isLongOpenMode(String mac) {
        SharedPreferences prefer = MyBaseApplication.instance2.getSharedPreferences(StringHelper.newBuilderWith("GKLOCK_LOCK_SETTING_").append(SessionManager.currentUser.account).toString(), Context.MODE_PRIVATE);
        return prefer.getBoolean("long_"+mac, false);
    }

    /**
     * Parses the stored list, or an empty one for an unknown lock, and sorts it in place by
     * TimedRecord's natural order. The sort changes only this freshly parsed list, not what is
     * stored, and this read does not take the AppUtil.class lock.
     */
    public static LinkedList<TimedRecord> getPasswordRecords(String mac) {
        SharedPreferences prefer = MyBaseApplication.instance2.getSharedPreferences(StringHelper.newBuilderWith("GKLOCK_PASWD_RECORD_").append(SessionManager.currentUser.account).toString(), Context.MODE_PRIVATE);
        PasswordRecordList list = JSON.parseObject(prefer.getString(mac, "{}"), PasswordRecordList.class);
        Collections.sort(list.records);
        return list.records;
    }

    /**
     * A record with the same title replaces the previous one; recordBattery puts the lock id in
     * the title.
     */
    public static void saveUnlockInfo(ReminderRecord unlockInfo) {
        SharedPreferences prefer = MyBaseApplication.instance2.getSharedPreferences(StringHelper.newBuilderWith("GKLOCK_UNLOCK_INFO_").append(SessionManager.currentUser.account).toString(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefer.edit();
        editor.putString(unlockInfo.title, JSON.toJSONString(unlockInfo));
        editor.commit();
    }

    public static ReminderRecord getUnlockInfo(String mac) {
        SharedPreferences prefer = MyBaseApplication.instance2.getSharedPreferences(StringHelper.newBuilderWith("GKLOCK_UNLOCK_INFO_").append(SessionManager.currentUser.account).toString(), Context.MODE_PRIVATE);
        // An unknown lock parses "{}" into a ReminderRecord with default field values rather than
        // null.
        return JSON.parseObject(prefer.getString(mac, "{}"), ReminderRecord.class);
    }

    /**
     * Any non-null eq_network value counts as bound.
     */
    public static boolean isBindOneNetBox(Map<String, Object> obj) {
        return obj.get("eq_network") != null;
    }

    /**
     * 是否为管理员设备
     * @param obj
     */
    public static boolean isAdmin(Map<String, Object> obj) {
        if (obj == null) {
            return false;
        }
        return StringHelper.mapValueEquals(obj, "eq_type", "admin");
    }
    /**
     * Created on first use from the context passed at that time and reused by every later call, so
     * the stream type is set only once.
     */
    public static MediaPlayer alertPlayer;

    /**
     * 播放连接提示音
     */
    public static void playConnectSound(Context context) {
        if (alertPlayer == null) {
            alertPlayer = MediaPlayer.create(context, R.raw.sound_for_connect);
            alertPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        // A call while the sound is still playing does not restart it; after playback has
        // completed, start plays it again from the beginning.
        alertPlayer.start();
    }

    /**
     * 振动器
     */
    public static void vibrate2(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Timings in milliseconds: wait 100, buzz 400, wait 100, buzz 400, one second in all. A
        // repeat index of -1 plays the pattern once.
        long[] pattern = {100, 400, 100, 400};   // 停止 开启 停止 开启
        vibrator.vibrate(pattern, -1);
    }

}
