package co.jalmevio.importer.ui;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import co.jalmevio.utils.PictureDecoder;

/**
 * An empty view that takes the largest size of the desired picture's aspect that fits the space
 * it is given, and tells a listener where it was laid out (the image manipulator crops to it).
 */
public class JalmeVioPicturePlaceHolder extends View {

	public interface OnLayoutChangedListener {
		void onLayoutChanged(JalmeVioPicturePlaceHolder view, boolean changed, int left, int top, int right, int bottom);
	}

	private int desiredWidth = 1024;
	private int desiredHeight = 1284;
	private OnLayoutChangedListener listener = null;

	public JalmeVioPicturePlaceHolder(Context context) {
		super(context);
	}

	public JalmeVioPicturePlaceHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public JalmeVioPicturePlaceHolder(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setDesiredSize(int width, int height) {
		desiredWidth = width;
		desiredHeight = height;
		requestLayout();
	}

	public void setOnLayoutChangedListener(OnLayoutChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
		int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
		Point size = PictureDecoder.getSize(desiredWidth, desiredHeight, maxWidth, maxHeight, PictureDecoder.FitMode.FitLetterbox);
		setMeasuredDimension(size.x, size.y);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (listener != null) {
			listener.onLayoutChanged(this, changed, left, top, right, bottom);
		}
	}
}
