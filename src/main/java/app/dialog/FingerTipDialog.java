/*
 * Full-screen tip with a looping frame animation and a message; the animation starts on every show
 * and stops on dismiss, and the tag set by showWithTitleId is cleared when it closes. Button
 * clicks report the tag through the callback and close the dialog.
 */
package app.dialog;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.metalwareplus.elock.R;

public class FingerTipDialog extends BaseDialog implements View.OnClickListener {
	public Integer tag;
	public TextView tipView;
	public AnimationDrawable animation;

	public FingerTipDialog(Context context, DialogCallback callback) {
		super(context, R.style.LoadingDialog3, R.layout.dialog_add_finger_tip);

		this.callback = callback;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnConfirm:
			if(callback != null)
				callback.onConfirm(tag, null);
			break;

		case R.id.btnCancel:
			if(callback != null)
				callback.onCancel(tag);
			break;

		default:
			return;
		}

		this.dismiss();
	}

	@Override
	public void initWindow() {
		// Back closes it and, through dismiss, stops the animation, but no callback is made;
		// outside touches do nothing.
		setCancelable(true);
		setCanceledOnTouchOutside(false);

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(lp);
	}

	@Override
	public void initViews() {
		tipView = findViewById(cn.smssdk.R.id.text);
		ImageView imageView = findViewById(R.id.imageView);

		// The image's drawable must be an AnimationDrawable or this cast throws during
		// construction.
		animation = (AnimationDrawable) imageView.getDrawable();
	}

	public void showWithTitleId(int resId, Integer tag) {
		this.tag = tag;
		tipView.setText(resId);
		animation.start();
		super.show();
	}

	@Override
	public void dismiss() {
		tag = null;
		animation.stop();

		super.dismiss();
	}

	@Override
	public void show() {
		tag = null;
		tipView.setText("");
		animation.start();
		super.show();
	}
}
