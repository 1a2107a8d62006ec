/*
 * Sets up the app-wide singletons, push services and session at start, then watches activity
 * starts and stops so that a logged-in user who returns after time in the background goes through
 * AppUtils.gotoHandPassword or gotoHome. A stop while backgrounded records the time and posts a
 * delayed handler message, and a later restart of the same activity cancels that message and
 * checks the elapsed time. The same handler also carries every toast: showToast and showToastText
 * post messages that replace any visible toast with one built on a shared view.
 */
package com.drasalin.elock.main.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.account.SessionManager;
import app.push.Bootstrap;
import app.push.NotificationClickHandler;
import app.push.NotificationHandler;
import app.push.PushHolder;
import app.push.PushManager;
import app.push.PushRegisterCallback;

import app.base.util.AppUtils;

import com.base.main.sys.BaseApplication;
import com.drasalin.elock.receiver.MyFirebaseInstanceIDService;
import com.metalwareplus.elock.R;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.PushAgent;
import com.umeng.message.inapp.InAppMessageManager;

import java.util.Date;

import app.home.sdk.TuyaSdkInitializer;

public class MyBaseApplication extends BaseApplication {

	/**
	 * The last activity seen starting. A start of a different activity only updates it, while a
	 * start of the same one is treated as a return from the background.
	 */
	public Activity currentActivity;
	public int idleCounter = 10;
	public Date lastStopTime = null;
	public static MyBaseApplication instance2;

	@Override
	public void onCreate() {
		super.onCreate();
		// BaseApplication的静态实例
		instance = this;
		// instance2 must be set before anything below, because FirebaseApp.initializeApp and
		// ToastHolder read it.
		instance2 = this;

		Bootstrap.init(this);
		SessionManager.initSession();
		registerActivityLifecycleCallbacks(lifecycleCallbacks);

		// Firebase is initialized before fetchToken asks FirebaseInstanceId for the token.
		com.google.firebase.FirebaseApp.initializeApp(instance2);
		MyFirebaseInstanceIDService.fetchToken();
		PushManager.instance.refreshPushRegistration(null);

		// 友盟推送配置
		PushHolder pushHolder = PushHolder.instance;
		UMConfigure.init(this, "", "TUYA_SMART", 1, "");
		UMConfigure.setLogEnabled(false);
		InAppMessageManager.getInstance(this).setInAppMsgDebugMode(false);
		pushHolder.pushAgent = PushAgent.getInstance(this);
		pushHolder.pushAgent.setEnableForground(this, false);
		pushHolder.pushAgent.setResourcePackageName("com.drasalin.elock");
		pushHolder.pushAgent.setNotificationPlaySound(0);
		pushHolder.pushAgent.setNotificationPlayLights(1);
		pushHolder.pushAgent.setDisplayNotificationNumber(10);
		pushHolder.pushAgent.setNotificationChannelName("Smart Lock");
		pushHolder.pushAgent.register(new PushRegisterCallback(pushHolder));
		pushHolder.pushAgent.setMessageHandler(new NotificationHandler(pushHolder));
		pushHolder.pushAgent.setNotificationClickHandler(new NotificationClickHandler(pushHolder));

		TuyaSdkInitializer.instance.init(this);
	}

	@Override
	public void onTerminate() {
		unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
		super.onTerminate();
	}

	public Application.ActivityLifecycleCallbacks lifecycleCallbacks = new ActivityLifecycleCallbacks() {
		@Override
		public void onActivityCreated(Activity activity, Bundle bundle) {

		}

		@Override
		public void onActivityStarted(Activity activity) {
			if (currentActivity == null || currentActivity != activity) {
				currentActivity = activity;
			} else {
				messageHandler.removeMessages(-1);

				if (SessionManager.isLoggedIn()) {
					if (idleCounter > 0) {
						// While the counter is positive, a return with no recorded stop, or within
						// 10 seconds of the last stop, keeps the current screen. For example,
						// stopped at t and restarted at t+4 s returns here, while at t+12 s the
						// user is routed on.
						if (lastStopTime == null || System.currentTimeMillis() - lastStopTime.getTime() < 10000) {
							return;
						}
					}

					if (SessionManager.getCurrentUser().securityVerify) {
						AppUtils.gotoHandPassword();
					} else {
						AppUtils.gotoHome();
					}
				}
			}
		}

		@Override
		public void onActivityResumed(Activity activity) {

		}

		@Override
		public void onActivityPaused(Activity activity) {

		}

		@Override
		public void onActivityStopped(Activity activity) {
			// A stop is recorded only once the app reports background with at least one activity
			// alive.
			if (AppUtils.isAppInBackground()) {
				if (AppUtils.getActivityCount() != 0) {
					idleCounter = 10;
					lastStopTime = new Date();
					// Posts a -1 message one second later; a restart of the same activity within
					// that second removes it first.
					messageHandler.sendEmptyMessageDelayed(-1, 1000 * 1);
				}
			}
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

		}

		@Override
		public void onActivityDestroyed(Activity activity) {

		}
	};

	/**
	 * Built while the application object is created on the main thread, so messages are handled
	 * there; what 1 shows a toast and what 2 cancels it.
	 */
	public Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				if (msg.obj == null) {
					return;
				}
				// Cancelling the previous toast first keeps at most one on screen.
				if (ToastHolder.toast != null) {
					ToastHolder.toast.cancel();
				}
				ToastHolder.toast = new Toast(instance2);
				ToastHolder.toast.setGravity(Gravity.BOTTOM, 0, AppUtils.dpToPx(instance2, 60.0F));
				ToastHolder.toast.setDuration(Toast.LENGTH_SHORT);
				ToastHolder.toast.setView(ToastHolder.toastView);

				// An Integer is used as a string resource id and a String as literal text; any
				// other type leaves the shared view's previous text.
				if (msg.obj instanceof Integer) {
					ToastHolder.messageView.setText((int) msg.obj);
				}
				if (msg.obj instanceof String) {
					ToastHolder.messageView.setText(msg.obj.toString());
				}

				// showDirectly was read once, when ToastHolder was first loaded; otherwise
				// AppUtils.forceShowToast displays the toast.
				if (ToastHolder.showDirectly) {
					ToastHolder.toast.show();
				} else {
					AppUtils.forceShowToast(ToastHolder.toast);
				}
			} else if (msg.what == 2) {
				if (ToastHolder.toast != null) {
					ToastHolder.toast.cancel();
				}
			}
		}
	};

	// 开放一个方法给外部显示Toast
	public synchronized void showToast(Integer resid) {
		// Only queues the id, so this may be called from any thread; the handler builds and shows
		// the toast.
		Message msg = new Message();
		msg.obj = resid;
		// 只给定调用控制类型1
		msg.what = 1;
		messageHandler.sendMessage(msg);
	}

	public synchronized void showToastText(String resid) {
		Message msg = new Message();
		msg.obj = resid;
		// 只给定调用控制类型1
		msg.what = 1;
		messageHandler.sendMessage(msg);
	}

	// Holds the shared toast and its view
	public static class ToastHolder {
		public static Toast toast = null;

		/**
		 * Initialized on first use of ToastHolder, which happens inside handleMessage after
		 * onCreate has set instance2; every toast reuses this one inflated view.
		 */
		public static View toastView = LayoutInflater.from(instance2).inflate(R.layout.taost_layout, null);
		public static TextView messageView = (TextView) ToastHolder.toastView.findViewById(R.id.message);

		public static boolean showDirectly = AppUtils.isNotificationEnabled(instance2);
	}
}
