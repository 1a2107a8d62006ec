package com.drasalin.elock.main.net;

/**
 * The cloud API's requests. The path follows ".../btl-1.0v/api/"; a path starting "interior/" is
 * signed and its params travel as JSON in "param" (see ApiRequestBase). ResponseParser parses
 * the reply by ordinal(), so the order must not change. Each comment gives the params and the
 * reply's "data"; "enc(x)" is x encrypted with the request's rdKey (see CipherUtil), and
 * "ignored" means the app does not read it. Constants without a path are not sent by the app.
 */
public enum Action {
    // userName, areaCode ("1" for e-mail), password, rdKey -> {"data": enc({token, uerAppID,
    // tuyaCode, tuyaUid, tuyaPassword, tuyaAccountKey, tuyaIconUrl?})}
    LOGIN("user/login"),
    // equipmentId, unlockTime (ms), operationType (1 open, 2 close) -> ignored
    ADD_UNLOCK_RECORD("interior/lock/addUnlockRecord"),
    // no params -> ignored
    LOGOUT("interior/user/logout"),
    // userName, type, areaCode ("" for e-mail) -> ignored. Sends a code to the phone (SMS) or
    // e-mail address: type "register" (REGISTER; USERNAME_EXIST if the account exists) or
    // "cpasswd" (password reset: an e-mail link, or by phone the code for RESET_PASSWORD;
    // USERNAME_NOT_EXIST if there is no such account); a malformed userName: USERNAME_FORMAT_ERROR
    SEND_SMS("user/sendCode"),
    // equipmentId, equipmentAddress, timezone: the user becomes the lock's admin -> ignored
    BIND_ADMIN("interior/lock/bindAdmin"),
    // equipmentId: the lock took the password seeds of GET_PASSWORD_SEEDS -> ignored
    RESET_PASSWORDS("interior/lock/resetPasswords"),
    // equipmentId, type (0), timezone, equipmentAddress, rdKey, tuyaDeviceId?, tuyaPid?
    // -> enc(equipmentControlId)
    SET_LOCK_1("interior/lock/add"),
    // userEkeyIds?, lockEkeyIds? (arrays of ids) -> ignored
    DELETE_KEYS("interior/key/delete"),
    // equipmentId, networkId ("" unbinds) -> ignored
    BIND_NETWORK("interior/lock/bindNetwork"),
    // equipmentId, records (JSON text of [{timestamp, label, status, count, amount, total}])
    // -> ignored
    UPLOAD_LOCK_RECORDS("interior/lock/uploadRecords"),
    // equipmentId: the keys the lock's admin shared -> [{type, equipmentId, userName, userEkeyId,
    // useState, isShareable, isCopy, startTime, endTime (ms), st1, et1, st2, et2}]
    GET_KEY_USERS("interior/key/users"),
    // userName, areaCode, equipmentId, type (1 unlimited, 0 timed), shareUid?, startDay?, endDay?
    // (ms), timezone, isShareable, startTime1, endTime1, startTime2, endTime2 ("HH:mm") -> ignored
    SHARE_KEY("interior/key/share"),
    // equipmentId, name -> the new name
    RENAME_LOCK("interior/lock/rename"),
    // equipmentId, name (the user's own name for a shared key) -> the new name
    RENAME_KEY("interior/key/rename"),
    // rdKey -> {"data": enc({eKey, userEKey, ttlockKey, ttlockUserkey})}, the fields as read
    // in ResponseParser; userEKey startTime/endTime "yyyy-MM-dd HH:mm", st1..et2 "HH:mm"
    GET_DEVICE_LIST("interior/key/list"),
    // userName, areaCode, userEkeyId: shares a shared key on -> ignored
    SHARE_USER_KEY("interior/key/shareOn"),
    // eqId, startTimeTemp, endTimeTemp (ms) -> [{unlockTime, userName, operationType, type,
    // state, lat?, lon?}]
    GET_UNLOCK_LOG("interior/lock/unlockLog"),
    UNUSED_17, UNUSED_18, UNUSED_19, UNUSED_20, UNUSED_21, UNUSED_22, UNUSED_23, UNUSED_24, UNUSED_25,
    // equipmentId, rdKey -> enc([hex seed, ...]) for the lock's dynamic passwords
    GET_PASSWORD_SEEDS("interior/lock/passwordSeeds"),
    UNUSED_27,
    // equipmentId, validTime (minutes, 65535 permanent, or the end in ms), rdKey -> enc(password)
    GET_DYN_PASSWORD("interior/lock/dynPassword"),
    UNUSED_29, UNUSED_30, UNUSED_31, UNUSED_32,
    // equipmentId -> {url, version, rom} of the newest firmware for the lock; the url serves its image
    GET_FIRMWARE("interior/lock/firmware"),
    // areaCode, userName, lockId, startDate, endDate (ms, 0 unlimited), keyName -> ignored
    TT_SEND_KEY("interior/ttlock/sendKey"),
    // lockData (the LockData JSON the lock gave at its init), lockName, lockMac, date: the user
    // becomes the lock's admin; it then lists under ttlockKey, its lockData encoded as
    // AppUtil.decodeLockData reads it -> {lockId, keyId}
    TT_ADD_LOCK("interior/ttlock/add"),
    // command ("freeze", "unfreeze", "delete"), keyId -> ignored
    TT_KEY_COMMAND("interior/ttlock/keyCommand"),
    // lockId, lockAlias, date -> ignored
    TT_LOCK_SET_NAME("interior/ttlock/rename"),
    UNUSED_38,
    // lockId, pageNo, pageSize, date -> {list: the keys as the key list shows them: [{eq_biz_id
    // (keyId), eq_username, eq_key_type (1 permanent, 0 timed), eq_state ("freeze"), eq_isCopy,
    // eq_isShareable, eq_start_day, eq_end_day, eq_start_time0..2, eq_end_time0..2}], pageNo, pageSize, total}
    TT_GET_SHARE_USER("interior/ttlock/keys"),
    // lockId, keyboardPwdType (1 once, 2 permanent, 3 period), startDate?, endDate?, keyId
    // -> {keyboardPwd}
    TT_GET_PASSWORD("interior/ttlock/password"),
    // lockId, startDate, endDate, pageNo, pageSize, date -> {list: [{lockDate, username,
    // recordType (1 app, 4 passcode, 7 card, 8 fingerprint)}], pageNo, pageSize, total}
    TT_GET_UNLOCK_RECORD("interior/ttlock/unlockRecords"),
    // userName, areaCode ("1" for e-mail, as in LOGIN), code (the last one SEND_SMS sent to
    // this userName for type "register"), password -> ignored; the account can then LOGIN.
    // Errors: VERIFY_CODE_ERROR, VERIFY_CODE_PAST_DUE, USERNAME_EXIST, PASSWORD_FORMAT_ERROR,
    // otherwise REG_BY_PHONE_ERROR / REG_BY_EMAIL_ERROR
    REGISTER("user/register"),
    // userName, areaCode, code (the last one SEND_SMS sent for type "cpasswd"), password (the new
    // one) -> ignored. Errors: VERIFY_CODE_ERROR, VERIFY_CODE_PAST_DUE, USERNAME_NOT_EXIST,
    // PASSWORD_FORMAT_ERROR
    RESET_PASSWORD("user/resetPassword"),
    // oldPassword, password (the new one), for the signed-in user -> ignored. Errors:
    // OLD_PASSWORD_ERROR, PASSWORD_FORMAT_ERROR
    CHANGE_PASSWORD("interior/user/changePassword"),
    // command ("freeze", "unfreeze", "delete"), userEkeyId: the lock's admin acts on a key he
    // shared; a frozen key lists with useState "freeze" -> ignored
    USER_KEY_COMMAND("interior/key/command");

    private final String url;

    Action() {
        this(null);
    }

    Action(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
