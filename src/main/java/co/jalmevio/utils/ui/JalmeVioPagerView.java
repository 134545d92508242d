/*
 * Lays its children side by side as horizontal pages, one page width apart, and shows the page
 * chosen through setScrollRatio by setting the view's scroll offset. The page width is the
 * measured width plus the margin offset and is recomputed on every measure. A width change
 * reapplies the current page and ratio, so the same page stays in view.
 */
package co.jalmevio.utils.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A custom {@link android.widget.FrameLayout} that uses the view scrollTo/By API.
 * This class gracefully handles changing in size of the underlying view and correctly
 * renders based on the screen ratios.
 */
public final class JalmeVioPagerView extends FrameLayout {

	public int MAX_OVERSCROLL_X = 0;
	public float MIN_SWIPE_DIP_SPEED_CLAMP = 4000f;
	private boolean mFirstLayout = true;
	private int mCurrentScreen;
	private int mNextScreen = INVALID_SCREEN;
	private int mLastSeenLayoutWidth = -1;

	private int mScreenWidth = 0; // width
	private float mCurrentScrollRatio = 0f;
	private int mMarginOffset = 0;

	public static final int TOUCH_STATE_VERTICAL_SCROLLING = -1;
	public static final int TOUCH_STATE_REST = 0;
	public static final int TOUCH_STATE_HORIZONTAL_SCROLLING = 1;
	public static final int TOUCH_STATE_HORIZONTAL_SCROLLING_FROM_SIDE = 2;

	private static final int ANIMATION_SCREEN_SET_DURATION_MILLIS = 500;

	private static final int INVALID_SCREEN = -1;

	public JalmeVioPagerView(Context context) {
		super(context);
		init();
	}

	public JalmeVioPagerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Only takes effect at the next measure, since mScreenWidth is computed in onMeasure.
	 */
	public void setPageMarginOffset(int marginSize) {
		mMarginOffset = marginSize;
	}

	public int getCurrentScreen() {
		return mCurrentScreen;
	}

	/**
	 * The ratio is the fraction of a page past screen. With a 1080 px width and a 20 px margin
	 * (page 1100), screen 2 and ratio 0.5 scroll to 2750.
	 */
	public void setScrollRatio(int screen, float scrollRatio) {
		mCurrentScreen = screen;
		mCurrentScrollRatio = scrollRatio;
		updateScroll();
	}

	private void updateScroll() {
		float scroll = mScreenWidth * mCurrentScreen + mCurrentScrollRatio
				* mScreenWidth;
		setScrollX((int) scroll);

	}

	private void init() {

	}


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	mScreenWidth = getMeasuredWidth();
    	mScreenWidth += mMarginOffset;
        if (mLastSeenLayoutWidth != mScreenWidth) {
           updateScroll();
        }
        mLastSeenLayoutWidth = mScreenWidth;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed at mScreenWidth steps, which include the margin. When a child is as
        // wide as the view, the margin shows as a gap before the next page.
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                final int childWidth = child.getMeasuredWidth();
                // each child keeps the slot of its index, even when earlier children are gone
                child.layout(mScreenWidth * i, 0,
                        mScreenWidth * i + childWidth, child.getMeasuredHeight());
            }
        }
    }
    

	/**
	 * Always reports that it cannot scroll horizontally, whatever the scroll offset.
	 */
	@Override
	public boolean canScrollHorizontally(int direction) {
		return false;
	}

}
