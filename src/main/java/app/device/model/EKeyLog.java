package app.device.model;

/**
 * A key handed out for a lock, as the list of the lock's key users gives it.
 */
public class EKeyLog {
    public Integer a; // type
    public String b; // equipmentId
    public String c; // userName
    public int d; // userEkeyId
    public String e; // useState
    public Integer f; // isShareable
    public Integer g; // isCopy
    public long h; // startTime
    public long i; // endTime
    public String j; // st1
    public String k; // et1
    public String l; // st2
    public String m; // et2
}
