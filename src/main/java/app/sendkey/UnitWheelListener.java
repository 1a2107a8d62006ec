/*
 * Reacts to the unit wheel by resetting cycleOffset to 1, setting unitType to the selected index
 * plus one, and refilling the number wheel for that unit.
 */
package app.sendkey;

import com.base.widgets.WheelView;

public class UnitWheelListener extends WheelView.OnWheelViewListener {
    public final SendPasswordFragment parent;
    public UnitWheelListener(SendPasswordFragment fragment) {
        parent = fragment;
    }

    @Override
    public void onItemSelected(int id, String text) {
        parent.cycleOffset = 1;
        parent.unitType = id + 1;
        // Index 1 loads 24 entries for hours (unitType 2), 2 loads 45 for days (3), 3 loads 12 for
        // months (4); other indexes change unitType but leave the items as they were.
        switch (id){
            case 1:
                parent.wheelView.refreshItems(parent.hourList);
                break;
            case 2:
                parent.wheelView.refreshItems(parent.minuteList);
                break;
            case 3:
                parent.wheelView.refreshItems(parent.dayList);
                break;
        }
    }
}
