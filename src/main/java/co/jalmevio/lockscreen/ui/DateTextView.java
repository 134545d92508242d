/*
 * Shows today's date as weekday, day and abbreviated month, with the day before or after the month
 * to match the order of the user's system date format. The text is refreshed each time the view is
 * attached to a window or updateTime is called.
 */
package co.jalmevio.lockscreen.ui;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTextView extends TextView {

    public DateTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DateTextView(Context context) {
        super(context);
    }

    public void updateTime() {
        final Format dFormat = DateFormat.getDateFormat(this.getContext());
        final String pattern = ((SimpleDateFormat) dFormat).toLocalizedPattern();
        // The localized pattern is scanned for whichever of d and M comes first: M first, as in
        // M/d/yy, gives month before day; d first, or neither letter, keeps day before month.
        boolean isEuropean = true;
        boolean foundD = false;
        boolean foundM = false;
        if (pattern != null) {
            for (int i = 0; i < pattern.length(); i++) {
                if (pattern.charAt(i) == 'd') {
                    if (foundM) {
                        isEuropean = false;
                        break;
                    }
                    foundD = true;
                } else if (pattern.charAt(i) == 'M') {
                    if (foundD) {
                        isEuropean = true;
                        break;
                    }
                    foundM = true;
                }
            }
        }

        final java.text.DateFormat dateFormat;
        if (isEuropean) {
            // Both patterns use the default locale for weekday and month names.
            dateFormat = new SimpleDateFormat("EEEE, dd MMM");
        } else {
            dateFormat = new SimpleDateFormat("EEEE, MMM dd");
        }

        setText(dateFormat.format(new Date()));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateTime();
    }
}
