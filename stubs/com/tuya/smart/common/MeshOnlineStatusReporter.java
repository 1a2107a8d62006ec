// Stand-in for the Tuya SDK's internal com.tuya.smart.common.MeshOnlineStatusReporter: keeps the last online and
// offline node ids reported per mesh.
package com.tuya.smart.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeshOnlineStatusReporter {
    static final Map<String, List<String>[]> reported = new HashMap<>();

    @SuppressWarnings("unchecked")
    public static void reportStatus(String cid, String devId, List<String> online, List<String> offline) {
        reported.put(cid, new List[]{online, offline});
    }
}
