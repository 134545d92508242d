/*
 * Robolectric tests of what App.onCreate sets up when the process starts. The UpdatedPhone
 * application stores version 1.5 and maps the store's billing bind intent to an
 * UnpaidBillingService. It does both before calling super.onCreate, so App's start-up code sees an
 * upgrade and a reachable billing service. Each test then inspects one result: the stored version,
 * the changelog flag and a one-day alarm that posts a notification; the install-referrer receiver;
 * and the billing service that App holds.
 */
package co.jalmevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.vending.billing.UnpaidBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import co.jalmevio.core.service.UpdateNotificationService;
import co.jalmevio.gcm.GoogleCampainReceiver;

/** What App sets up when the process starts, on a phone updated from 1.5 whose store answers the billing bind. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStartJobsTest.UpdatedPhone.class)
public class AppStartJobsTest {

    public static class UpdatedPhone extends App {
        @Override
        public void onCreate() {
            // Written before super.onCreate so App's start-up reads version 1.5; the first test
            // expects minorVersion rewritten to 6.
            getSharedPreferences("pairdPrefs", 0).edit().putInt("majorVersion", 1).putInt("minorVersion", 5).commit();
            Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
            // Robolectric answers bindService for exactly this intent with the given component and
            // binder, so the bind succeeds without a store app.
            shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName("com.android.vending", "InAppBillingService"), new UnpaidBillingService());
            super.onCreate();
        }
    }

    private final App app = (App) RuntimeEnvironment.getApplication();

    @Test
    public void aDayAfterTheUpdateTheNewFeaturesAreAnnounced() {
        SharedPreferences prefs = app.getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE);
        assertEquals(6, prefs.getInt("minorVersion", 0));
        assertTrue(prefs.getBoolean("jalmevioDrawShowChangelog", false));

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The alarm must fall within five minutes of now plus 24 hours, which leaves room for the
        // time spent starting the app.
        long inADay = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(24);
        assertTrue(Math.abs(alarm.triggerAtTime - inADay) < TimeUnit.MINUTES.toMillis(5));
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(UpdateNotificationService.class.getName(), fired.getComponent().getClassName());

        // Robolectric does not fire alarms, so the saved intent is run through the service by
        // hand; the notification under id 1002 must carry the new-features title.
        Robolectric.buildService(UpdateNotificationService.class, fired).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.notification_title_new_features),
                shadowOf(nm).getNotification(1002).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void theStoresInstallReferrerReachesItsReceiver() {
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=store");
        // GoogleCampainReceiver must be the first receiver registered for the referrer action; the
        // broadcast is then sent and the looper drained so the receiver actually runs.
        assertEquals(GoogleCampainReceiver.class, shadowOf(app).getReceiversForIntent(referrer).get(0).getClass());
        app.sendBroadcast(referrer);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theAppHoldsTheStoresBillingService() {
        // Robolectric delivers the service connection through the main looper, so the looper is
        // drained before mService is read.
        ShadowLooper.idleMainLooper();
        assertTrue(app.mService instanceof UnpaidBillingService);
    }
}
