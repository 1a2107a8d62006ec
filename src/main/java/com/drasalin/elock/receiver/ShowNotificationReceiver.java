/*
 * Handles the notification-tap broadcast. With no session it logs out, and with no tracked
 * activities it starts Activity_Main through ActivityStack. Otherwise it brings this app's running
 * task to the front, falling back to launching Activity_Main in a new task.
 */
package com.drasalin.elock.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.account.SessionManager;

import app.base.ui.activity.ActivityStack;
import app.base.util.AppUtils;

import com.drasalin.elock.activity.external.Activity_Main;

import java.util.List;

public class ShowNotificationReceiver extends BroadcastReceiver {
    public static final int defaultValue = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        String extra = intent.getStringExtra("param");
        // The marker goes on the incoming intent, which only the ActivityStack branch passes on.
        intent.putExtra("from", "activity");

        if (!SessionManager.isLoggedIn()) {
            AppUtils.logout2();
        } else if (ActivityStack.getInstance().activities.isEmpty()) {
            ActivityStack.getInstance().startActivity(intent, null, Activity_Main.class);
        } else {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // get the info from the currently running task
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(100); // get a maximum of 100 task.
            // Stops at the first task whose top activity belongs to this package.
            for (ActivityManager.RunningTaskInfo info : taskInfo) {
                //compare the top activity's package name with this package name
                if (info.topActivity.getPackageName().equals(context.getPackageName())) {
                    am.moveTaskToFront(info.id, 0);
                    return;
                }
            }

            Intent startIntent = new Intent(context, Activity_Main.class);
            // NEW_TASK is needed because a receiver's context is not an activity.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startIntent);
        }
    }
}
