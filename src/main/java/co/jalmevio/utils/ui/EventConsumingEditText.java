/*
 * Edit text that swallows the back key before the input method sees it and reports the key's
 * release to an optional listener. Both the press and the release of back are consumed, so neither
 * the input method nor the default back handling receives them. Every other key goes through the
 * normal pre-IME path.
 */
package co.jalmevio.utils.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * Always consumes any back button events that an edit text may have intercepted.
 */

public class EventConsumingEditText extends EditText {
    private EventConsumingEditTextListener listener;

    public interface EventConsumingEditTextListener {
        public void onBackPressed(EventConsumingEditText sender);
    }

    @SuppressLint("NewApi")
    public EventConsumingEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Outline clipping exists only from Lollipop on, hence the guard; only this three-argument
        // constructor turns it off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setClipToOutline(false);
        }
    }

    public EventConsumingEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EventConsumingEditText(Context context) {
        super(context);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * This listener only handles backPressed.
     */
    public void setEventConsumingEditTextListener(EventConsumingEditTextListener listener) {
        // A single listener is kept; null disables notification, but back events are still
        // consumed.
        this.listener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Consume the back event and notify the listener when the key is released
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (listener != null) {
                    listener.onBackPressed(this);
                }
            }

            // Returning true for the press and the release alike holds the key back even when no
            // listener is set, while the listener is told only once, on release.
            return true;
        } else {
            // don't handle anything else
            return super.onKeyPreIme(keyCode, event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
