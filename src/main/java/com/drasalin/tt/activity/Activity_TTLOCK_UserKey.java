/*
 * Lists the users a lock's key is shared with and lets the owner inspect or change each key.
 * onCreate finds the device by the "id" extra, builds the screen and calls loadSharedUsers, which
 * requests the list on a background thread under request code 217. RequestCallback puts each reply
 * into records on the UI thread and refreshes RecordAdapter. Key commands go out under code 216,
 * and a successful one reloads the list. The adapter, the row click handler and MoreSettingDialog
 * all index into the shared records list by position, so a position holds only until the next
 * reload replaces the list.
 */
package com.drasalin.tt.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.base.util.AppUtils;
import app.lock.util.StringHelper;
import app.net.api.ApiResultHandler;
import app.net.api.RequestFactory;
import app.net.api.NetworkManager;
import app.account.SessionManager;
import app.dialog.DialogCallback;
import app.sendkey.UserKeyStateDialogCallback;
import app.main.feature.sendkey.model.SubDeviceBean;

import app.util.ActivityUtils;

import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.net.Action;
import com.metalwareplus.elock.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//用户密钥
public class Activity_TTLOCK_UserKey extends MyBaseActivity {
    public static final int defaultValue = 0;
    
    public TextView titleView;
    public SubDeviceBean device;
    public ListView listView;
    
    public RecordAdapter recordAdapter;
    public View emptyTip;
    
    /**
     * Server rows, one map per shared user, read through keys such as eq_username, eq_key_type,
     * eq_state and eq_biz_id; cleared and refilled on each 217 reply.
     */
    public List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
    /**
     * One handler instance receives both list replies and key-command replies and tells them apart
     * by request code.
     */
    public RequestCallback requestCallback = new RequestCallback();
    
    public View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int vid = v.getId();
            if(vid == R.id.btnBack){
                finish();
            }
        }
    };
    
    /**
     * The detail dialog opened by the most recent row click; each click replaces it.
     */
    public UserKeyDetailDialog detailDialog;
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        device = SessionManager.subDeviceMap.get(getIntent().getStringExtra("id"));
        if(device == null){
            // Without the device nothing can be loaded, so the caller gets a "deviceNotFount" flag
            // and the activity ends before init and before any request.
            setResult(Activity.RESULT_OK, new Intent().putExtra("deviceNotFount", true));
            finish2();
            return;
        }
        init(this, R.layout.tt_activity_user_key);
        // Called after init, since the reply handler writes to emptyTip and recordAdapter.
        loadSharedUsers();
    }
    
    @Override
    public void bindEvents() {
        ActivityUtils.setStatusBarColor(this, R.color.app_style);
        // 标题栏
        titleView = (TextView) findViewById(R.id.textActionbarTitle);
        titleView.setText(ActivityUtils.isEmpty(device.alias)?device.name : device.alias);
        findViewById(R.id.btnBack).setOnClickListener(backClickListener);
    }

    @Override
    public void initView() {
        listView = (ListView) findViewById(R.id.recordList);
        emptyTip = findViewById(R.id.tip);
    }

    @Override
    public void loadData() {
    }

    @Override
    public void initData() {
        recordAdapter = new RecordAdapter();
        listView.setAdapter(recordAdapter);
    }
    
    //获取分享用户列表（请求码217）
    public void loadSharedUsers() {
        RequestCallback callback = this.requestCallback;
        // The loading indicator stays up until onResult, handleError or showNetworkError hides it.
        pageHelper.showLoading("");
        // 先取得网络管理单例，再使用其请求客户端
        NetworkManager.getInstance();
        int lockId = device.lockId;
        RequestFactory client = NetworkManager.requestFactory;
        HashMap<String, Object> params = new HashMap<>();
        params.put("lockId", lockId);
        // Always asks for page 1 with up to 100 entries; each reply replaces the whole list.
        params.put("pageNo", 1);
        params.put("pageSize", 100);
        params.put("date", System.currentTimeMillis());
        Action action = Action.TT_GET_SHARE_USER;
        // The code 217 comes back to onResult, where it marks this reply as the user list; the
        // task runs on a new thread so the network call stays off the UI thread.
        RequestFactory.RequestTask task = client.new RequestTask(callback, action, params, null, 217);
        new Thread(task).start();
    }
    
    /**
     * Joins the app's date pattern and its time pattern with a space; both formats are built from
     * resources when the activity object is constructed.
     */
    private SimpleDateFormat timeSdf2 = new SimpleDateFormat(getAppString(R.string.timeFormat1)+" "+AppUtils.getTimeFormat());
    private SimpleDateFormat dateSdf = new SimpleDateFormat(getAppString(R.string.timeFormat1));
    
    //记录服务器交互
    public class RequestCallback extends ApiResultHandler {
        //密钥操作（请求码216）
        public void sendCommand(String command, Integer bizId){
            // Code 216 marks the reply as a command result, and on success the list is reloaded so
            // the row shows the new state; bizId comes from the record's eq_biz_id.
            pageHelper.showLoading("");
            NetworkManager.getInstance().sendKeyCommand(this, 216, command, bizId);
        }
        
        @Override
        public void showNetworkError(int httpStatus) {
            super.showNetworkError(httpStatus);
            // Both failure paths hide the loading indicator after the base handling so it does not
            // stay on screen.
            pageHelper.hideLoading();
        }
        
        @Override
        public void handleError(int requestCode, String errorMsg) {
            super.handleError(requestCode, errorMsg);
            pageHelper.hideLoading();
        }
        
        @Override
        public void onResult(final int requestCode, Object result) {
            // The indicator is hidden first; the toast and list updates then run on the UI thread,
            // where views and the adapter's data may be changed.
            pageHelper.hideLoading();
            Activity_TTLOCK_UserKey.this.runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    if(requestCode == 216){
                        Activity_TTLOCK_UserKey.this.showToast(R.string.success);
                        Activity_TTLOCK_UserKey.this.loadSharedUsers();
                    }
                    else if(requestCode == 217){
                        records.clear();
                        // Assumes the reply is a map whose "list" entry is a list of record maps;
                        // records is cleared first so rows from an earlier load are not kept.
                        records.addAll((List<Map<String, Object>>) ((Map<String, Object>) result).get("list"));
                        // The empty-state tip shows only when the server returned no users.
                        emptyTip.setVisibility(records.isEmpty()?View.VISIBLE:View.GONE);
                        recordAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }
    
    public class RecordAdapter extends BaseAdapter implements View.OnClickListener{
      public LayoutInflater inflater;
      
      public RecordAdapter(){
          inflater = LayoutInflater.from(Activity_TTLOCK_UserKey.this);
      }
        
      @Override
      public void onClick(View v) {
          // The row's tag is its ViewHolder, whose position getView set, so this picks the record
          // shown in the tapped row.
          ViewHolder vh = (ViewHolder) v.getTag();
          // Each click builds a new dialog whose callback gets the activity and the row position.
          UserKeyDetailDialog dialog = new UserKeyDetailDialog(Activity_TTLOCK_UserKey.this.context, new UserKeyStateDialogCallback(Activity_TTLOCK_UserKey.this, vh.position));
          detailDialog = dialog;
          Map<String, Object> record = Activity_TTLOCK_UserKey.this.records.get(vh.position);
          
          // 用户全名
          dialog.usernameView.setText(record.get("eq_username").toString());
          String type = "";
          
          //密钥类型（1=永久有效，0=限时有效）
          if("1".equals(record.get("eq_key_type").toString())){
              type = StringHelper.newBuilderWith(type).
                      append(Activity_TTLOCK_UserKey.this.getString(R.string.permanent)).toString();
              dialog.timeBox.setVisibility(View.GONE);
          }
          else if(StringHelper.mapValueEquals(record, "eq_key_type", "0")){
              type = StringHelper.newBuilderWith(type).
                      append(Activity_TTLOCK_UserKey.this.getString(R.string.timeLimit)).toString();
              dialog.timeBox.setVisibility(View.VISIBLE);
              StringHelper.setMapValueText(record, "eq_start_day", dialog.startDateView);
              StringHelper.setMapValueText(record, "eq_end_day", dialog.endDateView);
              StringHelper.setMapValueText(record, "eq_start_time0", dialog.startTime0View);
              StringHelper.setMapValueText(record, "eq_end_time0", dialog.endTime0View);
              StringHelper.setMapValueText(record, "eq_start_time1", dialog.startTime1View);
              StringHelper.setMapValueText(record, "eq_end_time1", dialog.endTime1View);
              StringHelper.setMapValueText(record, "eq_start_time2", dialog.startTime2View);
              StringHelper.setMapValueText(record, "eq_end_time2", dialog.endTime2View);
          }
          else{
              dialog.timeBox.setVisibility(View.GONE);
          }
          
          //密钥状态（freeze为冻结）
          dialog.stateView.setText(StringHelper.mapValueEquals(record, "eq_state", "freeze")?R.string.block:R.string.apply);
          
          // 是否可传（1可传）
          if("1".equals(record.get("eq_isCopy").toString())){
              type = StringHelper.buildTwo(type, ", [").append(Activity_TTLOCK_UserKey.this.getString(R.string.copy)).append("] ").toString();
          }
          else if(StringHelper.mapValueEquals(record, "eq_isShareable", "1")){
              type = StringHelper.buildTwo(type, ", [").append(Activity_TTLOCK_UserKey.this.getString(R.string.shareable)).append("] ").toString();
          }
          
          dialog.typeView.setText(type);
          dialog.show();
      }

      @Override
      public int getCount() {
          return records.size();
      }

      @Override
      public Object getItem(int i) {
          return records.get(i);
      }

      @Override
      public long getItemId(int i) {
          // Rows have no stable ids, so every row returns 0.
          return 0;
      }

      @Override
      public View getView(int i, View view, ViewGroup parent) {
          ViewHolder vh;
          // Rows are recycled: a new row is inflated with its ViewHolder stored as the tag, and a
          // reused row gets its holder back from the tag.
          if(view==null){
              view = inflater.inflate(R.layout.tt_activity_user_key_adapter, null);
              vh = new ViewHolder();
              vh.nameView = (TextView) view.findViewById(R.id.textName);
              vh.typeView = (TextView) view.findViewById(R.id.textType);
              view.setTag(vh);
          }
          else{
              vh = (ViewHolder) view.getTag();
          }
          
          Map<String,Object> keyRecord = records.get(i);
          // The position is set again on every bind because a recycled row may now show a
          // different record, and the click handler relies on it.
          vh.position = i;
          // 用户全名
          vh.nameView.setText(keyRecord.get("eq_username").toString());
          
          // The label gathers bracketed tags in a fixed order: key type (permanent or
          // time-limited), then copy or shareable, then blocked when eq_state is "freeze"; a
          // time-limited, shareable, frozen key gets three tags.
          String type = "";
          
          if("1".equals(keyRecord.get("eq_key_type").toString())){
              type = StringHelper.buildTwo(type, "[").append(Activity_TTLOCK_UserKey.this.getString(R.string.permanent)).append("] ").toString();
          }
          else if(StringHelper.mapValueEquals(keyRecord, "eq_key_type", "0")){
              type = StringHelper.buildTwo(type, "[").append(Activity_TTLOCK_UserKey.this.getString(R.string.timeLimit)).append("] ").toString();
          }
          
          if(StringHelper.mapValueEquals(keyRecord, "eq_isCopy", "1")){
              type = StringHelper.buildTwo(type, "[").append(Activity_TTLOCK_UserKey.this.getString(R.string.copy)).append("] ").toString();
          }
          else if(StringHelper.mapValueEquals(keyRecord, "eq_isShareable", "1")){
              type = StringHelper.buildTwo(type, "[").append(Activity_TTLOCK_UserKey.this.getString(R.string.shareable)).append("] ").toString();
          }
          
          if(StringHelper.mapValueEquals(keyRecord, "eq_state", "freeze")){
              type = StringHelper.buildTwo(type, "[").append(Activity_TTLOCK_UserKey.this.getString(R.string.block)).append("] ").toString();
          }
          vh.typeView.setText(type);
          // The adapter itself handles row clicks and opens the detail dialog for the holder's
          // position.
          view.setOnClickListener(this);
          return view;
      }
      
      public final class ViewHolder {
          public int position;
          public TextView nameView;
          public TextView typeView;
      }
  }
    
    //更多设置（冻结/解冻、删除）
    public class MoreSettingDialog extends Dialog implements View.OnClickListener {
        /**
         * Index into records of the key being acted on; it must be set before a button is tapped.
         */
        public int position;
        public TextView blockView;
        
        public MoreSettingDialog(Context context) {
            super(context, R.style.LoadingDialog);
            View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_more_setting, null);
            blockView = (TextView) view.findViewById(R.id.btnBlock);
            blockView.setOnClickListener(this);
            view.findViewById(R.id.btnDelete).setOnClickListener(this);
            view.findViewById(R.id.btnCancel).setOnClickListener(this);
            // The window animation, full width, content height, zeroed decor padding and bottom
            // gravity together show the dialog as a bar across the bottom of the screen.
            this.getWindow().getAttributes().windowAnimations = R.style.animation;
            setCancelable(true);
            setCanceledOnTouchOutside(true);
            
            setContentView(view);
            WindowManager.LayoutParams lp = this.getWindow().getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            this.getWindow().getDecorView().setPadding(0, 0, 0, 0);
            this.getWindow().setAttributes(lp);
            this.getWindow().setGravity(Gravity.BOTTOM);
        }
        
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if(id == R.id.btnBlock){
                // Each action dismisses first, then sends its command; the reply reloads the list.
                super.dismiss();
                // 未冻结则冻结，已冻结则解冻
                if(!"freeze".equals(records.get(position).get("eq_state"))){
                    requestCallback.sendCommand("freeze", new Integer("" + records.get(position).get("eq_biz_id")));
                    return;
                }
                requestCallback.sendCommand("unfreeze", new Integer("" + records.get(position).get("eq_biz_id")));
            }
            else if(id == R.id.btnCancel){
                super.dismiss();
            }
            else if(id == R.id.btnDelete){
                super.dismiss();
                // Delete parses bizId the same way as the toggle.
                requestCallback.sendCommand("delete", new Integer("" + records.get(position).get("eq_biz_id")));
            }
        }
        
        @Override
        public void dismiss() {
            super.dismiss();
        }
    }
    
    /**
     * Detail popup for one shared key; RecordAdapter fills its views before calling show.
     */
    public class UserKeyDetailDialog extends Dialog implements View.OnClickListener {
        public DialogCallback listener;
        
        // 用户名
        public TextView usernameView;
        
        public TextView startDateView;
        public TextView startTime0View;
        public TextView startTime1View;
        public TextView startTime2View;
        
        public TextView endDateView;
        public TextView endTime0View;
        public TextView endTime1View;
        public TextView endTime2View;
        
        //类型
        public TextView typeView;
        //状态
        public TextView stateView;
        /**
         * Container for the date and time rows, shown only for time-limited keys.
         */
        public View timeBox;
        
        public View confirmButton;
        public View cancelButton;
        
        public UserKeyDetailDialog(Context context, DialogCallback listener) {
            super(context, R.style.LoadingDialog);
            View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_user_key_details, null);
            usernameView = (TextView) view.findViewById(R.id.textUsername);
            
            typeView = (TextView) view.findViewById(R.id.textType);
            stateView = (TextView) view.findViewById(R.id.textState);
            timeBox = view.findViewById(R.id.timeBox);
            startDateView = (TextView) view.findViewById(R.id.textDate1);
            endDateView = (TextView) view.findViewById(R.id.textDate2);
            
            startTime0View = (TextView) view.findViewById(R.id.textTime0);
            // The three time slots use the view ids textTime0/textTime00, textTime1/textTime2 and
            // textTime3/textTime4 as start/end pairs.
            endTime0View = (TextView) view.findViewById(R.id.textTime00);
            
            startTime1View = (TextView) view.findViewById(R.id.textTime1);
            endTime1View = (TextView) view.findViewById(R.id.textTime2);
            
            startTime2View = (TextView) view.findViewById(R.id.textTime3);
            endTime2View = (TextView) view.findViewById(R.id.textTime4);
            
            confirmButton = view.findViewById(R.id.btnConfirm);
            cancelButton = view.findViewById(R.id.btnCancel);
            confirmButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);
            
            setContentView(view);
            WindowManager.LayoutParams lp = this.getWindow().getAttributes();
            // This dialog keeps content size on both axes and sets no gravity, unlike
            // MoreSettingDialog.
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            
            this.getWindow().setAttributes(lp);
            this.listener = listener;
        }
        
        @Override
        public void dismiss() {
            super.dismiss();
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Confirm and cancel pass null arguments to the listener, if one is set, and then
            // dismiss; clicks from any other view return without closing.
            if(id == R.id.btnConfirm){
                if(listener != null) {
                    listener.onConfirm(null, null);
                }
            }
            else if(id == R.id.btnCancel){
                if(listener != null) {
                    this.listener.onCancel(null);
                }
            }
            else{
                return;
            }
            dismiss();
        }
    }
    
}
