package co.jalmevio.utils.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import co.jalmevio.R;
import co.jalmevio.utils.animation.KeyframeList;

/**
 * Animated loading spinner
 */

public class LoadingSpinner extends View {
    /** State of the animation itself, so we know if we are coming or going */
    private enum State {
        Disappearing,
        Appearing,
    }

    /** Inner spinner drawable */
    private Drawable spinnerDrawable;

    /** Background spinner drawable */
    private Drawable spinnerBackDrawable;

    /** Keyframes of the spinner rotation */
    private KeyframeList rotationAnimation;

    /**
     * Ratio of the animation shown
     */
    private long lastFrame = 0;
    /**
     * From 0 (hidden) to 1 (fully shown). Drives the alpha of both drawables.
     */
    private float alphaRatio = 1.0f;

    /** Length of time the alpha change will take */
    private float alphaRiseChangeDuration = 0.5f;
    /**
     * Both durations are in seconds: fading in takes half a second, fading out a tenth.
     */
    private float alphaLowerChangeDuration = 0.1f;

    /** Rotation in the frame cycle we are in */
    private long rotationAnimationTime = 0;

    /** State we are in */
    private State curState = State.Appearing;

    /** Previous frame of animation */
    long prevFrameTime = 0;

    public LoadingSpinner(Context context) {
        super(context);
        init();
    }

    public LoadingSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoadingSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Starts showing the animation
     * @param animate whether the change in alpha occurs immediately or via interpolation
     */
    public void show(boolean animate) {
        if (animate) {
            this.curState = State.Appearing;
            // Restart the frame clock so the first step does not count time spent idle.
            prevFrameTime = System.currentTimeMillis();
        } else {
            alphaRatio = 1.0f;
            this.curState = State.Appearing;
        }

        postInvalidate();
    }

    /**
     * Starts hiding the animation
     * @param animate whether the change in alpha occurs immediately or via interpolation
     */
    public void hide(boolean animate) {
        if (animate) {
            curState = State.Disappearing;
            prevFrameTime = System.currentTimeMillis();
        } else {
            // Rotation restarts from the beginning the next time the spinner appears.
            rotationAnimationTime = 0;
            alphaRatio = 0.0f;
            curState = State.Disappearing;
        }

        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean invalidate = updateAnimation();

        int w = getWidth();
        int h = getHeight();

        float w2 = w / 2.0f;
        float h2 = h / 2.0f;

        spinnerDrawable.setBounds(0, 0, w, h);
        spinnerBackDrawable.setBounds(0, 0, w, h);

        // Maps the ratio to a 0..255 alpha: 0.5 gives 127.
        spinnerDrawable.setAlpha((int)(alphaRatio * 255));
        spinnerBackDrawable.setAlpha((int)(alphaRatio * 255));

        spinnerBackDrawable.draw(canvas);

        // Only the matrix is saved, so the rotation is undone before the next frame.
        canvas.save(Canvas.MATRIX_SAVE_FLAG);

        float rotation = rotationAnimation.getValue(rotationAnimationTime);

        // draw the rotating part of the spinner
        canvas.rotate(rotation, w2, h2);
        spinnerDrawable.draw(canvas);

        canvas.restore();

        // Once fully hidden, no further redraw is requested, so the spinner idles until show is
        // called.
        if (invalidate) {
            postInvalidate();
        }
    }

    private void init() {
        spinnerDrawable = getResources().getDrawable(R.drawable.spinner);
        spinnerBackDrawable = getResources().getDrawable(R.drawable.spinner_bg);

        // this view needs to be drawn at all times
        if (getBackground() == null) {
            setBackgroundColor(0x00ffffff);
        }

        rotationAnimation = new KeyframeList();
        rotationAnimation.addKeyframe(0.0f, 0, KeyframeList.BlendMode.Constant);
        // Eight full turns counterclockwise over 4000 ms with smooth easing, then repeating.
        rotationAnimation.addKeyframe(-8 * 360.0f, 4000, KeyframeList.BlendMode.SmoothStep);
    }

    /**
     * Updates the current alpha and rotation values, returns true if this animation needs to continue
     */
    private boolean updateAnimation() {
        long curFrameTime = System.currentTimeMillis();
        long dt = curFrameTime - prevFrameTime;
        prevFrameTime = curFrameTime;

        // cap the time step at 33 ms (about 30 fps)
        dt = Math.min(dt, 33);

        // In seconds: 33 ms becomes 0.033, which raises alpha by 0.066 per frame while appearing.
        float fdt = dt / 1000.0f;

        boolean update = false;

        if (curState == State.Appearing) {
            alphaRatio += fdt / alphaRiseChangeDuration;

            if (alphaRatio > 1.0f) {
                alphaRatio = 1.0f;
            }

            update = true;
        } else if (curState == State.Disappearing) {
            alphaRatio -= fdt / alphaLowerChangeDuration;

            // Reaching zero resets the rotation and ends redraw requests.
            if (alphaRatio <= 0.0f) {
                rotationAnimationTime = 0;
                alphaRatio = 0.0f;
                update = false;
            } else {
                update = true;
            }
        }

        rotationAnimationTime += dt;
        // Wrap the time so the rotation keyframes loop.
        rotationAnimationTime %= rotationAnimation.getDuration();

        return update;
    }
}
