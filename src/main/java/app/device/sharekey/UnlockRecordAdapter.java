/*
 * RecyclerView adapter that shows the activity's records list, one inflated row per DetailRecord.
 * Both getItemCount and binding read activity.records directly. Any change to that list must
 * therefore be followed by a RecyclerView notify call, or positions go out of step.
 */
package app.device.sharekey;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.model.data.DetailRecord;

import com.drasalin.elock.activity.main.next.device.Activity_UnlockRecord;
import com.metalwareplus.elock.R;

/**
 * 开锁记录_适配器
 */
public class UnlockRecordAdapter extends RecyclerView.Adapter {

    public final Activity_UnlockRecord activity;

    public UnlockRecordAdapter(Activity_UnlockRecord _this) {
        activity = _this;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_unlock_record_adapter, parent, false);
        return new Activity_UnlockRecord.UnlockRecordViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Activity_UnlockRecord.UnlockRecordViewHolder passwordRecordHolder = (Activity_UnlockRecord.UnlockRecordViewHolder) holder;

        // The fields map as follows: owner goes into the time view, photo into the password view
        // and note into the type view.
        DetailRecord item = activity.records.get(position);
        passwordRecordHolder.timeView.setText(item.owner);
        passwordRecordHolder.passwordView.setText(item.photo);
        passwordRecordHolder.typeView.setText(item.note);
    }

    @Override
    public int getItemCount() {
        return activity.records.size();
    }

}
