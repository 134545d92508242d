package co.jalmevio.utils;

/**
 * Small math helpers for animations and gestures. Ranges are given as (min, max, value).
 */
public final class KWMathUtils {

	private KWMathUtils() {
	}

	/**
	 * Linear blend from a (ratio 0) to b (ratio 1).
	 */
	public static float blend(float a, float b, float ratio) {
		return a + (b - a) * ratio;
	}

	public static long blend(long a, long b, float ratio) {
		return a + (long) ((b - a) * ratio);
	}

	/**
	 * The value limited to min..max.
	 */
	public static float clamp(float min, float max, float value) {
		return Math.max(min, Math.min(max, value));
	}

	public static long clamp(long min, long max, long value) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Where value lies between min (0) and max (1), limited to 0..1. An empty range gives 1 once
	 * the value reaches it, else 0.
	 */
	public static float getFloatRatio(float min, float max, float value) {
		if (max == min) {
			return value >= max ? 1.0f : 0.0f;
		}
		return clamp(0.0f, 1.0f, (value - min) / (max - min));
	}

	/**
	 * getFloatRatio for times, e.g. the elapsed part of an animation.
	 */
	public static float getLongRatio(long min, long max, long value) {
		if (max == min) {
			return value >= max ? 1.0f : 0.0f;
		}
		return clamp(0.0f, 1.0f, (float) (value - min) / (float) (max - min));
	}

	/**
	 * Ease-out: fast at the start, slowing down to the end.
	 */
	public static float slowDown(float ratio) {
		final float inv = 1.0f - ratio;
		return 1.0f - inv * inv;
	}

	/**
	 * Ease-in: slow at the start, speeding up to the end.
	 */
	public static float speedUp(float ratio) {
		return ratio * ratio;
	}

	/**
	 * Ease-in and ease-out.
	 */
	public static float smoothStep(float ratio) {
		return ratio * ratio * (3.0f - 2.0f * ratio);
	}

	/**
	 * Milliseconds needed to cover lengthPx at velocityPxPerSecond.
	 */
	public static long calcTimeFromVelocityAndLength(float velocityPxPerSecond, float lengthPx) {
		return (long) (lengthPx / velocityPxPerSecond * 1000.0f);
	}

	public static double degToRad(double degrees) {
		return degrees * Math.PI / 180.0;
	}

	public static double radToDeg(double radians) {
		return radians * 180.0 / Math.PI;
	}

	public static double getDistance(float x1, float y1, float x2, float y2) {
		final double dx = x2 - x1;
		final double dy = y2 - y1;
		return Math.sqrt(dx * dx + dy * dy);
	}
}
