package app;

/**
 * The eq_id prefixes of each product row in DeviceUtils.deviceTypes; idsS and idsT (the net box)
 * hold Tuya product ids.
 * The makers' own ids are not in the sources, so these are plain stand-in values, and the
 * stand-in locks take their eq_id (their BLE name) from them. idsO/idsP are the KR locks whose
 * FF04 frames LockResponseHandler reads by these names; DynPasswordRecord looks for "MWEL01"
 * after the first code of a row.
 */
public class ProductIds {
    public static final String[] idsA = {"BTL-A", "MWEL01"};
    public static final String[] idsB = {"BTL-B"};
    public static final String[] idsC = {"BTL-C"};
    public static final String[] idsD = {"BTL-D"};
    public static final String[] idsE = {"BTL-E"};
    public static final String[] idsF = {"BTL-F"};
    public static final String[] idsG = {"BTL-G"};
    public static final String[] idsH = {"BTL-H"};
    public static final String[] idsI = {"BTL-I"};
    public static final String[] idsJ = {"BTL-J"};
    public static final String[] idsK = {"BTL-K"};
    public static final String[] idsL = {"BTL-L"};
    public static final String[] idsM = {"BTL-M"};
    public static final String[] idsN = {"BTL-N"};
    public static final String[] idsO = {"MWHS"};
    public static final String[] idsP = {"MW100T"};
    public static final String[] idsQ = {"BTL-Q"};
    public static final String[] idsR = {"BTL-R"};
    public static final String[] idsS = {"BTL-S"};
    public static final String[] idsT = {"NETBOX"};
}
