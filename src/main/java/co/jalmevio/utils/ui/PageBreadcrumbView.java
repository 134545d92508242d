/*
 * Shows a centered horizontal row of inflated page indicators, with only the selected one enabled,
 * and fades the row in and out. flash and hide only set the fade state and request a redraw. Each
 * onDraw then works out the time since the previous frame and steps a four-state machine in
 * updateAnimation. It applies the resulting alpha to the container, and keeps requesting frames
 * while a fade or the visible delay is running. The container built in init must exist before the
 * indicator methods are called.
 */
package co.jalmevio.utils.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import co.jalmevio.R;
import co.jalmevio.utils.KWMathUtils;

public class PageBreadcrumbView extends FrameLayout {


	public PageBreadcrumbView(Context context) {
		super(context);
		init();
	}

	public PageBreadcrumbView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PageBreadcrumbView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Children are added or removed only at the end, so existing indicators keep their indices;
	 * going from 3 to 5 inflates two, going from 5 to 2 removes the last three.
	 */
	public void setBreadcrumbNum(int newSize) {
		if(breadcrumbContainer.getChildCount() > newSize) {
			while(breadcrumbContainer.getChildCount() > newSize) {
				breadcrumbContainer.removeViewAt(breadcrumbContainer.getChildCount()-1);
			}
		} else if(breadcrumbContainer.getChildCount() < newSize) {
			while(breadcrumbContainer.getChildCount() < newSize) {
				View breadcrumb = LayoutInflater.from(getContext()).inflate(R.layout.drawing_page_radio_button, breadcrumbContainer, false);
				breadcrumbContainer.addView(breadcrumb);
			}
		}
	}

	/**
	 * An index outside 0..count-1 leaves every indicator disabled.
	 */
	public void setSelectedBreadcrumb(int index) {
		int count = breadcrumbContainer.getChildCount();
		for(int i=0;i<count;i++) {
			View button = breadcrumbContainer.getChildAt(i);
			if(i==index) button.setEnabled(true);
			else button.setEnabled(false);
		}
	}

	/**
	 * When permanent, the visible state pins its timer at DEFAULT_FLASH_DURATION instead of
	 * starting a fade-out.
	 */
	public void setFlashPermanent(boolean isPermanent) {
		this.isPermanent = isPermanent;
		postInvalidate();
	}

	/**
	 * A call during a fade-in changes nothing, so repeated flashes do not restart it; a call while
	 * already visible only resets the timer, extending the visible period by another 1500 ms.
	 */
	public void flash(boolean animate) {
		if(animate) {

			if(curAnimState != AnimState.FadingIn) {
				lastFrameTime = System.currentTimeMillis();
				startAlpha = curAlpha;
				if(curAnimState != AnimState.VisibleIdle) curAnimState = AnimState.FadingIn;
				curAnimTime = 0;
			}

		} else {

			lastFrameTime = System.currentTimeMillis();
			curAnimTime = 0;
			curAlpha = 1f;
			curAnimState = AnimState.VisibleIdle;
			
		}
		postInvalidate();
	}

	/**
	 * The non-animated branch still sets alpha to 1, but the InvisibleIdle branch of
	 * updateAnimation forces it to 0 on the next draw.
	 */
	public void hide(boolean animate) {
		if(animate) {
			if(curAnimState != AnimState.FadingOut) {
				lastFrameTime = System.currentTimeMillis();
				startAlpha = curAlpha;
				if(curAnimState != AnimState.InvisibleIdle) curAnimState = AnimState.FadingOut;
				curAnimTime = 0;
			}
		} else {
			lastFrameTime = System.currentTimeMillis();
			curAnimTime = 0;
			curAlpha = 1f;
			curAnimState = AnimState.InvisibleIdle;
		}
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas c) {

		long curFrameTime = System.currentTimeMillis();
		// Clamping dt to 100 ms keeps a long gap between frames from skipping a whole fade in one
		// step.
		updateAnimation(KWMathUtils.clamp(0L, 100L, curFrameTime-lastFrameTime));

		// Set opacity
		breadcrumbContainer.setAlpha(curAlpha);

		lastFrameTime = curFrameTime;
		super.onDraw(c);
	}

	private void init() {
		
		// The container is created in code rather than inflated, and all indicators live inside it
		// so a single setAlpha fades them together.
		breadcrumbContainer = new LinearLayout(getContext());
		addView(breadcrumbContainer);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)breadcrumbContainer.getLayoutParams();
		lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.CENTER;
		breadcrumbContainer.setLayoutParams(lp);
		breadcrumbContainer.setGravity(Gravity.CENTER);
		breadcrumbContainer.setOrientation(LinearLayout.HORIZONTAL);

		// Enable onDraw()
		if(getBackground() == null) setBackgroundColor(Color.TRANSPARENT);
    }

    private void updateAnimation(long dt) {
    	if(curAnimState == AnimState.FadingIn) {
			curAnimTime += dt;
			// Fade progress is curAnimTime against the 100 ms span, blended from the alpha current
			// when flash was called, so an interrupted fade-out continues without a jump.
			curAlpha = KWMathUtils.blend(startAlpha, 1.0f, KWMathUtils.getLongRatio(0, DEFAULT_FADE_IN_DURATION, curAnimTime));
			if(curAnimTime > DEFAULT_FADE_IN_DURATION) {
				startAlpha = curAlpha;
				curAnimTime = 0;
				curAnimState = AnimState.VisibleIdle;
			}			
			postInvalidate();
		} else if(curAnimState == AnimState.FadingOut) {
			curAnimTime += dt;
			curAlpha = KWMathUtils.blend(startAlpha, 0.0f, KWMathUtils.getLongRatio(0, DEFAULT_FADE_OUT_DURATION, curAnimTime));
			if(curAnimTime > DEFAULT_FADE_OUT_DURATION) {
				curAnimTime = 0;
				curAnimState = AnimState.InvisibleIdle;
			}
			postInvalidate();
		} else if(curAnimState == AnimState.VisibleIdle) {
			curAnimTime += dt;
			curAlpha = 1.0f;

			// Once the timer passes 1500 ms, redraw requests stop here; hide(true) requests the
			// next frame itself, and the permanent case lets drawing go idle.
			if(curAnimTime > DEFAULT_FLASH_DURATION) {
				if(!isPermanent) {
					hide(true);
				} else {
					curAnimTime = DEFAULT_FLASH_DURATION;
				}
			} else {
				postInvalidate();
			}
		} else {
			// No redraw is requested in this state, so frames stop until flash is called.
			curAlpha = 0.0f;
		}
    }

    private enum AnimState {
    	FadingIn,
    	VisibleIdle,
    	FadingOut,
    	InvisibleIdle
    }

    private LinearLayout breadcrumbContainer = null;

    private static final int DEFAULT_FLASH_DURATION = 1500;
    private static final int DEFAULT_FADE_IN_DURATION = 100;
    private static final int DEFAULT_FADE_OUT_DURATION = 300;

    /**
     * Reset whenever a fade starts so the first step measures only time since that call.
     */
    private long lastFrameTime = 0;
    private long curAnimTime = 0;

    private float curAlpha = 1f;
    private float startAlpha = 1f;
    private AnimState curAnimState = AnimState.VisibleIdle;

    private boolean isPermanent = false;
}
