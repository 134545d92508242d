/*
 * Draws a list of sprites, each at its own position and frame, in a fixed base coordinate space
 * that is scaled and centered to fit the view. Sprites are drawn in list order, so later ones
 * paint over earlier ones.
 */
package co.jalmevio.utils.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

import co.jalmevio.utils.PictureDecoder;
import co.jalmevio.utils.animation.BitmapSprite;

import java.util.ArrayList;

public class SpriteCanvas extends View {

	public static class Sprite {
		public int x;
		public int y;
		public int curFrame;
		public co.jalmevio.utils.animation.BitmapSprite sprite;
		public Sprite(int x, int y, int startFrame, BitmapSprite sprite) {
			this.x = x;
			this.y = y;
			curFrame = startFrame;
			this.sprite = sprite;
		}
	}

	private ArrayList<Sprite> sprites = new ArrayList<SpriteCanvas.Sprite>();
	private int baseWidth = 1000;
	private int baseHeight = 1000;
	private Matrix matrix = new Matrix();
	
	public SpriteCanvas(Context context) {
		super(context);
		init();
	}

	public SpriteCanvas(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SpriteCanvas(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public void setBaseSize(int width, int height) {
		baseWidth = width;
		baseHeight = height;
	}
	
	/**
	 * Removing first keeps each sprite in the list only once and moves a re-added sprite to the
	 * end, where it is drawn on top.
	 */
	public void addSprite(Sprite sprite) {
		sprites.remove(sprite);
		sprites.add(sprite);
	}

	public void removeSprite(Sprite sprite) {
		sprites.remove(sprite);
	}

	public void clearSprites() {
		sprites.clear();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		matrix.reset();
		
		float scale = PictureDecoder.getScale(getWidth(), getHeight(), baseWidth, baseHeight, PictureDecoder.FitMode.FitLetterbox);
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		matrix.postScale(scale, scale);
		// The offset centers the scaled base area. If a 1080x1920 view gets scale 1.08 for the
		// default 1000x1000 base, x shifts by 0 and y shifts by (1920-1080)/2 = 420.
		matrix.postTranslate((getWidth() - baseWidth * scale) * 0.5f, (getHeight() - baseHeight * scale) * 0.5f);
		// map base coordinates to the letterboxed view area
		canvas.concat(matrix);
		
		for (Sprite sprite : sprites) {
			sprite.sprite.draw(sprite.curFrame, sprite.x, sprite.y, canvas);
		}

		canvas.restore();
	}
	
	private void init() {
		// With zero alpha the view stays transparent behind the sprites.
		setBackgroundColor(0x0);
	}
}
