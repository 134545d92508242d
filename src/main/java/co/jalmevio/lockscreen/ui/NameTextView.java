/*
 * Shows a comma-separated list of names, fitting as many as the parent's inner width allows and
 * ending with " +N" for the names left out. setNames stores a copy and requests layout, and
 * onMeasure rebuilds the text on each pass before the standard TextView measuring.
 */
package co.jalmevio.lockscreen.ui;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class NameTextView extends TextView {

    /**
     * Names in display order, replaced as a whole by setNames.
     */
    ArrayList<String> values = new ArrayList<String>();

    public NameTextView(Context context) {
        super(context);
    }

    public NameTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NameTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setNames(List<String> newNames) {
        // addAll copies the entries, so later changes to the caller's list have no effect;
        // newNames must be non-null.
        values.clear();
        values.addAll(newNames);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (!values.isEmpty()) {
            // The width limit is the offered width minus the parent's horizontal padding, so the
            // parent must be a ViewGroup.
            int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
            maxWidth -= ((ViewGroup) getParent()).getPaddingLeft();
            maxWidth -= ((ViewGroup) getParent()).getPaddingRight();

            // The first name is always shown, even if it alone is too wide.
            String totalString = values.get(0);
            for (int i = 1; i < values.size(); ++i) {

                // Each candidate is tested with the suffix it would need; with A, B, C, D the step
                // at C tests "A, B, C +1", and if that is too wide the text becomes "A, B +2".
                int valuesLeft = (values.size() - 1 - i);
                String morePostfix = "";
                if (valuesLeft > 0) {
                    morePostfix += " +" + (valuesLeft);
                }
                float totalStringDesiredWidth = Layout.getDesiredWidth(totalString + ", " + values.get(i) + morePostfix, getPaint());
                if (totalStringDesiredWidth > maxWidth) {
                    // name i is not shown either, so it counts as hidden too
                    totalString += " +" + (values.size() - i);
                    break;
                } else {
                    totalString += ", " + values.get(i);
                }
            }

            requestLayout();
            setText(totalString);
        } else {
            setText("");
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
