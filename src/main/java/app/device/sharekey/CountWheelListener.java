/*
 * Stores the count wheel's selected position in the send-password fragment's cycleValue, which
 * submit multiplies by the chosen unit.
 */
package app.device.sharekey;

import com.base.widgets.WheelView;

public class CountWheelListener extends WheelView.OnWheelViewListener {
	public final SendPasswordFragment fragment;

	@Override
	public void onItemSelected(int position, String item) {
		fragment.cycleValue = position;
	}

	public CountWheelListener(SendPasswordFragment fragment) {
		super();
		this.fragment = fragment;
	}
}
