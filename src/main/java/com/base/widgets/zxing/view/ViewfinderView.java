/*
 * Draws the scanner overlay above the camera preview: a darkened mask around the camera's framing
 * rectangle, four corner brackets on its edges and a laser colour whose alpha cycles. It then
 * schedules its own redraw of the frame area every 100 ms. On the first draw it fetches the
 * framing rectangle, builds an endless vertical scan-line animation from it, and half a second
 * later the animation handler shows and animates the view given through setScanView.
 */
package com.base.widgets.zxing.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

import com.google.zxing.ResultPoint;

import com.core.widget.scan.camera.CameraManager;

import com.metalwareplus.elock.R;

import java.util.Collection;
import java.util.HashSet;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder
 * rectangle and partial transparency outside it, and starts the scan line
 * animation.
 */
public final class ViewfinderView extends View {

	/**
	 * Laser alpha per draw, ramping from 0 up to 255 and back down. With the 100 ms redraw, one
	 * full cycle of the 8 steps takes about 800 ms.
	 */
	public static final int[] ALPHA_STEPS = { 0, 64, 128, 192, 255, 192, 128, 64 };

	public final Paint paint;
	public final int maskColor;
	public final int resultColor;
	public final int laserColor;
	public final int resultPointColor;
	/**
	 * Index into ALPHA_STEPS, advanced by one on each draw.
	 */
	public int alphaIndex;
	/**
	 * Null until the first draw. Once it is set, the animation is not built again.
	 */
	public Rect frame;
	public Collection<ResultPoint> possibleResultPoints;

	/**
	 * Bound to the thread that created the view. The single delayed message sent from onDraw
	 * reveals the scan view and starts its animation.
	 */
	public Handler animationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			scanView.setVisibility(View.VISIBLE);
			scanView.startAnimation(scanAnimation);
		}
	};
	public TranslateAnimation scanAnimation;
	public View scanView;


	// This constructor is used when the class is built from an XML resource.
	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);

		paint = new Paint();
		Resources resources = getResources();
		maskColor = resources.getColor(R.color.viewfinder_mask);
		resultColor = resources.getColor(R.color.result_view);
		resultPointColor = resources.getColor(R.color.result_points);
		laserColor = resources.getColor(R.color.viewfinder_laser);
		int possibleResultPointsColor = resources.getColor(R.color.possible_result_points);

		alphaIndex = 0;
		possibleResultPoints = new HashSet<ResultPoint>(5);
	}

	/**
	 * Uses the system display metrics rather than the view's own. For example, 21 dp at density
	 * 3.0 gives 63 px, truncated to an int.
	 */
	public final int dpToPx(float dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem()
				.getDisplayMetrics());
	}

	@SuppressLint("DrawAllocation")
	@Override
	public void onDraw(Canvas canvas) {
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		if (frame == null) {
			frame = CameraManager.instance.getFramingRect();

			// The scan view keeps its X position and slides in absolute pixels from the frame top
			// to 25 px above the frame height. It takes 2.5 s at constant speed and jumps back to
			// the start on each repeat.
			scanAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF,
					0, TranslateAnimation.ABSOLUTE, getFrameTop(), TranslateAnimation.ABSOLUTE,
					getFrameHeight() - 25);
			scanAnimation.setDuration(2500);
			scanAnimation.setInterpolator(new LinearInterpolator());
			scanAnimation.setRepeatCount(Animation.INFINITE);
			scanAnimation.setRepeatMode(Animation.RESTART);
			// Waits 500 ms before showing and starting the scan view.
			animationHandler.sendEmptyMessageDelayed(0, 500);
		}
		if (frame == null) {
			return;
		}

		// Bracket thickness in raw pixels, also added to each arm's length. With cornerLength at
		// 63 px, a horizontal arm spans 71 px.
		int framePaddingWidth = 8;

		// Draw the exterior (i.e. outside the framing rect) darkened
		paint.setColor(maskColor);
		// Four mask bands: above the frame, full-height strips to its left and right, and a band
		// below it.
		canvas.drawRect(frame.left, 0, frame.right, frame.top, paint);
		canvas.drawRect(0, 0, frame.left, height, paint);
		canvas.drawRect(frame.right, 0, width, height, paint);
		canvas.drawRect(frame.left, frame.height(), frame.right, height, paint);

		paint.setColor(resultPointColor);
		// Arm length is in dp, so brackets scale with screen density while their thickness stays
		// at 8 px.
		int cornerLength = dpToPx(21);

		// 左上角
		canvas.drawRect(frame.left, frame.top, frame.left + framePaddingWidth + cornerLength,
				frame.top + framePaddingWidth, paint); // 左侧横线
		// Each corner is two rectangles, one along the horizontal edge and one along the vertical
		// edge starting just past it, so they meet in an L without overlapping.
		canvas.drawRect(frame.left, frame.top + framePaddingWidth, frame.left + framePaddingWidth,
				frame.top + framePaddingWidth + cornerLength, paint); // 上部竖线

		// 右上角
		canvas.drawRect(frame.right - cornerLength - framePaddingWidth, frame.top, frame.right, frame.top
				+ framePaddingWidth, paint); // 右侧横线
		canvas.drawRect(frame.right - framePaddingWidth, frame.top + framePaddingWidth, frame.right, frame.top
				+ framePaddingWidth + cornerLength, paint); // 上部竖线

		// 左下角
		canvas.drawRect(frame.left + framePaddingWidth, frame.height() - framePaddingWidth, frame.left
				+ cornerLength + framePaddingWidth, frame.height(), paint); // 左侧横线
		canvas.drawRect(frame.left, frame.height() - cornerLength - framePaddingWidth, frame.left
				+ framePaddingWidth, frame.height(), paint); // 底部竖线

		// 右下角
		canvas.drawRect(frame.right - cornerLength - framePaddingWidth, frame.height() - framePaddingWidth,
				frame.right - framePaddingWidth, frame.height(), paint); // 右侧横线
		canvas.drawRect(frame.right - framePaddingWidth, frame.height() - cornerLength - framePaddingWidth,
				frame.right, frame.height(), paint); // 底部竖线

		// 扫描线
		paint.setColor(laserColor);
		// Each draw takes the next alpha step; the modulo below wraps index 7 back to 0.
		paint.setAlpha(ALPHA_STEPS[alphaIndex]);
		alphaIndex = (alphaIndex + 1) % ALPHA_STEPS.length;

		// 水平：居中
		int w = dpToPx(88);
		int left = (width - w) / 2;

		// Request another update, repainting only the framing rect.
		postInvalidateDelayed(100L, frame.left, frame.top, frame.right, frame.bottom);

	}

	/**
	 * Both getters read frame directly, so they only work once onDraw has set it.
	 */
	public int getFrameHeight() {
		return frame.height();
	}

	public int getFrameTop() {
		return frame.top;
	}

	/**
	 * Must be called before the first draw's 500 ms delay ends, because the animation handler uses
	 * this view without a null check.
	 */
	public void setScanView(View scanView) {
		this.scanView = scanView;
	}

}
