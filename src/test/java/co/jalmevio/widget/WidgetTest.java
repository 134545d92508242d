/*
 * One Robolectric test places the widget with nobody signed in and checks that the problem icon
 * shows at once. It then idles the main looper and sleeps 10 ms per round, for up to 500 rounds or
 * about five seconds, until the loading view is GONE and a picture drawable has been set.
 */
package co.jalmevio.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import co.jalmevio.R;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    @Test
    public void aNewWidgetShowsTheProblemIconSignedOutThenThePicture() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

        int id = widgets.createWidget(PairdWidgetProvider.class, R.layout.widget);
        View widget = widgets.getViewFor(id);
        // Signed out, the icon is VISIBLE straight after placement, before the preview task ends.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.problemImage).getVisibility());

        // the preview is made by an AsyncTask on a background thread
        for (int i = 0; i < 500 && widget.findViewById(R.id.loading).getVisibility() != View.GONE; i++) {
            // Runs the task's result delivery on the main thread.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
            // Re-read each round, so the loop condition sees the latest view the widget manager
            // holds.
            widget = widgets.getViewFor(id);
        }
        assertEquals(View.GONE, widget.findViewById(R.id.loading).getVisibility());
        // The finished preview must leave a drawable in the picture view.
        assertNotNull(((ImageView) widget.findViewById(R.id.widgetImage)).getDrawable());
    }
}
