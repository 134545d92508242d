/*
 * Pins KWMathUtils' arithmetic with worked values: blending between two values, clamping, ratios
 * held to 0..1, the step an empty range gives, easing curves that keep their ends, and fling time
 * from velocity and length. One test also reads a two-keyframe linear KeyframeList between its
 * keyframes.
 */
package co.jalmevio.utils;

import org.junit.Test;

import co.jalmevio.utils.animation.KeyframeList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class KWMathUtilsTest {

    @Test
    public void keyframeCurvesBlendBetweenTheSurroundingKeyframes() {
        // CameraFocusWidget's example: ratio 0.3 over a 10000 ms curve is keyframe time 3000.
        assertEquals(3000L, KWMathUtils.blend(0, 10000L, 0.3f));
        KeyframeList curve = new KeyframeList();
        curve.addKeyframe(1.0f, 0, KeyframeList.BlendMode.Linear);
        curve.addKeyframe(0.5f, 10000, KeyframeList.BlendMode.Linear);
        // Linear from 1.0 at time 0 to 0.5 at 10000: at 3000 the ratio is 0.3, so 1.0 + 0.3 × (0.5
        // − 1.0) = 0.85.
        assertEquals(0.85f, curve.getValue(3000), 1e-4f);
    }

    @Test
    public void clampKeepsTheValueBetweenMinAndMax() {
        // clamp takes the minimum, the maximum and then the value.
        assertEquals(40f, KWMathUtils.clamp(0f, 100f, 40f), 0f);
        assertEquals(0f, KWMathUtils.clamp(0f, 100f, -5f), 0f);
        assertEquals(100f, KWMathUtils.clamp(0f, 100f, 250f), 0f);
        // AutoFadeView's frame step: a long gap advances 100 ms at most, a clock going back none.
        assertEquals(100L, KWMathUtils.clamp(0, 100, 5000L));
        assertEquals(0L, KWMathUtils.clamp(0, 100, -20L));
    }

    @Test
    public void blendGoesFromTheFirstValueToTheSecond() {
        assertEquals(10f, KWMathUtils.blend(10f, 20f, 0f), 0f);
        assertEquals(15f, KWMathUtils.blend(10f, 20f, 0.5f), 0f);
        assertEquals(20f, KWMathUtils.blend(10f, 20f, 1f), 0f);
        // −100 + 0.25 × (0 − (−100)) = −75.
        assertEquals(-75L, KWMathUtils.blend(-100, 0L, 0.25f));
    }

    @Test
    public void ratiosAreLimitedToZeroToOne() {
        // (50 − 0) / 200 = 0.25; 350 gives 1.75, held at 1; 50 below the range start of 100 is
        // held at 0.
        assertEquals(0.25f, KWMathUtils.getLongRatio(0, 200, 50), 1e-6f);
        assertEquals(1f, KWMathUtils.getLongRatio(0, 200, 350), 0f);
        assertEquals(0f, KWMathUtils.getLongRatio(100, 200, 50), 0f);
        // LockscreenController's example: peek offset 400, scrollY 100 gives input 0 of 0..320.
        assertEquals(0f, KWMathUtils.getFloatRatio(0, 0.8f * 400, 100 - 400 / 4.0f), 0f);
        assertEquals(0.5f, KWMathUtils.getFloatRatio(2000, 3000, 2500), 0f);
        assertEquals(0f, KWMathUtils.getFloatRatio(0, 1000, -300), 0f);
    }

    @Test
    public void anEmptyRangeGivesAStepNotNaN() {
        // With start equal to end, a value below gives 0 and a value equal to it gives 1, where
        // dividing by the zero-wide range would not give a number.
        assertEquals(0f, KWMathUtils.getLongRatio(500, 500, 499), 0f);
        assertEquals(1f, KWMathUtils.getLongRatio(500, 500, 500), 0f);
        assertEquals(1f, KWMathUtils.getFloatRatio(0, 0, 0), 0f);
    }

    @Test
    public void easingCurvesKeepTheirEndsAndShape() {
        for (float end : new float[] {0f, 1f}) {
            assertEquals(end, KWMathUtils.slowDown(end), 0f);
            assertEquals(end, KWMathUtils.speedUp(end), 0f);
            assertEquals(end, KWMathUtils.smoothStep(end), 0f);
        }
        // slowDown lies above the straight line at 0.25 and speedUp below it.
        assertTrue(KWMathUtils.slowDown(0.25f) > 0.25f);
        assertTrue(KWMathUtils.speedUp(0.25f) < 0.25f);
        assertEquals(0.5f, KWMathUtils.smoothStep(0.5f), 0f);
        assertTrue(KWMathUtils.smoothStep(0.1f) < 0.1f);
    }

    @Test
    public void flingTimeIsLengthOverVelocityInMilliseconds() {
        // 200 / 1000 per second is 0.2 s, 200 ms; at 4000 it is 0.05 s, 50 ms.
        assertEquals(200L, KWMathUtils.calcTimeFromVelocityAndLength(1000f, 200f));
        assertEquals(50L, KWMathUtils.calcTimeFromVelocityAndLength(4000f, 200f));
    }
}
