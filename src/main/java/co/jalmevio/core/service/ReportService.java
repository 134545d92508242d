/*
 * Keeps a once-a-day status report running. Each start reads the last report time from
 * preferences, sends the report if a full interval has passed, and sets an RTC alarm that starts
 * this same service again at the next due time. The report collects settings and account state
 * into a string map. Only after an asynchronous Twitter credential check returns is that map
 * logged as an analytics event and the report time stored. On the first start, the first report is
 * deferred by one hour. Removing the app's task sets a one-second alarm that starts the service
 * again.
 */
package co.jalmevio.core.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import co.jalmevio.PairdConstants;
import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.core.models.Dashboard;
import co.jalmevio.core.models.DashboardMember;
import co.jalmevio.widget.PairdWidgetProvider;

import com.ixlatia.facebook.FacebookManager;
import com.ixlatia.twitter.TwitterCredentialsCallback;
import com.ixlatia.twitter.TwitterManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportService extends Service {

    private static final String TAG = "ReportService";

    /* Run the report once a day */
    private final static long RUN_EVERY = 24 * 60 * 60 * 1000; //Every 24h

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // On KITKAT and later, a one-shot elapsed-time alarm one second out starts this service
        // again after its task is removed. Request code 1 differs from the code 0 used for the
        // report alarm.
        Log.e(TAG, "report Task removed - " + Build.VERSION.SDK_INT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
            restartServiceIntent.setPackage(getPackageName());
            PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);

            final AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
        }
        super.onTaskRemoved(rootIntent);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "On onStartCommand");
        SharedPreferences settings = getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE);

        //time of last report
        long lastReport = settings.getLong("dailyReport", 0);

        // current time
        long currentTime = Calendar.getInstance().getTimeInMillis();

        long timeToNextReport = RUN_EVERY;
        // A missing key reads as 0, meaning no report has been recorded yet. The stored value is
        // currentTime + 1h - 24h, which is 23 hours in the past. A later start then computes the
        // due time as stored + 24h, the same one-hour mark. Example: first start at T stores
        // T-23h; a restart at T+30m finds the report due at T+1h, so it is not yet due.
        if (lastReport == 0) {
            lastReport = currentTime;
            timeToNextReport = 60 * 60 * 1000; // first report after one hour
            settings.edit().putLong("dailyReport", currentTime + timeToNextReport - RUN_EVERY).apply();
        }

        // Due when last report + interval is at or before now. Example: last report 25h ago with a
        // 24h interval gives a due time 1h in the past, so the report is sent and the next alarm
        // is set 24h from now. On the very first start the due time is now + 1h, so the else
        // branch runs.
        if (lastReport + timeToNextReport <= currentTime) {
            buildAndSendDailyFlurryReport(getApplicationContext(), currentTime);
            Intent i = new Intent(getApplicationContext(), ReportService.class);
            PendingIntent pi = PendingIntent.getService(getApplicationContext(), 0, i, 0);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // Cancelling first removes any alarm still held for the same intent and request code,
            // so one report alarm at most stays pending.
            alarmManager.cancel(pi);
            alarmManager.set(AlarmManager.RTC, currentTime + timeToNextReport, pi);
        } else {
            Intent i = new Intent(getApplicationContext(), ReportService.class);
            PendingIntent pi = PendingIntent.getService(getApplicationContext(), 0, i, 0);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pi);
            // Not yet due: the alarm fires at the exact due time, and that start finds the
            // condition true.
            alarmManager.set(AlarmManager.RTC, lastReport + timeToNextReport, pi);
        }

        return START_STICKY;
    }

    /**
     * Booleans and counts go into the map as strings through + "". currentTime is the start time,
     * captured before the asynchronous check.
     */
    private void buildAndSendDailyFlurryReport(final Context context, final long currentTime) {

        // shared preferences
        final SharedPreferences settings = context.getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE);

        final Map<String, String> fParams = new HashMap<>();
        fParams.put("Lock_screen_enabled", settings.getBoolean("jalmevioLockScreenActive", false) + "");
        fParams.put("Google_session", JalmeVioCore.getInstance().isLoggedIn() + "");
        fParams.put("Facebook_link", FacebookManager.getInstance().isLoggedIn() + "");
        // True when at least one widget instance of this provider is placed.
        fParams.put("Widget_enabled", (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, PairdWidgetProvider.class)).length > 0) + "");
        int connectedTo = 0;
        final List<Dashboard> activeDashboards = JalmeVioCore.getInstance().getActiveDashboards();
        // Counts dashboard memberships, not distinct people. A member who is in two active
        // dashboards adds 2.
        for (final Dashboard d : activeDashboards) {
            for (final DashboardMember dm : d.getMembers()) {
                if (!dm.getMemberId().equalsIgnoreCase(JalmeVioCore.getInstance().getCurrentUser().getEmail()) &&
                        !dm.getStatus().equalsIgnoreCase("pending")) {
                    // count non-pending members other than the current user
                    connectedTo++;
                }
            }
        }
        fParams.put("Connected_to_others", (connectedTo > 0) + "");
        fParams.put("Number_of_connected_users", "" + connectedTo);
        fParams.put("Number_of_ groups", "" + activeDashboards.size());
        fParams.put("Wifi_only", settings.getBoolean("jalmevioWifiOnlyActive", false) + "");
        final String pn = JalmeVioCore.getInstance().getCurrentUser().getPhoneNumber();
        // True only for a non-null number that has non-whitespace content.
        fParams.put("Phone_validated", (pn != null && !pn.trim().isEmpty()) + "");

        // dailyReport is updated only inside this callback. If the callback does not run, the
        // stored time stays old and the next start finds the report still due.
        TwitterManager.getInstance().verifyCredentials(new TwitterCredentialsCallback() {
            @Override
            public void onCredentialsVerified(final boolean hasValidCredentials) {
                fParams.put("Twitter_link", hasValidCredentials + "");

                // Report Special flurry event
                PairdConstants.Analytics.reportEventFlurryDailyReport("LL_Status_Report", fParams, false, context);

                // Update shared preferences last Daily Report
                final SharedPreferences.Editor e = settings.edit();
                e.putLong("dailyReport", currentTime);
                e.apply();
            }
        });
    }


}
