/*
 * Manages the fingerprints stored on one Bluetooth door lock: it lists them, enrolls new ones,
 * changes their effective time, renames them, deletes some or all, and re-reads the full set from
 * the lock. Each lock action goes through FingerController. Without a connection, the action posts
 * its op code to a Handler, which scans for the device and arms a 5-second timeout; when a write
 * result arrives, the same method runs again and now sends its command. Lock-side changes reach
 * the list `fingers` and the saved copy in DeviceUtils only inside result callbacks, after the
 * lock reports success; renaming is the one local-only edit. FingerAdapter draws `fingers` and the
 * delete selection, and MoreSettingDialog and the shared date picker route long-press edits back
 * into the same controller.
 */
package com.drasalin.elock.activity.main.next.device.doorLock;

import app.util.ActivityUtils;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.lock.codec.AppUtil;
import app.lock.util.StringHelper;
import app.bluetooth.lock.LockCallback;
import app.bluetooth.lock.LockControlHandler;
import app.account.DeviceUtils;
import app.account.SessionManager;
import app.dialog.DateTimePickerDialog;
import app.dialog.DialogCallback;
import app.dialog.EditTextDialog;
import app.dialog.FingerTipDialog;
import app.lock.protocol.ChunkedPayload;
import app.lock.protocol.LockResponseHandler;
import app.ble.gatt.LockCommander;
import app.ble.model.StatusRecord;
import app.base.util.AppUtils;
import app.base.util.ImageFileUtils;

import com.drasalin.elock.bean.Finger;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.app.MyBaseApplication;
import com.metalwareplus.elock.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * 指纹管理活动，各种蓝牙操作，增删改要经过回调在确认成功才写到本地库
 */
public class BT_Activity_Device_Finger extends MyBaseActivity {
    public static final int DEFAULT_FLAG = 0;
    /**
     * True while the list is in multi-select delete mode; it decides whether rows show checkboxes,
     * whether row clicks toggle selection and whether a long press opens the more-settings dialog.
     */
    public boolean selectMode = false;
    /**
     * Device record from SessionManager, keyed by the intent's eq_id; eq_c_id starts the payload
     * of lock commands, and eq_id is used to match the scanned device and to load the saved list.
     */
    public Map<String,Object> deviceInfo;
    /**
     * Sync and add reassign this field to a new list, so the adapter reads it afresh on every call
     * rather than keeping a copy; row positions index straight into it.
     */
    public List<Finger> fingers = new ArrayList<Finger>();
    public ListView fingerList;
    public TextView titleText;
    public View rightButton;
    public View fingerMenu;//指纹列表的菜单
    public View addFingerButton;//添加指纹按钮
    public View syncButton;//同步指纹按钮
    public View deleteButton;//删除指纹按钮

    public TextView selectAllButton;//全选指纹按钮
    public TextView selectSizeText;//显示多少个被选中
    public View actionBar1;
    public View actionBar2;
    public int menuHeight;
    public MoreSettingDialog moreDialog;//长按指纹项的额外操作对话框
    public FingerAdapter adapter;//指纹适配器
    public int animDuration = 300;//menu的动画时间ms
    public View addFingerPanel;//添加指纹面板
    public EditText usernameEdit;
    public TextView effectDateText;//生效时间显示框

    public DateTimePickerDialog datePicker;
    public FingerTipDialog loadingDialog;//指纹提示对话框

    /**
     * Shared by the effective-date label in the add panel and the time text of each row.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat(getAppString(R.string.timeFormat1)+" "+AppUtils.getTimeFormat());

    /**
     * Singleton used for scanning, disconnecting and deletes; add, edit and sync instead enqueue
     * raw ChunkedPayload commands on LockControlHandler.manager.
     */
    public LockControlHandler bleManager = LockControlHandler.getInstance();
    /**
     * One instance is both the entry point for actions and the callback passed to the scan and
     * bound to the found device.
     */
    public FingerController session = new FingerController();

    /**
     * 接收指令结果的通用回调
     */
    public class FingerController extends LockCallback {
        /**
         * Set on the main thread when the matching device is found, and cleared by the
         * connect-failed, read, disconnect and command-sent callbacks, so after any of those the
         * next action scans again.
         */
        public boolean connected = false;//模块蓝牙是否连接上
        /**
         * Fingers picked in select mode; deleteNext drains it one item per command, and the
         * select-all button compares its size with the size of fingers.
         */
        public Queue<Finger> pendingDeletes = new LinkedList<Finger>();//待删除队列
        /**
         * Kept together with effectTime so a save that had to wait for a connection can be
         * replayed unchanged, and so the effective-time result can update this same object inside
         * fingers.
         */
        public Finger currentFinger;//当前操作的项
        public Finger deletingFinger;
        /**
         * Op code of the action waiting on a connection or result: 2 select mode, 3 add, 4 change
         * effective time, 5 delete next, 6 delete all, 7 sync; the scan timeout resets it to 0.
         * The Handler uses the same numbers as message codes.
         */
        public int pendingOp = 0;//当前排队操作
        public Long effectTime;//生效时间

        /**
         * 发送全部下载指纹指令
         */
        public void syncFingers(){
            // When connected, the reply is handled in onQueryFingerprint, which replaces the list;
            // otherwise op 7 is queued for a scan and this method runs again from onWriteResult.
            if(connected){
                pageHelper.showLoading(getString(R.string.synchronizing));
                pendingOp = 7;
                String deviceId = deviceInfo.get("eq_c_id").toString();
                LockCommander commander = LockControlHandler.manager;
                //读取全部指纹指令
                ChunkedPayload command = new ChunkedPayload(commander.client, 13);
                ChunkedPayload.setEncodedPayload(command, deviceId);
                command.timeout = 4000L;
                commander.client.gattManager.enqueue(command);
            }else{
                handler.sendEmptyMessage(7);
            }
        }

        /**
         * 保存指纹
         */
        public void saveFinger(Finger finger, Long date){
            // Stored before the connection check so the replay in onWriteResult can call
            // saveFinger(currentFinger, effectTime) with the same arguments.
            currentFinger = finger;
            effectTime = date;
            // A finger with no number is not yet enrolled on the lock, so it is added; a finger
            // with a number only has its effective time changed.
            if(finger.getFingerNo() == null) {
                if (connected) {
                    pageHelper.showLoading(getString(R.string.adding));
                    pendingOp = 3;
                    // effectTime must not be null, because unboxing it into new Date would throw;
                    // callers pass the add panel's tag or the picker's value.
                    Date effectDate = new Date(effectTime);
                    String deviceId = deviceInfo.get("eq_c_id").toString();
                    LockCommander commander = LockControlHandler.manager;
                    //添加指纹指令
                    ChunkedPayload command = new ChunkedPayload(commander.client, 8);
                    // The payload joins, in this order, the device id, the effective time in
                    // LockResponseHandler.FORMAT3 and the hex form of 2.
                    ChunkedPayload.setEncodedPayload(command, StringHelper.newBuilderWith(deviceId)
                            .append(LockResponseHandler.FORMAT3.format(effectDate)).append(AppUtil.intToHex(2)).toString());
                    commander.client.gattManager.enqueue(command);
                } else handler.sendEmptyMessage(3);
            } else {
                if (connected) {
                    pageHelper.showLoading(getString(R.string.editing));
                    pendingOp = 4;
                    int fingerNo = currentFinger.getFingerNo();
                    Date effectDate = new Date(effectTime);
                    String deviceId = deviceInfo.get("eq_c_id").toString();
                    LockCommander commander = LockControlHandler.manager;
                    //指纹编号只能在一个字节范围内
                    if (fingerNo >= 0 && fingerNo <= 255) {
                        //修改生效时间指令
                        ChunkedPayload command = new ChunkedPayload(commander.client, 15);
                        // This payload has a different order from the add command: device id, then
                        // the finger number as one hex byte, then the formatted effective time.
                        ChunkedPayload.setEncodedPayload(command, StringHelper.newBuilderWith(deviceId)
                                .append(AppUtil.intToHex(fingerNo)).append(LockResponseHandler.FORMAT3.format(effectDate)).toString());
                        commander.client.gattManager.enqueue(command);
                    }
                } else handler.sendEmptyMessage(4);
            }
        }

        /**
         * 进入列表模式
         */
        public void startEdit(){
            // Entering select mode needs a live connection; without one it queues op 2 and
            // onWriteResult calls it again after connecting.
            if(connected)setSelectMode(true);
            else session.handler.sendEmptyMessage(2);
        }
        //删除列表的下一项
        public void deleteNext(){
            // Refreshes the selected count first; each deletion result calls back into here, so
            // the label steps down as the queue drains and reads zero after the last item.
            updateSelectionText();
            if(connected) {
                // Polls only when connected, so a retry queued behind a scan still finds the same
                // head item; an empty queue ends the chain and closes the loading indicator.
                if((deletingFinger=pendingDeletes.poll()) != null) {
                    pageHelper.showLoading(getString(R.string.deleting));
                    pendingOp = 5;
                    bleManager.delFingerprint(deviceInfo.get("eq_c_id").toString(), deletingFinger.getFingerNo());
                } else pageHelper.dismissLoading();
            }else handler.sendEmptyMessage(5);
        }
        //删除所有
        public void deleteAll(){
            if(connected) {
                pageHelper.showLoading(getString(R.string.deleting));
                pendingOp = 6;
                // The delete-all path sends finger number 0; onDeleteResult tells it apart from
                // single deletes because pendingOp is 6.
                bleManager.delFingerprint(deviceInfo.get("eq_c_id").toString(), 0);
            }else handler.sendEmptyMessage(6);
        }

        /**
         * Parses the effective time the lock returns in StatusRecord.message with the yyMMddHH
         * pattern, so minutes and seconds always come back as zero.
         */
        public SimpleDateFormat parseFormat = new SimpleDateFormat("yyMMddHH");
        /**
         * Created with the no-argument constructor while the activity is being constructed, so
         * messages run on that thread's looper; message 1 is the scan timeout, and messages 2 to 7
         * are queued ops.
         */
        public Handler handler = new Handler(){
            //执行排队操作
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch(msg.what){
                    case 1://请求超时没有响应
                        // No matching device answered within 5 seconds, so the queued op is
                        // dropped and the link is released.
                        pendingOp = 0;
                        bleManager.disconnect();
                        pageHelper.dismissLoading();
                        showToast(R.string.deviceNotFind);
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7: //排队的操作先搜索蓝牙再获取数据
                        // Nothing is queued when the Bluetooth check fails. Otherwise the op is
                        // remembered, a scan starts with session as its callback, and the timeout
                        // is armed; onDeviceFound cancels the timeout on a match.
                        if(bleManager.checkBluetoothEnabled(BT_Activity_Device_Finger.this)){
                            pendingOp = msg.what;
                            pageHelper.showLoading(getString(R.string.connecting));
                            bleManager.startScan(BT_Activity_Device_Finger.this,session);
                            handler.sendEmptyMessageDelayed(1,5000);//调用超时时间设为5秒
                        }
                        break;
                }
            }
        };

        //连接失败时
        @Override
        public void onConnectFailed(int code, String message) {
            // Posted to the main thread because it touches dialogs and views; every callback below
            // does the same.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    connected = false;
                    loadingDialog.dismiss();
                    pageHelper.dismissLoading();
                    showToast(R.string.connectOnFail);
                }
            });
        }

        //扫描出设备时
        @Override
        public synchronized void onDeviceFound(final String mac, String eq) {
            // Guarded by !connected and matched on the device's eq_id: a scan result carrying
            // another lock's id is ignored, and the timeout keeps running.
            if(!connected && eq != null){
                if(eq.equals(deviceInfo.get("eq_id").toString())) {
                    // The timeout is cancelled before the main-thread handoff, so a match close to
                    // the deadline does not also run the disconnect branch.
                    handler.removeMessages(1);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            connected = true;
                            bleManager.setCallback(mac, session);
                        }
                    });
                }
            }
        }

        //执行排队的操作
        @Override
        public void onWriteResult(String s, String s1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pageHelper.dismissLoading();
                    // Replays the queued op by calling its method again; connected is now true, so
                    // each method sends its command instead of queuing. A pendingOp of 0 matches
                    // no case and only closes the loading indicator.
                    switch(pendingOp){
                        case 2: startEdit();break;
                        case 3:
                        case 4:
                            session.saveFinger(currentFinger,effectTime);break;
                        case 5: session.deleteNext();break;
                        case 6: session.deleteAll(); break;
                        case 7: session.syncFingers(); break;
                    }
                }
            });
        }

        @Override
        public void onReadResult(String s, String s1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A read result ends the session here: connected is cleared, so the next
                    // action scans again.
                    connected = false;
                    loadingDialog.dismiss();
                    pageHelper.dismissLoading();
                }
            });
        }

        @Override
        public void onDisconnected() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An unexpected disconnect resets the state, releases the link and shows a
                    // generic error.
                    connected = false;
                    loadingDialog.dismiss();
                    pageHelper.dismissLoading();
                    bleManager.disconnect();
                    showToast(R.string.unknownError);
                }
            });
        }

        @Override
        public void onCommandSent(String s, String s1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Like a read result, a sent-command notice clears connected and closes both
                    // dialogs.
                    connected = false;
                    loadingDialog.dismiss();
                    pageHelper.dismissLoading();
                }
            });
        }

        //读取所有指纹信息的回调
        @Override
        public void onQueryFingerprint(final int status, final List<StatusRecord> records) {
            super.onQueryFingerprint(status, records);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Statuses 0 and 1 both carry records; any other status is shown as an error
                    // and the link is dropped.
                    if (status == 0 || status == 1) {
                        if (records != null) {
                            // Built as a new list, so a parse failure part-way through returns
                            // early and leaves fingers and the saved copy untouched.
                            List<Finger> fingerList = new ArrayList<Finger>();
                            int size = 0, newFingerCount = 0;
                            for (StatusRecord record : records) {
                                size++;
                                try {
                                    // Each record starts as unnamed with the current time as its
                                    // create time. If fingers already holds an equal Finger, that
                                    // entry's username and create time carry over; otherwise the
                                    // record counts as new. For example, 4 records of which 3
                                    // match give size 4 and newFingerCount 1.
                                    Finger finger = new Finger(record.code,
                                            getString(R.string.unnamed), parseFormat.parse(record.message).getTime(), System.currentTimeMillis());
                                    int index = fingers.indexOf(finger);
                                    if (index != -1) {
                                        finger.setUsername(fingers.get(index).getUsername());
                                        finger.setCreateTime(fingers.get(index).getCreateTime());
                                    } else newFingerCount++;
                                    fingerList.add(finger);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    showToast(R.string.dataSynFail);
                                    bleManager.disconnect();
                                    pageHelper.dismissLoading();
                                    return;
                                }
                            }
                            String message = String.format(getString(R.string.syncFingerprintInfo), size, newFingerCount);
                            MyBaseApplication.instance2.showToastText(message);
                            // Entries missing from the lock's reply are dropped, because the list
                            // is replaced rather than merged.
                            fingers = fingerList;
                            DeviceUtils.saveFingerprints(deviceInfo,fingerList);
                            pageHelper.dismissLoading();
                            // Sorted by Finger's natural order after saving, then redrawn.
                            Collections.sort(fingers);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        pageHelper.dismissLoading();
                        bleManager.disconnect();
                        showErrorMessage(status);
                    }
                }
            });
        }

        @Override
        public void onOperationResult(final int status, final boolean succeed, final int opCode) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only status 0 with succeed moves the enrollment dialog to the second press;
                    // other results are ignored here.
                    if (status == 0) {
                        if (succeed) {
                            ActivityUtils.playSound(R.raw.press_finger_again);
                            loadingDialog.showWithTitleId(R.string.fingerStep2, null);
                        }
                    }
                }
            });
        }

        //添加指纹时回调
        @Override
        public void onAddFingerResult(final int status, final StatusRecord record) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pageHelper.dismissLoading();
                    // Status 0 prompts the first press; 1 means enrollment finished, with record
                    // holding the new number and effective time; any other status aborts with an
                    // error.
                    if (status == 0) {
                        ActivityUtils.playSound(R.raw.press_finger);
                        loadingDialog.showWithTitleId(R.string.fingerStep1, null);
                    } else if (status == 1) {
                        loadingDialog.dismiss();
                        // Closes the add panel the same way finish() does while the panel is open.
                        rightButton.setVisibility(View.VISIBLE);
                        addFingerPanel.setVisibility(View.GONE);
                        List<Finger> fingerList = new ArrayList<Finger>();
                        try {
                            // The new entry takes the typed name from currentFinger and goes to
                            // the front of a fresh list; on a parse failure fingers stays
                            // unchanged.
                            fingerList.add(new Finger(record.code, currentFinger.getUsername(),
                                    parseFormat.parse(record.message).getTime(), System.currentTimeMillis()));
                            fingerList.addAll(fingers);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            showToast(R.string.unknownError);
                            return;
                        }
                        fingers = fingerList;
                        DeviceUtils.saveFingerprints(deviceInfo,fingers);
                        adapter.notifyDataSetChanged();
                    } else {
                        bleManager.disconnect();
                        showErrorMessage(status);
                    }
                }
            });
        }

        //设置生效时间的回调
        @Override
        public void onEffectTimeResult(final int status) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pageHelper.dismissLoading();
                    if(status == 0){
                        // currentFinger is the very object from fingers that the date picker
                        // passed in, so setting its time changes the list entry that is then
                        // saved.
                        if(currentFinger != null){
                            currentFinger.setEffectTime(effectTime);
                            DeviceUtils.saveFingerprints(deviceInfo,fingers);
                            adapter.notifyDataSetChanged();
                        }
                    }else{
                        bleManager.disconnect();
                        adapter.notifyDataSetChanged();
                        showErrorMessage(status);
                    }
                }
            });
        }

        //删除命令回调
        @Override
        public void onDeleteResult(final int status) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(status == 0){
                        // A pendingOp of 6 means the delete-all command, so the whole list and the
                        // selection are cleared at once.
                        if(pendingOp == 6) {
                            pendingDeletes.clear();
                            updateSelectionText();
                            fingers.clear();
                            DeviceUtils.saveFingerprints(deviceInfo,fingers);
                            adapter.notifyDataSetChanged();
                            pageHelper.dismissLoading();
                        }else {
                            // deletingFinger is the item deleteNext polled; removing it and
                            // calling deleteNext again chains the next deletion, one result per
                            // command.
                            if(deletingFinger != null){
                                fingers.remove(deletingFinger);
                                DeviceUtils.saveFingerprints(deviceInfo,fingers);
                                adapter.notifyDataSetChanged();
                            }
                            deleteNext();
                        }
                    }else{
                        // On failure the chain stops, the items still in pendingDeletes stay
                        // selected, and the link is dropped.
                        pageHelper.dismissLoading();
                        bleManager.disconnect();
                        adapter.notifyDataSetChanged();
                        showErrorMessage(status);
                    }
                }
            });
        }
    }

    @Override
    public void finish() {
        // Back while the add panel is open only closes the panel; otherwise the link is released
        // before the screen finishes.
        if(addFingerPanel.getVisibility() == View.VISIBLE){
            rightButton.setVisibility(View.VISIBLE);
            addFingerPanel.setVisibility(View.GONE);
        }else {
            bleManager.disconnect();
            super.finish();
        }
    }

    @Override
    public void initData() {
        // Uses views found in initView and deviceInfo set in onCreate, so both must run first.
        addFingerPanel.setVisibility(View.GONE);
        loadingDialog = new FingerTipDialog(context,null);
        //获取设备显示的数据
        fingers = DeviceUtils.getFingerprints(deviceInfo.get("eq_id").toString());
        // adapter is still null here, so this first call creates it and skips the menu animation.
        setSelectMode(false);

        datePicker = new DateTimePickerDialog(context, new DialogCallback() {
            @Override
            public void onConfirm(Integer index, Object tag) {
                // A null index comes from the add panel's date field and only updates its label
                // and tag. A position comes from the long-press dialog and sends the change to the
                // lock. A position at or past the list size is ignored, guarding against a list
                // that changed after the dialog opened.
                if(index == null || index < fingers.size()) {
                    if (index == null) {
                        effectDateText.setText(dateFormat.format(tag));
                        effectDateText.setTag(tag);
                    } else {
                        //修改已有指纹的生效时间
                        Finger finger = fingers.get(index);
                        session.saveFinger(finger, (Long) tag);
                    }
                }
            }
            @Override public void onCancel(Integer index) {
            }
        });
        // Only the hour is chosen, which matches the hour-resolution time the lock reports.
        datePicker.disableMinutePicker();
        datePicker.datePicker.setMaxDate(2808573839999l);//设置最大时间为2058年12月31日
    }

    @Override
    public void bindEvents() {
        ActivityUtils.setStatusBarColor(this, R.color.app_style);
        titleText = (TextView) findViewById(R.id.textActionbarTitle);
        // The title falls back to eq_id when isMapValueEmpty reports eq_name as empty.
        titleText.setText(StringHelper.isMapValueEmpty(deviceInfo,"eq_name")? deviceInfo.get("eq_id").toString() : deviceInfo.get("eq_name").toString());
        findViewById(R.id.btnBack).setOnClickListener(clickListener);
        ((ImageView)findViewById(R.id.imgRight)).setImageDrawable(ImageFileUtils.getDrawable(R.drawable.icon_setting));
        rightButton = findViewById(R.id.btnRight);
        rightButton.setOnClickListener(clickListener);
    }

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btnBack) {
                finish();
            } else if (id == R.id.btnRight) {
                session.startEdit(); //发起编辑指纹信息
            } else if (id == R.id.btnCancel) {
                setSelectMode(false);//取消选择
            } else if (id == R.id.btnSelectAll) { //全选
                if(fingers.size() == 0)return;
                // Toggles the selection: a partial selection becomes all, and a full one becomes
                // none. For example, 2 of 5 selected fills the queue to 5, and 5 of 5 clears it.
                if(session.pendingDeletes.size() != fingers.size()){
                    session.pendingDeletes.clear();
                    for(Finger finger : fingers)session.pendingDeletes.add(finger);
                }else session.pendingDeletes.clear();
                adapter.notifyDataSetChanged();
                updateSelectionText();
            } else if (id == R.id.btnSynFinger) { //同步所有数据
                session.syncFingers();
            } else if (id == R.id.btnDelete) {
                session.deleteNext(); //发起删除请求
            } else if (id == R.id.btnAddFinger) {
                rightButton.setVisibility(View.INVISIBLE);
                addFingerPanel.setVisibility(View.VISIBLE);
                // The default effective time is five years from now, with minutes, seconds and
                // milliseconds zeroed; the hour is kept, matching the hour-only picker.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, cal.get(Calendar.YEAR)+5);
                cal.set(Calendar.MINUTE,0);
                cal.set(Calendar.SECOND,0);
                cal.set(Calendar.MILLISECOND,0);
                Long maxDate = cal.getTime().getTime();
                // The tag holds the millisecond value that saveFinger later receives; the label
                // only displays it.
                effectDateText.setTag(cal.getTime().getTime());
                effectDateText.setText(dateFormat.format(maxDate));
                usernameEdit.setText("");
                AppUtils.focusEditText(usernameEdit);
                AppUtils.showKeyboardDelayed(context,300);
            } else if (id == R.id.textEffectDate) { //编辑生效时间
                // Opens the shared picker with the current time and the panel's tag; the null
                // second argument makes onConfirm update the panel rather than a list item.
                datePicker.setDateTime(System.currentTimeMillis(),(Long)effectDateText.getTag());
                datePicker.showWithTitle(getString(R.string.selectEffectDate),null);
            } else if (id == R.id.btnStartFinger) { //启动采集指纹
                String username = StringHelper.getTrimmedText(usernameEdit);
                // An empty name stops here, so no enrollment starts.
                if(ActivityUtils.isEmpty(username))return;
                AppUtils.hideKeyboard(BT_Activity_Device_Finger.this);
                // A fresh Finger carrying only the name; saveFinger chooses add or edit by whether
                // its number is null.
                Finger finger =  new Finger();
                finger.setUsername(username);
                session.saveFinger(finger,(Long)effectDateText.getTag());
            }
        }
    };

    /**
     * 初始化控件
     */
    @Override
    public void initView() {
        fingerList = (ListView) findViewById(R.id.list);
        View header = View.inflate(context, R.layout.activity_device_finger_title,null);
        // The header row holds the menu and the add and sync buttons, so list positions are one
        // more than fingers indices; the adapter's click handler corrects for this.
        fingerList.addHeaderView(header);
        fingerMenu = header.findViewById(R.id.viewFingerMenu);
        addFingerButton = header.findViewById(R.id.btnAddFinger);
        syncButton = header.findViewById(R.id.btnSynFinger);
        deleteButton = (View) findViewById(R.id.btnDelete);
        selectSizeText = (TextView) findViewById(R.id.textSelectSize);
        actionBar1 = findViewById(R.id.actionBar1);
        actionBar2 = findViewById(R.id.actionBar2);
        selectAllButton = (TextView) findViewById(R.id.btnSelectAll);
        addFingerPanel = findViewById(R.id.viewAddFinger);
        effectDateText = (TextView) findViewById(R.id.textEffectDate);
        usernameEdit = (EditText) findViewById(R.id.editUsername);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no device record it returns -1 with the deviceNotFount flag and exits through
        // finish2 before init, so no views or listeners are set up.
        deviceInfo = SessionManager.deviceInfoMap.get(this.getIntent().getStringExtra("eq_id"));
        if(deviceInfo == null){
            setResult(-1,new Intent().putExtra("deviceNotFount",true));
            finish2();
            return;
        }
        init(this,R.layout.activity_device_finger);
    }

    @Override
    public void loadData() {
        findViewById(R.id.btnCancel).setOnClickListener(clickListener);
        selectAllButton.setOnClickListener(clickListener);
        addFingerButton.setOnClickListener(clickListener);
        syncButton.setOnClickListener(clickListener);
        deleteButton.setOnClickListener(clickListener);
        // A long press on delete ignores the selection and removes every fingerprint on the lock.
        deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                session.deleteAll();//长按删除所有指纹
                return true;
            }
        });
        effectDateText.setOnClickListener(clickListener);
        findViewById(R.id.btnStartFinger).setOnClickListener(clickListener);
    }

    public final void updateSelectionText(){
        // Does nothing outside select mode. For example, 3 selected of 3 shows the deselect label,
        // and 2 of 3 shows select all.
        if(selectMode) {
            selectSizeText.setText(String.format(getString(R.string.selected),
                    session.pendingDeletes.size(), fingers.size()));
            selectAllButton.setText(session.pendingDeletes.size() == fingers.size() ? R.string.deselectAll : R.string.selectAll);
        }
    }

    /**
     * 设置为选择模式
     * @param value 是否进入选择模式
     */
    public final void setSelectMode(boolean value){
        selectMode = value;
        // Clearing on both entry and exit means a selection never survives a mode change.
        session.pendingDeletes.clear(); //批量删除列表，先清空后添加
        Collections.sort(fingers);
        if(adapter == null){
            fingerList.setAdapter(adapter = new FingerAdapter());
        } else{
            adapter.notifyDataSetChanged();
            if (menuHeight == 0) menuHeight = fingerMenu.getHeight();
            // The delete button slides to 0 to show and down by its own height to hide; with
            // animDuration 300 that is 150 ms in and 450 ms out.
            deleteButton.animate().translationY(value ? 0 : deleteButton.getHeight())
                    .setDuration((int) ((value ? 0.5d : 1.5d) * animDuration)).setListener(animListener);
            if (value == false) {
                fingerMenu.setVisibility(View.VISIBLE);
                fingerList.setPadding(0, 0, 0, 0);
            }else fingerMenu.setVisibility(View.GONE);
        }
        actionBar1.setVisibility(value ? View.GONE : View.VISIBLE);
        actionBar2.setVisibility(value ? View.VISIBLE : View.GONE);
        updateSelectionText();
    }

    public Animator.AnimatorListener animListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {

        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    /**
     * 数据绑定
     */
    public class FingerAdapter extends BaseAdapter implements View.OnClickListener,View.OnLongClickListener{
        public LayoutInflater inflater = LayoutInflater.from(context);

        @Override
        public int getCount() {
            return fingers.size();
        }

        @Override
        public Object getItem(int position) {
            return fingers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if(convertView == null){
                convertView = inflater.inflate(R.layout.activity_device_finger_adapter,null);
                holder = new ViewHolder();
                holder.nameText = (TextView) convertView.findViewById(R.id.textPassword);
                holder.typeText = (TextView) convertView.findViewById(R.id.textType);
                holder.timeText = (TextView) convertView.findViewById(R.id.textTime);
                holder.checkBox = (ImageView) convertView.findViewById(cn.smssdk.R.id.checkbox);
                holder.boxView = convertView.findViewById(R.id.viewBox);
                convertView.setTag(holder);
                holder.boxView.setOnClickListener(this);
                holder.boxView.setOnLongClickListener(this);
            }else holder = (ViewHolder) convertView.getTag();
            // Rows are recycled, so the position tag is reset on every bind; the click and
            // long-press handlers read it back.
            holder.boxView.setTag(position);//在view上标明position
            Finger finger = fingers.get(position);
            holder.nameText.setText(finger.getUsername());

            // The finger number is padded to width 3 so the rows line up.
            holder.typeText.setText(ActivityUtils.padLeft(""+finger.getFingerNo(),3));
            holder.timeText.setText(dateFormat.format(finger.getEffectTime()));

            holder.checkBox.setVisibility(selectMode ? View.VISIBLE : View.GONE);
            // The checkbox state comes from pendingDeletes membership, so it stays correct after
            // recycling or a full refresh.
            holder.checkBox.setImageDrawable(ImageFileUtils.getDrawable(session.pendingDeletes.contains(finger) ? R.drawable.checkbox2 : R.drawable.checkbox1));
            return convertView;
        }

        @Override
        public void onClick(View v) {
            // Row clicks only toggle the selection in select mode.
            if(selectMode) {
                int position = (int) v.getTag();
                boolean checked = session.pendingDeletes.contains(fingers.get(position));
                if (checked == false)
                    session.pendingDeletes.add(fingers.get(position));
                else session.pendingDeletes.remove(fingers.get(position));
                checked = !checked;
                // This comparison holds for any count, so the position always moves up by one,
                // matching the single header from initView. For example, fingers index 2 is list
                // position 3; with first visible position 1 it is child 2.
                if (fingerList.getHeaderViewsCount() >= 0) position++;
                int first = fingerList.getFirstVisiblePosition();
                int last = fingerList.getLastVisiblePosition();
                // Only an on-screen row is redrawn here, avoiding a full notifyDataSetChanged;
                // off-screen rows pick up the state in getView.
                if (position >= first && position <= last) {
                    View itemView = fingerList.getChildAt(position - first);
                    ImageView checkbox = (ImageView) itemView.findViewById(cn.smssdk.R.id.checkbox);
                    checkbox.setVisibility(selectMode ? View.VISIBLE : View.GONE);
                    checkbox.setImageDrawable(ImageFileUtils.getDrawable(checked ? R.drawable.checkbox2 : R.drawable.checkbox1));
                }
                updateSelectionText();
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Outside select mode, a long press opens the more-settings dialog for that row; the
            // dialog is created once and reused with a new position.
            if(selectMode == false) {
                if (moreDialog == null)
                    moreDialog = new MoreSettingDialog(context, null);
                moreDialog.selectedPosition = (Integer) v.getTag();
                moreDialog.show();
            }
            // Returning false leaves the long press unconsumed; any click that follows does
            // nothing outside select mode.
            return false;
        }

        public final class ViewHolder{
            public TextView nameText,typeText,timeText;
            public ImageView checkBox;
            public View boxView;
        }
    }

    /**
     * 长按项目后的更多选择对话框
     */
    public class MoreSettingDialog extends Dialog implements View.OnClickListener{
        public View renameButton,resetDateButton;
        /**
         * Index into fingers of the row that opened the dialog, set before each show.
         */
        public Integer selectedPosition;

        /**
         * Shown anchored to the bottom at full width, with the window's default padding removed.
         */
        public MoreSettingDialog(Context context,final DialogCallback callback) {
            super(context,R.style.LoadingDialog);
            View inflate = LayoutInflater.from(getContext()).inflate(R.layout.dialog_more_setting_finger,null);
            renameButton = inflate.findViewById(R.id.btnRename);
            resetDateButton = inflate.findViewById(R.id.resetEffectDate);
            renameButton.setOnClickListener(this);
            resetDateButton.setOnClickListener(this);
            inflate.findViewById(R.id.btnCancel).setOnClickListener(this);

            getWindow().getAttributes().windowAnimations = R.style.animation;//设置dialog弹出的动画

            setCancelable(true);//返回键是否能够取消对话框显示
            setCanceledOnTouchOutside(true);//点击对话框之外的区域，对话框就会消失
            setContentView(inflate);
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.width =  WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;//设置对话框的宽度和高度
            getWindow().getDecorView().setPadding(0, 0, 0, 0);//去掉系统对话框的默认内边距
            getWindow().setAttributes(params);
            getWindow().setGravity(Gravity.BOTTOM);//设置dialog显示的位置
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btnCancel) {
                dismiss();
            } else if (id == R.id.btnRename) {
                dismiss();
                EditTextDialog editDialog = new EditTextDialog(context, new DialogCallback() {
                    @Override
                    public void onConfirm(Integer tag, Object value) {
                        String username = ((String) value).trim();
                        if(!ActivityUtils.isEmpty(username)){
                            // tag is the selectedPosition passed to showWithTitle; a rename is
                            // saved locally only, and no lock command is sent.
                            fingers.get(tag).setUsername(username);
                            DeviceUtils.saveFingerprints(deviceInfo,fingers);
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onCancel(Integer tag) {

                    }
                });
                editDialog.setInput(fingers.get(selectedPosition).getUsername(), "");
                editDialog.showWithTitle(getString(R.string.rename), selectedPosition);
                AppUtils.focusEditText(editDialog.inputView);
                AppUtils.showKeyboardDelayed(context, 300);
            } else if (id == R.id.resetEffectDate) {
                dismiss();
                // Passing the position as the tag makes the picker's onConfirm take the edit path,
                // which sends the new time to the lock through saveFinger.
                datePicker.setDateTime(System.currentTimeMillis(),fingers.get(selectedPosition).getEffectTime());
                datePicker.showWithTitle(getString(R.string.selectEffectDate),selectedPosition);
            }
        }

        @Override
        public void dismiss() {
            super.dismiss();
        }
    }
}
