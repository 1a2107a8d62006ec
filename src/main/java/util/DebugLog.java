/*
 * Static logging entry points whose bodies are empty, so each call returns at once. They are
 * synchronized on the class, so concurrent callers still take turns.
 */
package util;

public class DebugLog {

    public static synchronized void logVerbose(String message, boolean temporary) {
    }

    public static synchronized void logVerbose(String message) {
    }

    public static synchronized void logError(String message, boolean temporary) {
    }

    public static synchronized void logWarn(String message, boolean temporary) {
    }

    public static synchronized void logDebug(String message, boolean temporary) {
    }

    public static synchronized void printInfo(String message) {
    }

}
