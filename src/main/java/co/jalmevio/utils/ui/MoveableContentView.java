package co.jalmevio.utils.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import co.jalmevio.utils.KWMathUtils;

/**
 * The goal of this RelativeLayout is to hold a single child within
 * and let you scroll and drag it over the bounding box.
 */
public class MoveableContentView extends RelativeLayout {
    //==============================================================================================
    // Interfaces
    //==============================================================================================
    public interface MoveableContentViewListener {
        public void onMoveStarted(MoveableContentView view);

        public void onMoveFinished(MoveableContentView view);

        /**
         * marginFlags is a bitmask of the MARGIN_TOUCHING_* constants; they are powers of two, so
         * several edges can be set at once, e.g. LEFT | TOP = 5. Sent on every check, even when
         * the flags are unchanged.
         */
        public void onDetectionMarginsUpdate(MoveableContentView view, int marginFlags);
    }

    //==============================================================================================
    // Constants
    //==============================================================================================
    public final static int MARGIN_TOUCHING_LEFT = 1;
    public final static int MARGIN_TOUCHING_RIGHT = 2;
    public final static int MARGIN_TOUCHING_TOP = 4;
    public final static int MARGIN_TOUCHING_BOTTOM = 8;

    /**
     * updateAnimation reposts every 16 ms, so 120 ms is about 8 frames.
     */
    private final static long ANIMATION_DURATION_MS = 120;
    /**
     * The threshold is 5% of the width, set in onLayout. A 1080 px wide view needs 54 px of travel
     * before a drag starts.
     */
    private final static float WIDTH_FRACTION_TO_MOVE = 0.05f;

    //==============================================================================================
    // Attributes
    //==============================================================================================
    private View draggingDetectorView;      // The view that detects dragging is optional.
    private View boundingView;              // The bounding view.
    private boolean isDragging = false;    // Is the user touching the screen with a finger?
    private boolean hasEventCoords = false;// The event coordinates have been found.
    private float startX = 0;               // The starting X on scroller coords when dragging.
    private float startY = 0;               // The starting Y on scroller coords when dragging.
    private float startScrollX = 0;         // The scroller X when dragging, used as reference.
    private float startScrollY = 0;         // The scroller Y when dragging, used as reference.
    private float leftMargin = 0;           // The minimum drag that must exist at the left of the bounding view.
    private float rightMargin = 0;           // The minimum drag that must exist at the right of the bounding view.
    private float topMargin = 0;           // The minimum drag that must exist at the top of the bounding view.
    private float bottomMargin= 0;           // The minimum drag that must exist at the bottom of the bounding view.
    private float animOldX;
    private float animOldY;
    private Runnable updateAnimationRunnable;
    private long animationTime;
    private boolean isPlayingAnimation = false;

    private boolean canMoveOverChild = true;
    private float distanceToStartMovement = 0;

    private int storedWidthMeasureSpec = 0;
    private int storedHeightMeasureSpec = 0;

    private MoveableContentViewListener listener;

    private Rect detectionMargins = new Rect();
    private int marginFlags = 0;

    private long lastUpdate = 0;

    //==============================================================================================
    // Constructors
    //==============================================================================================
    public MoveableContentView(Context context) {
        super(context);
        init();
    }

    public MoveableContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MoveableContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    //==============================================================================================
    // Getters & Setters
    //==============================================================================================
    /**
     * Sets the margins of a detection rectangle around the bounding view.
     * The detection rectangle starts as the bounding rectangle and its borders are
     * extended by the given margins.
     * It serves to trigger MARGIN_TOUCHING flags when touched for MoveableContentViewListeners.
     *
     * The purpose of this call is to detect when the bounding rectangle is touching a margin,
     * like for example a top menu hiding it.
     *
     * @param left      the margin on the left
     * @param top       the margin on the top
     * @param right     the margin on the right
     * @param bottom    the margin on the bottom
     */
    public void setDetectionMargins(int left, int top, int right, int bottom) {
        detectionMargins.set(left, top, right, bottom);
        // The new layout reruns onLayout, which recomputes the margin flags with these margins.
        requestLayout();
    }

    /**
     * Sets how much margin around the edges you can drag the content.
     */
    public void setDraggingMargins(float leftMargin, float rightMargin, float topMargin,float bottomMargin) {
        // Existing scroll is not clamped again here. The margins take effect on the next moveTo.
        this.leftMargin = leftMargin;
        this.rightMargin = rightMargin;
        this.topMargin = topMargin;
        this.bottomMargin = bottomMargin;
    }

    public void setListener(MoveableContentViewListener listener) {
        this.listener = listener;
    }

    //==============================================================================================
    // Public Methods
    //==============================================================================================
    /**
     * Resets the position and uses the bounding view to define the center (0,0).
     */
    public void resetPosition(boolean animated) {
        // moveTo runs before stopDragging, so onMoveFinished already sees the new scroll. The
        // clamp may keep the position away from (0,0).
        moveTo(0, 0, animated, true);
        stopDragging();
        requestLayout();
    }

    /**
     * Sets the given coordinates of the bounding view, thus scrolling based on them.
     * This is the way also to reset position, just call setCoordinates(0, 0, animate) or resetPosition.
     */
    public void setCoordinates(int textStoredCoordX, int textStoredCoordY, boolean animate) {
        moveTo(textStoredCoordX, textStoredCoordY, animate, true);
        stopDragging();
        requestLayout();
    }

    public void setupViews(View draggingDetectorView, View boundingView) {
        this.draggingDetectorView = draggingDetectorView;
        if (draggingDetectorView != null) {
            draggingDetectorView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        startDragging(event);
                        // Returning true on ACTION_DOWN keeps the rest of the gesture coming.
                        // Because isDragging is now set, this layout's onInterceptTouchEvent
                        // returns true on the next event, and the moves reach onTouchEvent here.
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
        this.boundingView = boundingView;
    }

    public void finishAnimations() {
        isPlayingAnimation = false;
        removeCallbacks(updateAnimationRunnable);
    }

    public void setMovementOverChildEnabled(boolean canMoveOverChild) {
        this.canMoveOverChild = canMoveOverChild;
    }

    public void updateDetectionMarginChecks() {
        marginFlags = 0;
        // This reads boundingView without a null check, and onLayout calls it. setupViews must
        // provide a bounding view before the first layout. A flag is set when the bounding view,
        // widened by both the dragging margins and the detection margins, goes past this view's
        // edge.
        marginFlags |= ((boundingView.getLeft() - leftMargin - detectionMargins.left - getScrollX()) < 0) ? MARGIN_TOUCHING_LEFT : 0;
        marginFlags |= (boundingView.getRight() + rightMargin + detectionMargins.right - getScrollX()) > getWidth () ? MARGIN_TOUCHING_RIGHT : 0;
        marginFlags |= (boundingView.getTop() - topMargin - detectionMargins.top - getScrollY()) < 0 ? MARGIN_TOUCHING_TOP : 0;
        marginFlags |= (boundingView.getBottom() + bottomMargin + detectionMargins.bottom - getScrollY()) > getHeight() ? MARGIN_TOUCHING_BOTTOM : 0;
        if (listener != null) {
            listener.onDetectionMarginsUpdate(this, marginFlags);
        }
    }

    //==============================================================================================
    // Overriding Methods
    //==============================================================================================
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        storedWidthMeasureSpec = widthMeasureSpec;
        storedHeightMeasureSpec = heightMeasureSpec;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Clamps the current scroll again after a measure pass. It does not animate and does not
        // cancel a running animation.
        moveTo(getScrollX(), getScrollY(), false, false);
    }

    /**
     * Use this method to force the scroller to recalculate itself and layout positions.
     * NOTE: It uses forceLayout and a call to the onLayout method!
     */
    @SuppressLint("WrongCall")
    public void forceLayoutUpdate() {
        requestLayout();
        forceLayout();
        // Calls onLayout directly so that distanceToStartMovement and the margin flags are updated
        // now, not at the next layout pass.
        onLayout(true, this.getLeft(), getTop(), getRight(), getBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        distanceToStartMovement = getWidth() * WIDTH_FRACTION_TO_MOVE;
        updateDetectionMarginChecks();
    }

    /**
     * Starts dragging and stores needed data to be used when moving the finger later.
     */
    private void startDragging(MotionEvent event) {
        isDragging = true;
        // Moves are measured against the scroll at drag start, not the previous frame.
        startScrollX = this.getScrollX();
        startScrollY = this.getScrollY();

        if (this.listener != null) this.listener.onMoveStarted(this);
    }

    /**
     * Stops dragging and resets needed flags.
     */
    private void stopDragging() {
        hasEventCoords = false;
        // onMoveFinished is only sent when a drag was active, so it always pairs with an earlier
        // onMoveStarted.
        if (this.isDragging) {
            this.isDragging = false;
            if (this.listener != null) this.listener.onMoveFinished(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            startX = ev.getX();
            startY = ev.getY();
            hasEventCoords = true;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && canMoveOverChild) {
            // Once the finger passes the threshold, the gesture is taken away from the child. When
            // canMoveOverChild is false, moves are never intercepted here.
            double dist = KWMathUtils.getDistance(startX, startY, ev.getX(), ev.getY());
            if (dist > distanceToStartMovement) {
                startDragging(ev);
            }
        }
        return isDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumedEvent = false;
        // While disabled the flags are cleared and the event is not consumed.
        if (!this.isEnabled()) {
            this.isDragging = false;
            this.hasEventCoords = false;
        }
        else if (this.isDragging) { // Move the View if in Edit Mode.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // If this is the first move that happens, we should set the starting position of the finger.
                    if (!this.hasEventCoords) {
                        // A drag started from the detector view has no origin in this view's
                        // coordinates, so the first move becomes the finger's origin.
                        startX = event.getX();
                        startY = event.getY();
                        hasEventCoords = true;
                    }

                    // Just get out of here if we don't have any children to show.
                    if (this.getChildCount() < 1) {
                        return true;
                    }

                    // Main differential calculator.
                    float newScrollX = startScrollX - (event.getX() - startX);
                    // The scroll moves opposite to the finger. Starting at scroll 0, a finger
                    // moving 30 px right gives scroll -30, so the content follows the finger
                    // right.
                    float newScrollY = startScrollY - (event.getY() - startY);

                    // Moves the view but prevents from moving too much.
                    this.moveTo(newScrollX, newScrollY, false, false);
                    //Consume event
                    consumedEvent = true;
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    break;
                }
                default: {
                    break;
                }
            }
            // Exit from drag
            if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                this.stopDragging();
            }
            consumedEvent = true;
        }
        else { // Launch the edit mode if you hold down and then slide your finger.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    startX = event.getX();
                    startY = event.getY();
                    hasEventCoords = true;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    double dist = KWMathUtils.getDistance(startX, startY, event.getX(), event.getY());
                    if (dist > distanceToStartMovement) {
                        startDragging(event);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // There is no break here. ACTION_UP continues into the ACTION_CANCEL case, so
                    // a tap both clicks and runs stopDragging.
                    performClick();
                }
                case MotionEvent.ACTION_CANCEL: {
                    this.stopDragging();
                    break;
                }
                default: {
                    break;
                }
            }
            // Consume all motion events.
            consumedEvent = true;
        }
        return consumedEvent;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean ret;
        if (isPlayingAnimation) {
            float ratioTime = KWMathUtils.getLongRatio(0, ANIMATION_DURATION_MS,
                    this.animationTime);
            ratioTime = KWMathUtils.smoothStep(ratioTime);
            // The View has already translated the canvas by -scrollX. Adding scrollX - blend
            // leaves a net -blend, so the child is drawn at the blended position, not the real
            // scroll.
            float newOldX = getScrollX() - KWMathUtils.blend(animOldX, getScrollX(), ratioTime);
            float newOldY = getScrollY() - KWMathUtils.blend(animOldY, getScrollY(), ratioTime);
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.translate(newOldX, newOldY);
            ret = super.drawChild(canvas, child, drawingTime);
            canvas.restore();
        } else {
            ret = super.drawChild(canvas, child, drawingTime);
        }
        return ret;
    }
    //==============================================================================================
    // Private Methods
    //==============================================================================================
    /**
     * Starts the initialization routine.
     */
    private void init() {
        updateAnimationRunnable = new Runnable() {
            @Override
            public void run() {
                updateAnimation();
            }
        };
    }

    /**
     * Moves the child view to the specified location.
     */
    private void moveTo(float scrollX, float scrollY, boolean animate, boolean resetAnimation) {

        // With no bounding view, nothing moves, nothing animates and no flags are sent.
        if (boundingView != null) {
            // If a new animation is to be started, reset it first.
            if (resetAnimation) {
                isPlayingAnimation = false;
            }

            float oldX = getScrollX();
            float oldY = getScrollY();

            // These two lines reduce to scrollX = max(bvRight + rightMargin - width, min(bvLeft -
            // leftMargin, scrollX)), so the bounding view stays inside this view, inset by the
            // dragging margins. Example: width 1000, bounding view 100..900, margins 20 gives
            // scrollX in [-80, 80].
            float limitedX = -Math.max(leftMargin - boundingView.getLeft(), -scrollX);
            // The right-side limit is applied last, so it wins when the two limits conflict, as
            // with a bounding view wider than the allowed area.
            limitedX = -Math.min(getWidth() - boundingView.getRight() - rightMargin, -limitedX);

            float limitedY = -Math.max(topMargin - boundingView.getTop(), -scrollY);
            limitedY = -Math.min(getHeight() - boundingView.getBottom() - bottomMargin, -limitedY);

            // Scroll the content.
            this.setScrollX((int) limitedX);
            // Scroll values are ints. The casts truncate toward zero, so 12.7 becomes 12 and -12.7
            // becomes -12.
            this.setScrollY((int) limitedY);

            if (animate) {
                this.startAnimation(oldX, oldY);
            }

            updateDetectionMarginChecks();
        }
    }

    /**
     * Starts an animation that will translate from the specified starting point to the current scrolling point.
     */
    private void startAnimation(float oldScrollX, float oldScrollY) {
        // While an animation is already playing, a new request keeps its original start point.
        // Callers that pass resetAnimation to moveTo clear the flag first, so the animation
        // restarts from the current scroll.
        if (!isPlayingAnimation) {
            animOldX = oldScrollX;
            animOldY = oldScrollY;
            lastUpdate = System.currentTimeMillis();
            isPlayingAnimation = true;
            animationTime = 0;
            removeCallbacks(updateAnimationRunnable);
            post(updateAnimationRunnable);
        }
    }

    /**
     * Updates the on-going animation.
     */
    private void updateAnimation() {
        // The elapsed time is real wall time, so a delayed frame moves the animation further and
        // it still ends near 120 ms.
        long dt = System.currentTimeMillis() - lastUpdate;
        lastUpdate = System.currentTimeMillis();
        animationTime += dt;
        // The last invalidate runs before isPlayingAnimation is cleared. The frame it triggers is
        // drawn after the flag is off, so it shows the real scroll position.
        invalidate();
        if (animationTime < ANIMATION_DURATION_MS) {
            postDelayed(updateAnimationRunnable, 16);
        } else {
            isPlayingAnimation = false;
        }
    }
}
