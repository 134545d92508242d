package co.jalmevio.utils;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "w360dp-h640dp-xhdpi")
public class LayoutUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void dpAndSpAreScaledByTheScreenDensity() {
        assertEquals(20, LayoutUtils.getPixels(context, 10));
        assertEquals(81, LayoutUtils.getPixels(context, 40.4f));
        assertEquals(160f, LayoutUtils.spToPixels(context, 80f), 1e-4f);
        assertEquals(80f, LayoutUtils.pixelsToSp(context, 160f), 1e-4f);
    }

    @Test
    public void screenWidthIsInPixels() {
        assertEquals(720, LayoutUtils.getScreenWidth(context));
    }
}
