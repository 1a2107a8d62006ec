/*
 * Decodes one response frame from a lock and moves forward whatever multi-step exchange the shared
 * BleGlobalState says is in progress. run() checks the frame and picks a payload decoding from the
 * sub-command. It then branches on the command and on the response type in the first payload byte.
 * Each branch reads the current API command to choose between sending the next request (through
 * CommandSender, CommandEncoder, PacketSender or AppUtil) and handing a result to the callback
 * taken from CallbackManager. Progress between frames, such as the session key, AES key, step,
 * dataPos, list buffers and busy flag, lives in the controller and in BleGlobalState. Each reply
 * therefore depends on the ones handled before it. Failures go out through
 * BleGlobalState.notifyError as LockError values, and sub-command 5 frames end by re-arming the
 * controller's timeout runnable unless the controller is busy.
 */
package app.lock.ble;

import android.text.TextUtils;

import app.lock.callback.AckCallback;
import app.lock.callback.AddressCallback;
import app.lock.callback.AdminPasscodeCallback;
import app.lock.callback.AutoLockTimeCallback;
import app.lock.callback.CardCallback;
import app.lock.callback.CardDeletedCallback;
import app.lock.callback.CardListCallback;
import app.lock.callback.CardModifiedCallback;
import app.lock.callback.CardsClearedCallback;
import app.lock.callback.ClearCallback;
import app.lock.callback.CodeCallback;
import app.lock.callback.DeletePasscodeCallback;
import app.lock.callback.DeviceInfoCallback;
import app.lock.callback.EnabledCallback;
import app.lock.callback.FingerprintCallback;
import app.lock.callback.FingerprintDeletedCallback;
import app.lock.callback.FingerprintListCallback;
import app.lock.callback.FingerprintModifiedCallback;
import app.lock.callback.FingerprintsClearedCallback;
import app.lock.callback.FlagCallback;
import app.lock.callback.GrantCallback;
import app.lock.callback.HotelConfigCallback;
import app.lock.callback.IntEventCallback;
import app.lock.callback.KeyCallback;
import app.lock.callback.KeyTimeCallback;
import app.lock.callback.LevelCallback;
import app.lock.callback.LockCallback;
import app.lock.callback.LockTimeCallback;
import app.lock.callback.ModifyPasscodeCallback;
import app.lock.callback.NbAddressCallback;
import app.lock.callback.PassageModeClearedCallback;
import app.lock.callback.PassageModeListCallback;
import app.lock.callback.PassageModeSetCallback;
import app.lock.callback.PasscodeInfoCallback;
import app.lock.callback.PasscodeListCallback;
import app.lock.callback.PositionCallback;
import app.lock.callback.RecordCallback;
import app.lock.callback.RecoveryCallback;
import app.lock.callback.ResetCallback;
import app.lock.callback.StateCallback;
import app.lock.callback.StringEventCallback;
import app.lock.callback.StringIntCallback;
import app.lock.callback.SwitchCallback;
import app.lock.callback.SwitchChangedCallback;
import app.lock.callback.TripleIntCallback;
import app.lock.codec.AppUtil;
import util.DebugLog;
import util.JsonUtil;
import log.LogBuffer;
import lock.model.DeviceInfo;
import lock.model.LockFactory;
import lock.model.LockSession;
import lock.model.ProtocolVersion;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ttlock.bl.sdk.entity.LockData;
import com.ttlock.bl.sdk.entity.LockError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Each instance handles exactly one received frame. The multi-frame exchanges below share dataPos,
 * step, list and key state on the controller and in BleGlobalState, so they only line up when
 * frames are run one after another in arrival order.
 */
public class CommandResponseTask implements Runnable {

    /**
     * Per-connection state read and written by every branch: the LockError being reported, the
     * random text and number of the handshake, the upload buffer with dataPos and chunkSize, the
     * validity range, passcode and key text, and the timeout runnable. The session key is not kept
     * here; it is the static BleGlobalState.sessionKey.
     */
    public final BleGlobalState controller;
    /**
     * The frame exactly as received. Normally it is handed whole to CommandPacket; only the API
     * command 1 branch reads its bytes directly, without packet decoding.
     */
    public final byte[] response;

    /**
     * Keeps both references as given, without copying. Nothing is parsed until run().
     */
    public CommandResponseTask(BleGlobalState controller, byte[] response) {
        this.controller = controller;
        this.response = response;
    }

    /**
     * Handles one frame from start to finish. It leaves early on a bad packet, on the raw API
     * command 1 reply, or where a branch returns. Otherwise it ends at the sub-command 5 timeout
     * check at the bottom. Every outcome does one of three things: sends the next request, calls a
     * callback, or reports a LockError.
     */
    @Override
    public void run() {
        // The device is marked with disconnect status 4 as soon as any frame is being handled. The
        // branches that arm the timeout runnable set it back to 3.
        BleGlobalState.getDevice(controller).disconnectStatus = 4;
        // CommandPacket splits the frame into header fields, sub-command and payload. A packet
        // that fails its check is reported as LOCK_CRC_CHECK_ERROR, tagged with whatever command
        // byte was parsed, and nothing else runs.
        CommandPacket command = new CommandPacket(response);
        if (!command.isValid()) {
            controller.lockError = LockError.LOCK_CRC_CHECK_ERROR;
            controller.lockError.setCommand(command.getCommand());
            BleGlobalState.notifyError(controller, controller.lockError);
            return;
        }
        // API command 1 expects an unframed reply, so this branch skips payload decoding and reads
        // the raw frame. The layout is a two-byte marker 127, 90, then year, month and date bytes,
        // then two shorts built by AppUtil.bytesToShort from bytes 5-6 and 7-8.
        if (BleGlobalState.getApiCommand(controller) == 1) {
            // The callback is taken before anything is parsed. With no callback registered, the
            // frame is dropped without setting lockError.
            AddressCallback addressCallback = (AddressCallback) CallbackManager.getInstance().takeCallback();
            if (addressCallback == null)
                return;
            byte[] value = response;
            byte year = 0;
            byte month = 0;
            byte date = 0;
            short clockNumber = 0;
            short workingHours = 0;
            // Nine bytes are needed so that indexes 0 to 8 exist, and the marker must match.
            // Example: 7F 5A 03 04 0A 00 01 00 02 gives month byte 4 and date byte 10. The two
            // shorts are decoded from 00 01 and 00 02.
            if (value.length >= 9 && value[0] == 127 && value[1] == 90) {
                controller.lockError = LockError.SUCCESS;
                year = value[2];
                month = value[3];
                date = value[4];
                clockNumber = AppUtil.bytesToShort(new byte[]{value[5], value[6]});
                workingHours = AppUtil.bytesToShort(new byte[]{value[7], value[8]});
            } else {
                controller.lockError = LockError.LOCK_OPERATE_FAILED;
            }
            // The version is passed on as JSON. The return here also skips the sub-command 5
            // timeout handling at the end of run().
            ProtocolVersion protocolVersion = new ProtocolVersion(year, month, date, clockNumber, workingHours);
            addressCallback.onAddress(JsonUtil.toJson(protocolVersion));
            return;
        }
        // The first byte of the packet's group id and of its org id are copied onto the device for
        // every framed reply, before the payload is looked at.
        byte commandByte = command.groupIdBytes[0];
        byte clockCommand = command.orgIdBytes[0];

        BleGlobalState.getDevice(controller).groupId = commandByte;
        BleGlobalState.getDevice(controller).orgId = clockCommand;

        DebugLog.logDebug("currentAPICommand : " + BleGlobalState.getApiCommand(controller), true);
        DebugLog.logDebug("command.getCommand():" + (char) command.getCommand() + "-" + String.format("%#x", command.getCommand()), true);

        byte[] result;
        // The sub-command decides how the payload is recovered. For 2, 3, 6 and 7 it is taken as
        // sent; for 4, 5 and 8 it is recovered with BleGlobalState.sessionKey. Any other value
        // leaves result null, which leads to the reset or KEY_INVALID branch after the main block.
        switch (command.getSubCommand()) {
            case 2:
            case 3:
            case 6:
            case 7:
                result = command.getPayload();
                break;
            case 4:
                result = command.getPayloadWithKey(BleGlobalState.sessionKey);
                break;
            // For 5 and 8 the pending timeout runnable is cancelled first, because a reply has
            // arrived. After handling, sub-command 5 re-arms it unless a handler marked the
            // controller busy; sub-command 8 is not re-armed here.
            case 5:
            case 8:
                BleGlobalState.getHandler(controller).removeCallbacks(controller.timeoutRunnable);
                result = command.getPayloadWithKey(BleGlobalState.sessionKey);
                break;
            default:
                result = null;
                break;
        }
        // An empty payload is handled the same way as an undecodable one: it skips this block and
        // ends in the reset or KEY_INVALID branch.
        if (result != null && result.length != 0) {

            DebugLog.logDebug("feedback comman:" + (char) result[0] + "-" + String.format("%#x", result[0]), true);
            DebugLog.logDebug("values:" + AppUtil.bytesToBracketString(response), true);
            DebugLog.logDebug("response data:" + AppUtil.bytesToBracketString(result), true);

            // Every handler leaves this labelled block with break handled, so the sub-command 5
            // timeout check below runs once whichever handler ran. Only the explicit return
            // statements inside skip that check.
            handled:
            {
                // Byte 0 is the response type and byte 1 the status, so two bytes is the least any
                // branch reads. Handlers that need more bytes call isTooShort again with a higher
                // minimum.
                if (isTooShort(command, result, 2))
                    break handled;
                // Only two command values are processed. 25 carries the session-key exchange in
                // the else-if branch further down; 84 carries every other response. Any other
                // command leaves the block without an error or a callback.
                if (command.getCommand() != 25) {
                    if (command.getCommand() != 84)
                        break handled;

                    // Status 1 means success, and the response type in result[0] then selects a
                    // handler. Every handler in this switch leaves the block, so the failure
                    // handling after the switch runs only when the status is not 1.
                    if (result[1] == 1) {
                        DebugLog.logDebug("success", true);
                        // lockError is reset to SUCCESS and stamped with the device name, address,
                        // response type and current time before any handler runs. That way it
                        // describes this frame if a handler reports it.
                        controller.lockError = LockError.SUCCESS;
                        controller.lockError.setLockname(BleGlobalState.getDevice(controller).getName());
                        controller.lockError.setLockmac(BleGlobalState.getDevice(controller).getAddress());
                        controller.lockError.setCommand(result[0]);
                        controller.lockError.setDate(System.currentTimeMillis());
                        // state starts at -1 and is replaced only when a handler finds the byte it
                        // needs. Callbacks therefore receive -1 when that byte is missing.
                        byte state = -1;
                        LockData lockData;

                        switch (result[0]) {

                            // Device information is read one field per round trip. getOpType tells
                            // which field this reply holds; each case stores that field, sets the
                            // next step and requests it with sendStep. The usual order is 1, 2, 3,
                            // 4, 6. Locks with flag 65536 continue through 7, 8, 9 and 10, and
                            // pairing (API command 2) can finish at step 4 or 10 instead.
                            case -112: {
                                if (isTooShort(command, result, 3))
                                    break handled;
                                DebugLog.logDebug("tempOptype:" + BleGlobalState.getOpType(controller), true);
                                DebugLog.logDebug("COMM_READ_DEVICE_INFO:" + AppUtil.bytesToBracketString(result), true);
                                DebugLog.logDebug("COMM_READ_DEVICE_INFO:" + new String(Arrays.copyOfRange(result, 2, result.length - 1)), true);
                                switch (BleGlobalState.getOpType(controller)) {

                                    // Step 1, and the default case, create the DeviceInfo holder
                                    // when there is none. Steps 2 to 10 write into it without that
                                    // check, so a read has to begin at one of these two.
                                    case 1:
                                        if (BleGlobalState.getDeviceInfo(controller) == null) {
                                            BleGlobalState.setDeviceInfo(controller, new DeviceInfo());
                                        }
                                        DebugLog.logDebug("deviceInfo:" + BleGlobalState.getDeviceInfo(controller), true);
                                        // Text fields take bytes from index 2 up to, but not
                                        // including, the last byte, decoded with the platform
                                        // default charset. Example: a 10-byte reply yields indexes
                                        // 2 to 8, seven characters.
                                        BleGlobalState.setHardwareInfo(controller, new String(Arrays.copyOfRange(result, 2, result.length - 1)));
                                        BleGlobalState.getDeviceInfo(controller).hardwareVersion = BleGlobalState.getHardwareInfo(controller);
                                        // The step is stored before the request is sent, so the
                                        // reply to this request is filed under step 2.
                                        BleGlobalState.setStep(controller, 2);
                                        CommandSender.sendStep(command.getSubCommand(), (byte) 2, BleGlobalState.sessionKey);
                                        break;
                                    case 2:
                                        DebugLog.logError("deviceInfo:" + BleGlobalState.getDeviceInfo(controller), true);
                                        BleGlobalState.setSoftwareInfo(controller, new String(Arrays.copyOfRange(result, 2, result.length - 1)));
                                        BleGlobalState.getDeviceInfo(controller).softwareVersion = BleGlobalState.getSoftwareInfo(controller);
                                        BleGlobalState.setStep(controller, 3);
                                        CommandSender.sendStep(command.getSubCommand(), (byte) 3, BleGlobalState.sessionKey);
                                        break;
                                    case 3:
                                        BleGlobalState.setModelInfo(controller, new String(Arrays.copyOfRange(result, 2, result.length - 1)));
                                        BleGlobalState.getDeviceInfo(controller).modelName = BleGlobalState.getModelInfo(controller);
                                        BleGlobalState.setStep(controller, 4);
                                        CommandSender.sendStep(command.getSubCommand(), (byte) 4, BleGlobalState.sessionKey);
                                        break;
                                    case 4:
                                        BleGlobalState.setSignInfo(controller, new String(Arrays.copyOfRange(result, 2, result.length - 1)));
                                        BleGlobalState.getDeviceInfo(controller).moduleInfo = BleGlobalState.getSignInfo(controller);
                                        // Step 4 stores the module info and moves to step 6. With
                                        // flag 65536 the NB fields are read next instead, and
                                        // during pairing the step jumps to 7.
                                        BleGlobalState.setStep(controller, 6);
                                        // locks with this feature flag also report NB-IoT module data
                                        if (AppUtil.hasFlag(BleGlobalState.getFlags(controller), 65536)) {
                                            if (BleGlobalState.getApiCommand(controller) == 2) {
                                                BleGlobalState.setStep(controller, 7);
                                            }
                                            // Unlike the other steps, this request carries the
                                            // value getOpType returns after the step change rather
                                            // than a fixed number.
                                            CommandSender.sendStep(command.getSubCommand(), (byte) BleGlobalState.getOpType(controller), BleGlobalState.sessionKey);
                                            break;
                                        }
                                        // Without flag 65536, pairing ends here. The session
                                        // sequence becomes the device's remote-unlock switch value
                                        // when a session exists, the cached lock data takes the
                                        // packet's version, and the pair callback receives it as
                                        // JSON together with its special value. Other API commands
                                        // go on to step 6.
                                        if (BleGlobalState.getApiCommand(controller) == 2) {
                                            if (BleGlobalState.getLockSession(controller) != null)
                                                BleGlobalState.getDevice(controller).setRemoteUnlockSwitch(BleGlobalState.getLockSession(controller).getSequence());
                                            // The cached copy is the object that gets the version
                                            // and is serialised.
                                            BleGlobalState.setCachedLockData(controller, BleGlobalState.getLockData(controller));
                                            BleGlobalState.getCachedLockData(controller).lockVersion = command.getVersion();
                                            StringIntCallback callback1 = (StringIntCallback) CallbackManager.getInstance().takeCallback();
                                            if (callback1 != null) {
                                                callback1.onPair(new Gson().toJson(BleGlobalState.getCachedLockData(controller)), BleGlobalState.getCachedLockData(controller).getSpecialValue());
                                            }
                                            break;
                                        }
                                        CommandSender.sendStep(command.getSubCommand(), (byte) 6, BleGlobalState.sessionKey);
                                        break;
                                    case 6: {
                                        // Passcode data is rebuilt from an empty string on every
                                        // step 6 reply. Each byte from index 2 to the one before
                                        // last is appended with %02d. Example: bytes 3, 15, 7 give
                                        // "031507"; a negative byte such as -5 adds "-5".
                                        BleGlobalState.setPasscodeBuffer(controller, "");
                                        for (int i = 2; i < result.length - 1; i++) {
                                            BleGlobalState.setPasscodeBuffer(controller, BleGlobalState.getPasscodeBuffer(controller) + String.format("%02d", result[i]));
                                        }
                                        BleGlobalState.getDeviceInfo(controller).passcodeData = BleGlobalState.getPasscodeBuffer(controller);

                                        // Flag 65536 means the NB fields follow from step 7.
                                        // Without it this is the last step.
                                        if (AppUtil.hasFlag(BleGlobalState.getFlags(controller), 65536)) {
                                            BleGlobalState.setStep(controller, 7);
                                            CommandSender.sendStep(command.getSubCommand(), (byte) 7, BleGlobalState.sessionKey);
                                            break;
                                        }

                                        // Step -1 marks the read as finished. The stored flags are
                                        // copied into the object before it goes to the
                                        // DeviceInfoCallback.
                                        BleGlobalState.setStep(controller, -1);
                                        BleGlobalState.getDeviceInfo(controller).flags = BleGlobalState.getFlags(controller);
                                        DeviceInfoCallback deviceInfoCallback = (DeviceInfoCallback) CallbackManager.getInstance().takeCallback();
                                        if (deviceInfoCallback != null) {
                                            deviceInfoCallback.onDeviceInfo(BleGlobalState.getDeviceInfo(controller));
                                        }
                                        break;
                                    }
                                    case 7:
                                        // Steps 7, 8 and 9 store the signal, IMEI and card text
                                        // with the same byte range as the other text fields, and
                                        // each requests the next step.
                                        BleGlobalState.getDeviceInfo(controller).signalInfo = new String(Arrays.copyOfRange(result, 2, result.length - 1));
                                        BleGlobalState.setStep(controller, 8);
                                        CommandSender.sendStep(command.getSubCommand(), (byte) 8, BleGlobalState.sessionKey);
                                        break;
                                    case 8:
                                        BleGlobalState.getDeviceInfo(controller).imei = new String(Arrays.copyOfRange(result, 2, result.length - 1));
                                        BleGlobalState.setStep(controller, 9);
                                        CommandSender.sendStep(command.getSubCommand(), (byte) 9, BleGlobalState.sessionKey);
                                        DebugLog.logDebug("NB_IMEI:" + BleGlobalState.getDeviceInfo(controller).imei, true);
                                        break;
                                    case 9:
                                        BleGlobalState.getDeviceInfo(controller).cardInfo = new String(Arrays.copyOfRange(result, 2, result.length - 1));
                                        BleGlobalState.setStep(controller, 10);
                                        CommandSender.sendStep(command.getSubCommand(), (byte) 10, BleGlobalState.sessionKey);
                                        DebugLog.logDebug("NB_CARD_INFO:" + BleGlobalState.getDeviceInfo(controller).cardInfo, true);
                                        break;
                                    case 10: {
                                        // Step 10 keeps one signed byte as RSSI, so a wire value
                                        // of 0xC4 is stored as -60.
                                        BleGlobalState.getDeviceInfo(controller).rssi = result[2];
                                        DebugLog.logDebug("NB_RSSI:" + BleGlobalState.getDeviceInfo(controller).rssi, true);
                                        // During pairing, a session that has a non-zero signal and
                                        // a non-empty description goes on to send the group unlock
                                        // setting. Otherwise pairing completes by handing the lock
                                        // data to the pair callback. Outside pairing, step 10 ends
                                        // the device-info read and reports it.
                                        if (BleGlobalState.getApiCommand(controller) == 2) {
                                            if (BleGlobalState.getLockSession(controller).getSignal() != 0 && !TextUtils.isEmpty(BleGlobalState.getLockSession(controller).getDescription())) {
                                                CommandEncoder.sendUnlockGroup(command, BleGlobalState.getLockSession(controller).getSignal(), BleGlobalState.getLockSession(controller).getDescription(), BleGlobalState.sessionKey);
                                            } else {
                                                // Here the lock data is used directly, not the
                                                // cached copy that step 4 uses.
                                                LockData lockData2 = BleGlobalState.getLockData(controller);
                                                lockData2.lockVersion = command.getVersion();
                                                StringIntCallback initCallback = (StringIntCallback) CallbackManager.getInstance().takeCallback();
                                                if (initCallback != null)
                                                    initCallback.onPair(new Gson().toJson(lockData2), lockData2.getSpecialValue());
                                            }
                                        } else {
                                            BleGlobalState.setStep(controller, -1);
                                            DeviceInfoCallback deviceInfoCallback = (DeviceInfoCallback) CallbackManager.getInstance().takeCallback();
                                            if (deviceInfoCallback != null) {
                                                deviceInfoCallback.onDeviceInfo(BleGlobalState.getDeviceInfo(controller));
                                            }
                                        }
                                        break;
                                    }
                                    // Any other step value restarts at the hardware version,
                                    // exactly as step 1 does, and moves to step 2.
                                    default:
                                        if (BleGlobalState.getDeviceInfo(controller) == null)
                                            BleGlobalState.setDeviceInfo(controller, new DeviceInfo());
                                        BleGlobalState.setHardwareInfo(controller, new String(Arrays.copyOfRange(result, 2, result.length - 1)));
                                        BleGlobalState.getDeviceInfo(controller).hardwareVersion = BleGlobalState.getHardwareInfo(controller);
                                        BleGlobalState.setStep(controller, 2);
                                        CommandSender.sendStep(command.getSubCommand(), (byte) 2, BleGlobalState.sessionKey);
                                        break;
                                }
                                break handled;
                            }

                            // Response type -1 matters only for API command 17, where it flags
                            // that a restart is needed. Nothing is sent or reported.
                            case -1:
                                if (BleGlobalState.getApiCommand(controller) == 17)
                                    BleGlobalState.setNeedsRestart(controller, true);
                                break handled;

                            // result[2] is logged as battery. Outside pairing it goes to the NB
                            // address callback.
                            case 18: {
                                if (isTooShort(command, result, 3))
                                    break handled;
                                DebugLog.logDebug("COMM_CONFIGURE_NB_ADDRESS - battery:" + result[2], true);
                                if (BleGlobalState.getApiCommand(controller) != 2) {
                                    NbAddressCallback nbAddressCallback = (NbAddressCallback) CallbackManager.getInstance().takeCallback();
                                    if (nbAddressCallback != null) {
                                        nbAddressCallback.onNbAddressConfigured(result[2]);
                                    }
                                    break handled;
                                }
                                // During pairing this reply is the last step. The lock data takes
                                // the packet's version and goes to the pair callback as JSON with
                                // its special value.
                                lockData = BleGlobalState.getLockData(controller);
                                lockData.lockVersion = command.getVersion();
                                StringIntCallback pairCallback = (StringIntCallback) CallbackManager.getInstance().takeCallback();
                                if (pairCallback != null) {
                                    pairCallback.onPair(new Gson().toJson(lockData), lockData.getSpecialValue());
                                }
                                break handled;
                            }

                            // Four bytes are needed for result[3], the park status.
                            case 20: {
                                if (isTooShort(command, result, 4))
                                    break handled;
                                // Setting busy stops the sub-command 5 timeout from being armed at
                                // the end of run(). API command 53 records the status without a
                                // callback.
                                BleGlobalState.setBusy(controller, true);
                                BleGlobalState.getDevice(controller).setParkStatus(result[3]);
                                if (BleGlobalState.getApiCommand(controller) == 53)
                                    break handled;
                                PositionCallback positionCallback = (PositionCallback) CallbackManager.getInstance().takeCallback();
                                if (positionCallback != null) {
                                    positionCallback.onPosition(result[3]);
                                }
                                break handled;
                            }

                            // Operation records arrive one page at a time. All the work happens
                            // while holding the list's monitor, so code that synchronizes on the
                            // same list object waits until the page is added or the list is
                            // cleared.
                            case 37: {
                                List recordList = BleGlobalState.getRecordList(controller);
                                synchronized (recordList) {
                                    // parseRecords appends the records in this page, from byte 2
                                    // on, to the record list using the stored time zone offset. It
                                    // returns the sequence to ask for next; 0 or -16 marks the
                                    // end.
                                    short sequence = CommandEncoder.parseRecords(BleGlobalState.getRecordList(controller), Arrays.copyOfRange(result, 2, result.length),
                                            BleGlobalState.getTimezoneOffset(controller));
                                    // Record type 11 reads in two passes. After the first end
                                    // marker, the second pass (recordCount 1) restarts from
                                    // lastSequence + 1. In that pass, a returned sequence at or
                                    // below lastSequence ends the read. Example: the first pass
                                    // ends after sequence 40, the second asks for 41, and a page
                                    // returning 12 delivers the list.
                                    if (BleGlobalState.getLockSession(controller).getRecordType() == 11 && BleGlobalState.getRecordCount(controller) == 1
                                            && sequence <= BleGlobalState.getLastSequence(controller)) {
                                        RecordCallback recordCallback = (RecordCallback) CallbackManager.getInstance().takeCallback();
                                        if (recordCallback != null) {
                                            recordCallback.onRecords(JsonUtil.toJson(BleGlobalState.getRecordList(controller)));
                                        }
                                        controller.resetRecordState();
                                        BleGlobalState.getRecordList(controller).clear();
                                        // This returns instead of using break handled, so the
                                        // sub-command 5 timeout is not re-armed for this frame.
                                        return;
                                    }
                                    // For a normal page, the returned sequence is remembered and
                                    // the next page is requested from it.
                                    if (sequence != 0 && sequence != -16) {
                                        BleGlobalState.setLastSequence(controller, sequence);
                                        CommandSender.sendRecordRequest(command.getSubCommand(), sequence, BleGlobalState.sessionKey);
                                    } else {
                                        // At an end marker the pass is counted. Only the first end
                                        // of a type 11 read starts a second pass. Every other end,
                                        // including the end of the second pass, delivers the
                                        // records as JSON, resets the record state and clears the
                                        // list.
                                        BleGlobalState.increaseRecordCount(controller);
                                        if (BleGlobalState.getLockSession(controller).getRecordType() == 11 && BleGlobalState.getRecordCount(controller) == 1) {
                                            DebugLog.logVerbose("recordCnt:" + BleGlobalState.getRecordCount(controller));
                                            // The start is cast back to short, so a lastSequence
                                            // of 32767 wraps the next start to -32768.
                                            CommandSender.sendRecordRequest(command.getSubCommand(), (short) (BleGlobalState.getLastSequence(controller) + 1), BleGlobalState.sessionKey);
                                            return;
                                        }
                                        RecordCallback recordCallback = (RecordCallback) CallbackManager.getInstance().takeCallback();
                                        if (recordCallback != null) {
                                            recordCallback.onRecords(JsonUtil.toJson(BleGlobalState.getRecordList(controller)));
                                        }
                                        controller.resetRecordState();
                                        BleGlobalState.getRecordList(controller).clear();
                                    }
                                }
                                break handled;
                            }

                            // Bytes 2 onward become the AES key. Because of the two-byte minimum
                            // the key can be empty, but its length cannot be negative. The API
                            // command, and for several commands the sub-command, decide what is
                            // sent next.
                            case 65: {
                                int length = result.length - 2;
                                BleGlobalState.setAesKey(controller, new byte[length]);
                                System.arraycopy(result, 2, BleGlobalState.getAesKey(controller), 0, length);
                                int apiCommand = BleGlobalState.getApiCommand(controller);
                                // API commands 3 and 4 go straight to admin initialisation with
                                // the random number, key, lock id and time zone offset.
                                if (apiCommand == 3 || apiCommand == 4) {
                                    CommandSender.sendAdminInit(command.getSubCommand(), controller.randomNumber, BleGlobalState.getAesKey(controller), BleGlobalState.sessionKey,
                                            BleGlobalState.getLockId(controller), BleGlobalState.getTimezoneOffset(controller));
                                    break handled;
                                }
                                // API command 5 sends the new passcode text, except on sub-command
                                // 5, which sends the user check instead.
                                if (apiCommand == 5) {
                                    if (command.getSubCommand() == 5) {
                                        CommandSender.sendCheckUser(command.getSubCommand(), controller.randomNumber, BleGlobalState.getAesKey(controller), BleGlobalState.sessionKey);
                                        break handled;
                                    }
                                    CommandSender.sendText(command.getSubCommand(), controller.newPasscode, BleGlobalState.sessionKey);
                                    break handled;
                                }
                                // Every command except 19 is handled by the switch below. Command
                                // 19 sends the user check on sub-command 5 and the plain API
                                // request otherwise.
                                if (apiCommand != 19) {
                                    switch (apiCommand) {
                                        // API command 12 sends the user check on sub-command 5 and
                                        // the stored unlock code otherwise.
                                        case 12:
                                            if (command.getSubCommand() == 5) {
                                                CommandSender.sendCheckUser(command.getSubCommand(), controller.randomNumber, BleGlobalState.getAesKey(controller), BleGlobalState.sessionKey);
                                                break;
                                            }
                                            CommandSender.sendUnlockCode(command.getSubCommand(), controller.unlockCode, BleGlobalState.sessionKey);
                                            break;
                                        // API commands 13 and 14 use the unlock request with the
                                        // lock id on sub-command 8 and the short unlock form
                                        // otherwise.
                                        case 13:
                                        case 14:
                                            if (command.getSubCommand() == 8) {
                                                CommandSender.sendUnlockRequest(command.getSubCommand(), controller.randomNumber, BleGlobalState.getAesKey(controller), BleGlobalState.sessionKey,
                                                        BleGlobalState.getLockId(controller));
                                                break;
                                            }
                                            CommandSender.sendUnlock(command.getSubCommand(), controller.randomNumber, BleGlobalState.getAesKey(controller));
                                            break;
                                        // API command 15 needs no further exchange: the stored
                                        // keyboard password goes to the key callback.
                                        case 15: {
                                            KeyCallback keyCallback = (KeyCallback) CallbackManager.getInstance().takeCallback();
                                            if (keyCallback != null) {
                                                keyCallback.onKey(controller.keyboardPwd);
                                            }
                                            break;
                                        }
                                        // API command 16 on sub-command 3 starts a new pending
                                        // list and sends the step 1 search string with size 0.
                                        case 16:
                                            switch (command.getSubCommand()) {
                                                case 3: {
                                                    BleGlobalState.setPendingList(controller, new LinkedList<>());
                                                    String str = BleGlobalState.buildSearchString(controller, 1);
                                                    AppUtil.sendPasswordCommand(command.getSubCommand(), str, 0);
                                                    break;
                                                }
                                                // On sub-command 4, a new 1624-byte buffer is filled
                                                // from the packet's key byte starting at
                                                // bufferOffset, and the chunk from 0 to chunkSize is
                                                // sent. Later chunks are sent by the response type
                                                // 73 handler as each one is acknowledged.
                                                case 4:
                                                    controller.buffer = new byte[1624];
                                                    controller.fillBuffer(command.getKeyByte(), controller.buffer, controller.bufferOffset);
                                                    controller.dataPos = 0;
                                                    PacketSender.sendPacket(command.getSubCommand(), Arrays.copyOfRange(controller.buffer, controller.dataPos, controller.chunkSize + controller.dataPos),
                                                            controller.dataPos, BleGlobalState.sessionKey);
                                                    break;
                                                case 5:
                                                    CommandSender.sendCheckUser(command.getSubCommand(), controller.randomNumber, BleGlobalState.getAesKey(controller), BleGlobalState.sessionKey);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        // API command 17 and any command not listed above send the
                                        // user check.
                                        case 17:
                                        default:
                                            CommandSender.sendCheckUser(command.getSubCommand(), controller.randomNumber, BleGlobalState.getAesKey(controller), BleGlobalState.sessionKey);
                                            break;
                                    }
                                    break handled;
                                }
                                // Only API command 19 gets here.
                                if (command.getSubCommand() == 5) {
                                    CommandSender.sendCheckUser(command.getSubCommand(), controller.randomNumber, BleGlobalState.getAesKey(controller), BleGlobalState.sessionKey);
                                    break handled;
                                }
                                CommandSender.sendApiRequest(command.getSubCommand());
                                break handled;
                            }

                            // Battery and event reply. Before anything is read, uniqueId falls
                            // back to the current time in seconds and state to -1. Example: a
                            // 3-byte reply reports state = result[2] with the current-seconds
                            // uniqueId.
                            case 71: {
                                Calendar calendar = Calendar.getInstance();
                                int uniqueId = (int) (calendar.getTimeInMillis() / 1000L);
                                int length = result.length;
                                if (length > 2) {
                                    state = result[2];
                                    // Seventeen or more bytes also carry uniqueId as an unsigned
                                    // value in bytes 7 to 10, and a lock time in bytes 11 to 16.
                                    if (length >= 17) {
                                        AppUtil.bytesToUnsignedInt(Arrays.copyOfRange(result, 3, 7));
                                        uniqueId = (int) AppUtil.bytesToUnsignedInt(Arrays.copyOfRange(result, 7, 11));
                                        // The bytes hold the year offset from 2000, then month
                                        // counted from 1, day, hour, minute and second. Calendar
                                        // counts months from 0, so month byte 4 becomes Calendar
                                        // month 3.
                                        calendar.set(result[11] + 2000, result[12] - 1, result[13], result[14], result[15], result[16]);
                                        TimeZone zone = TimeZone.getDefault();
                                        DebugLog.logDebug("timezoneOffSet:" + BleGlobalState.getTimezoneOffset(controller), true);
                                        // The zone's raw offset is replaced by the stored time
                                        // zone offset. When the current moment is in daylight
                                        // time, the DST saving is subtracted first, so the raw
                                        // offset plus the zone's own saving equals the stored
                                        // offset. Example: a stored 7,200,000 ms with a 3,600,000
                                        // ms saving gives a raw offset of 3,600,000.
                                        long offset = BleGlobalState.getTimezoneOffset(controller);
                                        if (zone.inDaylightTime(new Date(System.currentTimeMillis()))) {
                                            offset -= zone.getDSTSavings();
                                        }
                                        zone.setRawOffset((int) offset);
                                        calendar.setTimeZone(zone);
                                        calendar.getTimeInMillis();
                                    }
                                }
                                // The battery capacity is updated even when state is still -1
                                // because the reply had no byte 2.
                                BleGlobalState.getDevice(controller).setBatteryCapacity(state);
                                // Sub-command 6 reports with first argument 6, and every other
                                // sub-command with 3.
                                if (command.getSubCommand() == 6) {
                                    TripleIntCallback tripleCallback = (TripleIntCallback) CallbackManager.getInstance().takeCallback();
                                    if (tripleCallback != null) {
                                        tripleCallback.onTriple(6, state, uniqueId);
                                    }
                                } else {
                                    TripleIntCallback tripleCallback = (TripleIntCallback) CallbackManager.getInstance().takeCallback();
                                    if (tripleCallback != null) {
                                        tripleCallback.onTriple(3, state, uniqueId);
                                    }
                                }
                                break handled;
                            }

                            case 73:
                                switch (command.getSubCommand()) {
                                    case 3: {
                                        // For sub-command 3, the step passed to buildSearchString
                                        // grows with the passcode queue size. Under 300 gives 1,
                                        // under 450 gives 2, under 550 gives 3, and 550 to 649
                                        // keeps 4. Then 650 to 699 gives 5, under 750 gives 6,
                                        // under 800 gives 7 and under 900 gives 8. Example: 720
                                        // queued passcodes give step 6.
                                        int size = BleGlobalState.getPasscodeQueue(controller).size();
                                        int step = 4;
                                        if (size < 300) {
                                            step = 1;
                                        } else if (size < 450) {
                                            step = 2;
                                        } else if (size < 550) {
                                            step = 3;
                                        } else if (size >= 650) {
                                            if (size < 700) {
                                                step = 5;
                                            } else if (size < 750) {
                                                step = 6;
                                            } else if (size < 800) {
                                                step = 7;
                                            } else if (size < 900) {
                                                step = 8;
                                            } else {
                                                // At 900 or more queued passcodes no search is sent.
                                                // The queue is built into passcode JSON and encoded
                                                // with the current time, and both results are stored
                                                // on the controller. A JSONException is only
                                                // printed, and no callback runs.
                                                try {
                                                    String jsonPwd = AppUtil.buildPasscodeJson(BleGlobalState.getPasscodeQueue(controller));
                                                    controller.timestampMillis = System.currentTimeMillis();
                                                    controller.encodedInfo = CommandSender.encodeTime(jsonPwd, controller.timestampMillis);

                                                    // Pairing reports the lock data with special value
                                                    // 1. Other commands receive the encoded info and its
                                                    // time through the passcode-info callback.
                                                    if (BleGlobalState.getApiCommand(controller) == 2) {
                                                        LockData lockData1 = BleGlobalState.getLockData(controller);
                                                        lockData1.lockVersion = command.getVersion();
                                                        lockData1.specialValue = 1;
                                                        StringIntCallback callback1 = (StringIntCallback) CallbackManager.getInstance().takeCallback();
                                                        if (callback1 != null) {
                                                            callback1.onPair(new Gson().toJson(lockData1), lockData1.getSpecialValue());
                                                        }
                                                    } else {
                                                        PasscodeInfoCallback holder3 = (PasscodeInfoCallback) CallbackManager.getInstance().takeCallback();
                                                        if (holder3 != null)
                                                            holder3.onPasscodeInfo(controller.encodedInfo, controller.timestampMillis);
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                break handled;
                                            }
                                        }
                                        // The search string for the chosen step is sent together
                                        // with the queue size.
                                        String p = BleGlobalState.buildSearchString(controller, step);
                                        AppUtil.sendPasswordCommand(command.getSubCommand(), p, size);
                                        break;
                                    }

                                    // Sub-command 4 continues the buffer upload started under
                                    // response type 65 or 68. dataPos moves on by chunkSize, and
                                    // the next chunk is sent while dataPos + 1 is below the buffer
                                    // length. Arrays.copyOfRange pads with zero bytes when a chunk
                                    // runs past the end. Example with chunkSize 20: chunks start
                                    // at 0, 20, and so on up to 1620; after that dataPos is 1640
                                    // and the upload finishes.
                                    case 4:
                                        controller.dataPos += controller.chunkSize;
                                        if (controller.dataPos + 1 < controller.buffer.length) {
                                            PacketSender.sendPacket(command.getSubCommand(),
                                                    Arrays.copyOfRange(controller.buffer, controller.dataPos, controller.chunkSize + controller.dataPos), controller.dataPos, BleGlobalState.sessionKey);
                                        } else {
                                            // The upload is finished. During pairing, the cached
                                            // lock data with special value 1 goes to the pair
                                            // callback, and finishTransfer closes the transfer.
                                            DebugLog.logWarn("LOCK_TYPE_V2S_PLUS", true);
                                            if (BleGlobalState.getApiCommand(controller) == 2) {
                                                BleGlobalState.setCachedLockData(controller, BleGlobalState.getLockData(controller));
                                                BleGlobalState.getCachedLockData(controller).lockVersion = command.getVersion();
                                                BleGlobalState.getCachedLockData(controller).specialValue = 1;
                                                StringIntCallback callback2 = (StringIntCallback) CallbackManager.getInstance().takeCallback();
                                                if (callback2 != null) {
                                                    callback2.onPair(new Gson().toJson(BleGlobalState.getCachedLockData(controller)), BleGlobalState.getCachedLockData(controller).getSpecialValue());
                                                }
                                                controller.finishTransfer();
                                                break handled;
                                            }
                                            // Outside pairing, the encoded info and timestamp
                                            // saved under sub-command 3 are reported.
                                            PasscodeInfoCallback holder2 = (PasscodeInfoCallback) CallbackManager.getInstance().takeCallback();
                                            if (holder2 != null)
                                                holder2.onPasscodeInfo(controller.encodedInfo, controller.timestampMillis);
                                        }
                                        break;

                                }
                                break handled;

                            // Battery-only reply. state comes from result[2] when present and is
                            // otherwise -1; it is reported with 3 as the first argument and 0 as
                            // the third.
                            case 76: {
                                if (result.length > 2) {
                                    state = result[2];
                                }
                                BleGlobalState.getDevice(controller).setBatteryCapacity(state);
                                TripleIntCallback tripleCallback = (TripleIntCallback) CallbackManager.getInstance().takeCallback();
                                if (tripleCallback != null) {
                                    tripleCallback.onTriple(3, state, 0);
                                }
                                break handled;
                            }

                            // A plain acknowledgement; no payload byte is read.
                            case 67: {
                                AckCallback ackCallback = (AckCallback) CallbackManager.getInstance().takeCallback();
                                if (ackCallback != null) {
                                    ackCallback.onAck();
                                }
                                break handled;
                            }

                            // Response type 68 continues only during pairing. Sub-command 3 starts
                            // the passcode search and sub-command 4 starts the buffer upload, the
                            // same two openings API command 16 uses under response type 65. Any
                            // other API command or sub-command stops after the log line.
                            case 68:
                                DebugLog.logDebug("set delete pwd success", true);
                                if (BleGlobalState.getApiCommand(controller) == 2) {
                                    switch (command.getSubCommand()) {
                                        case 3: {
                                            BleGlobalState.setPendingList(controller, new LinkedList<>());
                                            String str = BleGlobalState.buildSearchString(controller, 1);
                                            AppUtil.sendPasswordCommand(command.getSubCommand(), str, 0);
                                            break;
                                        }
                                        case 4:
                                            controller.buffer = new byte[1624];
                                            controller.fillBuffer(command.getKeyByte(), controller.buffer, controller.bufferOffset);
                                            controller.dataPos = 0;
                                            PacketSender.sendPacket(command.getSubCommand(), Arrays.copyOfRange(controller.buffer, controller.dataPos, controller.chunkSize + controller.dataPos),
                                                    controller.dataPos, BleGlobalState.sessionKey);
                                            break;
                                    }

                                }
                                break handled;

                            // Reset acknowledged; the reset callback is the only effect.
                            case 82: {
                                DebugLog.logVerbose("reset");
                                ResetCallback resetCallback = (ResetCallback) CallbackManager.getInstance().takeCallback();
                                if (resetCallback != null) {
                                    resetCallback.onReset();
                                }
                                break handled;
                            }

                            // During pairing, sub-command 5 sends the counted command with API
                            // command 2. Other sub-commands generate a fresh seven-digit unlock
                            // code and send it.
                            case 83: {
                                if (BleGlobalState.getApiCommand(controller) == 2) {
                                    if (command.getSubCommand() == 5) {
                                        CommandEncoder.sendWithCount(command.getSubCommand(), BleGlobalState.sessionKey, BleGlobalState.getApiCommand(controller));
                                        break handled;
                                    }
                                    // The code is kept on the controller, where API command 12 and
                                    // response type 48 read it.
                                    controller.unlockCode = AppUtil.randomDigits(7);
                                    CommandSender.sendUnlockCode(command.getSubCommand(), controller.unlockCode, BleGlobalState.sessionKey);
                                    break handled;
                                }
                                AdminPasscodeCallback adminPasscodeCallback = (AdminPasscodeCallback) CallbackManager.getInstance().takeCallback();
                                if (adminPasscodeCallback != null) {
                                    adminPasscodeCallback.onAdminPasscode(controller.newPasscode);
                                }
                                break handled;
                            }

                            // Feature flags reply. The API command decides what the flags are used
                            // for.
                            case 1:
                                if (isTooShort(command, result, 3))
                                    break handled;
                                // The flags are read as an unsigned 32-bit value from bytes 3 to 6
                                // and stored for other handlers. With only 3 to 6 bytes present,
                                // copyOfRange fills the missing positions with zeros.
                                BleGlobalState.setFlags(controller, (int) AppUtil.bytesToUnsignedInt(Arrays.copyOfRange(result, 3, 7)));
                                switch (BleGlobalState.getApiCommand(controller)) {
                                    case 2:
                                        // During pairing, flag 262144 sends the admin code query.
                                        // Otherwise sub-command 8 sends the simple request, and
                                        // sub-command 5 sends a newly generated seven-digit admin
                                        // code.
                                        if (AppUtil.hasFlag(BleGlobalState.getFlags(controller), 262144)) {
                                            CommandEncoder.queryAdminCode(command);
                                            break;
                                        }
                                        if (command.getSubCommand() == 8) {
                                            CommandSender.sendSimple(command.getSubCommand());
                                            break;
                                        }
                                        if (command.getSubCommand() == 5) {
                                            controller.adminCode = AppUtil.randomDigits(7);
                                            CommandSender.sendText(command.getSubCommand(), controller.adminCode, BleGlobalState.sessionKey);
                                        }
                                        break;
                                    // This case follows the failure path, which saved an error for
                                    // a type 3 reply with result[3] equal to 5 and then asked for
                                    // the flags. The saved error is reported now. When the flags
                                    // show no change-passcode support, it is replaced by
                                    // LOCK_NOT_SUPPORT_CHANGE_PASSCODE tagged with command 3.
                                    case 23: {
                                        controller.lockError = controller.savedError;
                                        if (!AppUtil.supportsChangePasscode(BleGlobalState.getFlags(controller))) {
                                            controller.lockError = LockError.LOCK_NOT_SUPPORT_CHANGE_PASSCODE;
                                            controller.lockError.setCommand((byte) 3);
                                        }
                                        LockCallback failCallback = CallbackManager.getInstance().takeCallback();
                                        if (failCallback != null) {
                                            failCallback.onError(controller.lockError);
                                        }
                                        break;
                                    }
                                    // API command 55 starts a new DeviceInfo that holds these
                                    // flags and sends the session request.
                                    case 55:
                                        BleGlobalState.setDeviceInfo(controller, new DeviceInfo());
                                        BleGlobalState.getDeviceInfo(controller).flags = BleGlobalState.getFlags(controller);
                                        CommandSender.sendSession(BleGlobalState.getLockSession(controller));
                                        break;
                                    // API command 48 reports on the session result. A result of 2
                                    // passes the flags to the int event callback; any other result
                                    // passes whether the session sequence equals 1. Example: an
                                    // earlier type 55 reply with op 1 and byte 1 stores sequence
                                    // 1, so onEnabled(true) is called.
                                    case 48: {
                                        LockCallback switchCallback = CallbackManager.getInstance().takeCallback();
                                        if (BleGlobalState.getLockSession(controller).getResult() == 2) {
                                            ((IntEventCallback) switchCallback).onIntEvent(BleGlobalState.getFlags(controller));
                                            break;
                                        }
                                        ((EnabledCallback) switchCallback).onEnabled(BleGlobalState.getLockSession(controller).getSequence() == 1);
                                        break;
                                    }
                                    // API command 49 reports result[2] as a level; the three-byte
                                    // minimum above makes sure it exists.
                                    case 49: {
                                        LevelCallback levelCallback = (LevelCallback) CallbackManager.getInstance().takeCallback();
                                        if (levelCallback != null) {
                                            levelCallback.onLevel(result[2]);
                                        }
                                        break;
                                    }
                                    // Every other API command receives the flags through the flag
                                    // callback.
                                    default: {
                                        FlagCallback flagCallback = (FlagCallback) CallbackManager.getInstance().takeCallback();
                                        if (flagCallback != null) {
                                            flagCallback.onFlag(BleGlobalState.getFlags(controller));
                                        }
                                        break;
                                    }
                                }
                                break handled;

                            // Clear acknowledged; only the clear callback runs.
                            case 2: {
                                ClearCallback clearCallback = (ClearCallback) CallbackManager.getInstance().takeCallback();
                                if (clearCallback != null) {
                                    clearCallback.onClear();
                                }
                                break handled;
                            }

                            // Passcode operation reply. Four bytes are needed, because result[3]
                            // names the operation that succeeded.
                            case 3: {
                                if (isTooShort(command, result, 4))
                                    break handled;
                                byte op = result[3];
                                switch (op) {
                                    // Operation 2 maps API commands 20, 21 and 22 to modes 3, 1
                                    // and 2. The mode is kept on the controller, where API
                                    // commands 23 and 24 read it, and the key text is then
                                    // returned through the string callback.
                                    case 2: {
                                        switch (BleGlobalState.getApiCommand(controller)) {

                                            case 20:
                                                controller.mode = 3;
                                                break;
                                            case 21:
                                                controller.mode = 1;
                                                break;
                                            case 22:
                                                controller.mode = 2;
                                                break;
                                            default:
                                                break;
                                        }
                                        StringEventCallback card = (StringEventCallback) CallbackManager.getInstance().takeCallback();
                                        if (card != null)
                                            card.onString(controller.keyText);
                                        break;
                                    }
                                    case 3: {
                                        if (BleGlobalState.getApiCommand(controller) == 41) {
                                            controller.dataPos++;
                                            BleGlobalState.getPendingRecords(controller);
                                            // always ends in a NullPointerException
                                            throw null;
                                        }
                                        // A delete result goes to the delete callback.
                                        DeletePasscodeCallback deleteCallback = (DeletePasscodeCallback) CallbackManager.getInstance().takeCallback();
                                        if (deleteCallback != null) {
                                            deleteCallback.onPasscodeDeleted();
                                        }
                                        break;
                                    }
                                    // Operation 5 confirms a passcode change through the modify
                                    // callback.
                                    case 5: {
                                        ModifyPasscodeCallback modifyCallback = (ModifyPasscodeCallback) CallbackManager.getInstance().takeCallback();
                                        if (modifyCallback != null) {
                                            modifyCallback.onPasscodeModified();
                                        }
                                        break;
                                    }
                                    // Operation 6 continues the walk over the stored log buffers
                                    // that API command 44 starts when the session result is 1.
                                    // dataPos moves to the next entry, which is sent; after the
                                    // last entry, the recovery callback receives the session
                                    // result.
                                    case 6: {
                                        controller.dataPos++;
                                        DebugLog.logWarn("dataPos:" + controller.dataPos, true);
                                        if (controller.dataPos < BleGlobalState.getLogBuffers(controller).size()) {
                                            CommandSender.sendOpWithId(command.getSubCommand(), (byte) 6, (byte) 0, 0, null, null, 0L, 0L, BleGlobalState.sessionKey,
                                                    BleGlobalState.getTimezoneOffset(controller));
                                            break;
                                        }
                                        RecoveryCallback recoveryCallback = (RecoveryCallback) CallbackManager.getInstance().takeCallback();
                                        if (recoveryCallback != null) {
                                            recoveryCallback.onRecovered(BleGlobalState.getLockSession(controller).getResult());
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break handled;
                            }

                            // A short is decoded from byte 2 onward. Any value other than 0 or -1
                            // is sent back with sendPairShort; 0 or -1 ends the exchange without a
                            // callback.
                            case 4: {
                                short value = CommandEncoder.parseShort(Arrays.copyOfRange(result, 2, result.length));
                                if (value != 0 && value != -1)
                                    CommandSender.sendPairShort(command.getSubCommand(), value, BleGlobalState.sessionKey);
                                break handled;
                            }

                            // Card replies. result[3] is the operation.
                            case 5: {
                                if (isTooShort(command, result, 4))
                                    break handled;
                                byte op = result[3];
                                switch (op) {
                                    // Operation 1 is one page of the card list. searchCard parses
                                    // it from byte 4 and returns the next index to ask for, or -1
                                    // once the list is complete. At -1 the collected card list
                                    // goes to the list callback as JSON.
                                    case 1: {
                                        DebugLog.logVerbose("ic bytes:" + Arrays.toString(result));
                                        short cardIndex = controller.searchCard(Arrays.copyOfRange(result, 4, result.length));
                                        DebugLog.logDebug("search:" + cardIndex, true);
                                        if (cardIndex == -1) {
                                            CardListCallback cardListCallback = (CardListCallback) CallbackManager.getInstance().takeCallback();
                                            if (cardListCallback != null) {
                                                cardListCallback.onCardList(JsonUtil.toJson(BleGlobalState.getCardList(controller)));
                                            }
                                            break;
                                        }
                                        // Asks the lock for the page at the index searchCard
                                        // returned.
                                        CommandSender.sendCardSearch(command.getSubCommand(), cardIndex, BleGlobalState.sessionKey);
                                        break;
                                    }
                                    // For operation 2, result[4] is the status: 1 carries a card
                                    // number and 2 means the lock entered add mode. During a
                                    // recovery run (API command 44), either status only moves on
                                    // to the next log buffer entry.
                                    case 2:
                                        if (isTooShort(command, result, 5))
                                            break handled;
                                        if (result[4] == 1) {
                                            if (BleGlobalState.getApiCommand(controller) == 44) {
                                                controller.dataPos++;
                                                DebugLog.logWarn("dataPos:" + controller.dataPos, true);
                                                if (controller.dataPos < BleGlobalState.getLogBuffers(controller).size()) {
                                                    CommandSender.sendOpNoId(command.getSubCommand(), null, 0L, 0L, BleGlobalState.sessionKey, BleGlobalState.getTimezoneOffset(controller));
                                                } else {
                                                    RecoveryCallback recoveryCallback = (RecoveryCallback) CallbackManager.getInstance().takeCallback();
                                                    if (recoveryCallback != null) {
                                                        recoveryCallback.onRecovered(BleGlobalState.getLockSession(controller).getResult());
                                                    }
                                                }
                                                break;
                                            }
                                            DebugLog.logVerbose("ic arrays:" + Arrays.toString(result));
                                            int length = result.length;
                                            // The card number starts at index 5 and is read
                                            // little-endian. When the reply is longer than 8 bytes
                                            // and its last four bytes are all 0xFF, those four
                                            // bytes are dropped; three trailing 0xFF bytes alone
                                            // leave the length unchanged. Example: a 13-byte reply
                                            // ending in four 0xFF bytes gives a number from bytes
                                            // 5 to 8.
                                            if (length > 8 && result[length - 1] == -1 && result[length - 2] == -1 && result[length - 3] == -1) {
                                                int trimmed = length - 4;
                                                if (result[trimmed] == -1) {
                                                    length = trimmed;
                                                }
                                            }
                                            long cardNo = AppUtil.bytesToLongLE(Arrays.copyOfRange(result, 5, length));
                                            // Clearing busy lets the sub-command 5 timeout be
                                            // armed again.
                                            BleGlobalState.setBusy(controller, false);
                                            // When a validity start is set, the number is stored
                                            // and immediately sent with rangeStart and rangeEnd.
                                            // Without one, the number goes to the card callback.
                                            if (controller.rangeStart > 0L) {
                                                BleGlobalState.setAttachmentNum(controller, cardNo);
                                                CommandSender.sendLongOp(command.getSubCommand(), String.valueOf(cardNo), controller.rangeStart, controller.rangeEnd, BleGlobalState.sessionKey,
                                                        BleGlobalState.getTimezoneOffset(controller));
                                            } else {
                                                CardCallback cardNoCallback = (CardCallback) CallbackManager.getInstance().takeCallback();
                                                if (cardNoCallback != null) {
                                                    cardNoCallback.onCard(cardNo);
                                                }
                                            }
                                            break;
                                        }
                                        if (result[4] == 2) {
                                            DebugLog.logDebug("entry into the add mode of ic card", true);
                                            if (BleGlobalState.getApiCommand(controller) == 44) {
                                                controller.dataPos++;
                                                DebugLog.logWarn("dataPos:" + controller.dataPos, true);
                                                if (controller.dataPos < BleGlobalState.getLogBuffers(controller).size()) {
                                                    CommandSender.sendOpNoId(command.getSubCommand(), null, 0L, 0L, BleGlobalState.sessionKey, BleGlobalState.getTimezoneOffset(controller));
                                                } else {
                                                    RecoveryCallback recoveryCallback = (RecoveryCallback) CallbackManager.getInstance().takeCallback();
                                                    if (recoveryCallback != null) {
                                                        recoveryCallback.onRecovered(BleGlobalState.getLockSession(controller).getResult());
                                                    }
                                                }
                                            } else {
                                                // Add mode marks the controller busy, so no timeout
                                                // is armed while the lock waits for a card. This
                                                // lookup uses peekCallback, whereas the later
                                                // card-number reply uses takeCallback.
                                                BleGlobalState.setBusy(controller, true);
                                                CardCallback callback1 = (CardCallback) CallbackManager.getInstance().peekCallback();
                                                if (callback1 != null) {
                                                    callback1.onAddModeEntered();
                                                }
                                            }
                                        }
                                        break;
                                    // Operations 3 and 4 confirm a modify or a delete through
                                    // their callbacks.
                                    case 3: {
                                        CardModifiedCallback modifiedCallback = (CardModifiedCallback) CallbackManager.getInstance().takeCallback();
                                        if (modifiedCallback != null) {
                                            modifiedCallback.onCardModified();
                                        }
                                        break;
                                    }
                                    case 4: {
                                        CardDeletedCallback deletedCallback = (CardDeletedCallback) CallbackManager.getInstance().takeCallback();
                                        if (deletedCallback != null) {
                                            deletedCallback.onCardDeleted();
                                        }
                                        break;
                                    }
                                    // Operation 5 normally reports a clear. Under API command 29
                                    // the card callback receives the stored attachment number
                                    // instead.
                                    case 5:
                                        if (BleGlobalState.getApiCommand(controller) != 29) {
                                            CardsClearedCallback clearedCallback = (CardsClearedCallback) CallbackManager.getInstance().takeCallback();
                                            if (clearedCallback != null) {
                                                clearedCallback.onCardsCleared();
                                            }
                                            break;
                                        }
                                        CardCallback cardCallback = (CardCallback) CallbackManager.getInstance().takeCallback();
                                        if (cardCallback != null) {
                                            cardCallback.onCard(BleGlobalState.getAttachmentNum(controller));
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break handled;
                            }

                            // Fingerprint replies. result[3] is the operation, and operation 2
                            // also needs the status byte result[4].
                            case 6: {
                                if (isTooShort(command, result, 4))
                                    break handled;
                                byte op = result[3];
                                switch (op) {
                                    case 2:
                                        if (isTooShort(command, result, 5))
                                            break handled;
                                        // Status 1 carries a fingerprint number. Outside a
                                        // recovery run, the number is decoded from byte 5 on and
                                        // busy is cleared.
                                        if (result[4] == 1) {
                                            if (BleGlobalState.getApiCommand(controller) == 44) {
                                                if (++controller.dataPos < BleGlobalState.getLogBuffers(controller).size()) {
                                                    CommandSender.sendPasscodeOp(command.getSubCommand(), null, 0L, 0L, BleGlobalState.sessionKey,
                                                            BleGlobalState.getTimezoneOffset(controller));
                                                    break;
                                                }
                                                RecoveryCallback recoveryCallback = (RecoveryCallback) CallbackManager.getInstance().takeCallback();
                                                if (recoveryCallback != null) {
                                                    recoveryCallback.onRecovered(BleGlobalState.getLockSession(controller).getResult());
                                                }
                                                break;
                                            }
                                            // AppUtil.bytesToFingerprintNo decodes the number from
                                            // byte 5 to the end of the payload.
                                            long fingerprintNo = AppUtil.bytesToFingerprintNo(Arrays.copyOfRange(result, 5, result.length));
                                            BleGlobalState.setBusy(controller, false);
                                            // A set rangeStart, unless the API command is 58,
                                            // stores the number and sends it with the validity
                                            // range. Otherwise the number goes to the fingerprint
                                            // callback.
                                            if (controller.rangeStart > 0L && BleGlobalState.getApiCommand(controller) != 58) {
                                                BleGlobalState.setAttachmentNum(controller, fingerprintNo);
                                                CommandSender.sendFingerprintOp(command.getSubCommand(), BleGlobalState.getAttachmentNum(controller), controller.rangeStart, controller.rangeEnd,
                                                        BleGlobalState.sessionKey, BleGlobalState.getTimezoneOffset(controller));
                                            } else {
                                                FingerprintCallback fingerprintCallback = (FingerprintCallback) CallbackManager.getInstance().takeCallback();
                                                if (fingerprintCallback != null) {
                                                    fingerprintCallback.onFingerprint(fingerprintNo);
                                                }
                                            }
                                            break;
                                        }
                                        // Status 2 means add mode was entered. A 6-byte reply
                                        // supplies result[5] as the state; any other length passes
                                        // -1.
                                        if (result[4] == 2) {
                                            BleGlobalState.setBusy(controller, true);
                                            DebugLog.logDebug("data.length:" + result.length, true);
                                            if (result.length == 6) {
                                                state = result[5];
                                            }
                                            FingerprintCallback fingerprintCallback = (FingerprintCallback) CallbackManager.getInstance().peekCallback();
                                            if (fingerprintCallback != null) {
                                                fingerprintCallback.onAddModeEntered(state);
                                            }
                                        } else {
                                            if (result[4] != 3) {
                                                // Status 4 asks for a data chunk, and needs 9 bytes.
                                                // Statuses other than 2, 3 and 4 do nothing.
                                                if (result[4] == 4) {
                                                    if (isTooShort(command, result, 9))
                                                        break handled;
                                                    BleGlobalState.setBusy(controller, true);
                                                    // Bytes 5-6 give the chunk sequence and bytes 7-8
                                                    // the chunk size, both big-endian. That chunk of the
                                                    // session data is then sent. Example: 00 01 00 80
                                                    // requests chunk 1 with chunkSize 128.
                                                    short sequence = (short) (result[5] << 8 | result[6] & 0xff);
                                                    controller.chunkSize = (short) (result[8] & 0xff | result[7] << 8);
                                                    byte[] data = BleGlobalState.getLockSession(controller).getData();
                                                    CommandEncoder.sendDataChunk(command, data, sequence, controller.chunkSize, BleGlobalState.getLockSession(controller).getChunkCount());
                                                }
                                                break;
                                            }
                                            // Status 3 means the first collection succeeded. A
                                            // 7-byte reply gives state from result[5] and second
                                            // from result[6]; any other length leaves state at -1
                                            // and sets second to -1.
                                            BleGlobalState.setBusy(controller, true);
                                            DebugLog.logDebug("the first collection successed\uff0cthen collect the second", true);
                                            byte second;
                                            if (result.length == 7) {
                                                state = result[5];
                                                second = result[6];
                                            } else {
                                                second = -1;
                                            }
                                            // A non-zero state goes to onCollected, and a zero
                                            // state goes to onAddModeEntered with the second byte.
                                            // Example: a 7-byte reply carrying 0 and 2 calls
                                            // onAddModeEntered(2), while a 6-byte reply calls
                                            // onCollected(-1).
                                            if (state != 0) {
                                                FingerprintCallback fingerprintCallback = (FingerprintCallback) CallbackManager.getInstance().peekCallback();
                                                if (fingerprintCallback != null) {
                                                    fingerprintCallback.onCollected(state);
                                                }
                                                break;
                                            }
                                            FingerprintCallback fingerprintCallback = (FingerprintCallback) CallbackManager.getInstance().peekCallback();
                                            if (fingerprintCallback != null) {
                                                fingerprintCallback.onAddModeEntered(second);
                                            }
                                        }
                                        DebugLog.logDebug("entry into the add mode of fingerprint", true);
                                        break;
                                    // Operations 3 and 4 confirm a modify or a delete through
                                    // their callbacks.
                                    case 3: {
                                        FingerprintModifiedCallback modifiedCallback = (FingerprintModifiedCallback) CallbackManager.getInstance().takeCallback();
                                        if (modifiedCallback != null) {
                                            modifiedCallback.onFingerprintModified();
                                        }
                                        break;
                                    }
                                    case 4: {
                                        FingerprintDeletedCallback deletedCallback = (FingerprintDeletedCallback) CallbackManager.getInstance().takeCallback();
                                        if (deletedCallback != null) {
                                            deletedCallback.onFingerprintDeleted();
                                        }
                                        break;
                                    }
                                    // Operation 5 under API command 34 returns the stored
                                    // attachment number. Otherwise it reports that the
                                    // fingerprints were cleared.
                                    case 5: {
                                        DebugLog.logDebug("attachmentNum:" + BleGlobalState.getAttachmentNum(controller), true);
                                        if (BleGlobalState.getApiCommand(controller) == 34) {
                                            FingerprintCallback fingerprintCallback = (FingerprintCallback) CallbackManager.getInstance().takeCallback();
                                            if (fingerprintCallback != null) {
                                                fingerprintCallback.onFingerprint(BleGlobalState.getAttachmentNum(controller));
                                            }
                                            break;
                                        }
                                        FingerprintsClearedCallback clearedCallback = (FingerprintsClearedCallback) CallbackManager.getInstance().takeCallback();
                                        if (clearedCallback != null) {
                                            clearedCallback.onFingerprintsCleared();
                                        }
                                        break;
                                    }
                                    // Operation 6 is one page of the fingerprint list and works
                                    // like the card list. When searchFingerprint returns -1 the
                                    // read ends and the serial list is returned as JSON.
                                    case 6: {
                                        short fgs = controller.searchFingerprint(Arrays.copyOfRange(result, 4, result.length));
                                        DebugLog.logDebug("search:" + fgs, true);
                                        if (fgs == -1) {
                                            FingerprintListCallback callback = (FingerprintListCallback) CallbackManager.getInstance().takeCallback();
                                            if (callback != null) {
                                                callback.onFingerprintList(JsonUtil.toJson(BleGlobalState.getSerialList(controller)));
                                            }
                                            DebugLog.logDebug("finish", true);
                                            break;
                                        }
                                        CommandSender.sendFingerprintResult(command.getSubCommand(), fgs, BleGlobalState.sessionKey);
                                        break;
                                    }
                                    // Operation 7 acknowledges the chunk number in bytes 4-5, and
                                    // the next chunk is that number plus one. Example: 1000 bytes
                                    // of data, chunkSize 128, acknowledgement 6. The next chunk is
                                    // 7, and 1000 - 896 = 104 is still positive, so it is sent.
                                    // After chunk 7 is acknowledged, 1000 - 1024 is negative and
                                    // nothing more is sent.
                                    case 7: {
                                        if (isTooShort(command, result, 6))
                                            break handled;
                                        BleGlobalState.setBusy(controller, true);
                                        short sequence = (short) ((result[5] & 0xff | result[4] << 8) + 1);
                                        // leftLen is the data remaining past the chunks numbered
                                        // below sequence. At zero or below, the transfer ends
                                        // without a callback.
                                        int leftLen = BleGlobalState.getLockSession(controller).getData().length - controller.chunkSize * sequence;
                                        DebugLog.logVerbose("leftLen:" + leftLen);
                                        DebugLog.logVerbose("seq:" + sequence);
                                        if (leftLen > 0) {
                                            byte[] data = BleGlobalState.getLockSession(controller).getData();
                                            CommandEncoder.sendDataChunk(command, data, sequence, controller.chunkSize, BleGlobalState.getLockSession(controller).getChunkCount());
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break handled;
                            }

                            // Passcode list page. A non-zero big-endian count in bytes 2-3 lets
                            // searchPasscode parse the entries from byte 4 and return the next
                            // index.
                            case 7: {
                                if (isTooShort(command, result, 4))
                                    break handled;
                                if ((short) (result[2] << 8 | result[3] & 0xff) != 0) {
                                    short next = BleGlobalState.searchPasscode(controller, Arrays.copyOfRange(result, 4, result.length));
                                    if (next != -1) {
                                        CommandSender.sendPasscodeSearch(command.getSubCommand(), next, BleGlobalState.sessionKey);
                                        break handled;
                                    }
                                }
                                // A next index of -1, or a zero count, ends the read. The
                                // collected list is returned as JSON.
                                PasscodeListCallback passcodeListCallback = (PasscodeListCallback) CallbackManager.getInstance().takeCallback();
                                if (passcodeListCallback == null)
                                    break handled;
                                passcodeListCallback.onPasscodeList(JsonUtil.toJson(BleGlobalState.getPasscodeList(controller)));
                                break handled;
                            }

                            // Response type 48 is where each API command starts its own exchange.
                            // Each case sends the first request for the current API command, using
                            // the values already stored on the controller.
                            case 48:
                                DebugLog.logVerbose("api:" + BleGlobalState.getApiCommand(controller));
                                // apiStarted is set before dispatch, even for API commands that
                                // have no case here.
                                BleGlobalState.apiStarted = true;

                                switch (BleGlobalState.getApiCommand(controller)) {

                                    case 5:
                                        CommandSender.sendText(command.getSubCommand(), controller.newPasscode, BleGlobalState.sessionKey);
                                        break;
                                    case 6:
                                        // API command 6 sends the long parameter as a time value
                                        // with the stored offset.
                                        CommandSender.sendTimeValue(command.getSubCommand(), BleGlobalState.getLongParam(controller), BleGlobalState.getTimezoneOffset(controller),
                                                BleGlobalState.sessionKey);
                                        break;
                                    case 12:
                                        CommandSender.sendUnlockCode(command.getSubCommand(), controller.unlockCode, BleGlobalState.sessionKey);
                                        break;
                                    // API command 16 sends the counted command with the fixed
                                    // value 11 rather than its own API command number.
                                    case 16:
                                        CommandEncoder.sendWithCount(command.getSubCommand(), BleGlobalState.sessionKey, 11);
                                        break;
                                    case 17:
                                        CommandSender.sendResetCommand(command.getSubCommand(), controller.resetCode, BleGlobalState.sessionKey);
                                        break;
                                    case 19:
                                        CommandSender.sendApiRequest(command.getSubCommand());
                                        break handled;
                                    // API commands 20, 21 and 22 all send passcode config
                                    // operation 2, with fourth arguments 2, 1 and 3 respectively,
                                    // plus the key text and validity range.
                                    case 20:
                                        CommandSender.sendPasscodeConfig(command.getSubCommand(), (byte) 2, (byte) 2, controller.keyText, "", controller.rangeStart, controller.rangeEnd,
                                                BleGlobalState.sessionKey, BleGlobalState.getTimezoneOffset(controller));
                                        break;
                                    case 21:
                                        CommandSender.sendPasscodeConfig(command.getSubCommand(), (byte) 2, (byte) 1, controller.keyText, "", controller.rangeStart, controller.rangeEnd,
                                                BleGlobalState.sessionKey, BleGlobalState.getTimezoneOffset(controller));
                                        break;
                                    case 22:
                                        CommandSender.sendPasscodeConfig(command.getSubCommand(), (byte) 2, (byte) 3, controller.keyText, "", controller.rangeStart, controller.rangeEnd,
                                                BleGlobalState.sessionKey, BleGlobalState.getTimezoneOffset(controller));
                                        break;
                                    // API command 23 uses operation 5 with the stored mode and the
                                    // new passcode. API command 24 uses the change form with
                                    // operation 3 and no validity range.
                                    case 23:
                                        CommandSender.sendPasscodeConfig(command.getSubCommand(), (byte) 5, controller.mode, controller.keyText, controller.newPasscode, controller.rangeStart,
                                                controller.rangeEnd, BleGlobalState.sessionKey, BleGlobalState.getTimezoneOffset(controller));
                                        break;
                                    case 24:
                                        CommandSender.sendPasscodeChange(command.getSubCommand(), (byte) 3, controller.mode, controller.keyText, controller.newPasscode, 0L, 0L,
                                                BleGlobalState.sessionKey);
                                        break;
                                    // API command 25 sends change operation 1 with empty texts and
                                    // zero times.
                                    case 25:
                                        CommandSender.sendPasscodeChange(command.getSubCommand(), (byte) 1, (byte) 0, "", "", 0L, 0L, BleGlobalState.sessionKey);
                                        break;
                                    // API commands 27 and 55 ask for the flags; the reply arrives
                                    // as response type 1.
                                    case 27:
                                    case 55:
                                        CommandSender.sendFlag(command.getSubCommand());
                                        break handled;
                                    // List reads start from an empty list and index 0: 28 for
                                    // cards, 46 for fingerprints and 47 for passcodes. Later pages
                                    // come back as response types 5, 6 and 7.
                                    case 28:
                                        BleGlobalState.setCardList(controller, new ArrayList<>());
                                        CommandSender.sendCardSearch(command.getSubCommand(), (short) 0, BleGlobalState.sessionKey);
                                        break;
                                    case 29:
                                        CommandSender.sendClearCards(command.getSubCommand(), BleGlobalState.sessionKey);
                                        break;
                                    case 30:
                                        CommandSender.sendLongOp(command.getSubCommand(), String.valueOf(BleGlobalState.getAttachmentNum(controller)), controller.rangeStart,
                                                controller.rangeEnd, BleGlobalState.sessionKey, BleGlobalState.getTimezoneOffset(controller));
                                        break;
                                    case 31:
                                        CommandSender.sendDeleteCard(command.getSubCommand(), String.valueOf(BleGlobalState.getAttachmentNum(controller)), BleGlobalState.sessionKey);
                                        break;
                                    case 32:
                                        CommandSender.sendCardModeCommand(command.getSubCommand(), BleGlobalState.sessionKey);
                                        break;
                                    // API command 33 sends the stored config data in one request.
                                    case 33: {
                                        int subCommand = command.getSubCommand();
                                        CommandSender.sendDataTransfer(subCommand, BleGlobalState.getConfigData(controller), BleGlobalState.sessionKey);
                                        break;
                                    }
                                    case 34:
                                        CommandSender.sendFingerprintClear(command.getSubCommand(), BleGlobalState.sessionKey);
                                        break;
                                    case 35:
                                        DebugLog.logDebug("attachmentNum:" + BleGlobalState.getAttachmentNum(controller), true);
                                        CommandSender.sendFingerprintOp(command.getSubCommand(), BleGlobalState.getAttachmentNum(controller), controller.rangeStart, controller.rangeEnd,
                                                BleGlobalState.sessionKey, BleGlobalState.getTimezoneOffset(controller));
                                        break;
                                    case 36:
                                        CommandSender.sendFingerprintDelete(command.getSubCommand(), BleGlobalState.getAttachmentNum(controller), BleGlobalState.sessionKey);
                                        break;
                                    case 37:
                                        CommandSender.sendFingerprintModeCommand(command.getSubCommand(), BleGlobalState.sessionKey);
                                        break;
                                    case 38:
                                        CommandSender.sendPasscodeClear(command.getSubCommand(), BleGlobalState.sessionKey);
                                        break;
                                    case 39:
                                        // The long parameter is narrowed to 16 bits, so values
                                        // above 32767 wrap. Example: 40000 becomes -25536.
                                        CommandSender.sendPasscodeDelete(command.getSubCommand(), (short) (int) BleGlobalState.getLongParam(controller), BleGlobalState.sessionKey);
                                        break;
                                    case 40:
                                        CommandSender.sendPasscodeQuery(command.getSubCommand(), BleGlobalState.sessionKey);
                                        break;
                                    case 41:
                                        controller.dataPos = 0;
                                        BleGlobalState.getPendingRecords(controller);
                                        // always ends in a NullPointerException
                                        throw null;
                                    case 43:
                                        CommandSender.sendOperationType(command.getSubCommand(), BleGlobalState.getLockSession(controller).getResult(), BleGlobalState.sessionKey);
                                        break;
                                    // API command 44 replays stored log buffers. The session
                                    // message is parsed as a JSON list of LogBuffer, and the
                                    // replay is driven by what getLogBuffers then holds.
                                    case 44:
                                        BleGlobalState.setTransferList(controller, JsonUtil.fromJson(BleGlobalState.getLockSession(controller).getMessage(), new TypeToken<ArrayList<LogBuffer>>() {
                                        }));
                                        DebugLog.logWarn("transferData.getJson():" + BleGlobalState.getLockSession(controller).getMessage(), true);
                                        DebugLog.logWarn("transferData.getOp():" + BleGlobalState.getLockSession(controller).getResult(), true);

                                        // When there are entries, dataPos restarts at 0 and the
                                        // session result picks the request form: 1 with an id, 2
                                        // without one, 3 as a passcode operation. Each later
                                        // success or failure reply moves dataPos on. With nothing
                                        // to replay, the recovery callback runs at once.
                                        if (BleGlobalState.getLogBuffers(controller) != null && BleGlobalState.getLogBuffers(controller).size() != 0) {
                                            controller.dataPos = 0;
                                            switch (BleGlobalState.getLockSession(controller).getResult()) {
                                                case 1:
                                                    CommandSender.sendOpWithId(command.getSubCommand(), (byte) 6, (byte) 0, 0, null, null, 0L, 0L, BleGlobalState.sessionKey,
                                                            BleGlobalState.getTimezoneOffset(controller));
                                                    break;
                                                case 2:
                                                    CommandSender.sendOpNoId(command.getSubCommand(), null, 0L, 0L, BleGlobalState.sessionKey, BleGlobalState.getTimezoneOffset(controller));
                                                    break;

                                                case 3:
                                                    CommandSender.sendPasscodeOp(command.getSubCommand(), null, 0L, 0L, BleGlobalState.sessionKey,
                                                            BleGlobalState.getTimezoneOffset(controller));
                                                    break;
                                            }
                                        } else {
                                            DebugLog.logDebug("recoveryDatas is null", true);
                                            RecoveryCallback recoveryCallback = (RecoveryCallback) CallbackManager.getInstance().takeCallback();
                                            if (recoveryCallback != null) {
                                                recoveryCallback.onRecovered(BleGlobalState.getLockSession(controller).getResult());
                                            }
                                        }
                                        break;
                                    case 45:
                                        CommandSender.sendFingerprintQuery(command.getSubCommand(), BleGlobalState.sessionKey);
                                        break;
                                    case 46:
                                        BleGlobalState.setSerialList(controller, new ArrayList<>());
                                        CommandSender.sendFingerprintResult(command.getSubCommand(), (short) 0, BleGlobalState.sessionKey);
                                        break;
                                    case 47:
                                        BleGlobalState.setPasscodeList(controller, new ArrayList<>());
                                        CommandSender.sendPasscodeSearch(command.getSubCommand(), (short) 0, BleGlobalState.sessionKey);
                                        break;
                                    case 48:
                                        CommandEncoder.sendRemoteUnlockSwitch(command, (byte) BleGlobalState.getLockSession(controller).getResult(),
                                                (byte) BleGlobalState.getLockSession(controller).getSequence(), BleGlobalState.sessionKey);
                                        break;
                                    case 50:
                                        CommandEncoder.sendSwitchConfig(command, (byte) BleGlobalState.getLockSession(controller).getResult(),
                                                (byte) BleGlobalState.getLockSession(controller).getSequence(), BleGlobalState.sessionKey);
                                        break;
                                    // API command 51 marks the controller busy. encodedStart
                                    // combines the AES key, read as an unsigned int, with the
                                    // random number parsed as a long, using 0 for whichever is
                                    // missing.
                                    case 51:
                                        BleGlobalState.setBusy(controller, true);
                                        BleGlobalState.encodedStart = AppUtil.addToBytes(BleGlobalState.getAesKey(controller) != null
                                                        ? AppUtil.bytesToUnsignedInt(BleGlobalState.getAesKey(controller)) : 0L,
                                                !TextUtils.isEmpty(controller.randomNumber) ? Long.valueOf(controller.randomNumber) : 0L);
                                        // encodedTime is the current Unix time in seconds as
                                        // bytes. It is sent with encodedStart and the session
                                        // result and sequence, and timeSynced is then set.
                                        BleGlobalState.encodedTime = AppUtil.intToBytes((int) (System.currentTimeMillis() / 1000L));
                                        CommandEncoder.sendTimedType(command, (byte) BleGlobalState.getLockSession(controller).getResult(), (byte) BleGlobalState.getLockSession(controller).getSequence(),
                                                BleGlobalState.encodedStart, BleGlobalState.encodedTime, BleGlobalState.sessionKey);
                                        BleGlobalState.timeSynced = true;
                                        break;
                                    case 52:
                                        CommandEncoder.sendControlCommand(command, (byte) BleGlobalState.getLockSession(controller).getResult(),
                                                (byte) BleGlobalState.getLockSession(controller).getSequence(), BleGlobalState.sessionKey);
                                        break;
                                    case 56:
                                        DebugLog.logVerbose("config NB");
                                        CommandEncoder.sendNbConfig(BleGlobalState.getLockSession(controller));
                                        break;
                                    case 57:
                                        CommandEncoder.queryAdminCode(command);
                                        break;
                                    // API command 58 normalises the session message before sending
                                    // the session data.
                                    case 58:
                                        BleGlobalState.getLockSession(controller).setMessage(AppUtil.normalizeMessage(BleGlobalState.getLockSession(controller).getMessage()));
                                        CommandEncoder.sendSessionData(command, BleGlobalState.getLockSession(controller));
                                        break;
                                    case 59:
                                        DebugLog.logVerbose("send query passage mode");
                                        BleGlobalState.setPassageList(controller, new ArrayList<>());
                                        CommandEncoder.sendPassageModeQuery(command, (byte) 0, BleGlobalState.sessionKey);
                                        break;
                                    // API commands 60 and 61 send one config entry per round trip.
                                    // The session message is parsed as a JSON array of integers
                                    // and element 0 is sent now; response type 102 sends the rest
                                    // as each one is acknowledged. An empty array sends nothing,
                                    // and malformed JSON is reported as LOCK_OPERATE_FAILED.
                                    case 60:
                                        try {
                                            controller.dataPos = 0;
                                            BleGlobalState.setJsonArray(controller, new JSONArray(BleGlobalState.getLockSession(controller).getMessage()));
                                            if (controller.dataPos < BleGlobalState.getJsonArray(controller).length()) {
                                                CommandEncoder.sendPassageModeConfig(command, BleGlobalState.getLockSession(controller),
                                                        ((Integer) BleGlobalState.getJsonArray(controller).get(controller.dataPos)).byteValue());
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            controller.lockError = LockError.LOCK_OPERATE_FAILED;
                                            controller.lockError.setCommand(command.getCommand());
                                            BleGlobalState.notifyError(controller, controller.lockError);
                                        }
                                        break;
                                    // This is the hotel counterpart of API command 60, with the
                                    // same dataPos walk, continued by response type 102 op 3.
                                    case 61:
                                        try {
                                            controller.dataPos = 0;
                                            BleGlobalState.setJsonArray(controller, new JSONArray(BleGlobalState.getLockSession(controller).getMessage()));
                                            if (controller.dataPos < BleGlobalState.getJsonArray(controller).length()) {
                                                CommandEncoder.sendHotelConfig(command, BleGlobalState.getLockSession(controller),
                                                        ((Integer) BleGlobalState.getJsonArray(controller).get(controller.dataPos)).byteValue());
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            controller.lockError = LockError.LOCK_OPERATE_FAILED;
                                            controller.lockError.setCommand(command.getCommand());
                                            BleGlobalState.notifyError(controller, controller.lockError);
                                        }
                                        break;
                                    case 62:
                                        CommandEncoder.sendLiftConfig(command, BleGlobalState.getLockSession(controller));
                                        break;
                                    default:
                                        break;

                                }
                                break handled;

                            // Response type 49. During pairing, prepareCommand runs first. The
                            // remote unlock switch is then sent as 1, 0 when the flags support it;
                            // otherwise the simple request is sent. Other commands return the
                            // stored encoded info and its time through the passcode-info callback.
                            case 49: {
                                DebugLog.logDebug("currentAPICommand:" + BleGlobalState.getApiCommand(controller) + " COMM_INIT_PASSWORDS", true);
                                if (BleGlobalState.getApiCommand(controller) == 2) {
                                    BleGlobalState.prepareCommand(controller);
                                    if (AppUtil.supportsRemoteUnlock(BleGlobalState.getFlags(controller))) {
                                        CommandEncoder.sendRemoteUnlockSwitch(command, (byte) 1, (byte) 0, BleGlobalState.sessionKey);
                                        break handled;
                                    }
                                    CommandSender.sendSimple(command.getSubCommand());
                                    break handled;
                                }
                                PasscodeInfoCallback holder = (PasscodeInfoCallback) CallbackManager.getInstance().takeCallback();
                                if (holder != null)
                                    holder.onPasscodeInfo(controller.encodedInfo, controller.timestampMillis);
                                break handled;
                            }

                            // Fourteen bytes are needed. passcodeType is 12 bits: all of result[3]
                            // plus the high nibble of result[4]. Example: result[3] = 0x12 and
                            // result[4] = 0x34 give 0x123, which is 291.
                            case 50: {
                                if (isTooShort(command, result, 14))
                                    break handled;
                                int passcodeType = (result[3] << 4 | result[4] >> 4 & 0xf) & 0xfff;

                                DebugLog.logDebug("bytes:" + AppUtil.bytesToBracketString(result), true);
                                // serverOffset is 36 bits: the low nibble of result[4] sits above
                                // bytes 5 to 8. Each term is masked to its own position after
                                // shifting, so sign extension from negative bytes does not spill
                                // over. Example: nibble 4 with bytes 00 00 01 00 gives
                                // 0x400000100.
                                long serverOffset = (result[4] * 1L << 32 & 0xf00000000L | result[5] << 24 & 0xff000000L
                                        | result[6] << 16 & 0xff0000 | result[7] << 8 & 0xff00 | result[8] & 0xff) & 0xfffffffffL;

                                DebugLog.logDebug("code:" + passcodeType, true);
                                DebugLog.logDebug("sec:" + AppUtil.bytesToBracketString(result), true);
                                Calendar calendar = Calendar.getInstance();
                                // Bytes 9 to 13 hold the year offset, month, day, hour and minute.
                                // Seconds and milliseconds keep the values Calendar.getInstance
                                // took from the current time.
                                calendar.set(result[9] + 2000, result[10] - 1, result[11], result[12], result[13]);
                                DebugLog.logDebug("data[9]:" + result[9], true);
                                TimeZone zone = TimeZone.getDefault();
                                DebugLog.logDebug("timezoneOffSet:" + BleGlobalState.getTimezoneOffset(controller), true);
                                // This uses the same offset adjustment as response type 71.
                                long offset = BleGlobalState.getTimezoneOffset(controller);
                                if (zone.inDaylightTime(new Date(System.currentTimeMillis()))) {
                                    offset -= zone.getDSTSavings();
                                }
                                zone.setRawOffset((int) offset);
                                calendar.setTimeZone(zone);

                                long time1 = calendar.getTimeInMillis();
                                // A zero year byte gives LockFactory a timestamp of 0. The
                                // encoding below still uses the calendar's milliseconds.
                                long timestamp = result[9] == 0 ? 0L : time1;
                                DebugLog.logDebug("code:" + passcodeType, true);
                                // The calendar year, passcode type, offset as text and timestamp
                                // go through LockFactory into JSON. The JSON is encoded with the
                                // calendar time, and the callback receives both.
                                String passcodeJson = JsonUtil.toJson(LockFactory.create(calendar.get(Calendar.YEAR), passcodeType, String.valueOf(serverOffset), timestamp));
                                long timeMilli = calendar.getTimeInMillis();
                                String encodedPasscode = CommandSender.encodeTime(passcodeJson, timeMilli);
                                KeyTimeCallback keyTimeCallback = (KeyTimeCallback) CallbackManager.getInstance().takeCallback();
                                if (keyTimeCallback != null)
                                    keyTimeCallback.onKeyTime(encodedPasscode, timeMilli);
                                break handled;
                            }

                            // Lock clock reply. Bytes 2 to 7 hold the year offset, month, day,
                            // hour, minute and second; they are converted with the stored offset
                            // and reported in milliseconds.
                            case 52: {
                                if (isTooShort(command, result, 8))
                                    break handled;
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(result[2] + 2000, result[3] - 1, result[4],
                                        result[5], result[6], result[7]);
                                DebugLog.logDebug(result[2] + ":" + result[3] + ":" +
                                        result[4] + ":" + result[5] + ":" + result[6], true);
                                TimeZone zone = TimeZone.getDefault();
                                DebugLog.logDebug("timezoneOffSet:" + BleGlobalState.getTimezoneOffset(controller), true);
                                long offset = BleGlobalState.getTimezoneOffset(controller);
                                if (zone.inDaylightTime(new Date(System.currentTimeMillis()))) {
                                    offset -= zone.getDSTSavings();
                                }
                                zone.setRawOffset((int) offset);
                                calendar.setTimeZone(zone);
                                DebugLog.logDebug("calendar.getTimeInMillis():" + calendar.getTimeInMillis(), true);
                                LockTimeCallback lockTimeCallback = (LockTimeCallback) CallbackManager.getInstance().takeCallback();
                                if (lockTimeCallback != null) {
                                    lockTimeCallback.onLockTime(calendar.getTimeInMillis());
                                }
                                break handled;
                            }

                            case 53: {
                                if (isTooShort(command, result, 3))
                                    break handled;
                                byte value = result[2];
                                break handled;
                            }

                            // Auto-lock time reply. Operation 1 needs 10 bytes and logs the
                            // current, minimum and maximum times as big-endian shorts. Operation 2
                            // calls the auto-lock callback unless the API command is 52. Other
                            // operations do nothing.
                            case 54: {
                                if (isTooShort(command, result, 4))
                                    break handled;
                                byte op = result[3];
                                if (op == 1) {
                                    if (isTooShort(command, result, 10))
                                        break handled;
                                    DebugLog.logWarn(AppUtil.bytesToBracketString(result), true);
                                    DebugLog.logDebug("currentTime:" + (short) (result[4] << 8 | result[5] & 0xff)
                                            + " minTime:" + (short) (result[6] << 8 | result[7] & 0xff)
                                            + " maxTime:" + (short) (result[8] << 8 | result[9] & 0xff), true);
                                    // Together with the check below, operation 1 ends without a
                                    // callback under every API command.
                                    if (BleGlobalState.getApiCommand(controller) != 52)
                                        break handled;
                                } else if (op != 2) {
                                    break handled;
                                }
                                if (BleGlobalState.getApiCommand(controller) == 52)
                                    break handled;
                                AutoLockTimeCallback autoLockTimeCallback = (AutoLockTimeCallback) CallbackManager.getInstance().takeCallback();
                                if (autoLockTimeCallback != null) {
                                    autoLockTimeCallback.onAutoLockTimeSet();
                                }
                                break handled;
                            }

                            // Status query. op 1 needs 5 bytes and stores result[4] as the session
                            // sequence, creating the session first when there is none.
                            case 55:
                                if (isTooShort(command, result, 4) || result[3] == 1 && isTooShort(command, result, 5))
                                    break handled;
                                if (result[3] == 1) {
                                    if (BleGlobalState.getLockSession(controller) == null)
                                        BleGlobalState.setLockSession(controller, new LockSession());
                                    BleGlobalState.getLockSession(controller).setSequence(result[4]);
                                }
                                // Pairing continues with the simple request. API command 48 stores
                                // the op as the session result and asks for the flags, which
                                // response type 1 then reports.
                                if (BleGlobalState.getApiCommand(controller) == 2) {
                                    CommandSender.sendSimple(command.getSubCommand());
                                    break handled;
                                }
                                if (BleGlobalState.getApiCommand(controller) == 48) {
                                    BleGlobalState.getLockSession(controller).setResult(result[3]);
                                    CommandSender.sendFlag(command.getSubCommand());
                                }
                                break handled;

                            // The key is extracted as in response type 65, but API commands map to
                            // different next requests. For 6, 13 and 14, sub-commands 5 and 8
                            // select the user-check or unlock-request form.
                            case 85: {
                                int length = result.length - 2;
                                BleGlobalState.setAesKey(controller, new byte[length]);
                                System.arraycopy(result, 2, BleGlobalState.getAesKey(controller), 0, length);
                                switch (BleGlobalState.getApiCommand(controller)) {
                                    case 3:
                                    case 4:
                                        CommandSender.sendAdminInit(command.getSubCommand(), controller.randomNumber, BleGlobalState.getAesKey(controller), BleGlobalState.sessionKey,
                                                BleGlobalState.getLockId(controller), BleGlobalState.getTimezoneOffset(controller));
                                        break;
                                    case 6:
                                        if (command.getSubCommand() != 5 && command.getSubCommand() != 8) {
                                            CommandSender.sendTimeValue(command.getSubCommand(), BleGlobalState.getLongParam(controller), BleGlobalState.getTimezoneOffset(controller),
                                                    BleGlobalState.sessionKey);
                                            break;
                                        }
                                        CommandSender.sendCheckUser(command.getSubCommand(), controller.randomNumber, BleGlobalState.getAesKey(controller), BleGlobalState.sessionKey);
                                        break;
                                    case 42:
                                        CommandSender.sendUnlockRequest(command.getSubCommand(), controller.randomNumber, BleGlobalState.getAesKey(controller), BleGlobalState.sessionKey,
                                                BleGlobalState.getLockId(controller));
                                        break;
                                    case 45:
                                    case 51:
                                        CommandSender.sendCheckUser(command.getSubCommand(), controller.randomNumber, BleGlobalState.getAesKey(controller), BleGlobalState.sessionKey);
                                        break;
                                    case 13:
                                    case 14:
                                        if (command.getSubCommand() != 8 && command.getSubCommand() != 5) {
                                            CommandSender.sendUnlock(command.getSubCommand(), controller.randomNumber, BleGlobalState.getAesKey(controller));
                                            break;
                                        }
                                        CommandSender.sendUnlockRequest(command.getSubCommand(), controller.randomNumber, BleGlobalState.getAesKey(controller), BleGlobalState.sessionKey,
                                                BleGlobalState.getLockId(controller));
                                        break;
                                    default:
                                        break;
                                }
                                break handled;
                            }

                            // On sub-command 5, the payload must have at least 9 bytes, and
                            // indexes 2 to 8 must read as a fixed seven-character marker. Anything
                            // else is AES_PARSE_ERROR and returns, skipping the timeout handling.
                            case 86:
                                if (command.getSubCommand() == 5 && (result.length < 9 || !"SCIENER".equals(new String(result, 2, 7)))) {
                                    controller.lockError = LockError.AES_PARSE_ERROR;
                                    controller.lockError.setCommand(command.getCommand());
                                    BleGlobalState.notifyError(controller, controller.lockError);
                                    return;
                                }
                                // Sub-commands 5 and 8 go on to ask for the flags. Sub-command 6
                                // finishes pairing with the key and passcode fields blanked and
                                // special value 0. Other sub-commands send a new seven-digit admin
                                // code.
                                if (command.getSubCommand() != 8 && command.getSubCommand() != 5) {
                                    if (command.getSubCommand() == 6) {
                                        LockData lockData1 = BleGlobalState.getLockData(controller);
                                        lockData1.lockVersion = command.getVersion();
                                        lockData1.noKeyPwd = "";
                                        lockData1.deletePwd = "";
                                        lockData1.pwdInfo = "";
                                        lockData1.timestamp = 0L;
                                        lockData1.aesKeyStr = "";
                                        lockData1.specialValue = 0;
                                        StringIntCallback initCallback = (StringIntCallback) CallbackManager.getInstance().takeCallback();
                                        if (initCallback != null)
                                            initCallback.onPair(new Gson().toJson(lockData1), lockData1.getSpecialValue());
                                        break handled;
                                    }
                                    controller.adminCode = AppUtil.randomDigits(7);
                                    CommandSender.sendText(command.getSubCommand(), controller.adminCode, BleGlobalState.sessionKey);
                                    break handled;
                                }
                                CommandSender.sendFlag(command.getSubCommand());
                                break handled;

                            // Sub-commands other than 5 and 8 read parking data. An 8-byte reply
                            // with result[7] = 1 adds a time built from bytes 2 to 6 to the time
                            // array and asks for the next one; any other flag only logs. A 3-byte
                            // reply ends the read by returning the array's JSON text. Other
                            // lengths do nothing.
                            case 87:
                                if (command.getSubCommand() != 5 && command.getSubCommand() != 8) {
                                    int length = result.length;
                                    if (length == 8) {
                                        if (result[7] == 1) {
                                            Calendar calendar = Calendar.getInstance();
                                            calendar.set(result[2] + 2000, result[3] - 1, result[4], result[5], result[6]);
                                            TimeZone zone = TimeZone.getDefault();
                                            DebugLog.logDebug("timezoneOffSet:" + BleGlobalState.getTimezoneOffset(controller), true);
                                            long offset = BleGlobalState.getTimezoneOffset(controller);
                                            if (zone.inDaylightTime(new Date(System.currentTimeMillis()))) {
                                                offset -= zone.getDSTSavings();
                                            }
                                            zone.setRawOffset((int) offset);
                                            calendar.setTimeZone(zone);
                                            BleGlobalState.getTimeArray(controller).put(calendar.getTimeInMillis());
                                            AppUtil.sendParkingQuery(command.getSubCommand());
                                            break handled;
                                        }
                                        DebugLog.logError("get the data of parking lock failed", true);
                                        break handled;
                                    }
                                    if (length == 3) {
                                        RecordCallback recordCallback = (RecordCallback) CallbackManager.getInstance().takeCallback();
                                        if (recordCallback != null) {
                                            recordCallback.onRecords(BleGlobalState.getTimeArray(controller).toString());
                                        }
                                    }
                                    break handled;
                                }
                                // Sub-commands 5 and 8 start the device-information read at step
                                // 1.
                                BleGlobalState.setStep(controller, 1);
                                CommandSender.sendStep(command.getSubCommand(), (byte) 1, BleGlobalState.sessionKey);
                                BleGlobalState.getDevice(controller).disconnectStatus = 3;
                                // This arms the timeout runnable after 1500 ms with disconnect
                                // status 3.
                                BleGlobalState.getHandler(controller).postDelayed(controller.timeoutRunnable, 1500L);
                                break handled;

                            // Seventeen bytes are needed. result[2] is both the reported value and
                            // the battery capacity, and bytes 7 to 10 give uniqueId, reported with
                            // first argument 6.
                            case 88: {
                                if (isTooShort(command, result, 17))
                                    break handled;
                                byte value = result.length > 2 ? result[2] : (byte) -1;
                                AppUtil.bytesToUnsignedInt(Arrays.copyOfRange(result, 3, 7));
                                int uniqueId = (int) AppUtil.bytesToUnsignedInt(Arrays.copyOfRange(result, 7, 11));
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(result[11] + 2000, result[12] - 1, result[13], result[14], result[15], result[16]);
                                TimeZone zone = TimeZone.getDefault();
                                DebugLog.logDebug("timezoneOffSet:" + BleGlobalState.getTimezoneOffset(controller), true);
                                long offset = BleGlobalState.getTimezoneOffset(controller);
                                if (zone.inDaylightTime(new Date(System.currentTimeMillis()))) {
                                    offset -= zone.getDSTSavings();
                                }
                                zone.setRawOffset((int) offset);
                                calendar.setTimeZone(zone);
                                calendar.getTimeInMillis();
                                // The battery is taken straight from result[2], the same byte as
                                // value.
                                BleGlobalState.getDevice(controller).setBatteryCapacity(result[2]);
                                TripleIntCallback tripleCallback = (TripleIntCallback) CallbackManager.getInstance().takeCallback();
                                if (tripleCallback != null) {
                                    tripleCallback.onTriple(6, value, uniqueId);
                                }
                                break handled;
                            }

                            // With no callback registered, the method returns and skips the
                            // timeout handling. Op 1 reports result[4] == 1 as the state.
                            case 89: {
                                if (isTooShort(command, result, 4) || result[3] == 1 && isTooShort(command, result, 5))
                                    break handled;
                                LockCallback stateCallback = CallbackManager.getInstance().takeCallback();
                                if (stateCallback == null)
                                    return;
                                int op = BleGlobalState.getLockSession(controller).getResult();
                                if (result[3] == 1) {
                                    ((StateCallback) stateCallback).onState(result[4] == 1);
                                    break handled;
                                }
                                // Other ops report a switch change that is true only when the
                                // session result is 3, because 3 - 2 = 1.
                                op -= 2;
                                ((SwitchChangedCallback) stateCallback).onSwitchChanged(op == 1);
                                break handled;
                            }

                            // Op 1 stores result[4] as the session sequence and reports granted
                            // when it is 0. Other ops report the switch as on when the stored
                            // sequence is 0. With no callback, nothing is stored.
                            case 98: {
                                if (isTooShort(command, result, 4) || result[3] == 1 && isTooShort(command, result, 5))
                                    break handled;
                                LockCallback switchCallback = CallbackManager.getInstance().takeCallback();
                                if (switchCallback != null) {
                                    if (result[3] == 1) {
                                        BleGlobalState.getLockSession(controller).setSequence(result[4]);
                                        ((GrantCallback) switchCallback).onGranted(result[4] == 0);
                                    } else {
                                        ((SwitchCallback) switchCallback).onSwitch(BleGlobalState.getLockSession(controller).getSequence() == 0);
                                    }
                                }
                                break handled;
                            }

                            // Five bytes are needed. result[4], result[2] and -1 are passed to the
                            // triple callback in that order.
                            case 99: {
                                if (isTooShort(command, result, 5))
                                    break handled;
                                TripleIntCallback tripleCallback = (TripleIntCallback) CallbackManager.getInstance().takeCallback();
                                if (tripleCallback != null) {
                                    tripleCallback.onTriple(result[4], result[2], -1);
                                }
                                DebugLog.logDebug("data[3]:" + result[3], true);
                                DebugLog.logDebug("length:" + Arrays.toString(result), true);
                                break handled;
                            }

                            // Hotel data reply. Op 2 needs 5 bytes because result[4] names the
                            // stage just completed.
                            case 100:
                                DebugLog.logVerbose("COMM_CONFIGURE_HOTEL_DATA:");
                                if (isTooShort(command, result, 4) || result[3] == 2 && isTooShort(command, result, 5))
                                    break handled;
                                // Only op 2 continues. After stage 1, sendHotelStep goes out with
                                // 2, 2; after stage 2, with 2, 3; after stage 3, the simple
                                // request is sent. prepareCommand runs before each of the two
                                // staged sends.
                                if (result[3] == 1 || result[3] != 2)
                                    break handled;
                                switch (result[4]) {
                                    case 1:
                                        BleGlobalState.prepareCommand(controller);
                                        CommandEncoder.sendHotelStep(command, 2, 2, BleGlobalState.sessionKey);
                                        break;
                                    case 2:
                                        BleGlobalState.prepareCommand(controller);
                                        CommandEncoder.sendHotelStep(command, 2, 3, BleGlobalState.sessionKey);
                                        break;
                                    case 3:
                                        CommandSender.sendSimple(command.getSubCommand());
                                        break;
                                    default:
                                        break;
                                }
                                break handled;

                            // Admin code reply. The text from byte 4 onward becomes adminCode.
                            case 101:
                                if (isTooShort(command, result, 4))
                                    break handled;
                                controller.adminCode = new String(Arrays.copyOfRange(result, 4, result.length));
                                if (BleGlobalState.getApiCommand(controller) == 2) {
                                    // During pairing, an empty code is replaced by a fresh
                                    // seven-digit one and sent to the lock, while a non-empty code
                                    // moves on to the counted command. API command 57 returns the
                                    // code through the code callback.
                                    if (TextUtils.isEmpty(controller.adminCode)) {
                                        controller.adminCode = AppUtil.randomDigits(7);
                                        CommandSender.sendText(command.getSubCommand(), controller.adminCode, BleGlobalState.sessionKey);
                                        break handled;
                                    }
                                    CommandEncoder.sendWithCount(command.getSubCommand(), BleGlobalState.sessionKey, BleGlobalState.getApiCommand(controller));
                                    break handled;
                                }
                                if (BleGlobalState.getApiCommand(controller) == 57) {
                                    CodeCallback codeCallback = (CodeCallback) CallbackManager.getInstance().takeCallback();
                                    if (codeCallback != null) {
                                        codeCallback.onCode(controller.adminCode);
                                    }
                                }
                                break handled;

                            // Passage mode replies. op 1 needs 5 bytes for its index byte.
                            case 102: {
                                if (isTooShort(command, result, 4) || result[3] == 1 && isTooShort(command, result, 5))
                                    break handled;
                                byte op = result[3];
                                switch (op) {
                                    case 1:
                                        if (result[4] == -1) {
                                            PassageModeListCallback listCallback = (PassageModeListCallback) CallbackManager.getInstance().takeCallback();
                                            if (listCallback != null) {
                                                listCallback.onPassageModeList(JsonUtil.toJson(BleGlobalState.getPassageList(controller)));
                                            }
                                            break;
                                        }
                                        // For a list page, the entry from byte 5 is stored and
                                        // result[4] is sent as the next query index. An index of
                                        // -1 ends the list and returns it as JSON.
                                        controller.storeRecordData(Arrays.copyOfRange(result, 5, result.length));
                                        CommandEncoder.sendPassageModeQuery(command, result[4], BleGlobalState.sessionKey);
                                        break;
                                    case 2:
                                        try {
                                            // Ops 2 and 3 advance dataPos through the JSON array
                                            // set up under response type 48 and send the next
                                            // passage or hotel config. After the last one, the set
                                            // or configured callback runs. Exceptions are printed
                                            // and no callback runs.
                                            if (++controller.dataPos < BleGlobalState.getJsonArray(controller).length()) {
                                                CommandEncoder.sendPassageModeConfig(command, BleGlobalState.getLockSession(controller),
                                                        ((Integer) BleGlobalState.getJsonArray(controller).get(controller.dataPos)).byteValue());
                                                break;
                                            }
                                            PassageModeSetCallback setCallback = (PassageModeSetCallback) CallbackManager.getInstance().takeCallback();
                                            if (setCallback != null) {
                                                setCallback.onPassageModeSet();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    case 3:
                                        try {
                                            if (++controller.dataPos < BleGlobalState.getJsonArray(controller).length()) {
                                                CommandEncoder.sendHotelConfig(command, BleGlobalState.getLockSession(controller),
                                                        ((Integer) BleGlobalState.getJsonArray(controller).get(controller.dataPos)).byteValue());
                                                break;
                                            }
                                            HotelConfigCallback hotelCallback = (HotelConfigCallback) CallbackManager.getInstance().takeCallback();
                                            if (hotelCallback != null) {
                                                hotelCallback.onHotelConfigured();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    case 4: {
                                        PassageModeClearedCallback clearedCallback = (PassageModeClearedCallback) CallbackManager.getInstance().takeCallback();
                                        if (clearedCallback != null) {
                                            clearedCallback.onPassageModeCleared();
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break handled;
                            }

                            // An unknown response type is only logged; no error is reported.
                            default:
                                DebugLog.logError("invalid command", true);
                                break handled;
                        }
                    }

                    // failed response
                    if (BleGlobalState.getApiCommand(controller) == 6 && result[0] == 85) {
                        // Under API command 6, a failed type 85 reply still leads to sending the
                        // time value, and no error is reported.
                        CommandSender.sendTimeValue(command.getSubCommand(), BleGlobalState.getLongParam(controller), BleGlobalState.getTimezoneOffset(controller),
                                BleGlobalState.sessionKey);
                        break handled;
                    }
                    // The failure code is in result[2], so three bytes are needed.
                    if (isTooShort(command, result, 3))
                        break handled;
                    // Outside a recovery run, or for code 22 inside one, the code becomes the
                    // LockError tagged with the response type.
                    if (BleGlobalState.getApiCommand(controller) != 44 || result[2] == 22) {
                        controller.lockError = LockError.getInstance(result[2]);
                        controller.lockError.setCommand(result[0]);
                        // A type 3 reply with result[3] equal to 5 is held in savedError while the
                        // flags are fetched; response type 1 reports it under API command 23.
                        // Every other failure is reported at once.
                        if (result[0] == 3 && result.length > 3 && result[3] == 5) {
                            controller.savedError = controller.lockError;
                            CommandSender.sendFlag(command.getSubCommand());
                            break handled;
                        }
                        BleGlobalState.notifyError(controller, controller.lockError);
                        break handled;
                    }
                    // During a recovery run, other failure codes skip the failed entry. dataPos
                    // moves on and the next buffer is sent in the form the session result selects;
                    // after the last entry the recovery callback runs.
                    if (++controller.dataPos < BleGlobalState.getLogBuffers(controller).size()) {
                        switch (BleGlobalState.getLockSession(controller).getResult()) {
                            case 1:
                                CommandSender.sendOpWithId(command.getSubCommand(), (byte) 6, (byte) 0, 0, null, null, 0L, 0L, BleGlobalState.sessionKey,
                                        BleGlobalState.getTimezoneOffset(controller));
                                break;
                            case 2:
                                CommandSender.sendOpNoId(command.getSubCommand(), null, 0L, 0L, BleGlobalState.sessionKey, BleGlobalState.getTimezoneOffset(controller));
                                break;
                            case 3:
                                CommandSender.sendPasscodeOp(command.getSubCommand(), null, 0L, 0L, BleGlobalState.sessionKey,
                                        BleGlobalState.getTimezoneOffset(controller));
                                break;
                            default:
                                break;
                        }
                        break handled;
                    }
                    RecoveryCallback recoveryCallback = (RecoveryCallback) CallbackManager.getInstance().takeCallback();
                    if (recoveryCallback == null)
                        break handled;
                    recoveryCallback.onRecovered(BleGlobalState.getLockSession(controller).getResult());
                } else if (result[1] == 1) {
                    BleGlobalState.sessionKey = Arrays.copyOfRange(result, 2, result.length);
                    // A fresh 10-character random text and number are generated and sent under the
                    // new key. The number is read again later by the user-check, unlock and
                    // admin-init requests and by API command 51.
                    controller.randomText = new String(AppUtil.randomChars(10));
                    controller.randomNumber = new String(AppUtil.randomChars(10));
                    CommandSender.sendRandomData(command.getSubCommand(), controller.randomText, controller.randomNumber, BleGlobalState.sessionKey);
                } else {
                    // Command 25 failure: result[2] is the error code, tagged with the packet's
                    // command.
                    if (isTooShort(command, result, 3))
                        break handled;
                    controller.lockError = LockError.getInstance(result[2]);
                    controller.lockError.setCommand(command.getCommand());
                    BleGlobalState.notifyError(controller, controller.lockError);
                }
            }
            // For sub-command 5 replies, the timeout runnable is re-armed unless a handler marked
            // the controller busy. The device's disconnect status is set to 3.
            if (command.getSubCommand() == 5 && !BleGlobalState.isBusy(controller)) {
                // Example: API command 34 waits 7000 ms, while API command 12 waits 2000 ms.
                long delay = BleGlobalState.getApiCommand(controller) == 19 || BleGlobalState.getApiCommand(controller) == 34 ? 7000L : 2000L;
                BleGlobalState.getDevice(controller).disconnectStatus = 3;
                BleGlobalState.getHandler(controller).postDelayed(controller.timeoutRunnable, delay);
            }
            return;
        }
        // This is reached when the sub-command is not one of 2 to 8 or the payload is empty. Under
        // API command 19, an unencrypted packet (encryptType 0) counts as a completed reset.
        // Everything else is reported as KEY_INVALID.
        if (BleGlobalState.getApiCommand(controller) == 19 && command.encryptType == 0) {
            DebugLog.logVerbose("reset - success");
            ResetCallback resetCallback = (ResetCallback) CallbackManager.getInstance().takeCallback();
            if (resetCallback != null) {
                resetCallback.onReset();
            }
        } else {
            controller.lockError = LockError.KEY_INVALID;
            controller.lockError.setCommand(command.getCommand());
            BleGlobalState.notifyError(controller, controller.lockError);
        }
    }

    /**
     * Checks a minimum payload length. A short payload is reported as LOCK_CRC_CHECK_ERROR tagged
     * with the packet's command, and true tells the caller to stop; each call site does so with
     * break handled. Example: a 3-byte result against minimum 4 returns true after notifying,
     * while a 4-byte result returns false and changes nothing.
     */
    private boolean isTooShort(CommandPacket command, byte[] data, int minLength) {
        if (data.length >= minLength)
            return false;
        controller.lockError = LockError.LOCK_CRC_CHECK_ERROR;
        controller.lockError.setCommand(command.getCommand());
        BleGlobalState.notifyError(controller, controller.lockError);
        return true;
    }
}
