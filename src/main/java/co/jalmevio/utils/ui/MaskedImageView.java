package co.jalmevio.utils.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The wallpaper behind the lockscreen and the drawing screens (its layouts crop it to fill). The
 * masked margin is a band at the bottom that is left undrawn, so when the lockscreen is scrolled
 * up by n pixels the wallpaper's bottom n pixels uncover what lies below.
 */
public class MaskedImageView extends ImageView {

	private int maskedMargin = 0;

	public MaskedImageView(Context context) {
		super(context);
	}

	public MaskedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MaskedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Pixels at the bottom of the view that are not drawn.
	 */
	public void setMaskedMargin(int margin) {
		if (margin != maskedMargin) {
			maskedMargin = margin;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (maskedMargin <= 0) {
			super.onDraw(canvas);
			return;
		}
		canvas.save();
		canvas.clipRect(0, 0, getWidth(), getHeight() - maskedMargin);
		super.onDraw(canvas);
		canvas.restore();
	}
}
