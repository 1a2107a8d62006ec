/*
 * Binds the host activity's records list to a RecyclerView: each row is a RecordViewHolder
 * inflated from the record layout and filled with the record's photo, owner and note text. It
 * keeps no copy of the data and reads activity.records on every count and bind, so the activity
 * must notify the adapter after changing that list.
 */
package app.sendkey;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.model.data.DetailRecord;

import com.drasalin.tt.activity.Activity_TTLOCK_UnlockRecord;
import com.metalwareplus.elock.R;

public class UnlockRecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final Activity_TTLOCK_UnlockRecord activity;

    public UnlockRecordAdapter(Activity_TTLOCK_UnlockRecord record) {
        activity = record;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        return new Activity_TTLOCK_UnlockRecord.RecordViewHolder(inflater.inflate(R.layout.activity_unlock_record_adapter, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
        // The cast holds because every holder comes from onCreateViewHolder above.
        Activity_TTLOCK_UnlockRecord.RecordViewHolder viewHolder = (Activity_TTLOCK_UnlockRecord.RecordViewHolder) holder;
        DetailRecord record = activity.records.get(i);
        viewHolder.photoText.setText(record.photo);
        viewHolder.ownerText.setText(record.owner);
        viewHolder.noteText.setText(record.note);
    }

    @Override
    public int getItemCount() {
        // Row count is read live, so an empty list shows no rows.
        return activity.records.size();
    }
}
