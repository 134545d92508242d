/*
 * Checks that the about screen, opened with the intent the settings send, stays open when its
 * content is tapped in its first second and closes when tapped after that. The screen's sound
 * resource is registered with Robolectric's media player first. The main looper's clock is then
 * advanced to get past the one-second mark.
 */
package co.jalmevio.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import co.jalmevio.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsAboutScreenTest {

    @Test
    public void aTapClosesTheScreenOnlyAfterTheFirstSecond() {
        // Robolectric's MediaPlayer plays only sources it is told about
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.trexbanjo),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        // started the way SettingsActivity starts it after five taps on the version label
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SettingsAboutActivity.class);
        // setup drives the activity through create, start and resume, so its layout is shown
        // before the first tap.
        Activity activity = Robolectric.buildActivity(SettingsAboutActivity.class, start).setup().get();

        View aboutGroup = activity.findViewById(R.id.aboutGroup);
        assertTrue(aboutGroup.isShown());

        aboutGroup.performClick();
        // A tap this early must be ignored. If it were not, the screen would already be finishing
        // here.
        assertFalse(activity.isFinishing());

        // Moves the paused main looper's clock forward one second and runs whatever came due, so
        // the second tap falls after the first second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        aboutGroup.performClick();
        assertTrue(activity.isFinishing());
    }
}
