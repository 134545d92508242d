/*
 * Shows a stored push message as a notification, driven by a two-hour alarm. The static schedule
 * and cancel helpers build the same PendingIntent, so a cancel removes the alarm that schedule
 * set. When the alarm starts the service, it builds the notification only if a message string is
 * present in preferences.
 */
package co.jalmevio.core.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import co.jalmevio.core.gcm.UrbanAirshipIntentReceiver;

import java.util.concurrent.TimeUnit;

public class ShowUrbanAirshipMessageService extends Service {

    public static void scheduleUpdateNotificationService(final Context context) {
        // schedule another notification, in 2 hours
        final Intent serviceIntent = new Intent(context, ShowUrbanAirshipMessageService.class);
        // Request code 100 and the same target intent make schedule and cancel produce matching
        // PendingIntents.
        final PendingIntent alarmIntent = PendingIntent.getService(context, 100, serviceIntent, 0);
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // An RTC alarm uses wall-clock time and does not wake a sleeping device; it fires two
        // hours after this call.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + TimeUnit.HOURS.toMillis(2), alarmIntent);
    }

    public static void cancelUpdateNotificationService(final Context context) {
        final Intent serviceIntent = new Intent(context, ShowUrbanAirshipMessageService.class);
        final PendingIntent alarmIntent = PendingIntent.getService(context, 100, serviceIntent, 0);
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent);
    }



    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final SharedPreferences settings = getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE);
        // check if there is a message urbanairship received
        final String message = settings.getString("airshipMessage", null);
        // Only the presence of the stored message is checked here. Its text is not passed on; the
        // builder receives just the context.
        if (message != null) {
            UrbanAirshipIntentReceiver.buildUrbanAirshipMessageNotification(getApplicationContext());
        }
        // Not sticky: after being killed, the service is not restarted with a null intent, so the
        // next run depends on a new alarm.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }


}
