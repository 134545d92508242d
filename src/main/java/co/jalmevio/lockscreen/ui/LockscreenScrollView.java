/*
 * Stacks its children vertically and scrolls them between a locked position at the top (scroll 0)
 * and an unlocked position at the bottom, where the last screen-height of content shows. A
 * vertical drag that no inner scrollable view can take is intercepted and moves the scroll
 * directly. On release, onDragStopped chooses lock or unlock from the speed or position and starts
 * an animation. No timer drives that animation: onDraw calls updateAnimation, which moves the
 * scroll one step and posts another invalidate until the end is reached, then sets the settled
 * state and notifies the listener.
 */
package co.jalmevio.lockscreen.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.VelocityTrackerCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import co.jalmevio.utils.KWMathUtils;
import co.jalmevio.utils.LayoutUtils;

public class LockscreenScrollView extends FrameLayout {

    /**
     * onLocked and onUnlock fire once a lock or unlock settles, right away for calls without
     * animation; onLockScrolled reports each scroll change with the current position.
     */
    public static interface LockscreenScrollViewListener {
        public void onLocked(LockscreenScrollView view);

        public void onUnlock(LockscreenScrollView view);

        public void onLockScrolled(LockscreenScrollView view, int newValue);
    }

    /**
     * Dragging means a finger owns the scroll; Locking, Unlocking and Demo are animations still
     * running; Locked and Unlocked are settled states that every layout applies again.
     */
    public static enum AnimationState {
        Dragging, Unlocked, Locked, Unlocking, Locking, Demo
    }

    ;

    private static final long BASE_ANIMATION_DURATION = 200;
    private static final long DEMO_ANIMATION_DURATION = 450;
    /**
     * A release slower than the fling threshold locks only while the scroll is within this
     * fraction of the view's height from the top.
     */
    private static final float PEEK_HEIGHT_RATIO = 0.25f;
    /**
     * Peak of the demo bounce, as a fraction of the view's height.
     */
    private static final float DEMO_ANIMATION_HEIGHT_MULTIPLIER = 0.16f;

    private VelocityTracker velocityTracker;
    /**
     * Scroll positions in pixels: minScrollY stays 0 (locked), maxScrollY is set in onLayout
     * (unlocked), and startScrollY and endScrollY bound the running animation. scrollY is a float
     * so that sub-pixel drag steps add up; only its truncated value reaches setScrollY.
     */
    private float minScrollY = 0,
            maxScrollY = 0,
            peekOffset = 0,
            prevTouchY = 0,
            scrollY = 0,
            startScrollY = 0,
            endScrollY = 0;
    private float currentTouchDragLimit;
    private boolean isAnimating = false;
    private long lastAnimationUpdate = 0,
            animationDuration = BASE_ANIMATION_DURATION,
            curAnimationTime = 0;

    private AnimationState curAnimState = AnimationState.Unlocked;

    private int totalChildHeight = 0;

    private LockscreenScrollViewListener listener = null;
    boolean firstLayoutCalled = false;

    public LockscreenScrollView(Context context) {
        super(context);
        init();
    }

    public LockscreenScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LockscreenScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public float getPeekOffset() {
        return peekOffset;
    }

    public void setTemporaryTouchDragLimit(float newLimit) {
        currentTouchDragLimit = newLimit;
    }

    /**
     * Restores the default limit, 10 converted through LayoutUtils.getPixels; this runs whenever a
     * second finger touches down.
     */
    public void resetTemporaryTouchDragLimit() {
        currentTouchDragLimit = LayoutUtils.getPixels(getContext(), 10);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A disabled view handles no touch events, so a drag cut off here is ended and settled by
        // position alone.
        if (!enabled && curAnimState == AnimationState.Dragging) {
            releaseVelocityTracker();
            onDragStopped(0);
        }
    }

    public boolean isUnlocked() {
        // The Unlocking animation already counts as unlocked, so callers see the target state
        // while it runs.
        return curAnimState == AnimationState.Unlocked || curAnimState == AnimationState.Unlocking;
    }

    public boolean isLocked() {
        return curAnimState == AnimationState.Locked || curAnimState == AnimationState.Locking;
    }

    /**
     * Plays a bounce over 450 ms from the current scroll up by 16% of the height and back down to
     * the locked position. A call made while the bounce runs does nothing, and the bounce ends in
     * Locked with onLocked.
     */
    public void playDemoAnim() {
        if (curAnimState != AnimationState.Demo) {
            startScrollY = scrollY;
            endScrollY = minScrollY;
            lastAnimationUpdate = System.currentTimeMillis();
            animationDuration = DEMO_ANIMATION_DURATION;
            curAnimationTime = 0;
            isAnimating = true;
            postInvalidate();
            curAnimState = AnimationState.Demo;
        }
    }

    public void unlock(boolean animated) {
        unlock(animated, BASE_ANIMATION_DURATION);
    }

    /**
     * With animation this only records the start, target and duration and invalidates;
     * updateAnimation moves the scroll and fires onUnlock at the end. Without animation it jumps
     * to maxScrollY and calls onUnlock before returning.
     */
    public void unlock(boolean animated, long duration) {
        if (animated) {
            startScrollY = scrollY;
            endScrollY = maxScrollY;
            lastAnimationUpdate = System.currentTimeMillis();
            animationDuration = duration;
            curAnimationTime = 0;
            isAnimating = true;
            postInvalidate();
            curAnimState = AnimationState.Unlocking;
        } else {
            scrollY = maxScrollY;
            setScrollY((int) scrollY);
            isAnimating = false;
            curAnimState = AnimationState.Unlocked;
            if (listener != null) {
                listener.onUnlock(this);
            }
            postInvalidate();
        }
    }

    public void lock(boolean animated) {
        lock(animated, BASE_ANIMATION_DURATION);
    }

    /**
     * Mirrors unlock, with minScrollY as the target and onLocked as the callback.
     */
    public void lock(boolean animated, long duration) {
        if (animated) {
            startScrollY = scrollY;
            endScrollY = minScrollY;
            lastAnimationUpdate = System.currentTimeMillis();
            animationDuration = duration;
            curAnimationTime = 0;
            isAnimating = true;
            postInvalidate();
            curAnimState = AnimationState.Locking;
        } else {
            scrollY = minScrollY;
            setScrollY((int) scrollY);
            isAnimating = false;
            curAnimState = AnimationState.Locked;
            if (listener != null) {
                listener.onLocked(this);
            }
            postInvalidate();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (!firstLayoutCalled) {
            firstLayoutCalled = true;
        }


        // For example, a 1000 px tall view gets a 250 px peek zone.
        peekOffset = getHeight() * PEEK_HEIGHT_RATIO;

        // Stack the children vertically, one below the other
        totalChildHeight = 0;
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            // Gone children are still placed but take no space, so the next child starts at the
            // same offset.
            child.layout(0, totalChildHeight, child.getMeasuredWidth(), totalChildHeight + child.getMeasuredHeight());
            if (child.getVisibility() != View.GONE) {
                totalChildHeight += child.getMeasuredHeight();
            }
        }

        // The unlocked position shows the bottom of the stack: two 1000 px children in a 1000 px
        // view give maxScrollY 1000. Settled states snap to their end again in case the sizes
        // changed; animations and drags keep their position.
        maxScrollY = totalChildHeight - getMeasuredHeight();
        if (curAnimState == AnimationState.Unlocked) {
            scrollY = maxScrollY;
            setScrollY((int) scrollY);
            isAnimating = false;
        } else if (curAnimState == AnimationState.Locked) {
            scrollY = minScrollY;
            setScrollY((int) scrollY);
            isAnimating = false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The children are measured first, because onLayout reads their measured heights. Every
        // mode then takes the spec's size, so the view always fills what the parent offers.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSizeInside = MeasureSpec.getSize(widthMeasureSpec);
        final int heightModeInside = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSizeInside = MeasureSpec.getSize(heightMeasureSpec);

        int width = 0;
        int height = 0;

        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSizeInside;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            width = widthSize;
        } else {
            width = widthSize;
        }

        if (heightModeInside == MeasureSpec.EXACTLY) {
            height = heightSizeInside;
        } else if (heightModeInside == MeasureSpec.AT_MOST) {
            height = heightSize;
        } else {
            height = heightSize;
        }

        setMeasuredDimension(width, height);
    }

    public void setLockScrollListener(LockscreenScrollViewListener list) {
        listener = list;
    }

    /**
     * This also stops any running animation, so the drag takes over from the current scroll.
     */
    private void startDragging() {
        curAnimState = AnimationState.Dragging;
        isAnimating = false;
    }

    private boolean isDragging() {
        return curAnimState == AnimationState.Dragging;
    }

    float startX = 0, startY = 0;
    boolean isTouchLocked = false;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (isEnabled()) {
            if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                resetTemporaryTouchDragLimit();
                isTouchLocked = true;
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                isTouchLocked = false;
                prevTouchY = event.getY();
                startX = event.getX();
                startY = event.getY();

                // A touch while an animation runs catches the scroll where it is and sends the
                // gesture to onTouchEvent.
                if (isAnimating) {
                    startDragging();
                }
            } else if ((event.getAction() == MotionEvent.ACTION_MOVE) && !(isTouchLocked)) {
                // Take over only vertical drags that no scrollable child can handle
                if (KWMathUtils.getDistance(startX, startY, event.getX(), event.getY()) > currentTouchDragLimit
                        && Math.abs(startY - event.getY()) > Math.abs(startX - event.getX())) {
                    // dy is the finger's travel since touch-down, so canScroll asks whether some
                    // child under the finger can scroll the way the content would move.
                    final boolean canScroll = canScroll(this, false, (int) (event.getY() - startY),
                            (int) event.getX(), (int) event.getY());
                    if (!canScroll) {
                        initVelocityTracker();
                        startDragging();
                    }
                }
            }
            // Returning true makes the framework send the rest of the gesture to onTouchEvent
            // instead of to the children.
            return isDragging();
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled()) {
            initVelocityTracker();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_POINTER_DOWN: {
                    resetTemporaryTouchDragLimit();
                    isTouchLocked = true;
                    break;
                }
                case MotionEvent.ACTION_DOWN: {
                    isTouchLocked = false;
                    prevTouchY = event.getY();
                    startDragging();
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (!(isTouchLocked) && curAnimState == AnimationState.Dragging) {
                        // Moving the finger up by 30 px raises scrollY by 30, toward unlocked;
                        // clamping keeps it between the two ends.
                        scrollY = scrollY + (prevTouchY - event.getY());
                        scrollY = KWMathUtils.clamp(minScrollY, maxScrollY, scrollY);
                        setScrollY((int) scrollY);
                        prevTouchY = event.getY();
                        if (velocityTracker != null) {
                            velocityTracker.addMovement(event);
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    if (curAnimState == AnimationState.Dragging && !isTouchLocked) {
                        initVelocityTracker();
                        final VelocityTracker velocityTracker = this.velocityTracker;
                        // Velocity is in pixels per second, capped at 3000. It is negated so that
                        // a positive speed means scrolling toward maxScrollY, the sign
                        // onDragStopped expects.
                        velocityTracker.computeCurrentVelocity(1000, 3000);
                        float velocityY = VelocityTrackerCompat.getYVelocity(velocityTracker,
                                event.getPointerId(0));
                        float scrollSpeedY = -velocityY;
                        onDragStopped(scrollSpeedY);
                        releaseVelocityTracker();
                    } else {
                        // A touch-locked gesture, or one that was not a drag, still ends by
                        // settling on position alone.
                        onDragStopped(0);
                    }
                    break;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    private void init() {
        if (this.getBackground() == null) {
            // A background lets this ViewGroup run onDraw, which drives the animation; the color's
            // alpha byte is zero, so nothing visible is drawn.
            this.setBackgroundColor(0xffffff);
        }
        minScrollY = 0;
        maxScrollY = 0;
        scrollY = minScrollY;
        setScrollY((int) scrollY);
        // A new view starts locked at the top; onLayout applies this again once sizes are known.
        curAnimState = AnimationState.Locked;
    }

    /**
     * Takes a signed scroll speed in pixels per second, positive toward unlocked; 0 means decide
     * by position only.
     */
    public void onDragStopped(float scrollSpeedY) {
        long deltaY;
        // Slow release: settle to the nearer end; fast fling: follow the fling direction
        if (Math.abs(scrollSpeedY) < 2000.0f) {
            if (scrollY < minScrollY + peekOffset) {
                lock(true);
            } else {
                unlock(true);
            }
        } else {
            if (scrollSpeedY < 0) {
                startScrollY = scrollY;
                endScrollY = minScrollY;
                // The time the fling needs to cover the remaining distance becomes the duration,
                // capped at 200 ms; lock and unlock then set startScrollY and endScrollY again to
                // the same values.
                deltaY = KWMathUtils.calcTimeFromVelocityAndLength(Math.abs(scrollSpeedY), Math.abs(endScrollY
                        - startScrollY));
                if (deltaY > BASE_ANIMATION_DURATION) {
                    deltaY = BASE_ANIMATION_DURATION;
                }
                lock(true, deltaY);
            } else {
                startScrollY = scrollY;
                endScrollY = maxScrollY;
                deltaY = KWMathUtils.calcTimeFromVelocityAndLength(Math.abs(scrollSpeedY), Math.abs(endScrollY
                        - startScrollY));
                if (deltaY > BASE_ANIMATION_DURATION) {
                    deltaY = BASE_ANIMATION_DURATION;
                }
                unlock(true, deltaY);
            }
        }
    }

    private void updateAnimation() {
        if (isAnimating) {
            final long curUpdateTime = System.currentTimeMillis();
            // Elapsed time adds up frame by frame from wall-clock gaps, so a late frame moves the
            // animation further.
            final long updateDiff = curUpdateTime - lastAnimationUpdate;
            curAnimationTime = curAnimationTime + updateDiff;
            // KWMathUtils.getLongRatio maps the elapsed time within 0..animationDuration to a
            // progress ratio; reaching 1 ends the animation.
            float ratio = KWMathUtils.getLongRatio(0, animationDuration, curAnimationTime);
            if (curAnimState == AnimationState.Unlocking || curAnimState == AnimationState.Locking) {
                ratio = KWMathUtils.slowDown(ratio);
                if (ratio >= 1.0f) {
                    ratio = 1.0f;
                    isAnimating = false;
                }
                scrollY = KWMathUtils.blend(startScrollY, endScrollY, ratio);
                scrollY = KWMathUtils.clamp(minScrollY, maxScrollY, scrollY);
                setScrollY((int) scrollY);
                lastAnimationUpdate = curUpdateTime;
                if (!isAnimating) {
                    if (curAnimState == AnimationState.Unlocking) {
                        curAnimState = AnimationState.Unlocked;
                        if (listener != null) {
                            listener.onUnlock(this);
                        }
                    } else {
                        curAnimState = AnimationState.Locked;
                        if (listener != null) {
                            listener.onLocked(this);
                        }
                    }

                }
            } else if (curAnimState == AnimationState.Demo) {
                // First half moves up to the peak, second half comes back down
                final float topScrollY = startScrollY + getHeight() * DEMO_ANIMATION_HEIGHT_MULTIPLIER;
                // topScrollY is fixed from the start position: from scroll 0 in a 1000 px view the
                // bounce peaks at 160, and the clamp below keeps it within maxScrollY.
                if (ratio >= 1.0f) {
                    ratio = 1.0f;
                    isAnimating = false;
                }
                if (ratio < 0.5f) {
                    ratio = ratio * 2.0f;
                    ratio = KWMathUtils.slowDown(ratio);
                    scrollY = KWMathUtils.blend(startScrollY, topScrollY, ratio);
                } else if (ratio > 0.5f) {
                    ratio = (ratio - 0.5f) * 2.0f;
                    ratio = KWMathUtils.speedUp(ratio);
                    scrollY = KWMathUtils.blend(topScrollY, endScrollY, ratio);
                }
                scrollY = KWMathUtils.clamp(minScrollY, maxScrollY, scrollY);
                setScrollY((int) scrollY);
                lastAnimationUpdate = curUpdateTime;
                if (!isAnimating) {
                    curAnimState = AnimationState.Locked;
                    if (listener != null) {
                        listener.onLocked(this);
                    }
                }
            }
            // Each step asks for another frame; the frame after the last step finds isAnimating
            // false and stops.
            postInvalidate();
        } else {
            isAnimating = false;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps the stored position within the range known at this point; onLayout then works out
        // maxScrollY again.
        scrollY = KWMathUtils.clamp(minScrollY, maxScrollY, scrollY);
        setScrollY((int) scrollY);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (listener != null) {
            // Reports the float position truncated to int; setScrollY triggers this only when the
            // pixel value changes.
            listener.onLockScrolled(this, (int) scrollY);
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        updateAnimation();
        super.onDraw(canvas);
    }

    private void initVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
    }

    private void releaseVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    @Override
    public boolean canScrollVertically(int direction) {
        // A negative direction asks about scrolling toward the top, which is possible while
        // scrollY is above minScrollY.
        if ((direction < 0 && scrollY > minScrollY) || (direction > 0 && scrollY < maxScrollY)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Searches children from the topmost drawn (last index) down, translating the touch point into
     * each child's coordinates, and returns true if any view under the point can scroll against
     * dy: a downward drag (dy > 0) asks canScrollVertically(-1). The root call passes checkV
     * false, so this view itself is never asked.
     */
    protected boolean canScroll(View v, boolean checkV, int dy, int x, int y) {
        if (v instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) v;
            final int scrollX = v.getScrollX();
            final int scrollY = v.getScrollY();
            final int count = group.getChildCount();
            for (int i = count - 1; i >= 0; i--) {
                final View child = group.getChildAt(i);
                if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight()
                        && y + scrollY >= child.getTop() && y + scrollY < child.getBottom()
                        && canScroll(child, true, dy, x + scrollX - child.getLeft(), y + scrollY - child.getTop())) {
                    return true;
                }
            }
        }
        return checkV && v.canScrollVertically(-dy);
    }
}
