/*
 * Shrinks the height budget handed to the frame layout's own measuring, so its children leave at
 * least a minimum padding free. The padding comes from a dimension resource, and the two
 * attribute-taking constructors let a layout attribute override it. Exact heights and every width
 * spec pass through unchanged.
 */
package co.jalmevio.utils.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import co.jalmevio.R;

/**
 * Modifies the measure spec that is passed to the draw view to ensure a minimum amount of padding around it
 */

public class DrawingViewContainer extends FrameLayout {
    /**
     * Padding in pixels taken off the available height; it holds -1 only until a constructor
     * assigns it.
     */
    int minPadding = -1;

    public DrawingViewContainer(Context context) {
        super(context);

        minPadding = (int)getContext().getResources().getDimension(R.dimen.picture_expand_min_padding);
    }

    public DrawingViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupAttributes(attrs);
    }

    public DrawingViewContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setupAttributes(attrs);
    }

    private void setupAttributes(AttributeSet attributes) {
        TypedArray attributeArray = getContext().getTheme().obtainStyledAttributes(
                attributes,
                R.styleable.DrawingViewContainer,
                0, 0
        );

        // The resource value is read first so that it serves as the fallback when the attribute is
        // absent.
        minPadding = (int)getContext().getResources().getDimension(R.dimen.picture_expand_min_padding);

        try {
            // first attribute of the styleable holds the minimum padding
            minPadding = attributeArray.getDimensionPixelSize(0, minPadding);
        } finally {
            // Recycling in finally returns the typed array even if reading the dimension throws.
            attributeArray.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) {
            // Example: an AT_MOST spec of 1000 px with minPadding 48 becomes AT_MOST 952, and an
            // UNSPECIFIED spec is turned into an AT_MOST limit the same way.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight - minPadding, MeasureSpec.AT_MOST);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
