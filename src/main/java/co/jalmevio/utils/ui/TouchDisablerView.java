package co.jalmevio.utils.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A FrameLayout that, while disabled (setEnabled(false)), swallows every touch so that none of its
 * children gets one, e.g. during intro and outro animations. Enabled, it is a plain FrameLayout.
 */
public class TouchDisablerView extends FrameLayout {

	public TouchDisablerView(Context context) {
		super(context);
	}

	public TouchDisablerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchDisablerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (!isEnabled()) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}
}
