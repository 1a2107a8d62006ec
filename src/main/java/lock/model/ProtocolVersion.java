/*
 * Holds a protocol version as three byte numbers and two short flags, and prints it as a
 * comma-separated list. The static constants are shared instances of known versions. Neither their
 * fields nor the static references are final, so a change made through one reaches every user.
 */
package lock.model;

public class ProtocolVersion {

    public byte major=0, minor=0, revision=0;
    public short lowFlag=0, highFlag=0;

    public ProtocolVersion(byte major, byte minor, byte revision, short lowFlag, short highFlag) {
        this.major = major;
        this.minor = minor;
        this.revision = revision;
        this.lowFlag = lowFlag;
        this.highFlag = highFlag;
    }

    @Override
    public String toString() {
        // Prints signed decimals joined by commas, so VERSION_5_3_7 gives "5,3,7,1,1".
        return "" + major + "," + minor + "," + revision + "," + lowFlag + ","+ highFlag;
    }


    public static ProtocolVersion VERSION_5_4 = new ProtocolVersion((byte)5, (byte)4, (byte)1, (short)1, (short)1);

    public static ProtocolVersion VERSION_5_3 = new ProtocolVersion((byte)5, (byte)3, (byte)1, (short)1, (short)1);
    public static ProtocolVersion VERSION_5_3_7 = new ProtocolVersion((byte)5, (byte)3, (byte)7, (short)1, (short)1);

    public static ProtocolVersion VERSION_5_1 = new ProtocolVersion((byte)5, (byte)1, (byte)1, (short)1, (short)1);

    public static ProtocolVersion VERSION_10_1 = new ProtocolVersion((byte)10, (byte)1, (byte)7, (short)1, (short)1);

    public static ProtocolVersion VERSION_11_1 = new ProtocolVersion((byte)11, (byte)1, (byte)1, (short)1, (short)1);

    public static ProtocolVersion VERSION_3_0 = new ProtocolVersion((byte)3, (byte)0, (byte)0, (short)0, (short)0);

}
