/*
 * Checks the layout and image helpers and two touch views under Robolectric, on a 360 x 640 dp
 * xhdpi screen where one dp is two pixels, with a plain Application in place of the app's own.
 * picture writes red PNGs to the cache directory, and the image tests decode them back at limited
 * sizes. The view tests measure with AT_MOST specs from atMost and touch with events from event.
 */
package co.jalmevio.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import co.jalmevio.importer.ui.JalmeVioPicturePlaceHolder;
import co.jalmevio.utils.ui.ClickDetectorTouchListener;
import co.jalmevio.utils.ui.TouchDisablerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "w360dp-h640dp-xhdpi")
public class UtilsAndViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void dpAndSpAreScaledByTheScreenDensity() {
        // 10 dp × 2 = 20; 40.4 × 2 = 80.8, rounded to 81.
        assertEquals(20, LayoutUtils.getPixels(context, 10));
        assertEquals(81, LayoutUtils.getPixels(context, 40.4f));
        // At the default font scale of 1, sp scale like dp, so 80 sp is 160 px and back.
        assertEquals(160f, LayoutUtils.spToPixels(context, 80f), 1e-4f);
        assertEquals(80f, LayoutUtils.pixelsToSp(context, 160f), 1e-4f);
        // 360 dp × 2 = 720 px.
        assertEquals(720, LayoutUtils.getScreenWidth(context));
    }

    @Test
    public void picturesAreSampledDownToFitAndTurnedUpright() throws Exception {
        File file = picture(400, 200);

        // A 400 x 200 picture in a 100 x 100 limit comes out 100 x 50, keeping its 2:1 shape.
        Bitmap upright = ImageResizer.decodeSampledBitmapFromFileWithRotation(file.getPath(), 100, 100, 0);
        assertEquals(100, upright.getWidth());
        assertEquals(50, upright.getHeight());

        // A quarter turn: the 400 x 200 picture must fit 60 wide by 200 high once turned.
        Bitmap turned = ImageResizer.decodeSampledBitmapFromFileWithRotation(file.getPath(), 60, 200, 90);
        // The expected 50 x 100 is the picture reduced by 4 to 100 x 50 and then turned; reduced
        // only by 2, it would turn to 100 wide, more than the 60 allowed.
        assertEquals(50, turned.getWidth());
        assertEquals(100, turned.getHeight());

        // A picture that is not a plain file path is copied first.
        Bitmap fromUri = ImageResizer.decodeSampledBitmapFromInternetWithRotation(Uri.fromFile(file).toString(),
                200, 200, 0, context);
        // Decoded through its file URI into 200 x 200, the picture comes out 200 x 100.
        assertEquals(200, fromUri.getWidth());
        assertEquals(100, fromUri.getHeight());
    }

    @Test
    public void thePlaceHolderTakesTheLargestSizeOfThePictureAspectAndReportsItsLayout() {
        JalmeVioPicturePlaceHolder holder = new JalmeVioPicturePlaceHolder(context);
        // The listener copies left, top, right and bottom here so the test can read them.
        final int[] reported = new int[4];
        holder.setOnLayoutChangedListener(new JalmeVioPicturePlaceHolder.OnLayoutChangedListener() {
            @Override
            public void onLayoutChanged(JalmeVioPicturePlaceHolder view, boolean changed, int left, int top, int right, int bottom) {
                reported[0] = left; reported[1] = top; reported[2] = right; reported[3] = bottom;
            }
        });

        holder.measure(atMost(1000), atMost(1000));
        assertEquals(797, holder.getMeasuredWidth());
        assertEquals(1000, holder.getMeasuredHeight());

        holder.setDesiredSize(1000, 500);
        holder.measure(atMost(1000), atMost(1000));
        // A desired size of 1000 x 500 is 2:1, and the largest 2:1 size within 1000 x 1000 is 1000
        // x 500.
        assertEquals(1000, holder.getMeasuredWidth());
        assertEquals(500, holder.getMeasuredHeight());

        holder.layout(10, 20, 1010, 520);
        // Laying the view out passes its bounds to the listener: left 10, bottom 520.
        assertEquals(10, reported[0]);
        assertEquals(520, reported[3]);
    }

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
        // While disabled, the view still returns true, consuming the down event, and the child's
        // listener is not called.
        assertTrue(disabler.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 50, 50)));
        assertEquals(0, touches.get());

        disabler.setEnabled(true);
        // Once enabled again, the same event reaches the child.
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
        // Moving 2 and 1 px between down and up counts as a tap: onTouch returns true and the
        // view's click listener runs once.
        assertTrue(detector.onTouch(button, event(MotionEvent.ACTION_UP, 12, 11)));
        assertEquals(1, clicks.get());

        detector.onTouch(button, event(MotionEvent.ACTION_DOWN, 10, 10));
        // A 290 px move makes this a drag, so the up after it clicks nothing and the count stays
        // at 1.
        detector.onTouch(button, event(MotionEvent.ACTION_MOVE, 300, 10));
        detector.onTouch(button, event(MotionEvent.ACTION_UP, 300, 10));
        assertEquals(1, clicks.get());
    }

    private static int atMost(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.AT_MOST);
    }

    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0; each call obtains a new event.
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    private File picture(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // createTempFile gives each picture its own name in the cache directory.
        File file = File.createTempFile("picture", ".png", context.getCacheDir());
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }
}
