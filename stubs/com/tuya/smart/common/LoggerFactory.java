// Stand-in for the Tuya SDK's internal com.tuya.smart.common.LoggerFactory: its log writer goes to logcat.
package com.tuya.smart.common;

public class LoggerFactory {
    private static final LoggerFactory INSTANCE = new LoggerFactory();
    private final LogWriter logWriter = new LogcatSink()::write;

    public static LoggerFactory getInstance() {
        return INSTANCE;
    }

    public LogWriter getLogWriter() {
        return logWriter;
    }
}
