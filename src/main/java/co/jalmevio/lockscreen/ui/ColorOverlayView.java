/*
 * Fills its whole area with one color whose channels are given as floats from 0 to 1, opaque white
 * by default; setColor stores the four values and schedules a redraw.
 */
package co.jalmevio.lockscreen.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class ColorOverlayView extends View {

    float alpha = 1.0f;
    float red = 1.0f;
    float green = 1.0f;
    float blue = 1.0f;

    public ColorOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ColorOverlayView(Context context) {
        this(context, null, 0);
    }

    public ColorOverlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setColor(float _r, float _g, float _b, float _a) {
        alpha = _a;
        red = _r;
        green = _g;
        blue = _b;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each channel is scaled to 0..255 and truncated, so 0.5 becomes 127.
        canvas.drawARGB((int) (alpha * 255f), (int) (red * 255f), (int) (green * 255f), (int) (blue * 255f));
    }

}
