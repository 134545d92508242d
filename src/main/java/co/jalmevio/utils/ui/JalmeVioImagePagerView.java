/*
 * A horizontal page strip whose position is set from outside instead of by touch. setScrollRatio
 * stores a screen index and a fraction and turns them into scrollX using the page stride, which is
 * the view width plus the margin offset. onMeasure gives every child the same exact size, taken
 * from PictureDecoder.getSize. onLayout centres each visible child inside its own page, places
 * pages one stride apart and reapplies the scroll, because the stride is only known once the width
 * is known.
 */
package co.jalmevio.utils.ui;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import co.jalmevio.utils.PictureDecoder;

public final class JalmeVioImagePagerView extends ViewGroup {

    private int mCurrentScreen;
    /**
     * Page stride in pixels, set in onLayout. It stays 0 until the first layout, so setScrollRatio
     * called before that leaves scrollX at 0.
     */
    private int mScreenWidth = 0;

    private float mCurrentScrollRatio = 0;
    /**
     * Extra pixels added to each page stride; a new value is only used at the next onLayout.
     */
    private int mMarginOffset = 0;

    public void setPageMarginOffset(int marginSize) {
        mMarginOffset = marginSize;
    }

    @SuppressWarnings("UnusedDeclaration")
    public int getCurrentScreen() {
        return mCurrentScreen;
    }

    public void setScrollRatio(int screen, float scrollRatio) {
        mCurrentScreen = screen;
        mCurrentScrollRatio = scrollRatio;
        updateScroll();
    }

    private void updateScroll() {
        // Example: stride 1100, screen 2, ratio 0.5 gives 2200 + 550 = 2750. The result is
        // truncated to int.
        final float scroll = mScreenWidth * mCurrentScreen + mCurrentScrollRatio * mScreenWidth;
        setScrollX((int)scroll);
    }

    public JalmeVioImagePagerView(Context context) {
        super(context);
        init();
    }

    public JalmeVioImagePagerView(Context c, AttributeSet attrs) {
        super(c, attrs);
        init();
    }

    private void init() {
        setClipToPadding(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // The child size comes from a fixed source size fitted into the area inside the padding
        // with FitLetterbox; every child gets the same size.
        final Point finalImageSize = PictureDecoder.getSize(1024, 1284, widthSize - (getPaddingLeft() + getPaddingRight()), heightSize - (getPaddingTop() + getPaddingBottom()), PictureDecoder.FitMode.FitLetterbox);
        int heightMeasureSpecFinal = MeasureSpec.makeMeasureSpec(Math.min(finalImageSize.y + getPaddingTop() + getPaddingBottom(), heightSize), heightMode);
        final int childCount = getChildCount();

        final int childWidthMeasureSpec =
                MeasureSpec.makeMeasureSpec(finalImageSize.x,
                        MeasureSpec.EXACTLY);
        final int childHeightMeasureSpec =
                MeasureSpec.makeMeasureSpec(finalImageSize.y,
                        MeasureSpec.EXACTLY);
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        }
        // The view itself takes the full spec sizes whatever the modes, so children can be smaller
        // than it.
        setMeasuredDimension(widthSize, heightSize);
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The stride is recomputed from the laid-out width before the stored screen and ratio are
        // reapplied, so the scroll follows a width change.
        mScreenWidth = getWidth() + mMarginOffset;
        updateScroll();

        mScreenWidth = getWidth() + mMarginOffset;

        final int count = getChildCount();
        int xPos = getPaddingLeft();

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                final int childWidth = child.getMeasuredWidth();
                final int childHeight = child.getMeasuredHeight();
                // Example: width 1080, no padding, child 900 gives xPadding 90, so page i starts
                // at 90 + i * stride.
                final int xPadding = (getWidth() - (getPaddingLeft() + getPaddingRight()) - childWidth) / 2;
                final int yPadding = (getHeight() - (getPaddingTop() + getPaddingBottom()) - childHeight) / 2;
                child.layout(xPos + xPadding, getPaddingTop() + yPadding, xPos + xPadding + childWidth, getPaddingTop() + yPadding + childHeight);
                // Only visible or invisible children advance xPos; GONE children take no page
                // slot.
                xPos += mScreenWidth;
            }
        }
    }

    @Override
    public boolean canScrollHorizontally(int dir) {
        // Reports that it can't scroll horizontally in either direction.
        return false;
    }
}
