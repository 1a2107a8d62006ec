/*
 * Declares an empty log type with no fields or methods yet.
 */
package log;

public class LogBuffer {

}
