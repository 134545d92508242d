/*
 * Tests receiver and service reactions that need no server. The push helper broadcasts a
 * "com.urbanairship.push.RECEIVED" intent to this app's package, then idles the main looper so the
 * receiver and the work it posts finish before the assertions. Results are read through
 * Robolectric shadows of shared preferences, AlarmManager and NotificationManager. Services are
 * started directly with buildService rather than through alarms.
 */
package co.jalmevio.core.gcm;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import co.jalmevio.R;
import co.jalmevio.core.service.ShowUrbanAirshipMessageService;
import co.jalmevio.core.service.UpdateNotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void officialMessageIsStoredAndRemindedLater() {
        // Topic "lom" carries an official message in its "message" extra.
        push("lom", "message", "Drawing contest on Friday");

        assertEquals("Drawing contest on Friday",
                app.getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE).getString("airshipMessage", null));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The reminder is the next alarm set; its PendingIntent's saved intent must target
        // ShowUrbanAirshipMessageService.
        ShadowAlarmManager.ScheduledAlarm reminder = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(ShowUrbanAirshipMessageService.class.getName(),
                shadowOf(reminder.operation).getSavedIntent().getComponent().getClassName());

        // Starts the reminder service directly instead of letting the alarm fire; it shows the
        // stored message as notification 1002.
        Robolectric.buildService(ShowUrbanAirshipMessageService.class).create().startCommand(0, 1);
        assertEquals("Drawing contest on Friday", notification(1002).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void friendAddedOpensTheAddedFriendAlert() {
        push("fa", "name", "Bob", "email", "bob@mail.example");

        Intent open = shadowOf(notification(1001).contentIntent).getSavedIntent();
        // A default of -1 makes an absent type extra fail the check.
        assertEquals(7, open.getIntExtra("notificationType", -1));
        assertEquals("Bob", open.getStringExtra("name"));
        assertEquals("bob@mail.example", open.getStringExtra("email"));
    }

    @Test
    public void newFeaturesAreAnnouncedAfterAnUpdate() {
        // The flag is set before the service starts; apply updates the in-memory preferences at
        // once, so the service already sees true.
        app.getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE).edit().putBoolean("jalmevioDrawShowChangelog", true).apply();

        Robolectric.buildService(UpdateNotificationService.class).create().startCommand(0, 1);

        assertEquals(app.getString(R.string.notification_title_new_features),
                notification(1002).extras.getString(Notification.EXTRA_TITLE));
    }

    /** Hands a push with the given topic and extras (key, value, ...) to the app, as the push service does. */
    private void push(String topic, String... extras) {
        // setPackage limits delivery to this app's receivers.
        Intent intent = new Intent("com.urbanairship.push.RECEIVED").setPackage(app.getPackageName());
        intent.putExtra("topic", topic);
        // Extras come as key/value pairs, so ("name", "Bob", "email", x) puts two extras; an odd
        // count throws at extras[i + 1].
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null when no notification with that id has been posted.
     */
    private Notification notification(int id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }
}
