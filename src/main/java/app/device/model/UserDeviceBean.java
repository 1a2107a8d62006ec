package app.device.model;

/**
 * A key that another user shared with this one, with its validity.
 */
public class UserDeviceBean extends KeyInfo {
    public Integer j; // type
    public String k; // useState
    public String l; // startTime
    public String m; // endTime
    public String n; // st1
    public String o; // st2
    public String p; // et1
    public String q; // et2
    public Integer r; // isShareable
    public Integer s; // isCopy
}
