/*
 * Plain holder for account request fields, plus a map of extra string values.
 */
package app.account.model;

import java.util.Map;

public class RequestParams {

    public String userId;

    public String password;

    public String nickname;

    public String token;

    public Map<String, String> extras;
}
