/*
 * Draws a looping spinner: a fixed back drawable plus a front drawable rotated by a keyframe
 * curve, both faded by one shared alpha ratio. Each onDraw first advances the animation through
 * updateAnimation, which moves alpha toward 1 or 0 depending on whether show or hide was called
 * last. It then requests another frame only while the animation still needs one. Once a hide has
 * faded alpha to zero, redrawing stops until show or hide posts a new invalidate.
 */
package co.jalmevio.utils.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import co.jalmevio.R;
import co.jalmevio.utils.animation.KeyframeList;

public class InfiniteLoadingBar extends View {

	private Drawable spinnerDrawable;
	private Drawable spinnerBackDrawable;
	private long lastFrame = 0;
	private KeyframeList rotationAnimation;

	public InfiniteLoadingBar(Context context) {
		super(context);
		init();
	}

	public InfiniteLoadingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public InfiniteLoadingBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private enum State {
		Disappearing,
		Appearing
	};
	
	private float alphaRatio = 1;
	private float alphaRiseChangeDuration = 0.5f;
	private float alphaLowerChangeDuration = 0.1f;
	private long rotationAnimationTime = 0;
	private State curState = State.Appearing;

	/**
	 * With animate false the bar jumps straight to full alpha. With animate true, resetting
	 * prevFrameTime keeps the first frame's dt near zero instead of counting all the time since
	 * the last draw.
	 */
	public void show(boolean animate) {
		if (animate) {
			curState = State.Appearing;
			prevFrameTime = System.currentTimeMillis();
		} else {
			alphaRatio = 1;
			curState = State.Appearing;
		}
		postInvalidate();
	}
	
	public void hide(boolean animate) {
		if (animate) {
			curState = State.Disappearing;
			prevFrameTime = System.currentTimeMillis();
		} else {
			rotationAnimationTime = 0;
			alphaRatio = 0;
			curState = State.Disappearing;
		}
		postInvalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		boolean invalidate = updateAnimation();
		
		int w = getWidth();
		int h = getHeight();
		spinnerDrawable.setBounds(0, 0, w, h);
		spinnerBackDrawable.setBounds(0, 0, w, h);
		spinnerDrawable.setAlpha((int)(alphaRatio * 255));
		spinnerBackDrawable.setAlpha((int)(alphaRatio * 255));
		spinnerBackDrawable.draw(canvas);
		// Saving and restoring around the rotation keeps the back drawable and any later drawing
		// unrotated.
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		float rotation = (float) rotationAnimation.getValue(rotationAnimationTime);
		canvas.rotate(rotation, w/2, h/2);
		spinnerDrawable.draw(canvas);
		canvas.restore();
		
		if (invalidate) {
			postInvalidate();
		}
	}

	private void init() {
		spinnerDrawable = getResources().getDrawable(R.drawable.spinner);
		spinnerBackDrawable = getResources().getDrawable(R.drawable.spinner_bg);
		if (getBackground() == null) {
			// 0xffffff has a zero alpha byte, so this fallback background is fully transparent.
			setBackgroundColor(0xffffff);
		}
		rotationAnimation = new KeyframeList();
		// Rotation runs from 0 to -2880 degrees, eight full turns, over 4000 ms. The time wraps in
		// updateAnimation, so the turns repeat.
		rotationAnimation.addKeyframe(0, 0, KeyframeList.BlendMode.Constant);
		rotationAnimation.addKeyframe(-360 * 8, 4000, KeyframeList.BlendMode.SmoothStep);
	}
	
	long prevFrameTime = 0;
	private boolean updateAnimation() {
		long curFrameTime = System.currentTimeMillis();
		long dt = curFrameTime - prevFrameTime;
		prevFrameTime = curFrameTime; 
		// 1000/30 is integer division, so one frame counts at most 33 ms. After a long pause,
		// alpha and rotation advance by one frame's step rather than jumping.
		dt = Math.min(dt, 1000/30);
		float fdt = dt / 1000.0f;
		boolean update = false;
		
		if (curState == State.Appearing) {
			alphaRatio += fdt / alphaRiseChangeDuration;
			if (alphaRatio > 1) {
				alphaRatio = 1;
			}
			update = true;
		} else if (curState == State.Disappearing) {
			// Fading out is five times faster than fading in. At 33 ms per frame alpha drops by
			// 0.33 per frame but rises by only 0.066.
			alphaRatio -= fdt / alphaLowerChangeDuration;
			if (alphaRatio <= 0) {
				rotationAnimationTime = 0;
				alphaRatio = 0;
				update = false;
			} else {
				update = true;
			}
		}
		
		rotationAnimationTime += dt;
		rotationAnimationTime %= rotationAnimation.getDuration();
		return update;
	}
	
}
