package lock.model;

/**
 * What a TTLock-type lock reports about itself, filled in as the lock answers.
 */
public class DeviceInfo {
    public String hardwareVersion;
    public String softwareVersion;
    public String modelName;
    public String moduleInfo;
    public String passcodeData;
    public int flags;
    public String signalInfo;
    public String imei;
    public String cardInfo;
    public byte rssi;
}
