// Stand-in for the Telink BLE mesh library class com.telink.crypto.Manufacture (not served), under the member names
// its callers use: the mesh's GATT UUIDs and vendor code. They are settings, blank until set.
package com.telink.crypto;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

public class Manufacture {

    public enum UUIDType { SERVICE, COMMAND, NOTIFY }

    private static final Manufacture DEFAULT = new Manufacture();

    public final Map<UUIDType, UUID> uuids = new EnumMap<>(UUIDType.class);
    public int c;

    public static Manufacture a() {
        return DEFAULT;
    }

    public UUID b(UUIDType type) {
        return uuids.get(type);
    }
}
