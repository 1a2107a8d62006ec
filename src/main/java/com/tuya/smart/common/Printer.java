/*
 * Logging front end that Logger delegates to. It covers tag scoping, adapter and filter
 * management, and helpers for plain, formatted, throwable, JSON, XML and object messages at
 * several levels.
 */
package com.tuya.smart.common;

public interface Printer {
    Printer withTag(String tag);

    void clearAdapters();

    void logObject(Object object);

    void logFormatted(String message, Object... args);

    void logThrowable(Throwable throwable, String message, Object... args);

    void log(int priority, String tag, String message, Throwable throwable);

    void addFilter(LogFilter filter);

    void logXml(String xml);

    void logPlain(String message, Object... args);

    void logJson(String json);

    void logDebug(String message, Object... args);

    void logWarn(String message, Object... args);

    void logInfo(String message, Object... args);

    void logError(String message, Object... args);
}
