// Stand-in for the TTLock Android SDK enum com.ttlock.bl.sdk.entity.LockError (SDK not served): the outcome of a lock
// operation, with the command, lock and time it belongs to.
package com.ttlock.bl.sdk.entity;

public enum LockError {
    SUCCESS("Success"),
    LOCK_CRC_CHECK_ERROR("CRC check failed"),
    LOCK_OPERATE_FAILED("Operation failed"),
    LOCK_NOT_SUPPORT_CHANGE_PASSCODE("The lock cannot change this passcode"),
    AES_PARSE_ERROR("AES decryption failed"),
    KEY_INVALID("Invalid key"),
    LOCK_IS_BUSY("The lock is busy"),
    DATA_FORMAT_ERROR("Data format error"),
    BLE_SERVER_NOT_INIT("Bluetooth is not ready");

    public final String description;
    public byte command;
    public String lockname;
    public String lockmac;
    public long date;

    LockError(String description) {
        this.description = description;
    }

    /**
     * A lock reports an error by its code, the constant's position in this list; an unknown code is a failed
     * operation.
     */
    public static LockError getInstance(byte errorCode) {
        return errorCode >= 0 && errorCode < values().length ? values()[errorCode] : LOCK_OPERATE_FAILED;
    }

    public void setCommand(byte command) {
        this.command = command;
    }

    public void setLockname(String lockname) {
        this.lockname = lockname;
    }

    public void setLockmac(String lockmac) {
        this.lockmac = lockmac;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getDescription() {
        return description;
    }
}
