/*
 * Central store of shared keys, limits and small helpers. String constants name entries in one
 * private SharedPreferences file, and numeric ones are request codes, notification ids and
 * millisecond durations. The static helpers answer three questions: whether a component name
 * starts with an ignorable prefix, whether a package is installed, and what timestamped file name
 * to use. The nested Analytics class keeps one static flag recording whether a Flurry session is
 * open. Its public methods check the context, open a session when needed, log events and close the
 * session, and because everything is static, every caller in the process shares that flag.
 */
package co.jalmevio;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * Holds only static members, so callers use the class name and never need an instance.
 */
public class PairdConstants {
	public static final String AIRSHIP_MESSAGE = "airshipMessage";
	public static final String CORRUPTED_DASHBOARDS = "currDash";
	public static final String BAD_NETWORK_REASON = "badNetReason";
	
	public static final long DEVICE_CONTACTS_REFRESH_MINIMUM_SECONDS = 60000;
    public static final String PREF_LAST_DEVICE_CONTACTS_REFRESH = "lastDeviceContactsRefresh";
    /**
     * 24*60*60*1000 is computed in int arithmetic as 86,400,000 ms (one day). That fits below
     * Integer.MAX_VALUE before being widened to long.
     */
    public static final long PHONE_VALIDATION_LOCK_DURATION = 24*60*60*1000;
    public static final int PHONE_VALIDATION_MAX_VALIDATION_ATTMEPTS = 3;
    public static final int PHONE_VALIDATION_MAX_CODE_ERRORS = 10;
    public static final int REQUEST_PERMISSION_CODE = 111;
    public static final int REQUEST_INVITES_CODE = 112;
    public static final String REFERRAL_CALL_NOTIFICATION_ON_SUCCESS = "jalmevioReferralCallNotificationOnSuccess";
	
	public static final String PREF_NAME_DOWNLOAD_TIMER = "downloadTimer";
	public static final String PREF_NAME_UPLOAD_TIMER = "uploadTimer";
	/**
	 * The three durations work out to 86,400,000 ms, 3,600,000 ms and 60,000 ms.
	 */
	public static final long HOURS_24_IN_MILLIS = 24*60*60*1000;
	public static final long MINUTES_60_IN_MILLIS = 60*60*1000;
	public static final long MINUTES_1_IN_MILLIS = 60*1000;
	
	/**
	 * Every activity request code in this class has a different value, so a result handler can
	 * tell which request returned.
	 */
	public static final int REQUEST_FACEBOOK_AUTH = 64206;
	public static final int REQUEST_FACEBOOK_AUTH_PICTURE_SHARE_FRAGMENT = 64201;
	public static final int REQUEST_FACEBOOK_AUTH_INVITE_FRIENDS_FRAGMENT = 64202;
	public static final int REQUEST_TWITTER_AUTH_PICTURE_SHARE_FRAGMENT = 64207;
	public static final int REQUEST_PHONE_CONFIRMATION = 64208;
	public static final int REQUEST_FINDFRIENDS = 64209;
	/**
	 * getPreferences opens the preferences file with this name.
	 */
	public static final String PREFS_NAME = "pairdPrefs";	
	public static final String PREFS_FIRST_INSTALL = "jalmevioFirstInstall";
	public static final String PREFS_LOCK_DATE_STATUS = "jalmevioShowDateEnabled";
	public static final String PREFS_LOCKSCREEN_SOUND_ENABLED = "jalmevioLockScreenSoundEnabled";
	public static final String PREFS_WIFI_STATUS = "jalmevioWifiOnlyActive";
	public static final String PREFS_LOCKSCREEN_STATUS = "jalmevioLockScreenActive";
	public static final String PREFS_ACTIVE_DASHBOARDS = "jalmevioCurrentDashboard";
	public static final String PREFS_DAILY_FLURRY_REPORT = "dailyReport";
	public static final String PREFS_LAST_VIEWED_DASHBOARD = "jalmevioLastViewedDashboard";
	public static final String PREFS_LAST_VIEWED_DASHBOARD_TIME = "jalmevioLastViewedDashboardTime";
	public static final String PREFS_LAST_UPDATED_DASHBOARD_IMAGE = "jalmevioLastUpdatedDashboardImage";
	public static final String PREFS_LAST_UPDATED_DASHBOARD_IMAGE_TIME = "jalmevioLastUpdatedDashboardImageTime"; 
	public static final String PREFS_SHOULD_RESTART_OVERLAY_AFTER_CALL = "jalmevioRestartAfterCall";
	public static final String PREFS_FIRST_LAUNCH_AFTER_UPDATE = "jalmevioFirstLaunchAfterUpdate";
	public static final String PREFS_WALLPAPER_URI = "jalmevioWallpaperUri";
	public static final String PREFS_WALLPAPER_RES_ID = "jalmevioWallpaperRes";
	public static final String PREFS_WALLPAPER_THUMB_URI = "jalmevioWallpaperThumbUri";
	public static final String PREFS_WALLPAPER_USE_TYPE = "jalmevioWallpaperUseType";
	public static final String PREFS_WALLPAPER_PREVIOUS_THUMB_URI = "jalmevioWallpaperPrevThumbUri";
	public static final String PREFS_CURRENT_USER_NAME = "currentUserName";
	public static final String PREFS_CURRENT_USER_AVATAR = "currentUserAvatar";
	public static final String PREFS_CURRENT_USER_FACEBOOK_ID = "currentUserFacebookId";
	public static final String PREFS_CURRENT_USER_PHONE_NUMBER = "phoneNumber";
	public static final String PREFS_CURRENT_USER_EMAIL = "currentUserEmail";
	public static final String PREF_HAS_STORED_PHONE_NUMBER = "phoneHasStoredNumber";
	public static final String PREFS_RATING_NEXT_REQUEST_TIME = "jalmevioNextRatingRequest";
	public static final String PREFS_WAS_RATED = "jalmevioWasRated";
	public static final String PREFS_SAFEMODE_STATUS = "lokloksafemode";
	public static final String PREFS_MAJOR_VERSION = "majorVersion";
	public static final String PREFS_MINOR_VERSION = "minorVersion";
	public static final String PREFS_DRAW_SHOW_CHANGELOG = "jalmevioDrawShowChangelog";
	public static final String PREFS_NETWORK_BAD = "isNetworkbad";
	public static final String PREFS_STORAGE_WIDGETS = "pairdStorageWidgets";
	public static final String PREFS_STORAGE_WIDGET_ACTIVE_DASHBOARD = "pairdStorageWidgetDashboard";
	public static final String PREFS_UPLOAD_COUNT = "jalmevioUploadCount";
	public static final String PREFS_DRAW_NOTIFICATION_STATUS = "jalmevioDrawNotificationsActive";

	public static final String PREFS_INTERNET_AVAILABLE = "internetAvailable";
	public static final String PREFS_ACCOUNT_TYPE = "accountType";
	public static final String PREFS_REFERRAL_ID = "jalmevioReferralId";
	public static final String PREFS_BOARD_ORDER = "boardOrder";
	public static final String PREFS_BOARD_ORDER_SIZE = "boardOrder";
	public static final String PREFS_JALMEVIO_AUTH_TOKEN = "authToken";
	public static final String PREFS_JALMEVIO_REVALIDATE_TOKEN = "revalidateToken";
	public static final String PREFS_ACCOUNT_LOGIN_ID = "accountLoginId";
	public static final String PREFS_ACCOUNT_PASSWORD = "accountPassword";
	public static final String PREFS_ACCOUNT_EMAIL = "accountEmail";
	public static final String PREFS_FIRST_INSTALL_OOBE = "firstInstallOOBE";
	public static final String PREFS_IS_LOCKSCREEN_ON = "isLockScreenOn"; 
	public static final String PREFS_NUMBER_OF_PHONE_VALIDATION_ATTEMPTS = "phoneValidationAttempts";
	public static final String PREFS_NUMBER_OF_ERRONEOUS_CODES_INSERTED = "phoneCodeErrorAttempts";
	public static final String PREFS_PHONE_VALIDATION_LOCK_TIME = "phoneValidationLockTime";
	public static final String PREFS_PHONE_VALIDATION_LAST_ERROR_TIME = "phoneValidationErrorTime"; 
	public static final String PREFS_LAST_REMIND_PENDING = "lastRemind";
	/**
	 * Derived from the daily constant: 86,400,000 / 4 = 21,600,000 ms, which is six hours.
	 */
	public static final long PREFS_MIN_REMIND_PENDING = HOURS_24_IN_MILLIS/4;
	
	public static final String PREFS_INAPP_PURCHASES = "inAppPurchases";
	
	public static final String PREFS_TEXT_FONT = "drawTextFont";
	public static final String PREFS_TEXT_COLOR = "drawTextColor";
	public static final String PREFS_BRUSH_TYPE = "brushType";
	public static final String PREFS_TEXT_SIZE = "drawTextSize";
	public static final String PREFS_BRUSH_SIZE = "brushSize";
	public static final String PREFS_BRUSH_COLOR = "brushColor";
	
	public static final String PREFS_FIRST_START = "firstStart";
	//Maximum number of logins before login assist option is available
	public static final int MAX_LOGIN_TRIES_BEFORE_HELP = 2;
	
	public static final String PREFS_BOARD_NAME_DEFAULT = "default";
	public static final String PREFS_BOARD_NAME_PLACEHOLDER = "placeholder";
	
	public static final String DEFAULT_IMAGE_URL = "https://s3.amazonaws.com/jalmevio/default/dashboard.png";
	/**
	 * Read once, when the class is first initialized, so a later change to the storage directory
	 * is not picked up. The trailing slash lets callers append a file name directly.
	 */
	public static final String BASE_PATH = Environment.getExternalStorageDirectory().toString() + "/Paird/";
	
	public static final int WALLPAPER_TYPE_CUSTOM = 0;
	public static final int WALLPAPER_TYPE_DEFAULT = 1;
	public static final int WALLPAPER_TYPE_RESOURCE = 2;
	/**
	 * The default resource and the default thumbnail are the first entries of the two arrays
	 * below.
	 */
	public static final int WALLPAPER_DEFAULT_RESOURCE = R.drawable.jalmevio_wallpaper_1;
	public static final int WALLPAPER_DEFAULT_CUSTOM_THUMB = R.drawable.jalmevio_wallpaper_t1;
	
	/**
	 * This array and WALLPAPER_THUMB_RESOURCES are parallel, six entries each, so index i here
	 * matches thumbnail index i there.
	 */
	public static final int WALLPAPER_RESOURCES[] = new int[] {
			R.drawable.jalmevio_wallpaper_1,
			R.drawable.jalmevio_wallpaper_2,
			R.drawable.jalmevio_wallpaper_3,
			R.drawable.jalmevio_wallpaper_4,
			R.drawable.jalmevio_wallpaper_5,
			R.drawable.jalmevio_wallpaper_6
			};
	
	public static final int WALLPAPER_THUMB_RESOURCES[] = new int[] {
			R.drawable.jalmevio_wallpaper_t1,
			R.drawable.jalmevio_wallpaper_t2,
			R.drawable.jalmevio_wallpaper_t3,
			R.drawable.jalmevio_wallpaper_t4,
			R.drawable.jalmevio_wallpaper_t5,
			R.drawable.jalmevio_wallpaper_t6
			};
	
	//notification ids
	public static final int NEW_INVITES_ID = 55002;
	
	public static final int REQUEST_WALKTHROUGH = 1002;
	
	/**
	 * The retry bounds are 1000*60*15 = 900,000 ms (15 minutes) and 1000*30 = 30,000 ms (30
	 * seconds).
	 */
	public static final long MAX_RETRY_TIME = 1000*60*15;
	public static final long MIN_RETRY_TIME = 1000*30;
	
	public static final String SUPPORTED_TELL_A_FRIEND_PACKAGES[] = {"com.android.mms",
		"com.sonyericson.conversations",
		"com.whatsapp", 
    	"jp.naver.line.android",
    	"com.tencent.mm",
    	"com.kakao.talk",
    	"kik.android",
    	"com.facebook.orca",
    	"com.google.android.talk",
    	"com.viber.voip",
    	"com.sgiggle.production",
    	"com.littleinc.MessageMe",
    	"com.nimbuzz",
    	"com.bsb.hike",
    	"com.skype.raider",
    	"com.p1.chompsms",
    	"com.jb.gosms",
    	"com.google.android.apps.messaging",
    	"com.yahoo.mobile.client.android.im",
    	"com.bsb.hike",
    	"net.daum.android.air",
    	"org.telegram.messenger",
    	"com.handcent.nextsms"};
	
	/**
	 * Double-brace initialization creates an anonymous ArrayList subclass and fills it in its
	 * instance initializer. The final modifier fixes only the reference, so callers can still add
	 * or remove entries, and those changes are seen process-wide.
	 */
	public static final ArrayList<String> sharePackages = new ArrayList<String>() {
		{
			add("com.android.mms");
			add("com.sonyericsson.conversations");
			add("com.whatsapp");
			add("kik.android");
			add("com.kakao.talk");
			add("com.facebook.orca");
			add("com.google.android.talk");
			add("com.skype.raider");
			add("jp.naver.line.android");
			add("com.tencent.mm");
			add("com.viber.voip");
			add("com.sgiggle.production");
			add("com.littleinc.MessageMe");
			add("com.nimbuzz");
			add("com.bsb.hike");
			add("org.telegram.messenger");
		}
	};
	
	//minimum password length
	public static final int MIN_PASSWORD_LENGTH = 6;
	
	public static final String PICTURE_STORAGE_FOLDER = "JalmeVio";
	public static final String PICTURE_FILENAME_PREFIX = "JalmeVio";
	
	public static final int IMAGE_WIDTH = 1024;
	public static final int IMAGE_HEIGHT = 1284;
	public static final int IMAGE_SHARE_COMPRESSION = 90;
	
	/**
	 * Declared as int. 24*60*60*1000 = 86,400,000 still fits, but a delay many times longer would
	 * overflow.
	 */
	public static final int RATE_POSTPONE_DELAY = 24*60*60*1000;
	public static final int RATE_MIN_UPLOAD_COUNT = 50;
	
	public static final int UPLOADING_NOTIFICATION_ID = 55000;
	public static final int UPLOAD_FAILED_NOTIFICATION_ID = 55001;
	public static final int UPLOAD_DONE_NOTIFICATION_ID = 55001;
    
	public static final String SKU_STICKER_PACK_FREE01 = "FREE_01";
    public static final String SKU_STICKER_PACK_FREE02 = "FREE_02";
    
	public static final String SKU_STICKER_PACK01 = "test_sticker_pack01";
	public static final String SKU_STICKER_PACK02 = "test_sticker_pack02";
	public static final String SKU_STICKER_PACK03 = "test_sticker_pack03";
	public static final String SKU_STICKER_PACK04 = "test_sticker_pack04";
	
	public static final int BUY_PACK_FREE_REQUEST = 8000;
	public static final int BUY_PACK_01_REQUEST = 8001;
	public static final int BUY_PACK_02_REQUEST = 8002;
	public static final int BUY_PACK_03_REQUEST = 8003;
	public static final int BUY_PACK_04_REQUEST = 8004;
	
	/**
	 * isAnIgnorableComponent matches these entries as prefixes, not as exact names.
	 */
	public static final String[] IGNORABLE_OVERLAY_ACTIVITIES = {
		"com.android.systemui.recent",
		"com.vlingo.midas",
		"com.vlingo.client",
		"com.google.android.velvet"};
	
	/**
	 * All callers get the same file, named PREFS_NAME, in MODE_PRIVATE, so a key written through
	 * one context can be read through any other context of the app.
	 */
	public static SharedPreferences getPreferences(Context context) {
    	return context.getSharedPreferences(PairdConstants.PREFS_NAME, Activity.MODE_PRIVATE);
    }
	
	/**
	 * Returns true at the first prefix that matches. For example,
	 * "com.google.android.velvet.ui.MainActivity" matches the last entry. An empty string matches
	 * none of the prefixes and returns false, and a null argument throws NullPointerException on
	 * startsWith.
	 */
	public static boolean isAnIgnorableComponent(String current) {
		boolean result = false;
		for(String ignore : PairdConstants.IGNORABLE_OVERLAY_ACTIVITIES) {
			if(current.startsWith(ignore)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * The name has the form prefix + "_" + yyyyMMdd_HHmmss, using the default locale and time
	 * zone. Its resolution is one second, so two calls in the same second return the same string.
	 * A new SimpleDateFormat is built on each call, so no formatter instance is shared between
	 * threads.
	 */
	public static String getUniqueFilename() {
		SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String filename = PICTURE_FILENAME_PREFIX +  "_"+s.format(new Date());
		return filename;
	}
	
	/**
	 * getPackageInfo throws NameNotFoundException when no package has this name, and that is
	 * turned into false. Any returned info means the package is present.
	 */
	public static boolean isPackageInstalled(String packagename, Context context) {
	    PackageManager pm = context.getPackageManager();
	    try {
	        pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
	        return true;
	    } catch (PackageManager.NameNotFoundException e) {
	        return false;
	    }
	}
	
	/**
	 * The entry points of this nested class all go through shouldAllowEvents, which only checks
	 * the context for null. They share the hasOngoingSession flag, which privateInitialization
	 * sets and privateDeinitialization clears.
	 */
	public static class Analytics {
		public static final String FLURRY_APP_ID = "YOUR_FLURRY_APP_ID";
		private static final boolean GOOGLE_ANALYTICS_ENABLED = true;
		private static final boolean FLURRY_ANALYTICS_ENABLED = true;
		
		/**
		 * Static and unsynchronized, so one value covers every activity and service in the
		 * process.
		 */
		private static boolean hasOngoingSession = false;
	    
		/**
		 * Hands the activity to the EasyTracker instance for this context. Call it together with
		 * stopAnalyticsActivity for the same activity.
		 */
		public static final void startAnalyticsActivity(Activity act) {
			if(shouldAllowEvents(act.getApplicationContext())) {
				EasyTracker.getInstance(act).activityStart(act);
			}
		}
		
		public static final void stopAnalyticsActivity(Activity act) {
			if(shouldAllowEvents(act.getApplicationContext())) {
				EasyTracker.getInstance(act).activityStop(act);
			}
		}
		
		/**
		 * Safe to call repeatedly, because privateInitialization does nothing while the flag is
		 * already set.
		 */
		public static final void initializeAnalytics(Context context) {
			if(shouldAllowEvents(context)) {
				privateInitialization(context);
			}
		}
		
		public static boolean isSessionRunning() {
			return hasOngoingSession;
		}
		
		/**
		 * The flag is set before the Flurry builder runs, so a later call during the same session
		 * skips the build.
		 */
		private static void privateInitialization(Context context) {
			if(!hasOngoingSession) {
				hasOngoingSession = true;
				new FlurryAgent.Builder()
			    .withLogEnabled(false)
			    .withListener(new FlurryAgentListener() {
					
					@Override
					public void onSessionStarted() {
						// Event logging is switched on only once Flurry reports that the session
						// has started.
						FlurryAgent.setLogEvents(true);
					}
				}).build(context, PairdConstants.Analytics.FLURRY_APP_ID);
			}
		}
		
		public static final void deinitializeAnalytics(Context context) {
			if(shouldAllowEvents(context)) {
				privateDeinitialization(context);
			}
		}
		
		/**
		 * Clears the flag before ending the session, so the next privateInitialization builds a
		 * fresh Flurry agent.
		 */
		private static void privateDeinitialization(Context context) {
			if(hasOngoingSession) {
				hasOngoingSession = false;
				FlurryAgent.onEndSession(context);
			}
		}
		
		/**
		 * Opens a session first if none is running, so an event reported before
		 * initializeAnalytics still has a session. That session stays open until
		 * deinitializeAnalytics is called.
		 */
		public static final void reportEventFlurry(String eventLabel, Map<String, String> params, boolean timed, Context context) {
			if(shouldAllowEvents(context)) {
				privateInitialization(context);
				privateReportEventFlurry(eventLabel, params, timed);
			}
		}
		
		private static void privateReportEventFlurry(String eventLabel, Map<String, String> params, boolean timed) {
			if(params != null) {
				if(timed) {
					FlurryAgent.logEvent(eventLabel, params, timed);
				} else {
					FlurryAgent.logEvent(eventLabel, params);
				}
			} else {
				if(timed) {
					FlurryAgent.logEvent(eventLabel, timed);
				} else {
					FlurryAgent.logEvent(eventLabel);
				}
			}
		}
		
		/**
		 * Leaves the session state as it found it: a session already running stays open, and one
		 * opened here is closed after the event.
		 */
		public static final void reportEventFlurryDailyReport(String eventLabel, Map<String, String> params, boolean timed, Context context) {
			boolean shouldAllowEvents = shouldAllowEvents(context);
			// Must be read before privateInitialization, which would otherwise have already set
			// the flag.
			boolean previouslyStartedSession = hasOngoingSession;
			
			if(shouldAllowEvents) {
				privateInitialization(context);
			}
			
			// Runs even when the context is null. In that case no session is opened or closed, and
			// the event goes straight to FlurryAgent.
			privateReportEventFlurry(eventLabel, params, timed);
			
			// Closes only a session this call opened itself. If the flag was already true on
			// entry, the caller's session is left running.
			if(shouldAllowEvents && !previouslyStartedSession) {
				privateDeinitialization(context);
			}
		}
		
		@Deprecated
		public static final void endEventFlurry(String eventLabel, Context context) {
			if(shouldAllowEvents(context)) {
				FlurryAgent.endTimedEvent(eventLabel);
			}
		}
		
		@Deprecated
		public static final void reportEvent(Tracker gaTracker, String eventCategory, String eventAction, String eventLabel,
				 Long value, Context context) {
			if(shouldAllowEvents(context)) {
				// MapBuilder.createEvent builds the Google Analytics event fields. Category and
				// action are required, while label and value may be null.
				Map<String, String> params = MapBuilder
					.createEvent(eventCategory, // Event category (required)
							eventAction, // Event action (required)
							eventLabel, // Event label
							value) // Event value
							.build();
				// Sends the same field map to Flurry under the category name and to the given
				// tracker, so both services get the same fields for one call.
				FlurryAgent.logEvent(eventCategory, params);
				gaTracker.send(params);
			}
		}
		
		/**
		 * A null context is the only case that blocks events. The two enabled flags above are not
		 * consulted here.
		 */
		public static boolean shouldAllowEvents(Context context) {
			return context != null;
		}
	}
}
