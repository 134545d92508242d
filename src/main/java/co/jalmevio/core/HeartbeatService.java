/*
 * Sends a periodic online heartbeat for each active dashboard whose drawing session has started. A
 * repeating alarm starts the service, and the service cancels that alarm once no session remains.
 */
package co.jalmevio.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import co.jalmevio.core.models.Dashboard;
import co.jalmevio.core.network.api.JalmeVioApiRequester;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class HeartbeatService extends Service {
	private final static long HEARTBEAT_INTERVAL_MILLIS =
			TimeUnit.MINUTES.toMillis(15);

	public static PendingIntent scheduleServiceRepeatingIfNeeded(Context context) {
		Intent intent = new Intent(context, HeartbeatService.class);
		// Request code 0 and the same component make the PendingIntent built in cancelService
		// match this one, so it cancels this alarm.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC does not wake the device. A trigger time of 1000 ms after the epoch is already past,
		// so the first start comes at once, then about every 15 minutes with inexact timing.
		alarmManager.setInexactRepeating(AlarmManager.RTC, 1000, HEARTBEAT_INTERVAL_MILLIS,
				pendingIntent);
		return pendingIntent;
	}

	public static void cancelService(Context context) {
		Intent intent = new Intent(context, HeartbeatService.class);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Only a start that supplies a dashboardId does work. The alarm's intent carries the
			// one that JalmeVioCore.startDrawingSession put on it.
			String dashboardId = intent.getStringExtra("dashboardId");
			if (dashboardId != null) {
				boolean hasupdated = false;
				List <Dashboard> activeDashboard = JalmeVioCore.getInstance().getActiveDashboards();
				for(Dashboard dash:activeDashboard) {
					if (JalmeVioCore.getInstance().isDrawingSessionStarted(dash.getId())) {
						hasupdated = true;
						JalmeVioApiRequester.INSTANCE.addDashboardOnlineUsers(dash.getId());
					}
				}

				// No started session was found, so the repeating alarm is cancelled and heartbeats
				// stop until it is scheduled again.
				if(!hasupdated) {
					cancelService(getApplicationContext());
				}
			}
		}

		// The service is not restarted after its process is killed; while the alarm is still
		// scheduled, the next alarm starts it again.
		return START_NOT_STICKY;
	}
}
