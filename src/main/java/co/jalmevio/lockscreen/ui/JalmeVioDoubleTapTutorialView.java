/*
 * Draws a tutorial overlay of a hand pressing twice on a backdrop, with a splash at each press,
 * and then fades the overlay out. fadeIn and fadeOut drive a visibility transition helper, and
 * playTutorial starts the keyframed run. One Handler runnable ticks about 30 times a second,
 * advancing both helpers and invalidating the view until neither needs more frames. draw samples
 * the keyframe lists at the run's current time and paints the drawables in a fixed 1024 by 1284
 * design space, mapped by a matrix built in onLayout. Only fadeIn leaves the Invisible state, so a
 * run started without it plays unseen.
 */
package co.jalmevio.lockscreen.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import co.jalmevio.R;
import co.jalmevio.utils.PictureDecoder;
import co.jalmevio.utils.animation.AnimationHelper;
import co.jalmevio.utils.animation.BinaryTransitionHelper;
import co.jalmevio.utils.animation.KeyframeList;

public class JalmeVioDoubleTapTutorialView extends FrameLayout implements AnimationHelper.AnimationHelperListener {

    private static final long TUTORIAL_FADE_DURATION = 200;
    /**
     * States of the fade; draw paints nothing in Invisible, uses a translucent layer in the two
     * fading states and draws directly in Visible.
     */
    private enum VisibilityState { FadingIn, FadingOut, Visible, Invisible }

    private Handler handler;
    /**
     * The frame tick posted on handler; isAnimationRunning says whether a tick chain is live, so
     * starting twice never creates a second chain.
     */
    private Runnable animationUpdateRunnable;
    private Drawable background = null;
    private Drawable handIcon = null;
    private Drawable tapIcon= null;
    private Rect viewRect = null;
    private Rect imageRect = null;
    private Paint previewPaint = null;
    /**
     * Maps the 1024 by 1284 design coordinates used by draw onto the view; it is rebuilt in
     * onLayout and reused every frame.
     */
    private Matrix transformMatrix;
    private BinaryTransitionHelper<VisibilityState> visibilityTransitionHelper;
    /**
     * The length of a full run, which is the longer of the two keyframe lists, computed at the end
     * of init.
     */
    private long animDuration = 0;
    private boolean isAnimationRunning = false;
    private KeyframeList handKeyList, fadeKeyList, tapAlphaKeyList;
    private AnimationHelper tutorialAnimHelper;

    public JalmeVioDoubleTapTutorialView(Context context) {
        super(context);
        init();
    }

    public JalmeVioDoubleTapTutorialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public JalmeVioDoubleTapTutorialView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /********************************************************
     *   PUBLIC HELPER FUNCTIONS
     ********************************************************/
    public void fadeIn(boolean animate) {
        setVisibility(VISIBLE);
        visibilityTransitionHelper.transitionToState(VisibilityState.Visible, animate ? TUTORIAL_FADE_DURATION : 0);
        // Only the tick runnable calls the transition helper's update, so ticks must run for the
        // fade to advance.
        startUpdateRunnable();
    }

    public void fadeOut(boolean animate) {
        setVisibility(VISIBLE);
        visibilityTransitionHelper.transitionToState(VisibilityState.Invisible, animate ? TUTORIAL_FADE_DURATION : 0);
        startUpdateRunnable();
    }

    /**
     * True while fading in, visible or fading out; only the settled Invisible state counts as
     * hidden.
     */
    public boolean isTutorialVisible() {
        return visibilityTransitionHelper.getTransitionState() != VisibilityState.Invisible;
    }

    public void playTutorial(boolean forceRestart) {
        // A run already in progress is left alone, so a second call neither restarts it nor adds
        // ticks.
        if (!tutorialAnimHelper.isAnimating()) {
            tutorialAnimHelper.startAnimation(animDuration);
            startUpdateRunnable();
        }

        postInvalidate();
    }

    public void stopTutorial() {
        // Rewinds the time that draw samples; the tick chain is not stopped here.
        tutorialAnimHelper.reset();
        postInvalidate();
    }

    /********************************************************
     *   PROTECTED VIEW METHOD OVERRIDES
     ********************************************************/

    @Override
    protected void onVisibilityChanged(View view, int newVisibility) {
        // Only GONE tears the run down; INVISIBLE keeps the run and its ticks going.
        if (newVisibility == GONE) {
            tutorialAnimHelper.reset();
            stopUpdateRunnable();
        }

        super.onVisibilityChanged(view, newVisibility);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Dropping pending posts keeps the handler from invalidating a view that has left its
        // window.
        tutorialAnimHelper.reset();
        stopUpdateRunnable();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        // The view takes the letterbox fit of the 1024 by 1284 artwork inside the offered size,
        // whatever the spec modes are.
        Point renderSize = PictureDecoder.getSize(1024, 1284, maxWidth, maxHeight, PictureDecoder.FitMode.FitLetterbox);

        int newWidth = renderSize.x;
        int newHeight = renderSize.y;



        setMeasuredDimension(newWidth, newHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            int width = right - left;
            int height = bottom - top;
            viewRect.set(0, 0, getWidth(), getHeight());

            float scale = PictureDecoder.getScale(1024, 1284, getWidth(), getHeight(), PictureDecoder.FitMode.FitLetterbox);
            Point viewSize = PictureDecoder.getSize(1024, 1284, getWidth(), getHeight(), PictureDecoder.FitMode.FitLetterbox);

            // These offsets centre the fitted size; for example, a 700 px wide view with a 600 px
            // fit gives a 50 px left offset.
            float leftOffset = (width - viewSize.x) / 2;
            float topOffset = (height - viewSize.y) / 2;
            viewRect.set((int)leftOffset, (int)topOffset, (int)(viewSize.x + leftOffset), (int)(viewSize.y + topOffset));

            // Reset first, because the post calls below compose onto whatever the matrix already
            // holds.
            transformMatrix.reset();

            transformMatrix.postTranslate((width - viewSize.x) / 2, (height - viewSize.y) / 2);
            transformMatrix.postScale(scale, scale);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // While Invisible nothing is drawn at all, not even the children or the background from
        // super.draw.
        if (visibilityTransitionHelper.getTransitionState() != VisibilityState.Invisible) {
            // The layer alpha is one minus the helper's ratio, scaled to 0..255; a ratio of 0.25
            // gives (int)(255 * 0.75) = 191.
            float fadeAnimAlpha = 1.0f - visibilityTransitionHelper.getTransitionRatio();
            if (visibilityTransitionHelper.getTransitionState() != VisibilityState.Visible) {
                // The fading states draw into an offscreen layer, so the backdrop, hand and splash
                // fade together when restore composites it.
                canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), (int)(255 * fadeAnimAlpha), Canvas.MATRIX_SAVE_FLAG);
            } else {
                canvas.save(Canvas.MATRIX_SAVE_FLAG);
            }

            canvas.concat(transformMatrix);

            // Both lists are sampled at the same time, so the hand and the splash stay in step.
            long animTime = tutorialAnimHelper.getAnimationTime();
            float handKeyVal = handKeyList.getValue(animTime);
            float tapKeyVal = tapAlphaKeyList.getValue(animTime);

            int imgWidth = 1024, imgHeight = 1284;
            background.setBounds(0, 0, imgWidth, imgHeight);
            background.draw(canvas);

            int imgLeft = ((imgWidth - handIcon.getIntrinsicWidth()) / 2) + 25;
            int imgTop = ((imgHeight - handIcon.getIntrinsicHeight()) / 2) + 100;
            // Only the top edge follows the key: top is imgTop + h - h * handKeyVal and the bottom
            // stays fixed, so for a 200 unit icon a key of 0.9 drops the top by 20 units.
            handIcon.setBounds(imgLeft, (int) ((float)imgTop + (handIcon.getIntrinsicHeight() - (float)handIcon.getIntrinsicHeight() * handKeyVal)), imgLeft + handIcon.getIntrinsicWidth(), imgTop + handIcon.getIntrinsicHeight());
            handIcon.draw(canvas);

            // The splash is skipped while its key is 0; otherwise it is centred 80 units above the
            // middle, with alpha 255 times the key.
            if (tapKeyVal > 0) {
                imgLeft = ((imgWidth - tapIcon.getIntrinsicWidth()) / 2);
                imgTop = ((imgHeight - tapIcon.getIntrinsicHeight()) / 2) - 80;
                tapIcon.setBounds(imgLeft, imgTop, imgLeft + tapIcon.getIntrinsicWidth(), imgTop + tapIcon.getIntrinsicHeight());
                tapIcon.setAlpha((int)(255 * tapKeyVal));
                tapIcon.draw(canvas);
            }

            // Pops the save or layer from above, so the matrix does not apply to super.draw.
            canvas.restore();

            super.draw(canvas);
        }
    }

    /********************************************************
     *   IMPLEMENTATION HELPERS
     ********************************************************/
    private void startUpdateRunnable() {
        // The first tick runs synchronously; the flag also makes the nested call from fadeOut
        // inside a tick a no-op.
        if (!isAnimationRunning) {
            isAnimationRunning = true;
            animationUpdateRunnable.run();
        }
    }

    private void stopUpdateRunnable() {
        if (isAnimationRunning) {
            isAnimationRunning = false;
            // Removes any pending tick so the chain ends here.
            handler.removeCallbacks(animationUpdateRunnable);
        }
    }

    /********************************************************
     *   VIEW INITIALIZATION/CONSTRUCTION HELPERS
     ********************************************************/

    private void init() {
        tutorialAnimHelper = new AnimationHelper(1000 / 30, false);
        tutorialAnimHelper.reset();

        handler = new Handler();
        animationUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                // Invalidating on every tick, including the last, lets the final state be drawn.
                invalidate();
                boolean continueUpdates = tutorialAnimHelper.update();

                // Both helpers are advanced once per tick, and the chain continues if either still
                // reports work.
                if (visibilityTransitionHelper.update() || continueUpdates) {
                    continueUpdates = true;
                }

                // A finished run makes the overlay fade itself out; the fade keeps the chain alive
                // through the helper's update.
                if (tutorialAnimHelper.isFinished()) {
                    fadeOut(true);
                }

                if (continueUpdates) {
                    // Removing before posting keeps one pending tick; 1000 / 30 is 33 ms in
                    // integer maths, about 30 frames a second.
                    handler.removeCallbacks(this);
                    handler.postDelayed(this, 1000 / 30);
                } else {
                    // Clearing the flag lets the next start call run the chain again.
                    isAnimationRunning = false;
                }
            }
        };

        background = getResources().getDrawable(R.drawable.taptap_background);
        handIcon = getResources().getDrawable(R.drawable.taptap_handfinger);
        tapIcon = getResources().getDrawable(R.drawable.taptap_splash);

        transformMatrix = new Matrix();

        visibilityTransitionHelper = new BinaryTransitionHelper<VisibilityState>(
                VisibilityState.Visible, VisibilityState.Invisible,
                VisibilityState.FadingOut, VisibilityState.FadingIn);
        viewRect = new Rect();
        imageRect = new Rect();
        previewPaint = new Paint();
        previewPaint.setAntiAlias(true);
        previewPaint.setFilterBitmap(true);

        // The view starts hidden both as a view and in the fade state, so isTutorialVisible is
        // false until fadeIn.
        setVisibility(GONE);
        visibilityTransitionHelper.transitionToState(VisibilityState.Invisible, 0);

        // A background makes the framework call this view's draw; a FrameLayout without one skips
        // it and only draws the children.
        if (getBackground() == null) {
            setBackgroundColor(Color.TRANSPARENT);
        }

        postInvalidate();

        handKeyList = new KeyframeList();
        tapAlphaKeyList = new KeyframeList();

        // The hand key holds at 1, dips to 0.9 and returns, twice; tapFirst and tapSecond take the
        // list's duration at each dip so the splash can be timed to it.
        handKeyList.addKeyframe(1, 0, KeyframeList.BlendMode.Constant);
        handKeyList.pushKeyframe(1, 300, KeyframeList.BlendMode.Constant);
        handKeyList.pushKeyframe(0.9f, 100, KeyframeList.BlendMode.SpeedUp);
        long tapFirst = handKeyList.getDuration();
        handKeyList.pushKeyframe(1, 100, KeyframeList.BlendMode.SlowDown);
        handKeyList.pushKeyframe(1, 100, KeyframeList.BlendMode.Constant);
        handKeyList.pushKeyframe(0.9f, 100, KeyframeList.BlendMode.SpeedUp);
        long tapSecond = handKeyList.getDuration();
        handKeyList.pushKeyframe(1, 100, KeyframeList.BlendMode.SlowDown);
        handKeyList.pushKeyframe(1, 200, KeyframeList.BlendMode.Constant);

        // The splash alpha is keyed to 1 at each dip time and back to 0 a hundred ms later, with
        // Constant blending throughout.
        tapAlphaKeyList.addKeyframe(0, 0, KeyframeList.BlendMode.Constant);
        tapAlphaKeyList.addKeyframe(1.0f, tapFirst, KeyframeList.BlendMode.Constant);
        tapAlphaKeyList.addKeyframe(0, tapFirst + 100, KeyframeList.BlendMode.Constant);
        tapAlphaKeyList.addKeyframe(1.0f, tapSecond, KeyframeList.BlendMode.Constant);
        tapAlphaKeyList.addKeyframe(0, tapSecond + 100, KeyframeList.BlendMode.Constant);

        animDuration = Math.max(tapAlphaKeyList.getDuration(), handKeyList.getDuration());
    }

    @Override
    public void onFrame(AnimationHelper helper) {
        // This listener callback fades out once the helper has finished and redraws on every
        // frame.
        if (helper.isFinished()) {
            fadeOut(true);
        }

        invalidate();
    }
}
