// Stand-in for the Tuya SDK's internal com.tuya.smart.common.ServiceLocator: the SDK's services by type; null for
// one not registered.
package com.tuya.smart.common;

import java.util.HashMap;
import java.util.Map;

public class ServiceLocator {
    static final Map<Class<?>, Object> services = new HashMap<>();

    public static <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }
}
