/*
 * Background service that decides, on each start command, whether to show the app's lockscreen as
 * an activity or as an overlay, and switches the system keyguard off or back on to match. A start
 * intent is acted on only if it carries SHOULD_BE_IGNORED set to false. RESTART_KEYGUARD and
 * STOP_KEYGUARD only change the keyguard, while any other command also registers a local-broadcast
 * receiver for dismissing the overlay and a receiver for ACTION_USER_PRESENT. Keyguard changes go
 * through one shared KeyguardLock and two runnables on one Handler, and an enable cancels a
 * pending disable. When the device has a secure lock or safe mode is on, the activity is started
 * and the keyguard is not touched on that path.
 */
package co.jalmevio.lockscreen;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import co.jalmevio.JalmeVioActivity;
import co.jalmevio.PairdConstants;

import java.util.Objects;

@SuppressLint("NewApi")
public class KeyguardService extends Service {

	private static final String TAG = "KeyguardService";

	/**
	 * Boolean extra that must be present and false for onStartCommand to act; a missing extra
	 * counts as true, so the intent is ignored.
	 */
	public static final String SHOULD_BE_IGNORED = "IGNORE";

	public static final String DESIRED_DASHBOARD = "DesiredDashboard";		//extra for start overlay/activity
	public static final String ANIMATE_INTRO = "animateLockIntro";			//optional extra for start overlay
	/**
	 * Used both as a boolean extra sent to LockscreenService and as the action the kill-overlay
	 * receiver listens for on the local broadcast bus.
	 */
	public static final String DISMISS_OVERLAY = "DISMISSOVER";
	public static final String STOP_KEYGUARD = "JUSTSTOPKEYGUARD";			//allows to stop the keyguard w/o stopping the service
	/**
	 * Makes onStartCommand re-enable the keyguard and return without registering receivers or
	 * starting any UI.
	 */
	public static final String RESTART_KEYGUARD = "RESTARTKEYGUARD";		//restarts it

	/**
	 * Created lazily by whichever keyguard runnable runs first, then reused so that disable and
	 * reenable act on the same lock.
	 */
	private KeyguardManager.KeyguardLock kl;

	private KeyguardManager km;
	/**
	 * Both receivers stay null until registered; the code checks for null before registering, and
	 * onDestroy unregisters and clears them.
	 */
	private BroadcastReceiver mKillOverlay;
	private BroadcastReceiver mUserPresentReceiver;

	/**
	 * Bound to the thread that created the service; used to delay keyguard changes by 300 ms and
	 * to cancel a queued disable.
	 */
	private final Handler mHandler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		// Start-only service; binding is not supported.
		return null;
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "Created KeyguardService");
		// Cached for the keyguard runnables and the restricted-input checks; the static secure
		// check fetches its own instance.
		km = (KeyguardManager) getApplicationContext().getSystemService(KEYGUARD_SERVICE);
		super.onCreate();
	}

	/**
	 * Asks LockscreenService to show the overlay, passing SHOULD_BE_IGNORED as false; the
	 * dashboard id is null when the start intent lacked it.
	 */
	private void startOverlay(String desiredDashboardId, boolean playIntroAnimation) {
		Log.d(TAG, "Starting OVERLAY");
		Intent startOverlay = new Intent(this, LockscreenService.class);
		startOverlay.putExtra(SHOULD_BE_IGNORED, false);
		startOverlay.putExtra(DESIRED_DASHBOARD, desiredDashboardId);
		startOverlay.putExtra(ANIMATE_INTRO, playIntroAnimation);
		startService(startOverlay);
	}

	/**
	 * Dismisses the overlay by sending another start command to LockscreenService with
	 * DISMISS_OVERLAY set to true, not by stopping that service.
	 */
	private void stopOverlay() {
		Intent startOverlay = new Intent(this, LockscreenService.class);
		startOverlay.putExtra(SHOULD_BE_IGNORED, false);
		startOverlay.putExtra(DISMISS_OVERLAY, true);
		startService(startOverlay);
	}

	private void startActivityLockscreen() {
		Log.d(TAG, "Starting JALMEVIO");
		JalmeVioActivity.startLockscreen(getApplicationContext(), "");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "destroying service");
		// Each receiver is unregistered from the bus it was registered on: the user-present one
		// from this context, the kill-overlay one from LocalBroadcastManager.
		if (mUserPresentReceiver != null) {
			unregisterReceiver(mUserPresentReceiver);
			mUserPresentReceiver = null;
		}
		if (mKillOverlay != null) {
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mKillOverlay);
			mKillOverlay = null;
		}
		super.onDestroy();
	}

	/**
	 * From Jelly Bean on, asks KeyguardManager.isKeyguardSecure; on older versions it combines two
	 * settings reads. The initial true is overwritten in both branches.
	 */
	@SuppressLint("NewApi")
	public static boolean checkSecureLockscreen(Context context) {
		boolean isSecure = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			KeyguardManager km = (KeyguardManager) context.getSystemService(KEYGUARD_SERVICE);
			isSecure = km.isKeyguardSecure();
			Log.d(TAG, "isKeyguardSecure:" + isSecure);
		} else {
			// Before Jelly Bean, infer a secure lock from the pattern setting and the password type
			final boolean PatternLock;
			if (1 == Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCK_PATTERN_ENABLED,
					0)) {
				PatternLock = true;
			} else {
				PatternLock = false;
			}

			// A missing setting defaults to PASSWORD_QUALITY_SOMETHING, the one value treated as
			// no PIN below; any other stored value, e.g. PASSWORD_QUALITY_NUMERIC, counts as a PIN
			// lock.
			final long PasswordType = Settings.Secure.getLong(context.getContentResolver(),
					"lockscreen.password_type", DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);

			final boolean PinLock;

			if (DevicePolicyManager.PASSWORD_QUALITY_SOMETHING != PasswordType) {
				PinLock = true;
			} else {
				PinLock = false;
			}

			isSecure = (PatternLock || PinLock);
			Log.d(TAG, "Secure:" + isSecure);
		}
		Log.d(TAG, "Is secure lockscreen?" + isSecure);
		return isSecure;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "STARTING Command KEYGUARDService");
		// Example: a null intent gives true; an absent extra falls back to the default true, so
		// true; only an explicit false extra lets the command be handled.
		boolean shouldIntentBeignored = (intent != null && !intent.getBooleanExtra(SHOULD_BE_IGNORED, true))
				? false : true;
		if (shouldIntentBeignored) {
			Log.d(TAG, "IGNORING THIS INTENT");
		} else {
			// Safe mode is read from the pairdPrefs file here, while isOverlayEnabled reads the
			// same key through PairdConstants.getPreferences.
			boolean safemodeIsActive = this.getSharedPreferences("pairdPrefs", 0).getBoolean(
					"lokloksafemode", false);

			// RESTART is checked before STOP, and both end at START_NOT_STICKY, so the system does
			// not recreate the service for them.
			if (intent.getBooleanExtra(RESTART_KEYGUARD, false)) {
				setEnablednessOfKeyguard(true);
			} else {
				if (intent.getBooleanExtra(STOP_KEYGUARD, false)) {
					// Disables only when no secure lock exists; with one, STOP_KEYGUARD does
					// nothing.
					if (!checkSecureLockscreen(getApplicationContext())) {
						setEnablednessOfKeyguard(false);
					}
				} else {

					// This block registers the receivers only while safe mode is off, so in safe
					// mode a normal start leaves user-present events unhandled unless a keyguard
					// setter registered that receiver earlier.
					IntentFilter killOverlay = new IntentFilter();
					killOverlay.addAction(DISMISS_OVERLAY);
					if (mKillOverlay == null && !safemodeIsActive) {
						initializeKillOverlayBroadcaster();
						LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mKillOverlay,
								killOverlay);
					}

					if (mUserPresentReceiver == null && !safemodeIsActive) {
						initializeUserPresentReceiver();
						IntentFilter filter = new IntentFilter();
						filter.addAction(Intent.ACTION_USER_PRESENT);
						registerReceiver(this.mUserPresentReceiver, filter);
					}

					// Both branches take the same steps: a secure lock or safe mode opens the
					// activity, otherwise the keyguard is disabled and the overlay started with
					// the intent's dashboard id and intro flag.
					if (intent.getAction() != null && Objects.equals(intent.getAction(), Intent.ACTION_SCREEN_ON)) {
						if (checkSecureLockscreen(getApplicationContext()) || safemodeIsActive) {
							startActivityLockscreen();
						} else {
							setEnablednessOfKeyguard(false);
							startOverlay(intent.getStringExtra(DESIRED_DASHBOARD), intent.getBooleanExtra(
									ANIMATE_INTRO, false));
						}
					} else {
						if (checkSecureLockscreen(getApplicationContext()) || safemodeIsActive) {
							startActivityLockscreen();
						} else {
							setEnablednessOfKeyguard(false);
							startOverlay(intent.getStringExtra(DESIRED_DASHBOARD), intent.getBooleanExtra(ANIMATE_INTRO,
									false));
						}
					}
					// Only this normal-start path is sticky, so the system may restart the service
					// with a null intent, which the ignore check above then drops.
					return Service.START_STICKY;
				}
			}
		}
		return Service.START_NOT_STICKY;
	}

	/**
	 * Both directions first make sure the user-present receiver exists, then queue the change 300
	 * ms later on mHandler; isSecure is only logged here.
	 */
	private void setEnablednessOfKeyguardBeforeL(boolean enabled) {
		boolean isSecure = checkSecureLockscreen(getApplicationContext());
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_USER_PRESENT);
		Log.d(TAG, "setEnablednessOfKeyguard enabled: " + enabled + " kl is null? "  +
				(kl == null) + " is secure? " + isSecure);

		if (enabled) {
			if (mUserPresentReceiver == null){
				initializeUserPresentReceiver();
				registerReceiver(this.mUserPresentReceiver, filter);
			}
			mHandler.postDelayed(runEnableKeyguard, 300);
		} else {
			if (mUserPresentReceiver == null){
				this.initializeUserPresentReceiver();
				registerReceiver(this.mUserPresentReceiver, filter);
			}
			// While the device is locked, a re-enable runs at once, so it runs before the
			// disable queued at 300 ms.
			if (km.inKeyguardRestrictedInputMode()) {
				runEnableKeyguard.run();
			}
			mHandler.postDelayed(runDisableKeyguard, 300);
		}
	}

	/**
	 * Lollipop and newer take the variant that skips disabling while a secure keyguard is showing.
	 */
	private void setEnablednessOfKeyguard(boolean enabled) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			setEnablednessOfKeyguardL(enabled);
		} else {
			setEnablednessOfKeyguardBeforeL(enabled);
		}
	}

	private void setEnablednessOfKeyguardL(boolean enabled) {
		boolean isSecure = checkSecureLockscreen(getApplicationContext());
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_USER_PRESENT);
		Log.d(TAG, "setEnablednessOfKeyguard enabled: " + enabled + " kl is null? " + (kl == null) + " is secure? " + isSecure);

		if (enabled) {
			if (mUserPresentReceiver == null){
				initializeUserPresentReceiver();
				registerReceiver(this.mUserPresentReceiver, filter);
			}
			// When this queued enable runs it removes any disable still pending, so a disable
			// requested before that moment is dropped.
			mHandler.postDelayed(runEnableKeyguard, 300);
		} else {
			// Disabling is skipped only when the lock is secure and currently showing; e.g. an
			// insecure lock proceeds in any state, and a secure lock that is already unlocked also
			// proceeds.
			if (!isSecure || !km.inKeyguardRestrictedInputMode()) {
				if (mUserPresentReceiver == null) {
					initializeUserPresentReceiver();
					registerReceiver(this.mUserPresentReceiver, filter);
				}

				if (km.inKeyguardRestrictedInputMode()) {
					runEnableKeyguard.run();
				}
				mHandler.postDelayed(runDisableKeyguard, 300);
			}
		}
	}

	/**
	 * Creates the lock on first use with the package name as tag and keeps it, so a later reenable
	 * undoes this disable.
	 */
	private final Runnable runDisableKeyguard = new Runnable() {
		public void run() {
			Log.d(TAG, "DISABLE ORDER WAS GIVEN");

			if (kl == null) {
				kl = km.newKeyguardLock(getPackageName());
			}

			kl.disableKeyguard();
		}
	};

	/**
	 * Cancels any queued disable before re-enabling. Both branches do the same, except that the
	 * else branch first creates the lock.
	 */
	private final Runnable runEnableKeyguard = new Runnable() {
		public void run() {
			if (kl != null) {
				mHandler.removeCallbacks(runDisableKeyguard);
				kl.reenableKeyguard();
				Log.d(TAG, "REENABLED ORDER WAS GIVEN");
			} else {
				mHandler.removeCallbacks(runDisableKeyguard);
				Log.d(TAG, "REENABLED ORDER WAS GIVEN!");
				kl = km.newKeyguardLock(getPackageName());
				kl.reenableKeyguard();
			}
		}
	};

	/**
	 * Builds a new receiver object; callers check mUserPresentReceiver for null first and register
	 * it right after, so only one is registered.
	 */
	private void initializeUserPresentReceiver() {
		mUserPresentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
					// This flag is about the app's lockscreen, and the system keyguard is set to
					// its opposite: lockscreen active and safe mode off gives true, so the system
					// keyguard is disabled; either one off re-enables it.
					boolean ourKeyguardShouldBeEnabled = isLockscreenEnabled() && isOverlayEnabled();
					Log.d(TAG, "received userpresent - our keyguard should be: " + ourKeyguardShouldBeEnabled);
					// Nothing changes when a secure lock exists; both version branches make the
					// same call, and setEnablednessOfKeyguard picks its variant by version itself.
					if (!checkSecureLockscreen(getApplicationContext())) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							setEnablednessOfKeyguard(!ourKeyguardShouldBeEnabled);
						} else {
							setEnablednessOfKeyguard(!ourKeyguardShouldBeEnabled);
						}
					}
				}
			}
		};
	}

	/**
	 * Acts only on the DISMISS_OVERLAY action and forwards it to LockscreenService.
	 */
	private void initializeKillOverlayBroadcaster() {
		mKillOverlay = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (DISMISS_OVERLAY.equals(intent.getAction())) {
					Log.d(TAG, "received notification that the overlay should be hidden");
					stopOverlay();
				}
			}
		};
	}

	/**
	 * Reads the app's lockscreen switch; an absent key means off.
	 */
	private boolean isLockscreenEnabled() {
		return PairdConstants.getPreferences(getApplicationContext()).getBoolean("jalmevioLockScreenActive", false);
	}

	/**
	 * The overlay counts as enabled whenever safe mode is off or unset.
	 */
	private boolean isOverlayEnabled() {
		return !PairdConstants.getPreferences(getApplicationContext()).getBoolean("lokloksafemode",
				false);
	}
}
