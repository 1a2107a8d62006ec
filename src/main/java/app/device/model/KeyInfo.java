package app.device.model;

/**
 * One key of the device list, as the cloud sends it.
 */
public class KeyInfo {
    public String a; // equipmentId
    public String b; // lockEkeyId / userEkeyId
    public String c; // equipmentControlId
    public String d; // name
    public String e; // timezone
    public String f; // equipmentAddress
    public String g; // networkId
    public String h; // tuyaDeviceId
    public String i; // tuyaPid
}
