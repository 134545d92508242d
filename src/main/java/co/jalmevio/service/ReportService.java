package co.jalmevio.service;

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
import co.jalmevio.models.Dashboard;
import co.jalmevio.models.DashboardMember;
import co.jalmevio.widget.PairdWidgetProvider;

import com.ixlatia.facebook.FacebookManager;
import com.ixlatia.twitter.TwitterCredentialsCallback;
import com.ixlatia.twitter.TwitterManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ReportService is used to report stats about the user state.
 *
 * ReportService re-schedules itself through an alarm at the end of the execution
 */
public class ReportService extends Service {
    private static final String TAG = "ReportService";
    /**
     * The interval is in milliseconds and is compared against wall-clock times.
     */
    private static final long RUN_EVERY = AlarmManager.INTERVAL_DAY; // one day

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    } // unused

    /**
     * Called when the app's task is removed, for example swiped away from recents.
     */
    public void onTaskRemoved(Intent rootIntent) {
        Log.e(TAG, "report Task removed - " + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Restart service in 1 second for kitkat
            Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
            restartServiceIntent.setPackage(getPackageName());
            // Request code 1 differs from the 0 used by the report alarm, so the two
            // PendingIntents don't replace each other.
            PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1,
                restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME does not wake the device; the restart fires at the next wake-up
            // after 1 second.
            alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "On onStartCommand");
        // Example: with lastRunAt = T and now = T+25h the report is due, so it is sent and the
        // next alarm is set at now+24h. With now = T+3h the alarm is set at T+24h. With lastRunAt
        // = 0 the alarm is set at now+1h.
        long runReportAt = 0;

        // Mode 0 is MODE_PRIVATE. The "dailyReport" key is written only by
        // buildAndSendDailyFlurryReport.
        SharedPreferences settings = getSharedPreferences("pairdPrefs", 0);
        final long lastRunAt = settings.getLong("dailyReport", 0);

        // Wall-clock milliseconds, the same clock as the stored dailyReport value and the RTC
        // alarms.
        long now = Calendar.getInstance().getTimeInMillis();
        long minTime = RUN_EVERY;

        if (lastRunAt == 0) {
            // report was never sent before, so it is due now
            minTime = 1 * 3600 * 1000; // wait for 1 hour and then this service will be self launched depending on lastRunAt
            runReportAt = now - minTime;
        } else {
            // this report was already launched before
            runReportAt = lastRunAt;
        }

        if (runReportAt + minTime <= now) {
            // report is due. send the report and program the next one
            buildAndSendDailyFlurryReport(getApplicationContext(), now);
            Intent i = new Intent(getApplicationContext(), ReportService.class);
            // The same intent with request code 0 yields the same PendingIntent in both branches.
            // Cancel followed by set leaves exactly one pending alarm.
            PendingIntent pi = PendingIntent.getService(getApplicationContext(), 0, i, 0);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmManager.cancel(pi);
            alarmManager.set(AlarmManager.RTC, now + minTime, pi);
        } else {
            // report is not due yet. program ReportService to be run at the due time. lastRun will be updated at the due time, after report is sent
            Intent i = new Intent(getApplicationContext(), ReportService.class);
            PendingIntent pi = PendingIntent.getService(getApplicationContext(), 0, i, 0);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmManager.cancel(pi);
            alarmManager.set(AlarmManager.RTC, runReportAt + minTime, pi);
        }

        return android.app.Service.START_STICKY;
    }

    /**
     * Every value is reported as a string, either "true"/"false" or a decimal count.
     */
    private void buildAndSendDailyFlurryReport(final Context context, final long currentTime) {
        final SharedPreferences settings = context.getSharedPreferences("pairdPrefs", 0);
        final Map<String, String> fParams = new HashMap<>();

        /*
        Lock Screen Activated
        - Yes/No
         */
        fParams.put("Lock_screen_enabled", "" + settings.getBoolean("jalmevioLockScreenActive", false));
        /*
        Google Session
        - Yes/No
         */
        fParams.put("Google_session", "" + JalmeVioCore.getInstance().isLoggedIn());
        /*
        Facebook linked to account
        - Yes/No
         */
        fParams.put("Facebook_link", "" + FacebookManager.getInstance().isLoggedIn());
        /*
        Widget active
        */
        fParams.put("Widget_enabled", "" + (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, PairdWidgetProvider.class)).length > 0));
        /*
        Is connected to other members from other groups
        - Yes/No
         */
        int dashboardMembers = 0;
        // Example: two boards, each with the current user, one accepted member and one pending
        // member, count 2. A person who shares several boards is counted once per board. The
        // current user is matched by email, ignoring case.
        List<Dashboard> activeDashboards = JalmeVioCore.getInstance().getActiveDashboards();
        for (Dashboard d : activeDashboards) {
            for (DashboardMember dm : d.getMembers()) {
                if (!dm.getMemberId().equalsIgnoreCase(JalmeVioCore.getInstance().getCurrentUser().getEmail())
                    && !dm.getStatus().equalsIgnoreCase("pending")) {
                    dashboardMembers++;
                }
            }
        }

        fParams.put("Connected_to_others", "" + (dashboardMembers > 0));

        /*
        Number of connected users
        */
        fParams.put("Number_of_connected_users", dashboardMembers + "");
        /*
        Number of groups
        */
        fParams.put("Number_of_ groups", activeDashboards.size() + "");
        /*
        Wi-Fi only
        value:	Yes/No
         */
        fParams.put("Wifi_only", "" + settings.getBoolean("jalmevioWifiOnlyActive", false));
        /*
        Phone Validated
        value:	Yes/No
         */
        String pn = JalmeVioCore.getInstance().getCurrentUser().getPhoneNumber();
        // A null, empty or whitespace-only number counts as not validated.
        fParams.put("Phone_validated", "" + (pn != null && !pn.trim().isEmpty()));
        /*
        Twitter linked to Account
        value:	Yes/No
         */
        TwitterManager.getInstance().verifyCredentials(new TwitterCredentialsCallback() {
            @Override
            public void onCredentialsVerified(final boolean hasValidCredentials) {
                fParams.put("Twitter_link", "" + hasValidCredentials);
                PairdConstants.Analytics.reportEventFlurryDailyReport("LL_Status_Report", fParams, false, context);

                // report was sent at currentTime. save the current time so the next report is scheduled from it
                SharedPreferences.Editor e = settings.edit();
                e.putLong("dailyReport", currentTime);
                // commit writes synchronously, so the timestamp is stored before the callback
                // returns.
                e.commit();
            }
        });


    }
}
