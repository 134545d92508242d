/*
 * Reports each finished draw pass to one optional listener: the overridden draw runs the normal
 * frame layout drawing first and only then notifies, so the listener always sees a frame whose
 * background and children are already drawn.
 */
package co.jalmevio.utils.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Simple frame layout that calls a callback when it is finished drawing.
 */

public class DrawCallbackFrameLayout extends FrameLayout {
    public interface DrawCallbackFrameLayoutListener {
        public void onDrawn(DrawCallbackFrameLayout layout);
    }

    /** Current draw listener, maybe null */
    private DrawCallbackFrameLayoutListener listener;

    public DrawCallbackFrameLayout(Context context) {
        super(context);

        setBackgroundColor(0x00000000);
    }

    public DrawCallbackFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        setBackgroundColor(0x00000000);
    }

    public DrawCallbackFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setBackgroundColor(0x00000000);
    }

    public void setDrawListener(DrawCallbackFrameLayoutListener listener) {
        // Only one listener is held, so setting a new one replaces the old, and passing null stops
        // the callbacks.
        this.listener = listener;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (listener != null) {
            // The callback runs synchronously inside the draw pass, so slow work done here delays
            // the frame being drawn.
            listener.onDrawn(this);
        }
    }
}
