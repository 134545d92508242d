package co.jalmevio.utils.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Makes a button click on a tap even where a moving or intercepting parent would spoil the
 * view's own click detection: a touch that goes down and up within the touch slop and before a
 * long press clicks the view. Other touches are left to the view.
 */
public class ClickDetectorTouchListener implements View.OnTouchListener {

	private final int touchSlop;
	private final int maxTapTime;
	private float downX;
	private float downY;
	private long downTime;
	private boolean isTap = false;

	public ClickDetectorTouchListener(Context context) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		maxTapTime = ViewConfiguration.getLongPressTimeout();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Raw coordinates, since the view itself may move under the finger.
			downX = event.getRawX();
			downY = event.getRawY();
			downTime = event.getEventTime();
			isTap = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (isTap && (Math.abs(event.getRawX() - downX) > touchSlop || Math.abs(event.getRawY() - downY) > touchSlop)) {
				isTap = false;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (isTap && event.getEventTime() - downTime < maxTapTime) {
				isTap = false;
				// The view's own touch handling is cancelled (pressed state, pending tap and long
				// press), then the click is made here.
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				v.onTouchEvent(cancel);
				cancel.recycle();
				v.performClick();
				// Consumed, so the view does not click a second time.
				return true;
			}
			isTap = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			isTap = false;
			break;
		}
		return false;
	}
}
