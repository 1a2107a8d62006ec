/*
 * Turns notifications from a Bluetooth lock into LockCallback results, and builds the payloads for
 * several outgoing lock commands. handleNotification takes each raw value and converts it to hex.
 * It handles FF04 status frames from MWHS and MW100T devices at once. Other frames go into the
 * shared strs buffer until a frame whose counter is "00" arrives. A finished reply goes to
 * scheduleData, cardData or logData when a list query is pending; otherwise the single frame is
 * decrypted and dispatched on its command code. Messages queued on the GattManager handler act as
 * the set of pending requests: a reply is accepted only while its code is still queued, and notify
 * reports the code that timed out.
 */
package app.lock.protocol;

import android.content.Context;

import app.ble.model.ResponseRecord;
import app.ble.model.StatusRecord;
import app.ble.model.TextPair;
import app.bluetooth.lock.LockCallback;
import app.lock.codec.AppUtil;
import app.lock.util.StringHelper;

import com.smartlockbluetoothlib.service.OperationLock;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds the decoder state for one connection. The static instance, the strs buffer and the
 * handler's pending-request messages are shared between handleNotification, notify and the list
 * parsers, so they should be driven from one thread.
 */
public final class LockResponseHandler {
    /**
     * Second-resolution stamp; setTimeCommand appends it, giving 12 digits.
     */
    public static final SimpleDateFormat FORMAT1 = new SimpleDateFormat("yyMMddHHmmss");
    /**
     * Minute-resolution stamp; buildLogRequest uses it for the from and to dates.
     */
    public static final SimpleDateFormat FORMAT2 = new SimpleDateFormat("yyMMddHHmm");
    /**
     * Hour-resolution stamp; buildLogRequest sums its digits with hexSum to get the encryption
     * key. Any two loadDate values in the same hour give the same key input.
     */
    public static final SimpleDateFormat FORMAT3 = new SimpleDateFormat("yyMMddHH");
    /**
     * Supplies the GATT connection, whose device name selects the FF04 path. It also supplies the
     * handler whose queued message codes mark which requests are still waiting for an answer.
     */
    public GattManager gattManager;
    /**
     * The constructor leaves this null. It has to be assigned before the first notification or
     * timeout reaches this object, because every result is reported through it.
     */
    public LockCallback callback;
    /**
     * Points at the most recently constructed handler.
     */
    public static LockResponseHandler instance;
    /**
     * Collects hex frames of a multi-frame reply, in arrival order, until the frame with counter
     * "00" arrives. The list is copied and cleared when that frame is handled, or cleared when no
     * list query is pending.
     */
    public List<String> strs = new ArrayList<>();
    public ClientContext frameBuffer = new ClientContext(this, (byte) 0);

    /**
     * Creates the GattManager with a back-reference to this object and publishes this object as
     * the static instance.
     */
    public LockResponseHandler(Context context) {
        gattManager = new GattManager(this, context);
        instance = this;
    }

    // Reports a request that got no answer in time, using the given result code.
    public static void notify(LockResponseHandler ble, int what, int code) {
        // Removes the pending marker before reporting. As a result, a reply that arrives after
        // this is rejected by the hasMessages check in handleNotification, except for codes 9 and
        // 10.
        ble.gattManager.handler.removeMessages(what);
        // Each timeout code goes to the callback for the same request. Codes 21 and 22 both end in
        // onAddAdmin. Codes 250 to 252 cover the list-transfer phase, and 65281 to 65283 cover the
        // FF04 status queries. Any other code is only unqueued.
        switch (what) {
            case 1:
                ble.callback.onDoorLockState(code);
                return;
            case 2:
                ble.callback.onDoorplateStatus(code);
                return;
            case 3:
                ble.callback.onVoltage(code);
                return;
            case 4:
                // Every detail field is null, so the listener gets only the code.
                ble.callback.onQueryLockDetails(code, null, null, null, null);
                return;
            case 5:
                ble.callback.onBatteryLevel(code);
                return;
            case 6:
                ble.callback.onDoorLatchState(code);
                return;
            case 7:
                ble.callback.onLockInfo(code, false);
                return;
            case 8:
                ble.callback.onQueryId(code, null);
                return;
            case 11:
                ble.callback.onQueryUnlockRecord(code, null);
                return;
            case 12:
                ble.callback.onSetTime(code);
                return;
            case 13:
                ble.callback.onQueryFingerprint(code, null);
                return;
            case 14:
                ble.callback.onFrozenTime(code);
                return;
            case 15:
                ble.callback.onGetTime(code);
                return;
            case 16:
                ble.callback.onQueryVersion(code, null);
                return;
            case 17:
                ble.callback.onStringRequestResult(code);
                return;
            case 18:
                ble.callback.onQueryCard(code, null);
                return;
            case 19:
                ble.callback.onLockStrategy(code);
                return;
            case 20:
                ble.callback.onCheckResult(code);
                return;
            case 21:
            case 22:
                ble.callback.onAddAdmin(code, 0);
                return;
            case 32:
                ble.callback.onSetAlarm(code, null);
                return;
            case 33:
                ble.callback.onSetSensitive(code, null);
                return;
            case 34:
                ble.callback.onSetPush(code, null);
                return;
            case 35:
                ble.callback.onAddAdminResult(code);
                return;
            case 48:
                ble.callback.onSetModel(code, false);
                return;
            case 49:
                ble.callback.onGetModel(code, false);
                return;
            case 250:
                ble.callback.onQueryUnlockRecord(code, null);
                return;
            case 251:
                ble.callback.onQueryFingerprint(code, null);
                return;
            case 252:
                ble.callback.onQueryCard(code, null);
                return;
            case 65281:
                ble.callback.onModeState(code);
                return;
            case 65282:
                ble.callback.onSwitchState(code);
                return;
            case 65283:
                ble.callback.onSensorState(code);
                return;
            default:
                return;
        }
    }

    /**
     * Handles one notification value. It is either consumed at once (FF04 status), buffered as
     * part of a multi-frame reply, or, on the final "00" frame, decoded and turned into exactly
     * one callback path. Any exception during parsing is reported as onDisconnected.
     */
    public static void handleNotification(LockResponseHandler ble, byte[] value) {
        // Boxed flags passed as the value of onSetAlarm and onSetPush for the 0x01 and 0x00
        // settings.
        Boolean success = true;
        Boolean failure = false;
        String str = "";
        try {
            // Every later test works on this hex text, including the "FF04" prefix check and the
            // two-character frame counter.
            str = AppUtil.bytesToHex(value);
            // The name is only dereferenced when the frame starts with FF04, because &&
            // short-circuits. A null name on that path throws inside the try and ends in
            // onDisconnected.
            String str2 = app.lock.protocol.GattManager.getGatt(ble.gattManager).getDevice().getName();
            // FF04 status frames sent by MWHS / MW100T locks
            if (str.startsWith("FF04") && (str2.startsWith("MWHS") || (str2.startsWith("MW100T")))) {
                // The frame is indexed from its start: index 3 selects the status subtype, and
                // indexes 4, 6, 8, 9 and 10 carry the individual states read below.
                int[] array = AppUtil.hexToIntArray(str);
                // Subtype 0x03 answers the doorplate request (pending code 2). It reports lock
                // details and then the doorplate state.
                if (array[3] == 0x03) {
                    app.lock.protocol.GattManager.getHandler(ble.gattManager).removeMessages(2);
                    int doorState;
                    // The device encodes the states inversely: 0x00 becomes 1 and 0x01 becomes 0.
                    // Any other byte becomes -1 and makes the whole details report fail.
                    if (array[4] == 0x00) {
                        doorState = 1;
                    } else if (array[4] == 0x01) {
                        doorState = 0;
                    } else {
                        doorState = -1;
                    }
                    // Same inversion as the door state. It is passed in the float voltage slot of
                    // onQueryLockDetails.
                    float degree;
                    if (array[6] == 0x00) {
                        degree = 1F;
                    } else if (array[6] == 0x01) {
                        degree = 0F;
                    } else {
                        degree = -1F;
                    }
                    // Success needs both values to be readable. The id and model slots are empty
                    // strings here, because FF04 frames do not carry them.
                    if (doorState != -1 && degree != -1F) {
                        ble.callback.onQueryLockDetails(0, "", degree, "", doorState);
                    } else {
                        ble.callback.onQueryLockDetails(-1, null, null, null, null);
                    }
                    // Byte 9 uses the same inverted 0x00/0x01 encoding. For example, byte 9 = 0x01
                    // gives onDoorplateStatus(0).
                    if(array[9] == 0x00)
                        ble.callback.onDoorplateStatus(1);
                    else if(array[9] == 0x01)
                        ble.callback.onDoorplateStatus(0);
                    else
                        ble.callback.onDoorplateStatus(-1);

                } else if(array[3] == 0x02) {
                    // Subtype 0x02 answers the lock-details request (pending code 4) and reports
                    // only the details.
                    app.lock.protocol.GattManager.getHandler(ble.gattManager).removeMessages(4);
                    int doorState;
                    if (array[4] == 0x00) {
                        doorState = 1;
                    } else if (array[4] == 0x01) {
                        doorState = 0;
                    } else {
                        doorState = -1;
                    }
                    float degree;
                    if (array[6] == 0x00) {
                        degree = 1F;
                    } else if (array[6] == 0x01) {
                        degree = 0F;
                    } else {
                        degree = -1F;
                    }
                    if (doorState != -1 && degree != -1F) {
                        ble.callback.onQueryLockDetails(0, "", degree, "", doorState);
                    } else {
                        ble.callback.onQueryLockDetails(-1, null, null, null, null);
                    }
                } else if(array[3] == 0x09) {
                    // Subtype 0x09 clears pending code 65281 and also reports the mode from byte
                    // 8, inverted the same way.
                    app.lock.protocol.GattManager.getHandler(ble.gattManager).removeMessages(65281);
                    int doorState;
                    if (array[4] == 0x00) {
                        doorState = 1;
                    } else if (array[4] == 0x01) {
                        doorState = 0;
                    } else {
                        doorState = -1;
                    }
                    float degree;
                    if (array[6] == 0x00) {
                        degree = 1F;
                    } else if (array[6] == 0x01) {
                        degree = 0F;
                    } else {
                        degree = -1F;
                    }
                    if (doorState != -1 && degree != -1F) {
                        ble.callback.onQueryLockDetails(0, "", degree, "", doorState);
                    } else {
                        ble.callback.onQueryLockDetails(-1, null, null, null, null);
                    }
                    if(array[8] == 0x00)
                        ble.callback.onModeState(1);
                    else if(array[8] == 0x01)
                        ble.callback.onModeState(0);
                    else
                        ble.callback.onModeState(-1);
                } else if(array[3] == 0x05) {
                    // Subtype 0x05 clears pending code 65282 and reports the switch state from
                    // byte 10.
                    app.lock.protocol.GattManager.getHandler(ble.gattManager).removeMessages(65282);
                    int doorState;
                    if (array[4] == 0x00) {
                        doorState = 1;
                    } else if (array[4] == 0x01) {
                        doorState = 0;
                    } else {
                        doorState = -1;
                    }
                    float degree;
                    if (array[6] == 0x00) {
                        degree = 1F;
                    } else if (array[6] == 0x01) {
                        degree = 0F;
                    } else {
                        degree = -1F;
                    }
                    if (doorState != -1 && degree != -1F) {
                        ble.callback.onQueryLockDetails(0, "", degree, "", doorState);
                    } else {
                        ble.callback.onQueryLockDetails(-1, null, null, null, null);
                    }
                    if(array[10] == 0x00)
                        ble.callback.onSwitchState(1);
                    else if(array[10] == 0x01)
                        ble.callback.onSwitchState(0);
                    else
                        ble.callback.onSwitchState(-1);
                } else if(array[3] == 0x06) {
                    // Subtype 0x06 clears pending code 65283 and reports the sensor state from
                    // byte 8.
                    app.lock.protocol.GattManager.getHandler(ble.gattManager).removeMessages(65283);
                    int doorState;
                    if (array[4] == 0x00) {
                        doorState = 1;
                    } else if (array[4] == 0x01) {
                        doorState = 0;
                    } else {
                        doorState = -1;
                    }
                    float degree;
                    if (array[6] == 0x00) {
                        degree = 1F;
                    } else if (array[6] == 0x01) {
                        degree = 0F;
                    } else {
                        degree = -1F;
                    }
                    if (doorState != -1 && degree != -1F) {
                        ble.callback.onQueryLockDetails(0, "", degree, "", doorState);
                    } else {
                        ble.callback.onQueryLockDetails(-1, null, null, null, null);
                    }
                    if(array[8] == 0x00)
                        ble.callback.onSensorState(1);
                    else if(array[8] == 0x01)
                        ble.callback.onSensorState(0);
                    else
                        ble.callback.onSensorState(-1);
                }
                // FF04 frames never enter the strs buffer. A subtype not matched above is dropped
                // without any callback.
                return;
            }

            // The frame is buffered before its counter is checked, so the final "00" frame is
            // included in the frames handed on below.
            ble.strs.add(str);
            // A counter other than "00" means more frames will follow this one.
            if (!"00".equals(str.substring(0, 2))) {
                // not the last frame; keep collecting only while a list query is pending
                if (!(app.lock.protocol.GattManager.getHandler(ble.gattManager).hasMessages(250) ||
                        app.lock.protocol.GattManager.getHandler(ble.gattManager).hasMessages(251) ||
                        app.lock.protocol.GattManager.getHandler(ble.gattManager).hasMessages(252))) {
                    // Without a pending list query (250, 251 or 252), stray frames are thrown
                    // away. Otherwise they would be prepended to the next reply.
                    ble.strs.clear();
                }
                return;
            } else {
                // The frames are copied and the buffer cleared before parsing. The next reply then
                // starts empty, even if parsing below throws.
                List<String> strstemp = new ArrayList<>();
                strstemp.addAll(ble.strs);
                ble.strs.clear();
                StringBuilder strb = new StringBuilder();
                // last frame received: hand the collected frames to the pending list query
                if (app.lock.protocol.GattManager.getHandler(ble.gattManager).hasMessages(250)) {
                    app.lock.protocol.GattManager.getHandler(ble.gattManager).removeMessages(250);
                    // Pending code 250 (armed by command 11) sends the joined frames to
                    // scheduleData, which answers through onQueryUnlockRecord.
                    ble.scheduleData(strstemp);
                    return;
                } else if (app.lock.protocol.GattManager.getHandler(ble.gattManager).hasMessages(251)) {
                    app.lock.protocol.GattManager.getHandler(ble.gattManager).removeMessages(251);
                    // Pending code 251 (armed by command 13) goes to cardData, which answers
                    // through onQueryFingerprint.
                    ble.cardData(strstemp);
                    return;
                } else if (app.lock.protocol.GattManager.getHandler(ble.gattManager).hasMessages(252)) {
                    app.lock.protocol.GattManager.getHandler(ble.gattManager).removeMessages(252);
                    // Pending code 252 (armed by command 18) goes to logData, which answers
                    // through onQueryCard.
                    ble.logData(strstemp);
                    return;
                }
                // Outside a list transfer, only single-frame replies are decoded. A multi-frame
                // reply with no list pending is dropped.
                if (strstemp.size() == 1) {
                    str = strstemp.get(0);
                    // The "00" counter stays as plain text. Only the rest is decrypted and
                    // appended, so array[0] is the counter, array[1] the command code and array[2]
                    // the status byte.
                    strb.append(str.substring(0, 2));
                    String enstr = str.substring(2, str.length());
                    strb.append(XxteaCodec.decrypt(AppUtil.hexToBytes(enstr)));
                } else {
                    return;
                }
                int[] array = AppUtil.hexToIntArray(strb.toString());

                // only answers to pending requests are handled; 9 and 10 are always accepted
                if(app.lock.protocol.GattManager.getHandler(ble.gattManager).hasMessages(array[1]) || array[1] == 10 || array[1] == 9) {
                    // Clears the pending marker before dispatching, so the timeout path cannot
                    // also report this request.
                    app.lock.protocol.GattManager.getHandler(ble.gattManager).removeMessages(array[1]);
                    // Most commands map the status byte the same way: 0 becomes 0, 1 or 2 becomes
                    // -16, 4 becomes -17, and anything else becomes -1.
                    if(array[1] == 20) {
                        if (array[2] == 0) {
                            ble.callback.onCheckResult(0);
                        } else if (array[2] == 1) {
                            ble.callback.onCheckResult(-16);
                        } else if (array[2] == 2) {
                            ble.callback.onCheckResult(-16);
                        } else if (array[2] == 4) {
                            ble.callback.onCheckResult(-17);
                        } else {
                            ble.callback.onCheckResult(-1);
                        }
                        return;
                    }

                    // The doorplate status has a longer table. For example, status 18 becomes -22
                    // and status 21 becomes -25; unlisted values become -1.
                    if(array[1] == 2) {
                        if (array[2] == 0) {
                            ble.callback.onDoorplateStatus(0);
                        } else if (array[2] == 4) {
                            ble.callback.onDoorplateStatus(-17);
                        } else if (array[2] == 5) {
                            ble.callback.onDoorplateStatus(-19);
                        } else if (array[2] == 6) {
                            ble.callback.onDoorplateStatus(-20);
                        } else if (array[2] == 7) {
                            ble.callback.onDoorplateStatus(-21);
                        } else if (array[2] == 18) {
                            ble.callback.onDoorplateStatus(-22);
                        } else if (array[2] == 19) {
                            ble.callback.onDoorplateStatus(-23);
                        } else if (array[2] == 20) {
                            ble.callback.onDoorplateStatus(-24);
                        } else if (array[2] == 21) {
                            ble.callback.onDoorplateStatus(-25);
                        } else {
                            ble.callback.onDoorplateStatus(-1);
                        }
                        return;
                    }

                    // Door lock status 3 has its own code, -18.
                    if(array[1] == 1) {
                        if (array[2] == 0) {
                            ble.callback.onDoorLockState(0);
                        } else if (array[2] == 1) {
                            ble.callback.onDoorLockState(-16);
                        } else if (array[2] == 2) {
                            ble.callback.onDoorLockState(-16);
                        } else if (array[2] == 3) {
                            ble.callback.onDoorLockState(-18);
                        } else {
                            ble.callback.onDoorLockState(-1);
                        }
                        return;
                    }

                    // For the latch command, status 3, not 2, is the second value mapped to -16.
                    if(array[1] == 6) {
                        if (array[2] == 0) {
                            ble.callback.onDoorLatchState(0);
                        } else if (array[2] == 1) {
                            ble.callback.onDoorLatchState(-16);
                        } else if (array[2] == 3) {
                            ble.callback.onDoorLatchState(-16);
                        } else if (array[2] == 4) {
                            ble.callback.onDoorLatchState(-17);
                        } else {
                            ble.callback.onDoorLatchState(-1);
                        }
                        return;
                    }

                    // For voltage, status 9 is mapped to -16 and only 4 to -17.
                    if(array[1] == 3) {
                        if (array[2] == 0) {
                            ble.callback.onVoltage(0);
                        } else if (array[2] == 4) {
                            ble.callback.onVoltage(-17);
                        } else if (array[2] == 9) {
                            ble.callback.onVoltage(-16);
                        } else {
                            ble.callback.onVoltage(-1);
                        }
                        return;
                    }

                    // Status 1 is refined by byte 3: a value of 1 becomes -26, any other value
                    // -16.
                    if(array[1] == 8) {
                        if (array[2] == 0) {
                            ble.callback.onQueryId(0, null);
                        } else if (array[2] == 1) {
                            if (array[3] == 1) {
                                ble.callback.onQueryId(-26, null);
                            } else {
                                ble.callback.onQueryId(-16, null);
                            }
                        } else if (array[2] == 2) {
                            ble.callback.onQueryId(-16, null);
                        } else if (array[2] == 4) {
                            ble.callback.onQueryId(-17, null);
                        } else {
                            ble.callback.onQueryId(-1, null);
                        }
                        return;
                    }

                    // The version query answers twice on success: first code 0 with null, then the
                    // data. Type 1 comes from status 0 with byte 3 = 0, and type 2 from status 1
                    // with byte 3 = 1.
                    if(array[1] == 16) {
                        if (array[2] == 0) {
                            if (array[3] == 0) {
                                // Bytes 4 to 7 are joined as hex text to form the first string,
                                // and bytes 8 to 11 form the second string of the TextPair.
                                StringBuilder version = new StringBuilder();
                                version.append(AppUtil.intToHex(array[4]));
                                version.append(AppUtil.intToHex(array[5]));
                                version.append(AppUtil.intToHex(array[6]));
                                version.append(AppUtil.intToHex(array[7]));
                                TextPair lockInfo = new TextPair();
                                lockInfo.setFirst(version.toString());

                                StringBuilder manufacturerDate = new StringBuilder();
                                manufacturerDate.append(AppUtil.intToHex(array[8]));
                                manufacturerDate.append(AppUtil.intToHex(array[9]));
                                manufacturerDate.append(AppUtil.intToHex(array[10]));
                                manufacturerDate.append(AppUtil.intToHex(array[11]));
                                lockInfo.setSecond(manufacturerDate.toString());
                                ble.callback.onQueryVersion(0, null);
                                ble.callback.onQueryVersion(1, lockInfo);
                            } else {
                                ble.callback.onQueryVersion(-16, null);
                            }
                        } else if (array[2] == 1) {
                            if (array[3] == 1) {
                                StringBuilder version = new StringBuilder();
                                version.append(AppUtil.intToHex(array[4]));
                                version.append(AppUtil.intToHex(array[5]));
                                version.append(AppUtil.intToHex(array[6]));
                                version.append(AppUtil.intToHex(array[7]));
                                TextPair lockInfo = new TextPair();
                                lockInfo.setFirst(version.toString());

                                StringBuilder manufacturerDate = new StringBuilder();
                                manufacturerDate.append(AppUtil.intToHex(array[8]));
                                manufacturerDate.append(AppUtil.intToHex(array[9]));
                                manufacturerDate.append(AppUtil.intToHex(array[10]));
                                manufacturerDate.append(AppUtil.intToHex(array[11]));
                                lockInfo.setSecond(manufacturerDate.toString());
                                ble.callback.onQueryVersion(0, null);
                                ble.callback.onQueryVersion(2, lockInfo);
                            } else if (array[3] == 2) {
                                // Status 1 with byte 3 = 2 is reported as -29.
                                ble.callback.onQueryVersion(-29, null);
                            } else {
                                ble.callback.onQueryVersion(-16, null);
                            }
                        } else if (array[2] == 2) {
                            ble.callback.onQueryVersion(-16, null);
                        } else if (array[2] == 4) {
                            ble.callback.onQueryVersion(-17, null);
                        } else {
                            ble.callback.onQueryVersion(-1, null);
                        }
                        return;
                    }

                    // The battery command distinguishes only status 4 (-17) from other failures.
                    if(array[1] == 5) {
                        if (array[2] == 0) {
                            ble.callback.onBatteryLevel(0);
                        } else if (array[2] == 4) {
                            ble.callback.onBatteryLevel(-17);
                        } else {
                            ble.callback.onBatteryLevel(-1);
                        }
                        return;
                    }

                    // Status 1 with byte 3 = 1 becomes -28. This block has no return, but the
                    // command-12 test below cannot match code 15.
                    if(array[1] == 15) {
                        if (array[2] == 0) {
                            ble.callback.onGetTime(0);
                        } else if (array[2] == 1) {
                            if(array[3] == 1) {
                                ble.callback.onGetTime(-28);
                            } else {
                                ble.callback.onGetTime(-16);
                            }
                        } else if (array[2] == 2) {
                            ble.callback.onGetTime(-16);
                        } else if (array[2] == 4) {
                            ble.callback.onGetTime(-17);
                        } else {
                            ble.callback.onGetTime(-1);
                        }
                    }

                    // Uses the common status mapping.
                    if(array[1] == 12) {
                        if (array[2] == 0) {
                            ble.callback.onSetTime(0);
                        } else if (array[2] == 1) {
                            ble.callback.onSetTime(-16);
                        } else if (array[2] == 2) {
                            ble.callback.onSetTime(-16);
                        } else if (array[2] == 4) {
                            ble.callback.onSetTime(-17);
                        } else {
                            ble.callback.onSetTime(-1);
                        }
                        return;
                    }

                    // Uses the common status mapping.
                    if(array[1] == 14) {
                        if (array[2] == 0) {
                            ble.callback.onFrozenTime(0);
                        } else if (array[2] == 1) {
                            ble.callback.onFrozenTime(-16);
                        } else if (array[2] == 2) {
                            ble.callback.onFrozenTime(-16);
                        } else if (array[2] == 4) {
                            ble.callback.onFrozenTime(-17);
                        } else {
                            ble.callback.onFrozenTime(-1);
                        }
                        return;
                    }

                    // Status 1 with byte 3 = 1 becomes -31.
                    if(array[1] == 17) {
                        if (array[2] == 0) {
                            ble.callback.onStringRequestResult(0);
                        } else if (array[2] == 1) {
                            if (array[3] == 1) {
                                ble.callback.onStringRequestResult(-31);
                            } else {
                                ble.callback.onStringRequestResult(-16);
                            }
                        } else if (array[2] == 2) {
                            ble.callback.onStringRequestResult(-16);
                        } else if (array[2] == 4) {
                            ble.callback.onStringRequestResult(-17);
                        } else {
                            ble.callback.onStringRequestResult(-1);
                        }
                        return;
                    }

                    // Uses the common status mapping.
                    if(array[1] == 19) {
                        if (array[2] == 0) {
                            ble.callback.onLockStrategy(0);
                        } else if (array[2] == 1) {
                            ble.callback.onLockStrategy(-16);
                        } else if (array[2] == 2) {
                            ble.callback.onLockStrategy(-16);
                        } else if (array[2] == 4) {
                            ble.callback.onLockStrategy(-17);
                        } else {
                            ble.callback.onLockStrategy(-1);
                        }
                        return;
                    }

                    if(array[1] == 7) {
                        // Always reports code 0. The flag is true only when the status byte is 10.
                        ble.callback.onLockInfo(0, array[2] == 10);
                        return;
                    }

                    if(array[1] == 4) {
                        // Status 0, 1 and 0xF0 go on to parse the details. Status 4 becomes -17,
                        // and anything else becomes -1 with null details.
                        if (array[2] != 0 && array[2] != 1) {
                            if (array[2] == 4) {
                                ble.callback.onQueryLockDetails(-17, null, null, null, null);
                                return;
                            }
                            if (array[2] != 240) {
                                ble.callback.onQueryLockDetails(-1, null, null, null, null);
                                return;
                            }
                        }
                        // The switch status follows the byte: 0x00 gives 0, 0x01 gives 1, and 0xF0
                        // keeps the initial 2.
                        int switchStatus = 2;
                        if (array[2] == 0x00) {
                            switchStatus = 0;
                        } else if (array[2] == 0x01) {
                            switchStatus = 1;
                        } else if (array[2] != 0xF0) {
                            switchStatus = -1;
                        }

                        // Bytes 3 to 5 form the lock id as hex text.
                        StringBuilder strLockId = new StringBuilder();
                        strLockId.append(AppUtil.intToHex(array[3]));
                        strLockId.append(AppUtil.intToHex(array[4]));
                        strLockId.append(AppUtil.intToHex(array[5]));

                        // The byte holds tenths, so a raw 36 is reported as 3.6.
                        float voltage = array[6] / 10.0f;
                        // Bytes 7 to 12 form the model id as hex text.
                        StringBuilder modelId = new StringBuilder();
                        modelId.append(AppUtil.intToHex(array[7]));
                        modelId.append(AppUtil.intToHex(array[8]));
                        modelId.append(AppUtil.intToHex(array[9]));
                        modelId.append(AppUtil.intToHex(array[10]));
                        modelId.append(AppUtil.intToHex(array[11]));
                        modelId.append(AppUtil.intToHex(array[12]));

                        ble.callback.onQueryLockDetails(0, strLockId.toString(), voltage, modelId.toString(), switchStatus);
                        return;
                    }

                    if(array[1] == 11) {
                        if (array[2] == 0) {
                            // Arms pending code 250 with a 5000 ms timeout before acknowledging.
                            // The record frames that follow are then buffered instead of cleared;
                            // if none complete in time, notify reports code 250.
                            GattManager.getHandler(ble.gattManager).sendEmptyMessageDelayed(250, 5000);
                            ble.callback.onQueryUnlockRecord(0, null);
                        } else if (array[2] == 1) {
                            ble.callback.onQueryUnlockRecord(-16, null);
                        } else if (array[2] == 2) {
                            ble.callback.onQueryUnlockRecord(-16, null);
                        } else if (array[2] == 3) {
                            // Status 3 finishes immediately: an acknowledgement followed by an
                            // empty list, with no transfer phase.
                            ble.callback.onQueryUnlockRecord(0, null);
                            ble.callback.onQueryUnlockRecord(1, new ArrayList<>());
                        } else if (array[2] == 4) {
                            ble.callback.onQueryUnlockRecord(-17, null);
                        } else {
                            ble.callback.onQueryUnlockRecord(-1, null);
                        }
                        return;
                    }

                    if(array[1] == 13) {
                        if (array[2] == 0) {
                            // Arms pending code 251 for the record transfer that cardData will
                            // parse.
                            GattManager.getHandler(ble.gattManager).sendEmptyMessageDelayed(251, 5000);
                            ble.callback.onQueryFingerprint(0, null);
                        } else if (array[2] == 1) {
                            ble.callback.onQueryFingerprint(-16, null);
                        } else if (array[2] == 2) {
                            ble.callback.onQueryFingerprint(-16, null);
                        } else if (array[2] == 3) {
                            // Status 3 reports an empty list without waiting for frames.
                            ble.callback.onQueryFingerprint(0, null);
                            ble.callback.onQueryFingerprint(1, new ArrayList<>());
                        } else if (array[2] == 4) {
                            ble.callback.onQueryFingerprint(-17, null);
                        } else {
                            ble.callback.onQueryFingerprint(-1, null);
                        }
                        return;
                    }
                    if(array[1] == 18) {
                        if (array[2] == 0) {
                            // Arms pending code 252 for the record transfer that logData will
                            // parse.
                            GattManager.getHandler(ble.gattManager).sendEmptyMessageDelayed(252, 5000);
                            ble.callback.onQueryCard(0, null);
                        } else if (array[2] == 1) {
                            ble.callback.onQueryCard(-16, null);
                        } else if (array[2] == 2) {
                            ble.callback.onQueryCard(-16, null);
                        } else if (array[2] == 3) {
                            // Status 3 reports an empty list without waiting for frames.
                            ble.callback.onQueryCard(0, null);
                            ble.callback.onQueryCard(1, new ArrayList<>());
                        } else if (array[2] == 4) {
                            ble.callback.onQueryCard(-17, null);
                        } else {
                            ble.callback.onQueryCard(-1, null);
                        }
                        return;
                    }
                    if(array[1] == 9) {
                        // This result arrives without a request. Status 0 or 1 picks the boolean,
                        // and byte 3 is passed through unchanged. Other statuses report -1, false,
                        // -1.
                        if (array[2] == 0) {
                            ble.callback.onOperationResult(0, true, array[3]);
                        } else if (array[2] == 1) {
                            ble.callback.onOperationResult(0, false, array[3]);
                        } else {
                            ble.callback.onOperationResult(-1, false, -1);
                        }
                        return;
                    }

                    if(array[1] == 10) {
                        if (array[2] == 0) {
                            // Bytes 4 to 7 become the id text, and byte 3 becomes the record code.
                            // Status 2 here maps to -27, not -16.
                            String idText = AppUtil.intToHex(array[4]) + AppUtil.intToHex(array[5])
                                    + AppUtil.intToHex(array[6]) + AppUtil.intToHex(array[7]);
                            StatusRecord status = new StatusRecord();
                            status.setCode(array[3]);
                            status.setMessage(idText);
                            ble.callback.onQueryId(1, status);
                        } else if (array[2] == 1) {
                            ble.callback.onQueryId(-16, null);
                        } else if (array[2] == 2) {
                            ble.callback.onQueryId(-27, null);
                        } else {
                            ble.callback.onQueryId(-1, null);
                        }
                        return;
                    }

                    // The second argument tells the listener which admin command succeeded: 1 for
                    // code 21 and 2 for code 22.
                    if(array[1] == 21) {
                        if (array[2] == 0) {
                            ble.callback.onAddAdmin(0, 1);
                        } else {
                            ble.callback.onAddAdmin(-1, 0);
                        }
                        return;
                    }

                    if(array[1] == 22) {
                        if (array[2] == 0) {
                            ble.callback.onAddAdmin(0, 2);
                        } else {
                            ble.callback.onAddAdmin(-1, 0);
                        }
                        return;
                    }

                    // Status 0 and 1 are both successes and differ only in the flag.
                    if(array[1] == 48) {
                        if (array[2] == 0) {
                            ble.callback.onSetModel(0, true);
                        } else if (array[2] == 1) {
                            ble.callback.onSetModel(0, false);
                        } else {
                            ble.callback.onSetModel(-1, false);
                        }
                        return;
                    }

                    if(array[1] == 49) {
                        // Any status from 0 to 6 counts as success. The status value itself is not
                        // passed on.
                        if (array[2] <= 6) {
                            ble.callback.onGetModel(0, true);
                        } else {
                            ble.callback.onGetModel(-1, false);
                        }
                        return;
                    }

                    if(array[1] == 32) {
                        // Byte 3 selects the Boolean setting: 0x00 gives failure (false), 0x01
                        // gives success (true), and anything else gives -1.
                        if (array[2] == 0x00) {
                            if (array[3] == 0x00) {
                                ble.callback.onSetAlarm(0, failure);
                            } else if (array[3] == 0x01) {
                                ble.callback.onSetAlarm(0, success);
                            } else {
                                ble.callback.onSetAlarm(-1, null);
                            }
                        } else {
                            ble.callback.onSetAlarm(-1, null);
                        }
                        return;
                    }

                    if(array[1] == 33) {
                        if (array[2] == 0x00) {
                            // Bytes 3 and 4 are compared as case-sensitive hex text. The three
                            // known values map to levels 0, 1 and 2, and any other value reports
                            // -1.
                            String setVal = AppUtil.intToHex(array[3]) + AppUtil.intToHex(array[4]);
                            switch (setVal) {
                                case "012C": {
                                    ble.callback.onSetSensitive(0, 0);
                                    break;
                                }
                                case "01F4": {
                                    ble.callback.onSetSensitive(0, 1);
                                    break;
                                }
                                case "0320": {
                                    ble.callback.onSetSensitive(0, 2);
                                    break;
                                }
                                default:
                                    ble.callback.onSetSensitive(-1, null);
                            }
                        } else {
                            ble.callback.onSetSensitive(-1, null);
                        }
                        return;
                    }

                    if(array[1] == 34) {
                        // Same Boolean encoding as the alarm reply, with the value in byte 3.
                        if (array[2] == 0x00) {
                            if (array[3] == 0x00) {
                                ble.callback.onSetPush(0, failure);
                            } else if (array[3] == 0x01) {
                                ble.callback.onSetPush(0, success);
                            } else {
                                ble.callback.onSetPush(-1, null);
                            }

                        } else {
                            ble.callback.onSetPush(-1, null);
                        }
                        return;
                    }

                    // Status 0 is success, and any other status is -1.
                    if(array[1] == 35) {
                        if (array[2] == 0) {
                            ble.callback.onAddAdminResult(0);
                        } else {
                            ble.callback.onAddAdminResult(-1);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Malformed input is reported as a disconnect. This includes hex parse errors and
            // replies too short for the indexes read above, which throw an array index error.
            ble.callback.onDisconnected();
        }
    }

    /**
     * Parses the joined unlock-record frames into ResponseRecords and reports them through
     * onQueryUnlockRecord. Code -4 signals a failed join or a bad length.
     */
    public final void scheduleData(final List<String> strs) {
        String enstr = joinFrames(strs);
        if (null == enstr) {
            callback.onQueryUnlockRecord(-4, null);
            return;
        }
        // The payload must be whole 20-character records, optionally followed by two extra
        // characters. Integer division drops those two, so 42 characters give 2 records.
        int total = enstr.length() % 20;
        if (total != 0 && total != 2) {
            callback.onQueryUnlockRecord(-4, null);
            return;
        }
        ArrayList<ResponseRecord> scheduleItems = new ArrayList<>();
        total = enstr.length() / 20;
        // each record is 20 hex chars: type (2), value (8), address (10)
        for (int i = 0; i < total; i++) {
            // Each record is split into a 2-character type, 8 characters of val1 and a
            // 10-character address.
            String str = enstr.substring(i * 20, (i + 1) * 20);
            int type = Integer.parseInt(str.substring(0, 2), 16);
            String val1 = str.substring(2, 10);
            String val2 = str.substring(10, 20);
            // Raw types are remapped. Type 1 is kept. Type 2 is split by the byte at characters 2
            // to 4: 1 gives 2, 2 gives 3 with a 4-character val1, 3 gives 4, 4 gives 8, and
            // anything else keeps 2. Types 3, 4 and 5 become 5, 6 and 7.
            switch (type) {
                case 1:
                    break;
                case 2:
                    int weeks = Integer.parseInt(str.substring(2, 4), 16);
                    val1 = str.substring(4, 10);
                    if (weeks == 0x01) {
                        type = 2;
                    } else if (weeks == 0x02) {
                        val1 = str.substring(6, 10);
                        type = 3;
                    } else if (weeks == 0x03) {
                        type = 4;
                    } else if (weeks == 0x04) {
                        type = 8;
                    }
                    break;
                case 3:
                    // For type 3, val1 becomes the decimal text of the last byte of the value
                    // field; "0A" becomes "10".
                    String times = Integer.parseInt(str.substring(8, 10), 16) + "";
                    val1 = times;
                    type = 5;
                    break;
                case 4:
                    val1 = "";
                    type = 6;
                    break;
                case 5:
                    val1 = "";
                    type = 7;
                    break;
                default:
                    break;
            }
            // The fields name, level and address carry val1, the remapped type and val2.
            ResponseRecord scheduleItem = new ResponseRecord();
            scheduleItem.name = val1;
            scheduleItem.level = type;
            scheduleItem.address = val2;
            scheduleItems.add(scheduleItem);
        }
        callback.onQueryUnlockRecord(1, scheduleItems);
    }

    /**
     * Parses 16-character records into TextPairs of two 8-character halves and reports them
     * through onQueryCard. A bad length or a failed join gives -4.
     */
    public final void logData(final List<String> strs) {
        String str = joinFrames(strs);
        if (null == str) {
            callback.onQueryCard(-4, null);
            return;
        }
        // As with unlock records, two extra trailing characters are tolerated and ignored by the
        // division.
        int total = str.length() % 16;
        if (total != 0 && total != 2) {
            callback.onQueryCard(-4, null);
            return;
        }
        ArrayList<TextPair> fingerprintItems = new ArrayList<>();
        total = str.length() / 16;
        for (int i = 0; i < total; i++) {
            String s = str.substring(i * 16, (i + 1) * 16);
            TextPair fingerprintItem = new TextPair();
            fingerprintItem.first = s.substring(0, 8);
            fingerprintItem.second = s.substring(8, 16);
            fingerprintItems.add(fingerprintItem);
        }
        callback.onQueryCard(1, fingerprintItems);
    }

    /**
     * Parses 10-character records into StatusRecords: the first byte as a number and the next 8
     * characters as text. They are reported through onQueryFingerprint.
     */
    public final void cardData(final List<String> strs) {
        String str = joinFrames(strs);
        if (null == str) {
            callback.onQueryFingerprint(-4, null);
            return;
        }
        // Lengths of 0 or 2 modulo 10 pass. For example, 22 characters give 2 records.
        int total = str.length() % 10;
        if (total != 0 && total != 2) {
            callback.onQueryFingerprint(-4, null);
            return;
        }
        ArrayList<StatusRecord> cardItems = new ArrayList<>();
        total = str.length() / 10;
        for (int i = 0; i < total; i++) {
            String s = str.substring(i * 10, (i + 1) * 10);
            StatusRecord cardItem = new StatusRecord();
            cardItem.code = Integer.parseInt(s.substring(0, 2), 16);
            cardItem.message = s.substring(2, 10);
            cardItems.add(cardItem);
        }
        callback.onQueryFingerprint(1, cardItems);
    }

    // Frames start with a hex counter; the first frame's counter + 1 is the frame count and "00" marks the last one.
    public static String joinFrames(List<String> frames) {
        // An empty list cannot be joined, and callers report it as -4.
        if (frames.isEmpty()) {
            return null;
        }
        String first = frames.get(0);
        // The first frame's counter says how many frames to expect. For example, "02…", "01…",
        // "00…" needs exactly 3 frames. Only the count is checked, not the order of the counters.
        int total = Integer.parseInt(first.substring(0, 2), 16) + 1;
        if (total != frames.size()) {
            return null;
        }
        String indexStr = "";
        String joined = "";
        StringBuilder bb = new StringBuilder();
        // Every frame contributes its text after the 2-character counter, in list order.
        for (String s : frames) {
            indexStr = s.substring(0, 2);
            bb.append(s.substring(2, s.length()));
            // The result is fixed when the "00" frame is reached. A single frame is used whole;
            // several frames become "00" plus the payloads so far. Frames after the "00" frame are
            // left out.
            if ("00".equals(indexStr)) {
                if (frames.size() == 1) {
                    joined = s;
                } else {
                    joined = "00" + bb.toString();
                }
            }
        }

        // Strips the leading counter. If no frame had counter "00", joined is still empty and this
        // substring throws.
        return joined.substring(2, joined.length());
    }

    // Wraps the payload as FF04 + payload + checksum + 03.
    public static String buildFrame(String str) {
        // The checksum covers only the payload bytes. The FF04 prefix and the trailing 03 are
        // outside the sum.
        int[] ints = AppUtil.hexToIntArray(str);
        int sum = 0;
        for (int i : ints) {
            sum += i;
            // Subtracting 0x100 whenever the sum passes 0xFF keeps it a byte sum modulo 256. For
            // example, 0xF0 + 0x20 = 0x110 becomes 0x10. One subtraction is enough, because the
            // sum before each addition is at most 0xFF.
            if (sum > 0xFF) {
                sum -= 0xFF;
                sum--;
            }
        }
        return StringHelper.buildTwo("FF04", str).append(AppUtil.intToHex(sum)).append("03").toString();
    }

    /**
     * Builds a ChunkedPayload tagged 19 from the prefix plus the number in decimal, padded on the
     * left to 12 digits; 123 becomes "000000000123".
     */
    public final ChunkedPayload deleteDynPasswordCommand(String str, long number) {
        ChunkedPayload data = new ChunkedPayload(this, 19);
        ChunkedPayload.setEncodedPayload(data, StringHelper.newBuilderWith(str).append(AppUtil.padLeftZeros(String.valueOf(number), 12)).toString());
        return data;
    }

    /**
     * Builds the encrypted payload tagged 2. The operation type and address always come first.
     * When both dates are given, they follow with the optional fields. The result is encrypted
     * with a key derived from the load hour.
     */
    public final ChunkedPayload buildLogRequest(String address, OperationLock operationType, Date loadDate,
                                                Date fromDate, Date toDate, String nationality, String phoneNumber, String idNum, String location) {
        ChunkedPayload pduBase = new ChunkedPayload(this, 2);
        // The operation type's toString text is combined with the address.
        String contentStr = StringHelper.concatTwo(StringHelper.newBuilderWith("").append(operationType.toString()).toString(), address);
        // The dates and the optional fields are added only when both dates are non-null; a single
        // date is ignored. concatThree receives the to-date before the from-date. A null optional
        // field adds nothing.
        if (fromDate != null && toDate != null) {
            SimpleDateFormat format = FORMAT2;
            String fromText = format.format(fromDate);
            contentStr = StringHelper.newBuilderWith(StringHelper.newBuilderWith(StringHelper.newBuilderWith(StringHelper.newBuilderWith(
                    StringHelper.concatThree(contentStr, format.format(toDate), fromText))
                    .append(nationality == null ? "" : nationality).toString())
                    .append(phoneNumber == null ? "" : phoneNumber).toString())
                    .append(idNum == null ? "" : idNum).toString())
                    .append(location == null ? "" : location).toString();
        }
        // Separators are removed so the text can be read as hex; an address "AA:BB" becomes
        // "AABB". Other non-hex characters are left, and hexToBytes then has to cope with them.
        contentStr = contentStr.replace(":", "").replace("-", "").replace(".", "").replace("/", "").replace(" ", "");
        // A missing loadDate falls back to the current time, so the key input then depends on the
        // current hour.
        String dateStr = FORMAT3.format(loadDate == null ? new Date() : loadDate);
        ChunkedPayload.setEncodedPayload(pduBase, XxteaCodec.encrypt(AppUtil.hexToBytes(contentStr), AppUtil.hexSum(dateStr)));
        return pduBase;
    }

    /**
     * Payload tagged 14: the prefix followed by the number as hex text.
     */
    public final ChunkedPayload deleteFingerCommand(String str, int number) {
        ChunkedPayload data = new ChunkedPayload(this, 14);
        ChunkedPayload.setEncodedPayload(data, StringHelper.newBuilderWith(str).append(AppUtil.intToHex(number)).toString());
        return data;
    }

    /**
     * Payload tagged 17: the prefix followed by s2. A null s2 is replaced by padLeftZeros("0", 8).
     */
    public final ChunkedPayload deleteCardCommand(String str, String s2) {
        if (s2 == null) {
            s2 = AppUtil.padLeftZeros("0", 8);
        }
        ChunkedPayload data = new ChunkedPayload(this, 17);
        ChunkedPayload.setEncodedPayload(data, str + s2);
        return data;
    }

    /**
     * Payload tagged 6: the prefix followed by the date as 12 digits, year through seconds, in
     * FORMAT1's default time zone.
     */
    public final ChunkedPayload setTimeCommand(String str, Date date) {
        ChunkedPayload data = new ChunkedPayload(this, 6);
        ChunkedPayload.setEncodedPayload(data, str + FORMAT1.format(date));
        return data;
    }
}
