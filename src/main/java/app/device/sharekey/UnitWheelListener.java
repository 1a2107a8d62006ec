/*
 * Reacts to the unit wheel of the send-password fragment: it stores the position as unitIndex,
 * resets cycleValue to 1, and refills the count wheel with the minute, hour, day or month list for
 * positions 1 to 4.
 */
package app.device.sharekey;

import com.base.widgets.WheelView;

public class UnitWheelListener extends WheelView.OnWheelViewListener {
	public final SendPasswordFragment fragment;

	@Override
	public void onItemSelected(int position, String item) {
		fragment.cycleValue = 1;
		fragment.unitIndex = position;
		switch (position) {
			case 1:
				fragment.wheelView.refreshItems(fragment.minuteValues);
				break;
			case 2:
				fragment.wheelView.refreshItems(fragment.hourValues);
				break;
			case 3:
				fragment.wheelView.refreshItems(fragment.dayValues);
				break;
			case 4:
				fragment.wheelView.refreshItems(fragment.monthValues);
				break;
		}
	}

	public UnitWheelListener(SendPasswordFragment fragment) {
		super();
		this.fragment = fragment;
	}
}
