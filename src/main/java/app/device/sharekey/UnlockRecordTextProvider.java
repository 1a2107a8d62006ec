/*
 * Supplies section header names for the unlock-record list from each record's code field.
 */
package app.device.sharekey;

import app.model.data.DetailRecord;
import core.base.widget.decoration.section.SectionNameProvider;

import com.drasalin.elock.activity.main.next.device.Activity_UnlockRecord;

public class UnlockRecordTextProvider implements SectionNameProvider {
    public final Activity_UnlockRecord activity;

    public UnlockRecordTextProvider(Activity_UnlockRecord activity) {
        this.activity = activity;
    }

    @Override
    public String getSectionName(int i) {
        final DetailRecord record;
        // Positions outside the list, such as -1 or records.size(), return null instead of
        // throwing.
        if (activity.records.size() > i && i > -1) {
            record = activity.records.get(i);
        } else {
            return null;
        }
        return record.code;
    }
}
