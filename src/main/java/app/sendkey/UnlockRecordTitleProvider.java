/*
 * Supplies section header text for the record list from each record's code.
 */
package app.sendkey;

import core.base.widget.decoration.section.SectionNameProvider;

import com.drasalin.tt.activity.Activity_TTLOCK_UnlockRecord;

public class UnlockRecordTitleProvider implements SectionNameProvider {
    public final Activity_TTLOCK_UnlockRecord activity;

    public UnlockRecordTitleProvider(Activity_TTLOCK_UnlockRecord record) {
        activity = record;
    }

    @Override
    public String getSectionName(int position) {
        // Positions outside 0..size-1, including -1, return null instead of throwing.
        return (activity.records.size() > position && position > -1) ? activity.records.get(position).code : null;
    }
}
