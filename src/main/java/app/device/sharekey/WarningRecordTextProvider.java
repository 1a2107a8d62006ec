/*
 * Returns the section header name for a warning-record position from that item's code. There is no
 * range check, so a bad position throws.
 */
package app.device.sharekey;

import core.base.widget.decoration.section.SectionNameProvider;

import com.drasalin.elock.activity.main.next.device.Activity_WarningRecord;

public class WarningRecordTextProvider implements SectionNameProvider {
    public final Activity_WarningRecord activity;

    public WarningRecordTextProvider(Activity_WarningRecord activity) {
        this.activity = activity;
    }

    @Override
    public String getSectionName(int pos) {
        return activity.items.get(pos).code;
    }
}
