// Stand-in for Umeng push's com.umeng.message.PushAgent (com.umeng.umsdk:push). The served AAR does not load here:
// its classes carry no stack map frames and fail the JVM's verifier; with verification off it still lacks the
// utdid classes and needs Umeng's servers to register. This one keeps the registration, the enabled state and the
// aliases bound to this device, answers on the main thread as the SDK does, and lets a test deliver a message sent
// to an alias (receive) and tap its notification (click).
package com.umeng.message;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.entity.UMessage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PushAgent {

    private static PushAgent instance;

    public final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    public String deviceToken;
    public boolean enabled = true;
    public boolean enableForeground = true;
    public String resourcePackageName;
    public int notificationPlaySound;
    public int notificationPlayLights;
    public int displayNotificationNumber;
    public String notificationChannelName;
    public int shown;
    public UmengMessageHandler messageHandler = new UmengMessageHandler();
    public UmengNotificationClickHandler clickHandler = new UmengNotificationClickHandler();
    /** Alias type to the aliases bound to this device. */
    public final Map<String, Set<String>> aliases = new HashMap<>();

    private PushAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent(context);
        }
        return instance;
    }

    public void setEnableForground(Context context, boolean enable) {
        enableForeground = enable;
    }

    public void setResourcePackageName(String packageName) {
        resourcePackageName = packageName;
    }

    public void setNotificationPlaySound(int mode) {
        notificationPlaySound = mode;
    }

    public void setNotificationPlayLights(int mode) {
        notificationPlayLights = mode;
    }

    public void setDisplayNotificationNumber(int number) {
        displayNotificationNumber = number;
    }

    public void setNotificationChannelName(String name) {
        notificationChannelName = name;
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        messageHandler = handler;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        clickHandler = handler;
    }

    /** The device token is made from the app key and the package, so one install keeps one token. */
    public void register(IUmengRegisterCallback callback) {
        main.post(() -> {
            deviceToken = UUID.nameUUIDFromBytes((UMConfigure.appkey + "/" + context.getPackageName()).getBytes()).toString();
            callback.onSuccess(deviceToken);
        });
    }

    public void enable(IUmengCallback callback) {
        enabled = true;
        main.post(callback::onSuccess);
    }

    public void disable(IUmengCallback callback) {
        enabled = false;
        main.post(callback::onSuccess);
    }

    /** An alias is bound only to a registered device. */
    public void setAlias(String alias, String type, UTrack.ICallBack callback) {
        main.post(() -> {
            boolean ok = deviceToken != null && alias != null;
            if (ok) {
                aliasesOf(type).add(alias);
            }
            callback.onMessage(ok, ok ? "alias set" : "not registered");
        });
    }

    public void deleteAlias(String alias, String type, UTrack.ICallBack callback) {
        main.post(() -> {
            boolean ok = aliasesOf(type).remove(alias);
            callback.onMessage(ok, ok ? "alias deleted" : "no such alias");
        });
    }

    /** A message pushed to an alias reaches this device while push is on and the alias is bound here. */
    public boolean receive(String alias, String type, UMessage msg) {
        boolean delivered = enabled && aliasesOf(type).contains(alias);
        if (delivered) {
            messageHandler.handleMessage(context, msg);
        }
        return delivered;
    }

    public void click(UMessage msg) {
        clickHandler.handleMessage(context, msg);
    }

    private Set<String> aliasesOf(String type) {
        return aliases.computeIfAbsent(type, t -> new HashSet<>());
    }
}
