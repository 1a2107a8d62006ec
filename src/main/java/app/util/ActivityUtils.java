/*
 * Gathers stateless helpers for activities and text: window setup, input checks for phone numbers,
 * e-mails and passwords, username and number formatting, time-zone shifting, MD5 and Base64 text,
 * short sound playback and the storage root. Several methods are aliases that only forward to
 * another, so a rule changed in the target changes every alias.
 */
package app.util;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Patterns;
import android.view.Window;
import android.view.WindowManager;

import com.base.main.sys.BaseApplication;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

/**
 * 页面与字符串的通用工具
 */
public class ActivityUtils {

    /**
     * 页面创建前的窗口设置，页面使用自己的标题栏
     */
    public static void initWindow(Activity activity) {
        // Android accepts this only before setContentView, so callers must run it first in
        // onCreate.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * 设置状态栏颜色
     *
     * @param colorRes 颜色资源ID
     */
    public static void setStatusBarColor(Activity activity, int colorRes) {
        Window window = activity.getWindow();
        // The status bar color takes effect only with this flag set; getColor with a theme
        // argument needs API 23.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(activity.getResources().getColor(colorRes, null));
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isBlank(String str) {
        // A string of only spaces is blank but not empty.
        return str == null || str.trim().length() == 0;
    }

    /**
     * 手机号（不含国家码）：5到15位数字
     */
    public static boolean isPhoneNumber(String str) {
        // "12345" passes; "+12345" fails because only digits are allowed.
        return str != null && str.matches("\\d{5,15}");
    }

    public static boolean isValidPhone(String str) {
        return isPhoneNumber(str);
    }

    public static boolean isEmail(String str) {
        return str != null && Patterns.EMAIL_ADDRESS.matcher(str).matches();
    }

    public static boolean isEmailAddress(String str) {
        return isEmail(str);
    }

    /**
     * 密码：6到16位，不含空白
     */
    public static boolean isValidPassword(String str) {
        // "abc 123" fails because of the space; 17 characters fail by length.
        return str != null && str.matches("\\S{6,16}");
    }

    public static boolean isPasswordValid(String str) {
        return isValidPassword(str);
    }

    /**
     * 二维码中的帐号转为输入框显示的形式：手机帐号"国家码-号码"只取号码，邮箱不变
     */
    public static String decodeUsername(String username) {
        // "86-13800000000" becomes "13800000000"; anything other than digits, one hyphen and
        // digits, such as an e-mail, is returned unchanged; null throws.
        return username.replaceFirst("^\\d+-(\\d+)$", "$1");
    }

    public static String decodeText(String username) {
        return decodeUsername(username);
    }

    public static String normalizeUsername(String username) {
        return decodeUsername(username);
    }

    /**
     * 左侧补0到指定长度，如 padLeft("7", 3) 得 "007"
     */
    public static String padLeft(String str, int length) {
        StringBuilder sb = new StringBuilder(str);
        // A string already long enough returns as it is.
        while (sb.length() < length) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    public static String formatNumber(String str, int length) {
        return padLeft(str, length);
    }

    /**
     * 时区转换：把 fromZone 的时间按 toZone 的同一钟点返回
     */
    public static Date convertTimeZone(Date date, String fromZone, String toZone) {
        return convertTimeZone(date, fromZone, TimeZone.getTimeZone(toZone).getOffset(date.getTime()));
    }

    /**
     * @param toOffset 目标时区偏移（毫秒）
     */
    public static Date convertTimeZone(Date date, String fromZone, long toOffset) {
        // Removes fromZone's offset at that instant and adds toOffset: with fromZone GMT+08:00 and
        // toOffset 0 the result is eight hours earlier; unknown zone IDs count as GMT.
        return new Date(date.getTime() - TimeZone.getTimeZone(fromZone).getOffset(date.getTime()) + toOffset);
    }

    public static Date convertToTimeZone(Date date, String fromZone, String toZone) {
        return convertTimeZone(date, fromZone, toZone);
    }

    /**
     * MD5，小写十六进制
     */
    public static String md5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // For a Byte, %02x prints the unsigned value, so the result is always 32 hex
                // digits.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 请求密钥的传输形式（Base64），服务器据此还原密钥加密回复
     */
    public static String hash(String str) {
        // Base64 of the UTF-8 bytes, not a digest: "abc" gives "YWJj".
        return Base64.getEncoder().encodeToString(str.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 播放raw资源中的提示音
     */
    public static void playSound(int rawRes) {
        MediaPlayer player = MediaPlayer.create(BaseApplication.instance, rawRes);
        // create returns null when the resource cannot be played; releasing on completion frees
        // the player without keeping a reference.
        if (player != null) {
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }

    /**
     * 外部存储根目录，以"/"结尾
     */
    public static String getStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    }
}
