package co.jalmevio.utils.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import co.jalmevio.utils.KWMathUtils;

/**
 * View that handles the fading in and out of its entire contents.
 */

public class AutoFadeView extends FrameLayout {
    /**
     * Milliseconds the view stays fully visible after a flash before it starts fading out on its
     * own.
     */
    private static final int DEFAULT_FLASH_DURATION = 1500;
    private static final int DEFAULT_FADE_IN_DURATION = 100;
    private static final int DEFAULT_FADE_OUT_DURATION = 300;

    private static enum AnimState {
        /** Increasing the alpha from 0 to 1 */
        FadingIn,
        /** Hanging out visible */
        VisibleIdle,
        /** Decreasing the alpha from 1 to 0 */
        FadingOut,
        /** Hanging out invisible */
        InvisibleIdle;
    }

    /** Duration of the timer in the current animation state */
    private long curAnimTime = 0;

    /** Alpha of the view */
    private float curAlpha = 1.0f;

    /** Alpha at the beginning of the lowering or raising animation state */
    private float startAlpha = 1.0f;

    /** State of the animation */
    private AnimState curAnimState = AnimState.VisibleIdle;

    /** Previous frame time, used to update animation to the state it should be in */
    private long lastFrameTime = 0;

    /** Determines if this flash is the type that won't disappear, and is tied to the visibility state of the view */
    private boolean isPermanent = false;

    public AutoFadeView(Context context) {
        super(context);
        init();
    }

    public AutoFadeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoFadeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * @param isPermanent If true, the flash appears until this function is called again with a new value.
     *                    If false, the flash appears and then fades out.
     */
    public void setFlashPermanent(boolean isPermanent) {
        // Redraw so that turning permanence off lets an expired visible period start fading out.
        this.isPermanent = isPermanent;
        postInvalidate();
    }

    /**
     * Flash the view and hide it again.
     */
    public void flash(boolean animate) {
        if (animate) {
            // A flash during a fade-in is ignored, so the fade keeps its timer and start alpha.
            if (curAnimState != AnimState.FadingIn) {
                lastFrameTime = System.currentTimeMillis();
                startAlpha = curAlpha;

                // When already visible, only the idle timer restarts, which extends the visible
                // time by a full flash duration.
                if (curAnimState == AnimState.VisibleIdle) {
                    // do nothing, just reset the hide timer
                } else {
                    curAnimState = AnimState.FadingIn;
                }

                curAnimTime = 0;
            }
        } else {
            lastFrameTime = System.currentTimeMillis();
            curAnimTime = 0;
            curAlpha = 1.0f;

            curAnimState = AnimState.VisibleIdle;
        }

        postInvalidate();
    }

    /**
     * Hide the view, either by fading it out or immediately.
     */
    public void hide(boolean animate) {
        if (animate) {
            if (curAnimState != AnimState.FadingOut) {
                lastFrameTime = System.currentTimeMillis();
                startAlpha = curAlpha;

                // A hide while already invisible keeps that state and only restarts the timer.
                if (curAnimState == AnimState.InvisibleIdle) {
                    // do nothing
                } else {
                    curAnimState = AnimState.FadingOut;
                }

                curAnimTime = 0;
            }
        } else {
            lastFrameTime = System.currentTimeMillis();
            curAnimTime = 0;
            curAlpha = 1.0f;

            curAnimState = AnimState.InvisibleIdle;
        }

        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long curFrameTime = System.currentTimeMillis();
        long dt = curFrameTime - lastFrameTime;
        // The step is limited to 0..100 ms, so a long gap since the last draw (such as the first
        // draw, with lastFrameTime still 0) advances the animation by at most 100 ms, and a clock
        // going backwards never rewinds it.
        dt = KWMathUtils.clamp(0, 100, dt);

        updateAnimation(dt);

        // set the alpha fields in all the children
        for (int i = 0; i < getChildCount(); i++) {
            View curChild = getChildAt(i);
            curChild.setAlpha(curAlpha);
        }

        // Stored after the update so the next frame measures its step from this one.
        lastFrameTime = curFrameTime;

        super.onDraw(canvas);
    }

    private void init() {
        // Setting a background allows this view, even if it is transparent, to render and update,
        // even if none of its children are visible, so the fade animation can finish.
        if (getBackground() == null) {
            setBackgroundColor(0x0000000);
        }
    }

    private void updateAnimation(long dt) {
        if (curAnimState == AnimState.FadingIn) {
            curAnimTime += dt;

            float ratio = KWMathUtils.getLongRatio(0, DEFAULT_FADE_IN_DURATION, curAnimTime);
            curAlpha = KWMathUtils.blend(startAlpha, 1.0f, ratio);

            if (curAnimTime > DEFAULT_FADE_IN_DURATION) {
                startAlpha = curAlpha;
                // The visible idle period is counted from the end of the fade-in.
                curAnimTime = 0;
                curAnimState = AnimState.VisibleIdle;
            }

            // The animation only advances inside onDraw, so each running state must request
            // another frame.
            postInvalidate();
        } else if (curAnimState == AnimState.FadingOut) {
            curAnimTime += dt;

            float ratio = KWMathUtils.getLongRatio(0, DEFAULT_FADE_OUT_DURATION, curAnimTime);
            curAlpha = KWMathUtils.blend(startAlpha, 0.0f, ratio);

            if (curAnimTime > DEFAULT_FADE_OUT_DURATION) {
                curAnimTime = 0;
                curAnimState = AnimState.InvisibleIdle;
            }

            postInvalidate();
        } else if (curAnimState == AnimState.VisibleIdle) {
            curAnimTime += dt;
            curAlpha = 1.0f;

            // A non-permanent view starts fading out once the flash time is up. A permanent one
            // holds its timer at the limit and stops requesting redraws, so it stays visible until
            // invalidated again.
            if (curAnimTime > DEFAULT_FLASH_DURATION) {
                if (!isPermanent) {
                    // only initiate hiding if we are not a permanent flash
                    hide(true);
                } else {
                    curAnimTime = DEFAULT_FLASH_DURATION;
                }
            } else {
                postInvalidate();
            }
        } else {
            // we are invisible, just hanging out
            curAlpha = 0.0f;
        }
    }
}
