/*
 * Draws the current time as one centered line of text in a thin typeface, following the device's
 * 12- or 24-hour setting. updateTime reads the clock and rebuilds the string, onMeasure fits the
 * text size to the height the parent offers, and onDraw centers the string in the view. updateTime
 * runs once at construction, and nothing in the class schedules later updates, so callers must
 * call it again to advance the clock.
 */
package co.jalmevio.lockscreen.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;

import co.jalmevio.R;
import co.jalmevio.utils.LayoutUtils;

import java.util.Calendar;

public class ClockView extends View {
    public static enum Format {
        Format24H, Format12H
    };

    private final static float BASE_TEXT_SIZE_SP = 80;

    private Format curFormat = Format.Format12H;

    private Calendar calendar;
    private String text;
    private int hour, minute;
    Paint paint = new Paint();
    Rect bounds = new Rect();
    Typeface myTypeface;

    public ClockView(Context context) {
        super(context);
        init();
    }

    public ClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClockView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The 24-hour preference is read again on every call, so a settings change shows at the next
     * update; hour comes from HOUR_OF_DAY, which is 0 to 23.
     */
    public void updateTime() {
        if (DateFormat.is24HourFormat(this.getContext())) {
            curFormat = Format.Format24H;
        } else {
            curFormat = Format.Format12H;
        }

        calendar = Calendar.getInstance();
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        updateText();
    }

    /**
     * Builds text such as 13:05 in 24-hour mode or 1:05 in 12-hour mode: 13 % 12 gives 1, and
     * midnight's 0 % 12 is shown as 12. Minutes below 10 get a leading zero and hours never do.
     * postInvalidate makes the next frame draw the new string.
     */
    private void updateText() {
        int hourDisp = hour;
        if (curFormat == Format.Format12H) {
            hourDisp = hour % 12;
            if (hourDisp == 0) {
                hourDisp = 12;
            }
        }

        String hourPrec = "";
        String minutePrec = "";
        if (hourDisp / 10 == 0) {
            hourPrec = "";
        }
        if (minute / 10 == 0) {
            minutePrec = "0";
        }
        this.text = (hourPrec + hourDisp + ":" + minutePrec + minute);
        postInvalidate();
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int myWidth = MeasureSpec.getSize(widthMeasureSpec);
        int myHeight = MeasureSpec.getSize(heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int parentHeight = myHeight;

        parentHeight = parentHeight - getPaddingTop();
        parentHeight = parentHeight - getPaddingBottom();

        // If the height left after padding is under the base size in sp, padding is set to zero
        // and the full height is used. If that height is still too small, the text becomes three
        // quarters of it, so 60 sp of height gives 45 sp text; otherwise the base 80 sp is kept.
        if (LayoutUtils.pixelsToSp(getContext(), parentHeight) < BASE_TEXT_SIZE_SP) {
            setPadding(0, 0, 0, 0);
            parentHeight = myHeight;
            if (parentHeight < 0) {
                setPadding(0, 0, 0, 0);
                parentHeight = myHeight;
            }
        }

        if (LayoutUtils.pixelsToSp(getContext(), parentHeight) < BASE_TEXT_SIZE_SP) {
            setTextSize(LayoutUtils.pixelsToSp(getContext(), ((float) parentHeight) * 0.75f));
        } else {
            setTextSize(BASE_TEXT_SIZE_SP);
        }

        // The bounds of a fixed sample string, plus 10 px on each axis, give the wrap-content
        // size, so the size does not depend on the time shown.
        paint.getTextBounds("88:88", 0, "88:88".length(), bounds);
        paint.setTextAlign(Paint.Align.CENTER);

        int chosenWidth = myWidth;
        int chosenHeight = myHeight;
        if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.UNSPECIFIED) {
            chosenWidth = bounds.width() + 10;
        }
        if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) {
            chosenHeight = bounds.height() + 10;
        }

        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(chosenWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(chosenHeight, MeasureSpec.EXACTLY));
    }

    private void setTextSize(float spSize) {
        final float mySize = LayoutUtils.spToPixels(getContext(), spSize);
        paint.setTextSize(mySize);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int X = getWidth() / 2;
        // ascent is negative, so subtracting half of descent plus ascent puts the middle of the
        // glyph box on the view's centre line; the text is then raised 5 px.
        final int Y = (int) (getHeight() / 2 - (paint.descent() + paint.ascent()) / 2) - 5;
        canvas.drawText(this.text, X, Y, paint);
    }

    private void init() {
        myTypeface = Typeface.createFromAsset(this.getContext().getAssets(), "fonts/Roboto-Thin.ttf");
        paint.setTypeface(myTypeface);
        // The base value is applied here as raw pixels; onMeasure later replaces it with the
        // sp-converted size through setTextSize.
        paint.setTextSize(BASE_TEXT_SIZE_SP);
        paint.setColor(this.getContext().getResources().getColor(R.color.white));
        paint.setAntiAlias(true);

        calendar = Calendar.getInstance();
        updateTime();
    }
}
