/*
 * Draws a camera focus reticle of four corner brackets that scales along a keyframe curve while a
 * focus animation runs. The owning view calls startFocusWidget with a point and a duration, then
 * calls draw from its own drawing pass. The animation listener invalidates the parent on each
 * frame and clears isFocusing once the animation finishes. hideFocusWidget hides the reticle at
 * once or after a delay through a runnable posted on the parent, and a new start cancels any
 * pending hide.
 */
package co.jalmevio.drawing.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.view.View;

import co.jalmevio.utils.KWMathUtils;
import co.jalmevio.utils.animation.AnimationHelper;
import co.jalmevio.utils.animation.KeyframeList;
import co.jalmevio.utils.animation.KeyframeList.BlendMode;

public class CameraFocusWidget {
	//Focus rectangle
	private float focusX = 0;
	private float focusY = 0;
	/**
	 * draw paints only while this is true; it is cleared by the finished animation, by the hide
	 * runnable or by an immediate hide.
	 */
	private boolean isFocusing = false;
	private Paint focusPaint;
	private int widgetColor = Color.YELLOW;
	private int width = 200;
	private int height = 120;
	private AnimationHelper focusAnimHelper;
	private AnimationHelper.AnimationHelperListener focusAnimListener;
	private KeyframeList keyList;
	private Runnable hideWidgetRunnable;
	private View parent; 
	
	public CameraFocusWidget(Context context, View parent) {
		this.parent = parent;
		focusPaint = new Paint();
		focusAnimHelper = new AnimationHelper(33, true);
		
		
		focusAnimListener = new AnimationHelper.AnimationHelperListener() {
			
			@Override
			public void onFrame(AnimationHelper anim) {
				if (isFocusing) {
					if (anim.isFinished()) {
						isFocusing = false;
					}
					CameraFocusWidget.this.parent.postInvalidate();
				}
			}
		};
		
		hideWidgetRunnable = new Runnable() {
			@Override
			public void run() {
				isFocusing = false;
				focusAnimHelper.reset();
				CameraFocusWidget.this.parent.postInvalidate();
			}
		};

		
	    // Scale curve over time in ms: it starts at 1.5, shrinks to 0.75 at 3000, eases back to
	    // 1.0 at 4000 and holds until 10000; with the default 200x120 size the reticle starts at
	    // 300x180.
	    keyList = new KeyframeList();
	    keyList.addKeyframe(1.5f, 0, BlendMode.Constant);
	    keyList.addKeyframe(0.75f, 3000, BlendMode.SlowDown);
	    keyList.addKeyframe(1.f, 4000, BlendMode.SmoothStep);
	    keyList.addKeyframe(1.f, 10000, BlendMode.Constant);

		 
		focusAnimHelper.setAnimationHelperListener(focusAnimListener);
	}
	
	public void startFocusWidget(float x, float y, long duration) {
		focusX = x;
		focusY = y;
		focusAnimHelper.reset();
		focusAnimHelper.startAnimation(duration);
		isFocusing = true;
		parent.postInvalidate();
		// Cancels a hide scheduled before this focus began, so it cannot cut the new reticle
		// short.
		parent.removeCallbacks(hideWidgetRunnable);
	}
	
	public void setFocusWidgetSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	public void setFocusWidgetColor(int color) {
		widgetColor = color;
		parent.postInvalidate();
	}
	
	public void hideFocusWidget(long duration) {
		parent.removeCallbacks(hideWidgetRunnable);
		if (duration > 0) 
			parent.postDelayed(hideWidgetRunnable, duration);
		else {
			isFocusing = false;
			focusAnimHelper.reset();
			parent.postInvalidate();
		}
	}
	
	public void draw(Canvas canvas) {
		if (isFocusing) {		        	
			// The animation's progress ratio is mapped onto the keyframe timeline, so the curve is
			// stretched over whatever duration startFocusWidget received.
			float scale = keyList.getValue(KWMathUtils.blend(0, keyList.getDuration(),
					focusAnimHelper.getAnimationRatio()));
			drawFocusReticle(canvas, focusX, focusY, width*scale, height*scale, widgetColor, focusPaint);
		}
	}
	
	private void drawFocusReticle(Canvas canvas, float x, float y, float width, float height, int color, Paint paint) {
		float w2 = width/2.0f;
		float h2 = height/2.0f;
		paint.setStyle(Style.STROKE);
		
		// Each corner is drawn twice: a 6 px black stroke, then a 4 px stroke in the widget colour
		// on top, which leaves a 1 px dark edge on each side. The arms are a fixed 30 px
		// horizontal and 20 px vertical and do not scale with the reticle.
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(6);
		canvas.drawLine(x-w2, y-h2, x-w2+30, y-h2, paint);
		canvas.drawLine(x-w2, y-h2, x-w2, y-h2+20, paint);

		canvas.drawLine(x+w2, y-h2, x+w2-30, y-h2, paint);
		canvas.drawLine(x+w2, y-h2, x+w2, y-h2+20, paint);
		
		canvas.drawLine(x-w2, y+h2, x-w2+30, y+h2, paint);
		canvas.drawLine(x-w2, y+h2, x-w2, y+h2-20, paint);

		canvas.drawLine(x+w2, y+h2, x+w2-30, y+h2, paint);
		canvas.drawLine(x+w2, y+h2, x+w2, y+h2-20, paint);
		
		paint.setColor(color);
		paint.setStrokeWidth(4);
		canvas.drawLine(x-w2, y-h2, x-w2+30, y-h2, paint);
		canvas.drawLine(x-w2, y-h2, x-w2, y-h2+20, paint);

		canvas.drawLine(x+w2, y-h2, x+w2-30, y-h2, paint);
		canvas.drawLine(x+w2, y-h2, x+w2, y-h2+20, paint);
		
		canvas.drawLine(x-w2, y+h2, x-w2+30, y+h2, paint);
		canvas.drawLine(x-w2, y+h2, x-w2, y+h2-20, paint);

		canvas.drawLine(x+w2, y+h2, x+w2-30, y+h2, paint);
		canvas.drawLine(x+w2, y+h2, x+w2, y+h2-20, paint);
	}
}
