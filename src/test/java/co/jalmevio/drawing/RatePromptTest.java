/*
 * Checks through Robolectric that opening the drawing screen with an upload count of 51 shows the
 * rating dialog, and that its Not now button moves the next request about a day ahead. A server
 * fixture is started once for the class and stopped after it. The test builds the activity from
 * the drawing start intent and lets the main looper run five seconds of posted work before it
 * looks up the dialog fragment by its tag. The activity is torn down after each test.
 */
package co.jalmevio.drawing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import co.jalmevio.DeviceWallpaperShadow;
import co.jalmevio.JalmeVioActivity;
import co.jalmevio.PairdConstants;
import co.jalmevio.R;
import co.jalmevio.ServerFixture;
import co.jalmevio.dialogs.RateNotificationDialogFragment;

/** After more than 50 uploads, opening the drawing screen asks for a rating. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceWallpaperShadow.class)
public class RatePromptTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set only once a test has built the activity; close() checks for null so a test that fails
     * before building it still ends without a NullPointerException.
     */
    private ActivityController<JalmeVioActivity> drawing;

    @BeforeClass
    public static void startServer() throws Exception {
        ServerFixture.start();
    }

    @AfterClass
    public static void stopServer() {
        ServerFixture.stop();
    }

    @After
    public void close() {
        if (drawing != null) {
            // Takes the activity back through pause, stop and destroy so no live activity carries
            // into the next test; the looper is then idled to run callbacks those steps posted.
            drawing.pause().stop().destroy();
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theFiftyFirstUploadBringsThePromptAndNotNowPutsItOffADay() {
        SharedPreferences prefs = PairdConstants.getPreferences(context);
        // Marks the first start and the draw tutorial as already seen. The upload count of 51 is
        // one past the threshold of 50 in the class comment. commit() writes synchronously, so the
        // values are stored before the activity starts.
        prefs.edit().putBoolean("firstStart", false).putBoolean(DrawingFragment.SETTINGS_SAW_DRAW_TUTORIAL, true)
                .putInt("jalmevioUploadCount", 51).commit();
        // Sets one signature on the app's package info in the shadow package manager before the
        // activity is built.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new android.content.pm.Signature[] {new android.content.pm.Signature("00")};
        // as the lockscreen overlay opens it after a tap on the picture
        Intent start = JalmeVioActivity.getDrawingStartIntent(context, "").putExtra("JalmeVioActivity.playDrawingIntro", true);
        drawing = Robolectric.buildActivity(JalmeVioActivity.class, start).setup();
        ShadowLooper.idleMainLooper();
        // Advances the main looper's clock by five seconds so work posted with a delay of up to
        // that length runs before the fragment lookup.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        DialogFragment prompt = (DialogFragment) drawing.get().getSupportFragmentManager().findFragmentByTag("alert");
        assertTrue(prompt instanceof RateNotificationDialogFragment);
        Dialog dialog = prompt.getDialog();
        dialog.findViewById(R.id.buttonNotNow).performClick();
        ShadowLooper.idleMainLooper();

        // Time left until the next request. If Not now stores now plus one day, which is 86 400
        // 000 ms, the gap read here is at most that. The lower bound of 86 000 000 ms allows 400 s
        // between storing and reading.
        long next = prefs.getLong("jalmevioNextRatingRequest", 0) - System.currentTimeMillis();
        assertTrue(next > 86_000_000L && next <= 86_400_000L);
        assertTrue(!dialog.isShowing());
    }
}
