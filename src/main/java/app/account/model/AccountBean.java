package app.account.model;

/**
 * The account: the login reply, the name it was logged in with, and the user's settings.
 * SessionManager.getCurrentUser() is the signed-in one.
 */
public class AccountBean {

    public String token;

    // the user id on the server (uerAppID)
    public String appId;

    public String tuyaCode;

    public String tuyaUid;

    public String tuyaPassword;

    public String tuyaAccountKey;

    public String tuyaIconUrl;

    // "countryCode-phone" or the e-mail
    public String account;

    public String username;

    public String password;

    public String email;

    public String phone;

    public String countryCode;

    public boolean autoUnlock;

    public boolean autoLogin;

    public boolean soundEnabled;

    public boolean vibrateEnabled;

    // the hand (gesture) password is asked for on start and on return
    public boolean securityVerify;

    public String handPassword;

    public int style;

    public int userType;
}
