/*
 * Calls the boot receiver directly, twice, and checks that it starts JalmeVioActivity with the
 * "startLockscreen" action only after the "jalmevioLockScreenActive" preference is set to true.
 */
package co.jalmevio.core;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import co.jalmevio.JalmeVioActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BootLockscreenTest {

    @Test
    public void bootStartsTheLockscreenOnlyWhenItIsActive() {
        Application app = RuntimeEnvironment.getApplication();
        new BootCompletedBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With the preference unset, the receiver starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        // commit writes the value synchronously, so the second onReceive already reads true.
        app.getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE).edit().putBoolean("jalmevioLockScreenActive", true).commit();
        new BootCompletedBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(JalmeVioActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("startLockscreen", started.getAction());
        // The flags are tested bit by bit, so other flags on the intent do not affect the check.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS) != 0);
    }
}
