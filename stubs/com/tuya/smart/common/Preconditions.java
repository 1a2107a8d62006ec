// Stand-in for the Tuya SDK's internal com.tuya.smart.common.Preconditions.
package com.tuya.smart.common;

public final class Preconditions {
    public static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }
}
