/*
 * Runs the inherited message list's data load, then zeroes the session's unread-lock count and
 * broadcasts "updateMsgSize" so any listeners can refresh.
 */
package com.drasalin.elock.activity.main.sys.msg;

import android.content.Intent;

import app.account.SessionManager;

/**
 * 消息中心：首页消息图标进入，消息视为已读，首页图标随之更新
 */
public class Activity_MsgManager extends Activity_MsgList {

    @Override
    public void initData() {
        super.initData();
        SessionManager.unreadLockCount = 0;
        sendBroadcast(new Intent("updateMsgSize"));
    }
}
