/*
 * Checks how ReportService treats the stored time of the last daily report, kept under
 * "dailyReport" in the "pairdPrefs" preferences. Each test seeds that time, finds the intent the
 * app started the service with and runs it, then reads the preference and the soonest scheduled
 * alarm. A stamp older than a day leads to a new report, a fresh stamp, and an alarm 24 hours
 * after that stamp. A stamp one hour old is left unchanged and only the alarm 24 hours after it is
 * set.
 */
package co.jalmevio.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The daily status report, started by App and then by its own alarm. */
@RunWith(RobolectricTestRunner.class)
public class ReportServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preference file and key the service reads and writes, so seeding here is what the
     * service sees.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE);
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    /** Runs ReportService from the intent App started it with. */
    private void runAppsStart() {
        Intent started;
        // Drains the started-service queue oldest first; only the first intent naming
        // ReportService is run, and any other intent is discarded unrun.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(ReportService.class.getName())) {
                Robolectric.buildService(ReportService.class, started).create().startCommand(0, 1);
                return;
            }
        }
        // Reached once the queue is empty and no intent named ReportService.
        throw new AssertionError("App did not start ReportService");
    }

    private ShadowAlarmManager.ScheduledAlarm reportAlarm() {
        // Only the soonest alarm is examined; the assert then requires its PendingIntent to target
        // ReportService.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(ReportService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        return alarm;
    }

    @Test
    public void aReportADayOldIsSentAgainAndTheNextOneIsDueInADay() throws InterruptedException {
        // Twenty-five hours back is more than a day old, so the service must send the report
        // again.
        long dayAndHourAgo = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(25);
        prefs.edit().putLong("dailyReport", dayAndHourAgo).commit();

        runAppsStart();

        // the report is stored once the Twitter check (a background task) answers
        for (int i = 0; i < 500 && prefs.getLong("dailyReport", 0) == dayAndHourAgo; i++) {
            // Up to 500 rounds of looper plus a 10 ms sleep, about 5 seconds, while the stored
            // value is still the seeded one.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        long sent = prefs.getLong("dailyReport", 0);
        assertTrue(sent > dayAndHourAgo);
        // Worked: if the report is restamped at time T, the alarm must fire at T + 86,400,000 ms,
        // so the schedule follows the new stamp rather than the old one.
        assertEquals(sent + TimeUnit.HOURS.toMillis(24), reportAlarm().triggerAtTime);
    }

    @Test
    public void aRecentReportOnlySchedulesTheNextOne() {
        // One hour old is within the day, so no report is due.
        long hourAgo = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1);
        prefs.edit().putLong("dailyReport", hourAgo).commit();

        runAppsStart();

        // Worked: stamped at now minus 1 h, the alarm is due at that stamp plus 24 h, that is
        // about 23 h from now.
        assertEquals(hourAgo + TimeUnit.HOURS.toMillis(24), reportAlarm().triggerAtTime);
        // The unchanged stamp shows that no report was sent.
        assertEquals(hourAgo, prefs.getLong("dailyReport", 0));
    }
}
