package co.jalmevio.utils.ui;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TouchHandlingViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aDisabledTouchDisablerKeepsTouchesFromItsChildren() {
        TouchDisablerView disabler = new TouchDisablerView(context);
        View child = new View(context);
        disabler.addView(child);
        disabler.layout(0, 0, 100, 100);
        child.layout(0, 0, 100, 100);
        final AtomicInteger touches = new AtomicInteger();
        child.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touches.incrementAndGet();
                return true;
            }
        });

        disabler.setEnabled(false);
        assertTrue(disabler.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 50, 50)));
        assertEquals(0, touches.get());

        disabler.setEnabled(true);
        disabler.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 50, 50));
        assertEquals(1, touches.get());
    }

    @Test
    public void aTapClicksOnceAndADragDoesNotClick() {
        View button = new View(context);
        final AtomicInteger clicks = new AtomicInteger();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks.incrementAndGet();
            }
        });
        ClickDetectorTouchListener detector = new ClickDetectorTouchListener(context);

        detector.onTouch(button, event(MotionEvent.ACTION_DOWN, 10, 10));
        assertTrue(detector.onTouch(button, event(MotionEvent.ACTION_UP, 12, 11)));
        assertEquals(1, clicks.get());

        detector.onTouch(button, event(MotionEvent.ACTION_DOWN, 10, 10));
        detector.onTouch(button, event(MotionEvent.ACTION_MOVE, 300, 10));
        detector.onTouch(button, event(MotionEvent.ACTION_UP, 300, 10));
        assertEquals(1, clicks.get());
    }

    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }
}
