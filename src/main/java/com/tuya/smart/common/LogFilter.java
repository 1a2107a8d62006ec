/*
 * Contract that decides whether a level and tag are logged, and writes messages.
 */
package com.tuya.smart.common;

public interface LogFilter {

    void write(int level, String tag, String msg);

    boolean isLoggable(int level, String tag);

}
