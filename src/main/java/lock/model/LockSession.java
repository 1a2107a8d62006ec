/*
 * Carries one lock command and its reply as public, mutable fields. The request side holds the
 * key, lock identity, time window and command parameters. The reply side is result, message, data,
 * battery and signal. Getters and setters cover only some fields, and the rest are read and
 * written directly. Each instance records its creation time and the local time-zone offset when it
 * is constructed.
 */
package lock.model;

import java.util.TimeZone;

public class LockSession {

    /**
     * Stays at -1 rather than 0 until setSequence is called.
     */
    public int sequence = -1;
    public String description="";
    public int result;
    public int electricQuantity;
    public String message;
    public byte[] data;
    public byte recordFlag;
    public short signal;


    /**
     * Static, so all sessions share one array, and getSharedBytes on any instance reads this same
     * field.
     */
    public static byte[] sharedBytes;

    public long createTime = System.currentTimeMillis();
    /**
     * Offset of the default time zone from UTC in milliseconds at construction, with daylight
     * saving included. For a UTC+8 zone this is 28,800,000.
     */
    public long timeZoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());

    public String getDescription() {
        return description;
    }

    public byte[] getSharedBytes() {
        return sharedBytes;
    }

    public String getMessage() {
        return message;
    }

    public int getElectricQuantity() {
        return electricQuantity;
    }

    public int getResult() {
        return result;
    }

    public int getSequence() {
        return sequence;
    }

    public short getSignal() {
        return signal;
    }

    public byte[] getData() {
        return data;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    // The kind of records asked for (11: the new ones since the last read)
    public byte getRecordType() {
        return recordFlag;
    }

    /**
     * Returns the chunkCount field declared further down among the command parameters.
     */
    public int getChunkCount() {
        return chunkCount;
    }

    public String keyToken;
    public String lockName;
    public String lockKey;
    public String macAddress;
    public int lockType;
    public int lockVersion;
    public long key;

    public String keyName;
    public long validTime;
    public long startTime;
    public long endTime;
    public int recordIndex;

    public short batteryLevel;

    // Parameters of a lock command; each command reads the ones it needs
    public int command;
    public int subCommand;
    public int step;
    public int flag;
    public int mode;
    public long number;
    public long timestamp;
    public long startDate;
    public long endDate;
    public String text;
    public String extra;
    public byte[] payload;
    public int chunkCount;
}
