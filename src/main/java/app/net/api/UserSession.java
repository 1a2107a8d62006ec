/*
 * Single shared mutable holder for the base URL, token, uid and key that request code reads.
 */
package app.net.api;

public final class UserSession {
    public static UserSession instance = new UserSession();
    public String baseUrl;
    public String token;
    public String uid;
    public String key;
}
