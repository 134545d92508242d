package co.jalmevio.utils.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.VelocityTrackerCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import co.jalmevio.utils.KWMathUtils;
import co.jalmevio.utils.LayoutUtils;

/**
 * Vertically scrolled panel whose children are stacked top to bottom. scrollY runs from minScrollY
 * (closed) to maxScrollY (open). Drags are taken from children, and a release snaps or flings to
 * one of the two ends.
 */
public class SettingsScrollView extends FrameLayout {

	/**
	 * Callbacks come from touch handling and onDraw(). isTouchInsideSettingsDragArea() is asked
	 * only when needsTouchAcceptFromListener is set, with coordinates offset by the current
	 * scroll.
	 */
	public interface SettingsScrollViewListener {
		void onSettingsViewScrolled(SettingsScrollView view, int scrollY, float scrollPercent);
		void onSettingsViewStartedOpening(SettingsScrollView view);
		void onSettingsViewStartedClosing(SettingsScrollView view);
		void onSettingsViewOpened(SettingsScrollView view);
		void onSettingsViewClosed(SettingsScrollView view);
		boolean isTouchInsideSettingsDragArea(float x, float y);
	}

	public enum AnimationState {
		Dragging,
		Open,
		Closed,
		Opening,
		Closing
	}

	private static final int MIN_FLING_SPEED_DP = 100; // the minimum speed (in dp) for a release to count as a fling
	private static final int MIN_SCROLL_DIST_DP = 10; // the minimum distance (in dp) for a drag to be initiated
	private static final long BASE_ANIMATION_DURATION = 200; // the default and maximum open/close animation duration in millis

	private float endScrollY; // the final scroll value during an animation
	private float startScrollY; // the starting scroll value to animate from
	private float maxScrollY; // the maximum value to scroll to
	private float minScrollY; // the minimum value to scroll to
	private boolean isAnimating; // if this view is doing an animation

	private long lastAnimationUpdate; // the system time of the last animation update in millis
	private long curAnimationTime; // the time elapsed in the current animation in millis
	private long animationDuration = BASE_ANIMATION_DURATION; // current animation duration, based on the BASE_ANIMATION_DURATION, and user velocity
	private AnimationState curAnimState = AnimationState.Open; // what state this view is in (whether it's closed, opened, animating, dragging, etc)
	private float scrollY; // the current y-value of the scrolling the view

	private float peekOffset = 100;
    private float prevTouchY = 0;
    private float minFlingSpeedPx;
    private float minScrollDist;

	private SettingsScrollViewListener listener; // the listener for scroll events on this view

    // Touch and velocity tracking
	float startX = 0;
	float startY = 0;
    boolean isTouchLocked = false; // if a scroller's touches are being 'locked', e.g. a pointer down event occurred
	boolean needsTouchAcceptFromListener; // flag to allow interception if scroll area 'accepts' touch events

	private int totalChildHeight; // the combined height of the visible children

	public SettingsScrollView(Context context) {
		super(context);
		init();
	}

	public SettingsScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SettingsScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Sets the listener for this SettingsScrollView
	 * @param listener
	 */
	public void setSettingsScrollListener(SettingsScrollViewListener listener) {
		this.listener = listener;
	}

	/**
	 * When true, an ACTION_DOWN outside the listener's drag area locks this scroller out of that
	 * gesture. With no listener set, the touch is accepted.
	 */
	public void setNeedsTouchAcceptFromListener(boolean needsTouchAcceptFromListener) {
		this.needsTouchAcceptFromListener = needsTouchAcceptFromListener;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		// kill any drags when this scroller is disabled
		if(!enabled && curAnimState == AnimationState.Dragging) {
			releaseVelocityTracker();
			// A speed of 0 snaps to whichever end is nearer by the peekOffset rule.
			onDragStopped(0);
		}
	}

	/**
	 * Returns if this view is currently in an opened state.
	 * @return
	 */
	public boolean isOpened() {
		return (curAnimState == AnimationState.Open || curAnimState == AnimationState.Opening);
	}

	/**
	 * Returns if this view is currently in a closed state.
	 * @return
	 */
	public boolean isClosed() {
		return (curAnimState == AnimationState.Closed || curAnimState == AnimationState.Closing);
	}

	/**
	 * Opens this settings view
	 * @param animate
	 */
	public void open(boolean animate) {
		open(animate, BASE_ANIMATION_DURATION);
	}

	/**
	 * Opens this settings view
	 * @param animate
	 */
	public void open(boolean animate, long animationDuration) {
		if(animate) {
			startScrollY = scrollY;
			endScrollY = maxScrollY;
			lastAnimationUpdate = System.currentTimeMillis();
			this.animationDuration = animationDuration;
			curAnimationTime = 0;
			isAnimating = true;
			postInvalidate();

			curAnimState = AnimationState.Opening;
			if(listener != null) {
				listener.onSettingsViewStartedOpening(this);
			}
		} else {
			scrollY = maxScrollY;
			setScrollY((int)scrollY);
			isAnimating = false;

			curAnimState = AnimationState.Open;
			if(listener != null) {
				listener.onSettingsViewStartedOpening(this);
				listener.onSettingsViewOpened(this);
			}
		}
	}

	/**
	 * Closes this settings view
	 * @param animate
	 */
	public void close(boolean animate) {
		close(animate, BASE_ANIMATION_DURATION);
	}

	/**
	 * Closes this settings view
	 * @param animate
	 */
	public void close(boolean animate, long animationDuration) {
		if(animate) {
			startScrollY = scrollY;
			endScrollY = minScrollY;
			lastAnimationUpdate = System.currentTimeMillis();
			this.animationDuration = animationDuration;
			curAnimationTime = 0;
			isAnimating = true;
			postInvalidate();

			curAnimState = AnimationState.Closing;
			if(listener != null) {
				listener.onSettingsViewStartedClosing(this);
			}
		} else {
			scrollY = minScrollY;
			setScrollY((int)scrollY);
			isAnimating = false;

			curAnimState = AnimationState.Closed;
			if(listener != null) {
				listener.onSettingsViewStartedClosing(this);
				listener.onSettingsViewClosed(this);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
	    if (!firstLayoutCalled) {
	        firstLayoutCalled = true;
	    }

	    // A GONE child is still laid out at the running offset but adds no height. Example:
	    // children of 300 and 500 px in a 600 px view give maxScrollY = 200.
	    totalChildHeight = 0;
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            child.layout(0, totalChildHeight, child.getMeasuredWidth(), totalChildHeight
                    + child.getMeasuredHeight());
        	if(child.getVisibility() != View.GONE) totalChildHeight += child.getMeasuredHeight();
	    }

	    maxScrollY = totalChildHeight - getMeasuredHeight();

	    // snap back to the resting position of the current open or closed state
	    if(curAnimState == AnimationState.Open) {
			scrollY = maxScrollY;
			setScrollY((int) scrollY);
			isAnimating = false;
	    } else if(curAnimState == AnimationState.Closed) {
			scrollY = minScrollY;
			setScrollY((int) scrollY);
			isAnimating = false;
	    }
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Every measure mode takes the full spec size; children are measured by super.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        float maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        float maxHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Ascertain the dimensions
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int  widthSize= MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width = 0;
        int height = 0;
	    if (widthMode == MeasureSpec.EXACTLY) {
	        // Parent has told us how big to be. So be it.
	        width = widthSize;
	    } else if (widthMode == MeasureSpec.AT_MOST) {
	        // Take all the space the parent allows.
	        width = (int)maxWidth;
	    } else {
	        // No constraint given, use the spec size.
	        width = (int)maxWidth;
	    }
	    if (heightMode == MeasureSpec.EXACTLY) {
	        // Parent has told us how big to be. So be it.
	        height = heightSize;
	    } else if (heightMode == MeasureSpec.AT_MOST) {
	        // Take all the space the parent allows.
	        height = (int)maxHeight;
	    } else {
	        // No constraint given, use the spec size.
	        height = (int)maxHeight;
	    }

	    setMeasuredDimension(width, height);
    }

    /**
	 * Sets the scroller into dragging mode
	 */
	private void startDragging() {
		curAnimState = AnimationState.Dragging;
		isAnimating = false;
	}

	/**
	 * Returns if the scroller is in dragging mode
	 * @return
	 */
	private boolean isDragging() {
		return (curAnimState == AnimationState.Dragging);
	}

	/*
     * Touch interception events
     */

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	if(!isEnabled()) return false;

		if(ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
    		isTouchLocked = true;
    	} else if(ev.getAction() == MotionEvent.ACTION_DOWN) {
			if(needsTouchAcceptFromListener) {
				if(listener != null) isTouchLocked = !listener.isTouchInsideSettingsDragArea(ev.getX() + getScrollX(), ev.getY() + getScrollY());
				else isTouchLocked = false;
			} else {
				isTouchLocked = false;
			}
			if(!isTouchLocked) {
				prevTouchY = ev.getY();
				startX = ev.getX();
				startY = ev.getY();
				if(isAnimating) {
					startDragging(); // start a drag immediately if we are animating when tapped
				}
			}
    	} else if(ev.getAction() == MotionEvent.ACTION_MOVE && !isTouchLocked) {
    		// A drag starts only past minScrollDist and when the move is more vertical than
    		// horizontal.
    		if(KWMathUtils.getDistance(startX, startY, ev.getX(), ev.getY()) > minScrollDist) {
    			if(Math.abs(startY - ev.getY()) > Math.abs(startX - ev.getX())) {
    				// If scrollable content can absorb the touches, then interrupt this scroller's touch
		    		boolean canScroll = canScroll(this, false, (int)(ev.getY() - startY), (int)ev.getX(), (int)ev.getY());
		    		if(!canScroll) {
		    			Log.d("", "Started dragging");
			    		initVelocityTracker();
			    		startDragging();
		    		} else {
		    			isTouchLocked = true;
		    		}
		    	}
    		}
    	}
    	// Make sure child views don't keep receiving touches while we drag
    	if(isDragging()) {
    		// Once dragging, children get a synthetic ACTION_CANCEL so pressed states and their
    		// own gestures end. The event is recycled after dispatch.
    		MotionEvent event = MotionEvent.obtain(0, System.currentTimeMillis(), MotionEvent.ACTION_CANCEL, ev.getX(), ev.getY(), 0);
    		for(int i=0;i<getChildCount();i++) {
    			View v = getChildAt(i);
				v.dispatchTouchEvent(event);
    		}
    		event.recycle();
    	}
    	// Returning true only while dragging routes the rest of the gesture to onTouchEvent().
    	return isDragging();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	if(!isEnabled()) return false;
    	initVelocityTracker();
        switch (event.getActionMasked()) {
	        // A down reaching here was not consumed by any child, so unless locked the drag starts at once.
	        case MotionEvent.ACTION_DOWN:
	        {
	        	if(!isTouchLocked) {
	        		prevTouchY = event.getY();
	        		startDragging();
	        	}
	        	break;
	        } case MotionEvent.ACTION_MOVE: {
	        	if(!isTouchLocked) {
	        		if(curAnimState == AnimationState.Dragging) {
	    	        	// Finger moving up 20 px raises scrollY by 20, toward the open end.
	    	        	scrollY = scrollY + prevTouchY - (event.getY());
	    	        	scrollY = KWMathUtils.clamp(minScrollY, maxScrollY, scrollY);
	        			setScrollY((int)scrollY);
	        			prevTouchY = event.getY();
	        			if(mVelocityTracker != null) mVelocityTracker.addMovement(event);
	        		}
	        	}
	        	break;
	        } case MotionEvent.ACTION_UP: {
	        } case MotionEvent.ACTION_CANCEL: {
	        	if(curAnimState == AnimationState.Dragging && !isTouchLocked) {
	        		initVelocityTracker();
	                final VelocityTracker velocityTracker = mVelocityTracker;
	                // Velocity in px/s, capped at 3000 px/s.
	                velocityTracker.computeCurrentVelocity(1000, 3000f);
	                float yVelocity = VelocityTrackerCompat.getYVelocity(velocityTracker,
	                        event.getPointerId(0));
	                // Dragging down should give a negative scroll value so the view scrolls down
	                float scrollSpeedY = -yVelocity;
	                onDragStopped(scrollSpeedY);
	        		releaseVelocityTracker();
	        	} else {
	        		onDragStopped(0);
	        	}
	        	break;
	        } case MotionEvent.ACTION_POINTER_DOWN: {
	        	isTouchLocked = true;
	        }
        }
        return true;
    }

    /*
     * Layout and draw routines
     */

    /**
     * Performs any animations being run on this view (dragging animations cannot be updated)
     */
    private void updateAnimation() {
    	if((isAnimating && curAnimState == AnimationState.Opening) || curAnimState == AnimationState.Closing) {
    		long curUpdateTime = System.currentTimeMillis();
	    	long updateDiff = curUpdateTime - lastAnimationUpdate;
	    	curAnimationTime += updateDiff;

				float ratio = KWMathUtils.getLongRatio(0,animationDuration,curAnimationTime);
				ratio = KWMathUtils.slowDown(ratio);
				if(ratio >= 1f) {
					ratio = 1f;
					isAnimating = false;
				}
				scrollY = KWMathUtils.blend(startScrollY, endScrollY, ratio);
	    	    scrollY = KWMathUtils.clamp(minScrollY, maxScrollY, scrollY);
	    	    setScrollY((int)scrollY);
			lastAnimationUpdate = curUpdateTime;

			if(!isAnimating) {
				if(curAnimState == AnimationState.Opening) {
					curAnimState = AnimationState.Open;
					if(listener != null) listener.onSettingsViewOpened(this);
				} else {
					curAnimState = AnimationState.Closed;
					if(listener != null) listener.onSettingsViewClosed(this);
				}
			}
		    postInvalidate();
	    } else {
	    	isAnimating = false;
	    }
    }

    @Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);

	    // Keeps scrollY inside the current range after a resize.
	    scrollY = KWMathUtils.clamp(minScrollY, maxScrollY, scrollY);
	    setScrollY((int)scrollY);
	}

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		if(listener != null) {
			float scrollRatio = KWMathUtils.getFloatRatio(minScrollY, maxScrollY, scrollY);
			listener.onSettingsViewScrolled(this, (int)scrollY, scrollRatio);
		}
		super.onScrollChanged(l, t, oldl, oldt);
	}

    @Override
	protected void onDraw(Canvas canvas) {
    	updateAnimation();

    	super.onDraw(canvas);
	}

    private void init() {
    	// 0xFFFFFF has zero alpha, so the view stays transparent. Having a background makes
    	// FrameLayout call onDraw(), which runs the animation.
    	if(getBackground() == null) setBackgroundColor(0xFFFFFF);
    	minScrollY = 0;
    	maxScrollY = 0;
    	minFlingSpeedPx = LayoutUtils.getPixels(getContext(), MIN_FLING_SPEED_DP);
    	minScrollDist = LayoutUtils.getPixels(getContext(), MIN_SCROLL_DIST_DP);
    	scrollY = minScrollY;
	    setScrollY((int)scrollY);

		// The panel starts closed, with scrollY at minScrollY.
		curAnimState = AnimationState.Closed;
    }

    /**
     * Below minFlingSpeedPx the position decides: it opens when within peekOffset of maxScrollY.
     * Example: with maxScrollY 400, a release at 350 opens and one at 250 closes. A fling's sign
     * decides the direction instead.
     */
    public void onDragStopped(float scrollSpeedY) {
		if(Math.abs(scrollSpeedY) < minFlingSpeedPx) {
			/* The user wasn't flinging, so simply close the settings or open the settings depending on the
			 * distance peeled.
			 */
			if(scrollY < (maxScrollY - peekOffset)) {
				close(true);
			} else {
				open(true);
			}
		} else if(scrollSpeedY < 0) {
			// Open the scroller or close the scroller depending on the fling direction
			startScrollY = scrollY;
		    endScrollY = minScrollY;
			long animDur = KWMathUtils.calcTimeFromVelocityAndLength(Math.abs(scrollSpeedY), Math.abs(endScrollY - startScrollY));
			// Fast flings shorten the animation, but it never runs longer than
			// BASE_ANIMATION_DURATION (200 ms).
			if(animDur > BASE_ANIMATION_DURATION) animDur = BASE_ANIMATION_DURATION;
			close(true, animDur);
		} else {
			// Open the scroller or close the scroller depending on the fling direction
			startScrollY = scrollY;
			endScrollY = maxScrollY;
			long animDur = KWMathUtils.calcTimeFromVelocityAndLength(Math.abs(scrollSpeedY), Math.abs(endScrollY - startScrollY));
			if(animDur > BASE_ANIMATION_DURATION) animDur = BASE_ANIMATION_DURATION;
			open(true, animDur);
		}
	}

    /*
     * Velocity tracking routines
     */
	/**
     * Helper method to initialize the velocity tracker.
     */
    private void initVelocityTracker() {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
    }

    /**
     * Helper method to release the velocity tracker.
     */
    private void releaseVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    @Override
	public boolean canScrollVertically(int direction) {
    	// Checks if this view can scroll in the given direction
    	if((direction < 0 && (scrollY > minScrollY)) || (direction > 0 && scrollY < (maxScrollY))) return true;
	    return false;
	}

    /**
     * Walks the descendants under (x, y), given in v's local coordinates and shifted by each
     * group's scroll. It reports whether any of them can scroll against dy. checkV is false for
     * the root so this view itself is not counted.
     */
    protected boolean canScroll(View v, boolean checkV, int dy, int x, int y) {
    	if(v instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup)v;
			final int scrollX = v.getScrollX();
			final int scrollY = v.getScrollY();
			final int count = group.getChildCount();
			// Count backwards - let topmost views consume scroll distance first.
			for (int i = count-1; i >= 0; i--) {
				final View child = group.getChildAt(i);
				if (child.getVisibility() == View.VISIBLE && x + scrollX >= child.getLeft() && x + scrollX < child.getRight() &&
						y + scrollY >= child.getTop() && y + scrollY < child.getBottom() &&
						canScroll(child, true, dy, x + scrollX - child.getLeft(), y + scrollY - child.getTop())) {
					return true;
				}
			}
		}
		return checkV && v.canScrollVertically(-dy);
	}

	private VelocityTracker mVelocityTracker;
	private boolean firstLayoutCalled;
}
