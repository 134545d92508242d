/*
 * A FrameLayout that always reports it can scroll both vertically and horizontally, so parents
 * that check canScrollVertically or canScrollHorizontally before taking over a drag leave drags to
 * it.
 */
package co.jalmevio.utils.ui.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MenuFrameLayoutButton extends FrameLayout {

	public MenuFrameLayoutButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public MenuFrameLayoutButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MenuFrameLayoutButton(Context context) {
		super(context);
	}
	
	@Override
	public boolean canScrollVertically(int direction) {
		return true;
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		return true;
	}

}
