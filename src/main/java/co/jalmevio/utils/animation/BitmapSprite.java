/*
 * Draws one frame of a horizontal sprite strip decoded from a drawable resource, copying the
 * frame's rectangle to the canvas at its pixel size without scaling.
 */
package co.jalmevio.utils.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class BitmapSprite
{

	private Bitmap	bmp;
	private int		frameNum;
	private int		frameHorSpacing;

	private Rect	frameRect	= new Rect();
	private Rect	drawRect	= new Rect();
	private Paint	paint		= new Paint();

	private BitmapSprite()
	{
	}

	public static BitmapSprite loadSprite(Context context, int resId, int numFrames, int horSpacing,
			int sampleSize)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), resId, options);
		BitmapSprite sprite = new BitmapSprite();
		sprite.frameNum = numFrames;
		// Spacing is given in source pixels and divided by the sample size to match the decoded
		// bitmap; integer division drops any remainder.
		sprite.frameHorSpacing = horSpacing / sampleSize;
		sprite.bmp = bmp;
		return sprite;
	}

	// Frames are laid out horizontally in the bitmap, separated by frameHorSpacing pixels.
	public void draw(int frame, int x, int y, Canvas c)
	{
		// Example: a 500 px strip with 5 frames and 10 px spacing gives w = 90, and frame 2 starts
		// at 180 + 20 = 200. The frame index is not range-checked.
		int w = bmp.getWidth() / frameNum - frameHorSpacing;
		int h = bmp.getHeight();
		int l = w * frame;
		if(frame > 0) {
			l += frameHorSpacing * frame;
		}
		frameRect.set(l, 0, l + w, h);
		drawRect.set(x, y, x + w, y + h);
		c.drawBitmap(bmp, frameRect, drawRect, paint);
	}
}
