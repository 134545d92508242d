/*
 * Shows a new-features notification, driven by a 24-hour alarm. The static helpers schedule and
 * cancel that alarm with the same request code and intent, so cancel removes what schedule set.
 * Each start shows a toast, then builds the notification only when the changelog flag in
 * preferences is true.
 */
package co.jalmevio.core.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.widget.Toast;

import co.jalmevio.core.gcm.UrbanAirshipIntentReceiver;

import java.util.concurrent.TimeUnit;

public class UpdateNotificationService extends Service {

    public static void scheduleUpdateNotificationService(final Context context) {
        // schedule another notification, in 24 hours
        final Intent serviceIntent = new Intent(context, UpdateNotificationService.class);
        final PendingIntent alarmIntent = PendingIntent.getService(context, 100, serviceIntent, 0);
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The wall-clock RTC alarm fires 24 hours after this call and does not wake the device.
        // Each call replaces any earlier alarm for this same PendingIntent.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + TimeUnit.HOURS.toMillis(24), alarmIntent);
    }

    public static void cancelUpdateNotificationService(final Context context) {
        final Intent serviceIntent = new Intent(context, UpdateNotificationService.class);
        final PendingIntent alarmIntent = PendingIntent.getService(context, 100, serviceIntent, 0);
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent);
    }



    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The toast appears on every start, whether or not a notification follows.
        Toast.makeText(this.getApplicationContext(), "Attempting to createQuestion a notification", Toast.LENGTH_LONG).show();
        final SharedPreferences settings = getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE);
        // A missing flag reads as false, so no notification is built until the flag has been set
        // to true.
        final boolean shouldReportNewFeatures = settings.getBoolean("jalmevioDrawShowChangelog", false);
        if (shouldReportNewFeatures) {
            UrbanAirshipIntentReceiver.buildNewFeaturesNotification(getApplicationContext());
        }
        // Not sticky, so a killed service stays stopped until the next alarm or explicit start.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }


}
