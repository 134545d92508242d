/*
 * Shows a full-screen lockscreen overlay window from a foreground service and reacts to the
 * overlay's listener callbacks. onStartCommand does one of three things: it ignores the intent, it
 * removes the overlay when DISMISSOVER is set, or it adds or refreshes the view through
 * addViewToWindow. Local WAKEUP and SLEEP broadcasts take the foreground notification down and put
 * it back. Tapping a picture saves the dashboard, launches the drawing activity and keeps the
 * overlay until an "ALAS" local broadcast arrives. Unlocking ends in
 * onLockscreenExitAnimationFinished, which removes the view and stops the service.
 */
package co.jalmevio.lockscreen;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import co.jalmevio.JalmeVioActivity;
import co.jalmevio.R;
import co.jalmevio.widget.PairdWidgetProvider;

public class LockscreenService extends OverlayService implements LockscreenController.LockscreenFragmentListener {
	private static final int SERVICE_NOTIFICATION = 35732;
	private static String TAG = LockscreenService.class.getSimpleName();
	private LockscreenView mLockscreenView;
	/**
	 * Set in onCreate so the static stop() can reach the running service.
	 */
	public static LockscreenService instance;
	/**
	 * Dashboard id handed to the drawing activity. It is cleared each time the overlay is added or
	 * refreshed, and set when a picture is tapped.
	 */
	private String drawDestinationDashboard = "";
	/**
	 * Non-null only while waiting for the activity's "ALAS" broadcast. launchJalmeVioAndHide
	 * checks it so a second receiver is never registered.
	 */
	private BroadcastReceiver jalmevioStartedReceiver = null;

	/**
	 * Set to true by onCreate and sleep, and to false by wakeup and onDestroy, following the
	 * foreground notification.
	 */
	boolean isNotificationVisible = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.d(TAG, "Started LOCKSCREEN SERVICE");
		super.onStart(intent, startId);
	}

	@Override
	@SuppressLint("NewApi")
	public void onCreate() {
		super.onCreate();
		instance = this;
		Log.d(TAG, "Created Lockscreen service");

		// Put this service in the foreground
		Notification.Builder mBuilder = new Notification.Builder(getApplicationContext()).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getApplicationContext().getText(R.string.lockscreen_service_notification))
				.setContentText(getApplicationContext().getText(R.string.lockscreen_service_notification_text))
				.setAutoCancel(true);
		// setPriority and build() need API 16 or later, so older versions fall back to
		// getNotification().
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			mBuilder.setPriority(Notification.PRIORITY_MIN);
			startForeground(SERVICE_NOTIFICATION, mBuilder.build());
		} else {
			startForeground(SERVICE_NOTIFICATION, mBuilder.getNotification());
		}

		isNotificationVisible = true;

		// Registered with LocalBroadcastManager, so only broadcasts sent inside this app's process
		// reach wakeupReceiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction("WAKEUP");
		filter.addAction("SLEEP");
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(wakeupReceiver, filter);

	}

	/**
	 * WAKEUP drops the foreground notification and marks the view as seen if it exists. SLEEP
	 * restores the notification. Any other action is ignored.
	 */
	private BroadcastReceiver wakeupReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().compareTo("WAKEUP") == 0) {
				wakeup();
				if (mLockscreenView != null) {
					mLockscreenView.markAsSeen();
				}
				
			} else if (intent.getAction().compareTo("SLEEP") == 0) {
				sleep();
			}

		}
	};

	/**
	 * An existing view is reused and only has its layout params updated, while a missing one is
	 * created and added. In both cases its state is reset and it jumps to desiredDashboard without
	 * animating the scroll.
	 */
	private void addViewToWindow(String desiredDashboard, boolean playIntroAnimation) {
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);

		boolean isInWindow = false;

		if (mLockscreenView == null) {
			mLockscreenView = new LockscreenView(getApplicationContext());
		}else{
			isInWindow = true;
		}

		// Clears any earlier picture choice so a later launch cannot pick up a stale dashboard.
		drawDestinationDashboard = "";
		mLockscreenView.setInteractionEnabled(true);
		mLockscreenView.resetVisualState();
		mLockscreenView.setLockscreenListener(this);
		mLockscreenView.scrollToDashboard(desiredDashboard, false);

		mLockscreenView.setAnimateIntro(true);

		if (playIntroAnimation) {
			mLockscreenView.playIntroAnimation();
		}

		// Add the view itself. First set the params.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				72091904, PixelFormat.TRANSPARENT);

		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		// The hardware-acceleration window flag is added only on API 17 and later.
		if (currentapiVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			params.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;

		}

		params.gravity = Gravity.CENTER;
		params.screenOrientation = 1;
		
		
		// Calling addView on a view that is already attached throws, so a reused view is laid out
		// again instead.
		if(!isInWindow){
			wm.addView(mLockscreenView, params);
		}else{
			wm.updateViewLayout(mLockscreenView, params);
		}
	
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (jalmevioStartedReceiver != null) {
			// The receiver may already have unregistered itself in its own onReceive, so the
			// resulting IllegalArgumentException is swallowed.
			try {
				LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(jalmevioStartedReceiver);
			} catch (IllegalArgumentException e) {
				// not registered.. ignore fail
			}
			jalmevioStartedReceiver = null;
		}

		// The view is detached from the window before its own resources are released, and the
		// field is cleared so later callbacks skip it.
		if (mLockscreenView != null) {
			WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
			mLockscreenView.removeAllViews();
			wm.removeView(mLockscreenView);
			mLockscreenView.onDestroy();
			mLockscreenView = null;
		}

		if (wakeupReceiver != null) {
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(wakeupReceiver);
		}

		stopForeground(true);
		isNotificationVisible = false;
		Log.d(TAG, "Destroyed Lockscreen service");
	}

	/**
	 * Does nothing if no instance has been created yet.
	 */
	public static void stop() {
		if (instance != null) {
			instance.stopSelf();
		}
	}

	@Override
	protected Notification foregroundNotification(int notificationId) {
		Notification notification = new Notification(R.drawable.ic_launcher, "Notification",
				System.currentTimeMillis());

		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		return notification;
	}

	public void show() {
		// Requires the overlay view to exist, because there is no null check.
		mLockscreenView.setVisibility(View.VISIBLE);
	}

	/**
	 * Reads drawDestinationDashboard, so callers set it first. The overlay stays on screen until
	 * "ALAS" arrives. The receiver then removes and destroys the view, unregisters itself and
	 * clears the field.
	 */
	private void launchJalmeVioAndHide() {
		Intent start = JalmeVioActivity.getDrawingStartIntent(getApplicationContext(), drawDestinationDashboard);
		start.putExtra("JalmeVioActivity.FadeIn", false);
		start.putExtra("JalmeVioActivity.playDrawingIntro", true);
		start.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

		// A tap that arrives while a receiver is already pending reuses that receiver rather than
		// adding another.
		if (jalmevioStartedReceiver == null) {
			// Removes the overlay once the activity reports that it has started
			jalmevioStartedReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					if (mLockscreenView != null) {
						WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
						mLockscreenView.removeAllViews();
						wm.removeView(mLockscreenView);
						mLockscreenView.onDestroy();
						mLockscreenView = null;

						try {
							LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(this);
						} catch (IllegalArgumentException e) {
							// not registered.. ignore fail
						}

						jalmevioStartedReceiver = null;
					}
				}
			};
			IntentFilter filter = new IntentFilter("ALAS");
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(jalmevioStartedReceiver, filter);
		}

		getApplicationContext().startActivity(start);
	}

	@Override
	public void onLockscreenUnlocked() {
		Log.d(TAG, "UNLOCKED");
		
		SharedPreferences settings = this.getSharedPreferences("pairdPrefs", 0);
		String dash = settings.getString("jalmevioLastViewedDashboard", null);
		if(dash != null){
			PairdWidgetProvider.showWidget(this.getApplicationContext(),dash);
		}
		
		if (mLockscreenView != null) {
			mLockscreenView.exitLockscreen();
		}
	}

	@Override
	public void onLockscreenPictureClicked(String dashId) {
		Log.d(TAG, "Starting Jalmevio Activity");

		// The id and time are saved so that onLockscreenUnlocked can later find the last-viewed
		// dashboard.
		SharedPreferences settings = this.getSharedPreferences("pairdPrefs", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("jalmevioLastViewedDashboard", dashId);
		editor.putLong("jalmevioLastViewedDashboardTime", System.currentTimeMillis());
		editor.apply();

		// Must come before launchJalmeVioAndHide, which builds its intent from this field.
		drawDestinationDashboard = dashId;
		mLockscreenView.playOutroAnimationAndFinish();
		launchJalmeVioAndHide();
	}

	@Override
	public void onLockscreenIntroAnimationFinished() {

	}

	@Override
	public void onLockscreenOutroAnimationFinished() {

	}

	@Override
	public void onLockscreenExitAnimationFinished() {
		if (mLockscreenView != null) {
			// Removal is wrapped in a try block so that a failure is logged and stopSelf still
			// runs.
			try {
				WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				mLockscreenView.removeAllViews();
				wm.removeView(mLockscreenView);
				mLockscreenView.onDestroy();
				mLockscreenView = null;
			} catch (Exception e) {
				Log.e(TAG, "Problems removing view from windowmanager", e);
			}
		}
		stopSelf();
	}

	@Override
	public void onLockscreenShareRequested() {

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand LOCKSCREEN SERVICE");
		
		// Example: a null intent, or an intent without an IGNORE extra, counts as ignorable
		// because the default is true, so nothing happens and START_NOT_STICKY is returned.
		boolean ignorable = (intent != null) ? intent.getBooleanExtra("IGNORE", true) : true;
		int onStart = START_STICKY;
		
		if(ignorable)
		{
			Log.d(TAG, "IGNORING THIS INTENT");
			onStart = START_NOT_STICKY;
		}else{
			if (intent.getBooleanExtra("DISMISSOVER", false)) {
				WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
				boolean isOverlayVisible = (mLockscreenView != null);
	
				Log.e(TAG, "dismissing overlay! is it visible?" + isOverlayVisible);
	
				// The jalmevioRestartAfterCall preference is written only when an overlay was
				// actually showing.
				if (isOverlayVisible) {
					SharedPreferences settings = this.getSharedPreferences("pairdPrefs", 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("jalmevioRestartAfterCall", true);
					editor.apply();
				}
	
				if (mLockscreenView != null) {
					mLockscreenView.removeAllViews();
					wm.removeView(mLockscreenView);
					mLockscreenView = null;
				}
				
				onStart = START_NOT_STICKY;
	
			} else {
				// DesiredDashboard is null when the extra is missing, and the intro animation
				// defaults to off.
				addViewToWindow(intent.getStringExtra("DesiredDashboard"),
						intent.getBooleanExtra("animateLockIntro", false));
			}
		}
		return onStart;
	}

	@Override
	public void onLockscreenOOBEFinished() {

	}

	@Override
	public void onLockscreenOutOfMemoryError() {

	}

	@Override
	public void onLockscreenChangedDashboard(String dashboardId) {

	}

	@Override
	public void onLockscreenCloseRequested() {

	}

	@Override
	public void onLockscreenScrolled(int scrollY) {

	}

	/**
	 * Passing true to stopForeground also removes the notification. The service keeps running and
	 * the overlay is untouched.
	 */
	public void wakeup() {
		stopForeground(true);
		isNotificationVisible = false;
	}

	@SuppressLint("NewApi")
	public void sleep() {
		Notification.Builder mBuilder = new Notification.Builder(getApplicationContext()).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getApplicationContext().getText(R.string.lockscreen_service_notification))
				.setContentText(getApplicationContext().getText(R.string.lockscreen_service_notification_text))
				.setAutoCancel(true);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			mBuilder.setPriority(Notification.PRIORITY_MIN);
			startForeground(SERVICE_NOTIFICATION, mBuilder.build());
		} else {
			startForeground(SERVICE_NOTIFICATION, mBuilder.getNotification());
		}
		isNotificationVisible = true;
	}
}
