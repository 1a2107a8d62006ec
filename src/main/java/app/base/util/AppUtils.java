/*
 * Static helpers that mostly navigate through the shared ActivityStack and read app-wide state
 * from BaseApplication.instance. logout2, gotoHandPassword and gotoHome each start one target
 * screen, then finish every other tracked screen, so the target ends up alone. Other helpers check
 * and request runtime permissions, convert dp and sp to pixels, manage the soft keyboard and
 * focus, and report whether the app process is in the foreground. forceShowToast installs a
 * reflective proxy around the toast service once per process and caches the real service in
 * notificationService.
 */
package app.base.util;

import app.util.ActivityUtils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.format.DateFormat;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import app.base.ui.activity.ActivityStack;
import app.account.SessionManager;
import app.net.api.UserSession;
import app.home.sdk.LogoutCallbackImpl;
import app.home.sdk.TuyaSdkInitializer;
import app.push.Bootstrap;
import app.push.PushManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.base.main.sys.BaseApplication;
import com.drasalin.elock.activity.external.Activity_HandPassword;
import com.drasalin.elock.activity.external.Activity_LoginEmail;
import com.drasalin.elock.activity.external.Activity_LoginPhone;
import com.drasalin.elock.activity.main.BT_Activity_Home;
import com.drasalin.elock.main.app.MyBaseApplication;
import com.tuya.smart.home.sdk.TuyaHomeSdk;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class AppUtils {

    /**
     * 登出帐号
     */
    public static void logout2() {

        // The saved account picks the login screen: an email address leads to the email login,
        // anything else to the phone login. Starting the target before finishAllExcept leaves an
        // existing activity to launch from. If the class is already tracked, the start is refused,
        // but the other screens still close.
        if(ActivityUtils.isEmail(SessionManager.currentUser.account)){
            ActivityStack.getInstance().startActivity(new Intent(), null, Activity_LoginEmail.class);
            ActivityStack.getInstance().finishAllExcept(Activity_LoginEmail.class);
        }else {
            ActivityStack.getInstance().startActivity(new Intent(), null, Activity_LoginPhone.class);
            ActivityStack.getInstance().finishAllExcept(Activity_LoginPhone.class);
        }

        // 清除本地保存的用户数据
        MyBaseApplication.instance2.getSharedPreferences("GKLOCK_USER_DATA", Context.MODE_PRIVATE).edit()
                .remove("token")
                .remove("id")
                .remove("phone")
                .remove("areaCode")
                .remove("email")
                .commit();
        // The in-memory session is cleared as well, because the preferences edit above covers
        // stored data only. commit has already written synchronously by this point.
        UserSession userSession = UserSession.instance;
        userSession.token = "";
        userSession.uid = "";
        // Throws NullPointerException if Bootstrap has not been created, which stops logout before
        // the session is cleared.
        Objects.requireNonNull(Bootstrap.instance);
        SessionManager.clearSession();

        TuyaSdkInitializer manager = TuyaSdkInitializer.instance;

        SessionManager.updateHomes(null);

        // The Tuya account logout runs last and reports through LogoutCallbackImpl, which receives
        // the initializer instance read above.
        TuyaHomeSdk.getUserInstance().logout(new LogoutCallbackImpl(manager));
    }

    /**
     * 判断通知权限
     */
    public static boolean isNotificationEnabled(Context cxt) {
        boolean areNotificationsEnabled = false;
        // API 24 and later ask NotificationManagerCompat directly; older versions query
        // AppOpsManager by reflection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            areNotificationsEnabled = NotificationManagerCompat.from(cxt).areNotificationsEnabled();
        } else {
            AppOpsManager appOps = (AppOpsManager) cxt.getSystemService(android.content.Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = cxt.getApplicationInfo();
            String pkg = cxt.getApplicationContext().getPackageName();
            int uid = appInfo.uid;

            Class appOpsClass = null;
            try {
                appOpsClass = Class.forName(android.app.AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
                Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

                // OP_POST_NOTIFICATION is static, so the argument passed to get is ignored.
                int value = (Integer) opPostNotificationValue.get(Integer.class);

                // Only a definite non-ALLOWED answer returns false. Every reflection failure is
                // swallowed by the catches below.
                if ((Integer) checkOpNoThrowMethod.invoke(appOps, value, uid, pkg) != AppOpsManager.MODE_ALLOWED) {
                    return areNotificationsEnabled;
                }

            } catch (NoSuchMethodException e) {
            } catch (NoSuchFieldException e) {
            } catch (InvocationTargetException e) {
            } catch (IllegalAccessException e) {
            } catch (RuntimeException e) {
            } catch (ClassNotFoundException e) {
            }
            // 无法通过反射判断时视为已开启
            areNotificationsEnabled = true;
        }

        return areNotificationsEnabled;
    }

    /**
     * 請求拍照權限
     *
     * @return false-未授權，true-已授權
     */
    public static boolean requestCameraPermission(final Activity act, int requestCode) {
        boolean hasCameraPermission = false;

        // All three permissions must be granted. If any is missing, all three are requested
        // together, and the result arrives in the activity's permission callback under
        // requestCode.
        hasCameraPermission = ContextCompat.checkSelfPermission(act, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(act, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(act, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (!hasCameraPermission) {
            // We don't have permission to use the camera
            ActivityCompat.requestPermissions(act, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE},
                    requestCode);
            // false means a request was just sent, so the caller should wait for the callback.
            return false;
        }
        return true;
    }

    public static boolean requestLocationPermission(final Activity activity, int requestCode) {
        // From Android 10, either coarse or fine location is enough, and both are requested only
        // when neither is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if ((ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        requestCode);
                return false;
            }
        } else if ((ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            // Before Android 10, only coarse location is checked and requested.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, requestCode);
            return false;
        }
        return true;
    }

    public static int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest value for positive input: 10 dp at
        // density 2.75 gives 27.5 + 0.5 = 28.0, so 28 px.
        return (int) (dp * scale + 0.5f);
    }

    public static String getTimeFormat() {
        // Follows the system clock setting, so two fifteen in the afternoon formats as 14:15 or
        // 02:15 PM.
        return is24HourFormat() ? "HH:mm" : "hh:mm a";
    }

    public static void gotoHandPassword() {
        // Same start-then-close pattern as logout2, leaving the hand password screen alone.
        ActivityStack.getInstance().startActivity(new Intent(), null, Activity_HandPassword.class);
        ActivityStack.getInstance().finishAllExcept(Activity_HandPassword.class);
    }

    /**
     * 隐藏键盘
     */
    public static void hideKeyboard(Activity activity) {
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Uses the decor view's window token, so this works whichever view holds focus. A
                // missing service is skipped.
                imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
            }
        }
    }

    public static boolean is24HourFormat() {
        return DateFormat.is24HourFormat(BaseApplication.instance);
    }

    public static boolean isAppInBackground() {
        ActivityManager activityManager = (ActivityManager) BaseApplication.instance.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> running = activityManager.getRunningAppProcesses();
        // Matches this app's process by package name. Any importance other than FOREGROUND, such
        // as visible or cached, counts as background. If no matching process is listed, the result
        // is false.
        for (ActivityManager.RunningAppProcessInfo info : running) {
            if (info.processName.equals(BaseApplication.instance.getPackageName())) {
                return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /**
     * 将光标移到输入框末尾并获取焦点
     */
    public static void focusEditText(EditText editText) {
        Editable etext = editText.getText();
        // Editable extends Spannable, so this check only skips a null text. The cursor goes to the
        // end, for example position 5 for "hello".
        if (etext instanceof Spannable) {
            Selection.setSelection(etext, etext.length());
        }

        // 获得焦点
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
    }

    public static int getActivityCount() {
        // Counts tracked activity instances, not entries in the started-class set.
        return ActivityStack.getInstance().activities.size();
    }

    public static void showKeyboardDelayed(final Context context, Integer delayMillis) {
        // toggleSoftInput shows the keyboard if it is hidden and hides it if it is shown. A null
        // or 0 delay toggles at once, and a positive delay runs one toggle on a Timer thread. A
        // negative delay makes schedule throw IllegalArgumentException.
        if (delayMillis != null && delayMillis != 0) {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                            .toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    // Cancelling after the single run ends the Timer's background thread.
                    timer.cancel();
                }
            }, delayMillis);
        } else {
            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Holds the real toast service, saved on the first forceShowToast. Once it is non-null, the
     * proxy is not installed again.
     */
    public static Object notificationService;

    @SuppressLint("SoonBlockedPrivateApi")
    public static void forceShowToast(Toast toast) {
        try {
            // Toast.getService is private and static, so it is invoked with a null receiver after
            // setAccessible.
            Method getService = Toast.class.getDeclaredMethod("getService");
            getService.setAccessible(true);

            if (notificationService == null) {
                notificationService = getService.invoke(null);

                Class iNotificationManagerClass = Class.forName("android.app.INotificationManager");
                Object iNotificationManagerProxy = Proxy.newProxyInstance(toast.getClass().getClassLoader(),
                        new Class[]{iNotificationManagerClass}, new InvocationHandler() {
                            @Override
                            public Object invoke(Object proxy, Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {
                                // Only the two enqueue calls are changed: their first argument is
                                // replaced with "android". Every other call passes unchanged to
                                // the saved service.
                                if ("enqueueToast".equals(method.getName()) ||
                                        "enqueueToastEx".equals(method.getName())) {
                                    args[0] = "android";
                                }
                                return method.invoke(notificationService, args);
                            }
                        });
                // Overwriting the static sService field makes every later Toast in the process go
                // through the proxy, not only this one.
                Field sService = Toast.class.getDeclaredField("sService");
                sService.setAccessible(true);
                sService.set(null, iNotificationManagerProxy);
            }

            // If any reflection step throws, the toast is shown without the proxy in the catch.
            toast.show();

        } catch (Exception ex) {
            ex.printStackTrace();
            toast.show();
        }
    }

    public static int spToPx(Context context, float sp) {
        // scaledDensity also carries the user's font size setting: 14 sp at 3.45 gives 48.3 + 0.5,
        // which is cast to 48 px.
        float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (sp * scale + 0.5f);
    }

    public static void gotoHome() {
        // Always passes true, so the push registration refresh runs.
        gotoHomeClearing(true);
    }

    public static void gotoHomeClearing(Boolean unregisterPushTokens) {
        // A null Boolean would throw NullPointerException when unboxed here. When the value is
        // true, refreshPushRegistration is called with null before navigating.
        if (unregisterPushTokens)
            PushManager.instance.refreshPushRegistration(null);

        // Start-then-close again, leaving only the home screen tracked.
        ActivityStack.getInstance().startActivity(new Intent(), null, BT_Activity_Home.class);
        ActivityStack.getInstance().finishAllExcept(BT_Activity_Home.class);
    }
}
