/*
 * Turns horizontal drags into paged scrolling over a virtual position, curScrollX, without moving
 * its own content. Every position change goes through setScroll, which reports the leftmost screen
 * and fraction to the OnScreenSwitchListener. onInterceptTouchEvent decides whether to take a
 * gesture from the children. onTouchEvent follows the drag and, on release, either flings or
 * snaps. OverScroller animates the move; computeScroll feeds each frame back through setScroll
 * and, when the animation ends, commits mNextScreen to mCurrentScreen and fires onScreenSwitched.
 * Screen indexes are clamped to the count given by setScreenCount, and the page width comes from
 * onMeasure.
 */
package co.jalmevio.utils.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import co.jalmevio.utils.ImprovedVelocityTracker;
import co.jalmevio.utils.KWMathUtils;
import co.jalmevio.utils.LayoutUtils;

public class JalmeVioPagerTouchDetector extends FrameLayout {

    private static final String TAG = "JalmeVioPagerTouchDetector";

    /**
     * Snap duration for one full screen width; snapToScreen scales it by the distance left to
     * travel.
     */
    private static final int ANIMATION_SCREEN_SET_DURATION_MILLIS = 500;

    public interface OnScreenSwitchListener {
        /*
         * screen is the leftmost visible screen,
         * scroll is the fraction of scrolling between that page and the next; 0 to 1.
         */
        void onScroll(int screen, float scroll, JalmeVioPagerTouchDetector pager);
        /**
         * Fired when a screen is committed: when an animation ends in computeScroll, at once for a
         * non-smooth scrollToScreen, and when scrollToScreen targets the current screen.
         */
        void onScreenSwitched(int screen);
    }

    /**
     * Marks that no snap target is pending; computeScroll only commits a screen while mNextScreen
     * holds a real index.
     */
    private static final int INVALID_SCREEN = -1;
    private static final int VELOCITY_UNIT_PIXELS_PER_SECOND = 1000;
    /**
     * Minimum release speed for a fling; it is converted to pixels in init, and slower releases
     * snap instead.
     */
    private static final int SNAP_VELOCITY_DIP_PER_SECOND = 10;

    // Divisors of the screen width giving the drag distance needed to switch to the neighbouring screen
    private static final int FRACTION_OF_SCREEN_WIDTH_FOR_SWIPE = 4;
    private static final int FRACTION_OF_WIDE_SCREEN_WIDTH_FOR_SWIPE = 10;

    public static final int TOUCH_STATE_REST = 0;
    public static final int TOUCH_STATE_HORIZONTAL_SCROLLING = +1;
    public static final int TOUCH_STATE_VERTICAL_SCROLLING = -1;

    /**
     * Overscroll distance passed to OverScroller.fling; 0 keeps a fling inside its bounds.
     */
    public int MAX_OVERSCROLL_X = 0;
    /**
     * A fling slower than this, in dip per second, is raised to it in fling().
     */
    public float MIN_SWIPE_DIP_SPEED_CLAMP = 4000;

    /**
     * Lets the first onMeasure place the scroll on mCurrentScreen without animating.
     */
    private boolean mFirstLayout = true;

    private int mCurrentScreen;
    /**
     * Target screen of the running snap or fling. computeScroll commits it and then resets it to
     * INVALID_SCREEN.
     */
    private int mNextScreen = INVALID_SCREEN;
    /**
     * With a count of 0, every clamp gives max(0, -1) = 0.
     */
    private int mScreenCount;

    private OverScroller mScroller;

    private ImprovedVelocityTracker mImprovedVelocityTracker;

    private float mLastMotionX;
    private float mLastMotionY;

    private int mDensityAdjustedSnapVelocity;
    private float mDensityAdjustedVelocityClampMin;
    /**
     * Base drag threshold, passed through LayoutUtils.getPixels on each reset.
     */
    private int mTouchSlop = 10;
    /**
     * Drag threshold in pixels for both axes. It is reset on every ACTION_DOWN, so a temporary
     * limit lasts only until the next gesture.
     */
    private float currentTouchDragLimit;

    private int mMaximumVelocity;
    private int mTouchState = TOUCH_STATE_REST;
    private OnScreenSwitchListener mOnScreenSwitchListener;
    /**
     * Width from the previous measure, used to spot a width change during an animation.
     */
    private int mLastSeenLayoutWidth = -1;

    private int screenWidth = 0;
    /**
     * Virtual scroll position; it only changes through setScroll.
     */
    private float curScrollX = 0;

    /**
     * Set when a child under the finger can scroll in the drag direction. The rest of that gesture
     * is then ignored until the next ACTION_DOWN.
     */
    private boolean mIgnoreCurrentTouch = false;

    public JalmeVioPagerTouchDetector (Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setScreenCount(int _screenCount) {
        mScreenCount = _screenCount;
    }

    /**
     * Pixel threshold that holds until the next ACTION_DOWN resets it.
     */
    public void setTemporaryTouchDragLimit(float limit) {
        currentTouchDragLimit = limit;
    }

    public void resetTemporaryTouchDragLimit() {
        currentTouchDragLimit = LayoutUtils.getPixels(getContext(), mTouchSlop);
    }

    private void init() {
        mScroller = new OverScroller(getContext());
        // Very low friction lets flings travel far; the bounds set in fling() stop them at the
        // neighbouring screen.
        mScroller.setFriction(0.0001f); // Smooth Scrolling
        final DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        // Example: density 3 gives 30 px/s.
        mDensityAdjustedSnapVelocity = (int) (metrics.density * SNAP_VELOCITY_DIP_PER_SECOND);
        // Example: 4000 dip/s at density 3 gives 12000 px/s.
        mDensityAdjustedVelocityClampMin = metrics.density * MIN_SWIPE_DIP_SPEED_CLAMP;
        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    @Override
    protected void onMeasure(int widthSpecification, int heightSpecification) {
        super.onMeasure(widthSpecification, heightSpecification);
        // The page width is the spec size whatever the mode.
        final int screenWidth = MeasureSpec.getSize(widthSpecification);
        final int screenWidthMode = MeasureSpec.getMode(widthSpecification);
        this.screenWidth = screenWidth;
        if (mFirstLayout) {
            mNextScreen = INVALID_SCREEN;

            // The first measure jumps straight to the start of the current screen.
            setScroll((mCurrentScreen) * screenWidth);
            mFirstLayout = false;
        } else if (!mScroller.isFinished()) {
            // Jump straight to the target screen if the width changed while snapping
            if (screenWidth != mLastSeenLayoutWidth) {
                // The target is the clamped current screen; a zero-duration scroll makes the next
                // computeScroll land on it.
                mNextScreen = Math.max(0, Math.min(getCurrentScreen(), mScreenCount - 1));
                final float scrollToX = mNextScreen * screenWidth;
                final float xd = scrollToX - curScrollX;
                mScroller.startScroll((int) curScrollX, 0, (int) xd, 0, 0);
            }
        } else {
            // The target equals mCurrentScreen, so scrollToScreen only reports onScreenSwitched
            // again and leaves curScrollX as it is.
            scrollToScreen(mCurrentScreen, false);
        }
        mLastSeenLayoutWidth = screenWidth;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // A new gesture clears the ignore flag before anything else is checked.
            mIgnoreCurrentTouch = false;
        }
        boolean result = false;
        if (!mIgnoreCurrentTouch) {
            final int action = ev.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    resetTemporaryTouchDragLimit();
                    mLastMotionY = ev.getY();
                    mLastMotionX = ev.getX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    final int xDiff = (int) Math.abs(ev.getX() - mLastMotionX);
                    final boolean xMoved = xDiff > currentTouchDragLimit;
                    final int dx = (int) (ev.getX() - mLastMotionX);
                    // Horizontal scrolling is claimed only when no child under the finger can
                    // scroll by dx. mLastMotionX is reset so onTouchEvent follows from this point.
                    if (xMoved && !canScroll(this, false, dx, (int) ev.getX(), (int) ev.getY())) {
                        mTouchState = TOUCH_STATE_HORIZONTAL_SCROLLING;
                        mLastMotionX = ev.getX();
                    }

                    final int yDiff = (int) Math.abs(ev.getY() - mLastMotionY);
                    final boolean yMoved = yDiff > currentTouchDragLimit;
                    // Vertical movement past the threshold sets the vertical state, even when the
                    // horizontal check also passed.
                    if (yMoved) {
                        mTouchState = TOUCH_STATE_VERTICAL_SCROLLING;
                    }

                    if (!canScroll(this, false, dx, (int) ev.getX(), (int) ev.getY())) {
                        // Example: xDiff 20, yDiff 25 gives 30 > 25, so the gesture is intercepted
                        // if 20 is past the drag limit.
                        if (Math.abs(xDiff * 1.5f) > Math.abs(yDiff) && xMoved) {
                            result = true;
                        }
                    } else {
                        // A scrollable child wins the whole gesture.
                        mIgnoreCurrentTouch = true;
                    }

                    break;
                case MotionEvent.ACTION_UP:
                    mTouchState = TOUCH_STATE_REST;
                    break;
            }
        }

        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = true;
        if (isEnabled() && !mIgnoreCurrentTouch) {
            if (mImprovedVelocityTracker == null) {
                // The tracker is obtained lazily and released after a horizontal ACTION_UP.
                mImprovedVelocityTracker = ImprovedVelocityTracker.obtain();
            }
            mImprovedVelocityTracker.addMovement(ev);

            final int action = ev.getAction();
            final float x = ev.getX();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    resetTemporaryTouchDragLimit();
                    mLastMotionX = x;
                    if (mScroller.isFinished()) {
                        mScroller.forceFinished(true);
                        mTouchState = TOUCH_STATE_REST;
                    } else {
                        mScroller.forceFinished(true);
                        mTouchState = TOUCH_STATE_HORIZONTAL_SCROLLING;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    final int xDiff = (int) Math.abs(x - mLastMotionX);

                    final boolean xMoved = xDiff > currentTouchDragLimit;
                    if (xMoved) {
                        mTouchState = TOUCH_STATE_HORIZONTAL_SCROLLING;
                    }
                    if (mTouchState == TOUCH_STATE_HORIZONTAL_SCROLLING) {
                        // Scroll to follow the motion event
                        final int deltaX = (int) (mLastMotionX - x);
                        mLastMotionX = x;
                        final float oldX = curScrollX;
                        // A negative deltaX means the finger moved right, toward lower screens.
                        if (deltaX < 0) {
                            if (oldX > 0) {
                                mNextScreen = INVALID_SCREEN;
                                // Clamped at 0: oldX 30 and deltaX -50 add only -30.
                                setScroll(curScrollX += Math.max(-oldX, deltaX));
                            }
                        } else if (deltaX > 0) {
                            // Room left before the last screen's start. Example: width 1000, 3
                            // screens, oldX 1500 gives 3000 - 1500 - 1000 = 500.
                            final float availableToScroll = screenWidth * mScreenCount - oldX - screenWidth;

                            if (availableToScroll > 0) {
                                mNextScreen = INVALID_SCREEN;
                                setScroll(curScrollX += Math.min(availableToScroll, deltaX));
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (mTouchState == TOUCH_STATE_HORIZONTAL_SCROLLING) {
                        final ImprovedVelocityTracker velocityTracker = mImprovedVelocityTracker;
                        // Velocity in px/s, capped at the system maximum fling velocity.
                        velocityTracker.computeCurrentVelocity(VELOCITY_UNIT_PIXELS_PER_SECOND, mMaximumVelocity);
                        final int velocityX = (int) velocityTracker.getXVelocity();

                        // Release speeds above the snap velocity fling in their direction; slower
                        // ones snap to the nearest screen.
                        if (velocityX > mDensityAdjustedSnapVelocity) {
                            fling(velocityX);
                        } else if (velocityX < -mDensityAdjustedSnapVelocity) {
                            fling(velocityX);
                        } else {
                            snapToDestination();
                        }

                        if (mImprovedVelocityTracker != null) {
                            mImprovedVelocityTracker.recycle();
                            mImprovedVelocityTracker = null;
                        }
                    }
                    mTouchState = TOUCH_STATE_REST;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (mTouchState == TOUCH_STATE_HORIZONTAL_SCROLLING) {
                        // A cancelled drag snaps instead of flinging, since no release velocity is
                        // used.
                        snapToDestination();
                    }
                    mTouchState = TOUCH_STATE_REST;
                    break;
            }
        } else {
            // When disabled or ignoring, the event isn't consumed and the tracker reference is
            // dropped.
            result = false;
            mImprovedVelocityTracker = null;
            mTouchState = TOUCH_STATE_REST;
        }
        return result;
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            // Each animation frame goes through setScroll, so the listener follows the motion.
            setScroll(mScroller.getCurrX());
        } else if (mNextScreen != INVALID_SCREEN) {
            // Runs once the scroller has finished; the target is clamped again before it is
            // committed.
            mCurrentScreen = Math.max(0, Math.min(mNextScreen, mScreenCount - 1));
            if (mOnScreenSwitchListener != null) {
                mOnScreenSwitchListener.onScreenSwitched(mCurrentScreen);
            }
            mNextScreen = INVALID_SCREEN;
        }
    }

    public int getCurrentScreen() {
        return mCurrentScreen;
    }

    public int getScreenNumber() {
        return mScreenCount;
    }

    public void scrollToScreen(int whichScreen, boolean smoothScroll) {
        if (mCurrentScreen == whichScreen) {
            if (mOnScreenSwitchListener != null && mCurrentScreen >= 0) {
                mOnScreenSwitchListener.onScreenSwitched(mCurrentScreen);
            }
            return;
        }
        // mCurrentScreen is set at once, before any animation. A smooth scroll takes a fixed 500
        // ms; otherwise the position jumps.
        mCurrentScreen = Math.max(0, Math.min(whichScreen, mScreenCount - 1));

        if (smoothScroll) {
            snapToScreen(whichScreen, ANIMATION_SCREEN_SET_DURATION_MILLIS);
        } else {
            mScroller.forceFinished(true);
            mNextScreen = INVALID_SCREEN;
            setScroll(screenWidth * whichScreen);
            if (mOnScreenSwitchListener != null) {
                mOnScreenSwitchListener.onScreenSwitched(mCurrentScreen);
            }
        }
    }

    /**
     * Positions from outside and cancels any animation and pending target; mCurrentScreen is
     * unchanged. Example: screen 1, fraction 0.25, width 1000 gives 1250.
     */
    public void setScreenScroll(int screen, float scrollOffsetFraction) {
        mNextScreen = INVALID_SCREEN;
        mScroller.forceFinished(true);
        setScroll(screenWidth * screen + screenWidth * scrollOffsetFraction);
    }

    public void setOnScreenSwitchListener(OnScreenSwitchListener onScreenSwitchListener) {
        mOnScreenSwitchListener = onScreenSwitchListener;
    }

    /**
     * Snaps to the screen we think the user wants (the current screen for very small movements; the next/prev screen for bigger movements).
     */
    private void snapToDestination() {
        final float scrollX = curScrollX;
        final int screenWidth = this.screenWidth;
        final int whichScreen = mCurrentScreen;
        // Signed offset from the current screen's start; it is positive when dragged toward the
        // next screen.
        final float deltaX = scrollX - (screenWidth * mCurrentScreen);

        // A landscape page wider than 800 px needs a tenth of its width; otherwise a quarter is
        // needed. Integer division: 1000 wide by 600 high gives 100; 1000 by 1600 gives 250.
        final boolean useWideStyle = (screenWidth > getHeight()) && screenWidth > 800;
        float swipeMainBoundX;
        if (useWideStyle) {
            swipeMainBoundX = screenWidth / FRACTION_OF_WIDE_SCREEN_WIDTH_FOR_SWIPE;
        } else {
            swipeMainBoundX = screenWidth / FRACTION_OF_SCREEN_WIDTH_FOR_SWIPE;
        }

        // Example: portrait, width 1000, screen 2, scrollX 1700 gives deltaX -300; 250 < 300, so
        // it snaps to screen 1.
        if (deltaX < 0 && mCurrentScreen != 0 && swipeMainBoundX < -deltaX) {
            snapToScreen(whichScreen - 1);
        } else if (deltaX > 0 && mCurrentScreen + 1 != mScreenCount && swipeMainBoundX < deltaX) {
            snapToScreen(whichScreen + 1);
        } else {
            snapToScreen(whichScreen);
        }
    }

    /**
     * Snap to whichever screen was passed in (no snapping logic)
     */
    private void snapToScreen(int whichScreen) {
        snapToScreen(whichScreen, -1);
    }

    /**
     * Snap to whichever screen was passed in (no snapping logic)
     */
    private void snapToScreen(int whichScreen, int forceDuration) {
        // The target is clamped into 0 .. mScreenCount - 1.
        mNextScreen = Math.max(0, (Math.min(whichScreen, mScreenCount - 1)));
        final int newX = mNextScreen * screenWidth;
        final float delta = newX - curScrollX;
        if (forceDuration < 0) {
            // The duration is proportional to distance: 250 px of a 1000 px screen gives 125 ms.
            mScroller.startScroll((int) curScrollX, 0, (int) delta, 0, (int) (Math.abs(delta) / screenWidth * ANIMATION_SCREEN_SET_DURATION_MILLIS));
        } else {
            mScroller.startScroll((int) curScrollX, 0, (int) delta, 0, forceDuration);
        }
        // invalidate leads to a draw, which calls computeScroll to advance the animation.
        invalidate();
    }

    private void setScroll(float val) {
        curScrollX = val;
        if (mOnScreenSwitchListener != null) {
            if (screenWidth > 0) {
                // Example: val 1250 and width 1000 give leftScreen 1, with the ratio taken over
                // the range 1000 to 2000.
                final int leftScreen = (int)(val / screenWidth);
                final float scrollRatio = KWMathUtils.getFloatRatio(leftScreen * screenWidth, (leftScreen + 1) * screenWidth, val);
                mOnScreenSwitchListener.onScroll(leftScreen, scrollRatio, this);
            } else {
                // Before the first measure, the current screen is reported with a 0 fraction.
                mOnScreenSwitchListener.onScroll(mCurrentScreen, 0, this);
            }
        }
        invalidate();
    }

    private void fling(float val) {
        // A positive velocity (finger moving right) targets the previous screen, and a negative
        // one the next. Speed is raised to at least the clamp minimum. The fling bounds span only
        // the current and target screen starts, so it stops at the neighbour.
        int whichScreen = mCurrentScreen;
        if (val > 0) {
            if (val < mDensityAdjustedVelocityClampMin) {
                val = mDensityAdjustedVelocityClampMin;
            }
            whichScreen = mCurrentScreen - 1;
        } else if (val < 0) {
            if (val > -mDensityAdjustedVelocityClampMin) {
                val = -mDensityAdjustedVelocityClampMin;
            }
            whichScreen = mCurrentScreen + 1;
        }
        mNextScreen = Math.max(0, Math.min(whichScreen, mScreenCount - 1));
        int minX = mCurrentScreen * screenWidth;
        int maxX = mCurrentScreen * screenWidth;

        if (mNextScreen < mCurrentScreen) {
            minX = mNextScreen * screenWidth;
        } else if (mNextScreen > mCurrentScreen) {
            maxX = mNextScreen * screenWidth;
        }

        // Negated because scroll x grows as the finger moves left.
        mScroller.fling((int) curScrollX, 0, (int) (-val), 0, minX, maxX, 0, 0, MAX_OVERSCROLL_X, 0);
        invalidate();
    }

    @SuppressWarnings("UnusedDeclaration")
    public int getTouchState() {
        return mTouchState;
    }

    @Override
    public boolean canScrollHorizontally (int idx) {
        // Reports that it can scroll horizontally in both directions, whatever its position.
        return true;
    }

    /**
     * Hit-tests children from topmost down, turning x and y into each child's coordinates plus the
     * parent's scroll. It returns true when any descendant under the point can scroll against dx.
     * The root is passed checkV false, so the pager itself isn't counted.
     */
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup)v;
            final int scrollX = v.getScrollX();
            final int scrollY = v.getScrollY();
            final int count = group.getChildCount();
            // Count backwards - let topmost views consume scroll distance first.
            for (int i = count - 1; i >= 0; i--) {
                final View child = group.getChildAt(i);
                if (child.getVisibility() == View.GONE) continue;
                if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight() &&
                        y + scrollY >= child.getTop() && y + scrollY < child.getBottom() &&
                        canScroll(child, true, dx, x + scrollX - child.getLeft(),
                                y + scrollY - child.getTop())) {
                    return true;
                }
            }
        }
        // dx > 0 means the finger moved right, which needs content able to scroll left, so -dx is
        // checked.
        return checkV && v.canScrollHorizontally(-dx);
    }
}
