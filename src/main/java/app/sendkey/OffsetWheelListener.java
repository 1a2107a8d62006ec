/*
 * Copies each position the number wheel reports on selection into the fragment's cycleOffset,
 * which the submit button later uses as the duration count.
 */
package app.sendkey;

import com.base.widgets.WheelView;

public class OffsetWheelListener extends WheelView.OnWheelViewListener {
    public final SendPasswordFragment parent;
    public OffsetWheelListener(SendPasswordFragment fragment) {
        parent = fragment;
    }

    @Override
    public void onItemSelected(int offset, String item) {
        parent.cycleOffset = offset;
    }
}
