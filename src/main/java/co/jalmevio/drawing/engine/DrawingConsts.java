/*
 * Holds the drawing engine's shared presets: brush kinds, a palette of ARGB colors, text and brush
 * size steps, and a font enum. Each font pairs an asset path with a line-spacing multiplier and
 * per-side padding scales. getPadding turns those scales into pixels for a given text size.
 */
package co.jalmevio.drawing.engine;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Constants used by the drawing engine
 */
public class DrawingConsts {

	public enum BrushType {
		Default,
		Stylized,
		Eraser
	}
	
	// Predefined brush colors
	public static int[] BrushColor = {
		0xFFFFFFFF, // White
		0xFFBDBCBC, // Gray 1
		0xFF757575, // Gray 2
		0xFFFFED57, // Yellow 1
		0xFFFABF2C, // Yellow 2
		0xFFF47E16, // Orange
		0xFF569FD7, // Blue 1
        0xFF3848AA, // Blue 2
        0xFF2C2F78, // Blue 3
        0xFF80C683, // Green 1
        0xFF4CAE4E, // Green 2
        0xFF1E5E2F, // Green 3
		0xFFF866EE, // Pink
		0xFFE53A33, // Red 1
		0xFFB61C1C, // Red 2
		0xFFA0887E, // Brown 1
		0xFF6D4C41, // Brown 2
		0xFF000000, // Black
		0x00000000, // Transparent
	};

	// Text sizes - fraction
	public static class TextSize {
        public static final float SIZE_1 = 1/32f;
		public static final float SIZE_2 = 1/24f;
        public static final float SIZE_3 = 1/16f;
		public static final float SIZE_4 = 1/10f;
        public static final float SIZE_5 = 1/6f;
	}
	
	// Brush sizes
	public static class BrushSize {
		public static final float SIZE_1 = 4;
		public static final float SIZE_2 = 12;
		public static final float SIZE_3 = 30;
		public static final float SIZE_4 = 60;
	}
	
	// Text fonts
	public enum TextFont {
		
		/**
		 * Every font uses padding scales (0, 0, 0, 0.17). The RectF holds four side factors rather
		 * than a rectangle, so only the bottom side is non-zero. Every font also uses a line
		 * spacing of 0.9.
		 */
		Amatic("fonts/AmaticSC-Bold.ttf", 0.9f, new RectF(0, 0, 0, 0.17f)), 
        RobotoThin("fonts/Roboto-Thin.ttf", 0.90f, new RectF(0, 0, 0, 0.17f)),
		Bangers("fonts/Bangers.ttf", 0.9f, new RectF(0, 0, 0, 0.17f)), 
		PassionOne("fonts/PassionOne-Regular.ttf", 0.9f, new RectF(0, 0, 0, 0.17f)),
		AnotherHand("fonts/JustAnotherHand.ttf", 0.9f, new RectF(0, 0, 0, 0.17f)),
		Pacifico("fonts/Pacifico.ttf", 0.9f, new RectF(0, 0, 0, 0.17f));
		
		private String font;
		private RectF paddingScale;
		private float lineSpacingMultiplier;
		
		private TextFont(String font, float lineSpacingMultiplier, RectF paddingScale) {
			this.font = font;
			this.lineSpacingMultiplier = lineSpacingMultiplier;
			this.paddingScale = paddingScale;
		}
		
		public String getFontPath() {
			return font;
		}
		
		/**
		 * Copies the four scales into the caller's RectF, so the caller gets the values and never
		 * the enum's own RectF instance.
		 */
		public void getPaddingScale(RectF returnPaddingScale) {
			returnPaddingScale.set(paddingScale);
		}
		
		/**
		 * Multiplies each side's scale by the text size and truncates toward zero through the int
		 * cast. For a 100 px text size, the bottom becomes (int)(0.17 * 100) = 17 and the other
		 * three sides become 0. The result is written into the caller's Rect.
		 */
		public void getPadding(float textSizePx, Rect returnPadding) {
			
			returnPadding.left = (int)(paddingScale.left * textSizePx);
			returnPadding.right = (int)(paddingScale.right * textSizePx);
			returnPadding.top = (int)(paddingScale.top * textSizePx);
			returnPadding.bottom = (int)(paddingScale.bottom * textSizePx);
		}
		
		public float getLineSpacingMultiplier() {
			return lineSpacingMultiplier;
		}
	}
}
