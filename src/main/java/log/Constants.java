/*
 * Keeps the tag string shared by log output; it is static but not final.
 */
package log;

public class Constants {

    public static String tag = "ACMELOCK";

}
