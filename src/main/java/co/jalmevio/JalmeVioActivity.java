/*
 * Runs the app's main screen, which swaps between a lockscreen or gallery fragment and a drawing
 * fragment inside one activity. curActivityMode records which fragment is on screen, and
 * nextActivityMode records where a running outro animation should end. The static helpers build
 * start intents, and handleStartIntent turns each one into a LaunchConfig. The next onResume
 * consumes that config in launchFromStartConditions, which picks a board and a mode. Local
 * broadcasts about boards, login, network and invites arrive only while the activity is resumed;
 * their handlers refill activeDashboards from JalmeVioCore and refresh both fragments. Leaving
 * drawing saves the picture through saveAndUploadImage, which encodes it on an AsyncTask and then
 * either uploads it or stores it locally.
 */
package co.jalmevio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import co.jalmevio.account.AccountActivity;
import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.core.JalmeVioInvitesCache;
import co.jalmevio.core.models.Dashboard;
import co.jalmevio.core.models.DashboardMember;
import co.jalmevio.core.models.ImageInfo;
import co.jalmevio.core.models.ImageInfo.ImageInfoUpdate;
import co.jalmevio.core.models.JalmeVioFriend;
import co.jalmevio.core.models.database.DAO;
import co.jalmevio.core.network.JalmeVioUriReceiver;
import co.jalmevio.dialogs.AcceptReferralDialogFragment;
import co.jalmevio.dialogs.AlertDialogFragment;
import co.jalmevio.dialogs.FindFriendsDialogFragment;
import co.jalmevio.dialogs.PictureShareFragment;
import co.jalmevio.dialogs.ReferralAlertFragment;
import co.jalmevio.drawing.DrawingFragment;
import co.jalmevio.drawing.DrawingFragment.DrawingFragmentListener;
import co.jalmevio.drawing.fragment.SettingsConnectedUsersFragment;
import co.jalmevio.drawing.fragment.SettingsLoginPromptFragment;
import co.jalmevio.drawing.fragment.SettingsLoginPromptFragment.SettingsLoginPromptFragmentListener;
import co.jalmevio.drawing.stickers.StickerPackDetails;
import co.jalmevio.importer.ImageImporterActivity;
import co.jalmevio.invites.InvitesActivity;
import co.jalmevio.invites.InvitesListAdapter;
import co.jalmevio.invites.TellFriendHelper;
import co.jalmevio.lockscreen.KeyguardService;
import co.jalmevio.lockscreen.LockscreenController;
import co.jalmevio.lockscreen.LockscreenController.LockscreenFragmentListener;
import co.jalmevio.lockscreen.LockscreenController.LockscreenMode;
import co.jalmevio.lockscreen.LockscreenFragment;
import co.jalmevio.settings.SettingsAccountActivity;
import co.jalmevio.settings.SettingsActivity;
import co.jalmevio.utils.ImageHelper;
import co.jalmevio.utils.LayoutUtils;
import co.jalmevio.utils.PictureDecoder;
import co.jalmevio.utils.PictureDecoder.PictureInfo;
import co.jalmevio.utils.PictureStorage;
import co.jalmevio.utils.WallpaperHelper;
import co.jalmevio.utils.ui.DrawCallbackFrameLayout;
import co.jalmevio.utils.ui.MaskedImageView;
import co.jalmevio.utils.ui.SettingsScrollView;
import co.jalmevio.utils.ui.SettingsScrollView.SettingsScrollViewListener;
import co.jalmevio.walkthrough.WalkthroughActivity;
import co.jalmevio.widget.PairdWidgetProvider;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookRequestError;
import com.ixlatia.facebook.FacebookManager;
import com.ixlatia.facebook.entities.FacebookUser;
import com.ixlatia.facebook.listeners.FacebookSessionManagerListener;
import com.ixlatia.facebook.listeners.GetFacebookUserProfileRequestListener;
import com.ixlatia.facebook.listeners.PostOnFacebookRequestListener;
import com.ixlatia.twitter.TwitterManager;
import com.ixlatia.twitter.listeners.PostOnTwitterRequestListener;
import com.ixlatia.twitter.listeners.TwitterSessionManagerListener;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import twitter4j.TwitterException;

/**
 * Main JalmeVio view controller.
 * 
 * <p> 
 * Through this activity the user interacts with the JalmeVio functionalities.
 * 
 */
public class JalmeVioActivity extends FragmentActivity implements LockscreenFragmentListener, SettingsScrollViewListener, DrawingFragmentListener, SettingsLoginPromptFragmentListener, FacebookSessionManagerListener, GetFacebookUserProfileRequestListener, PostOnFacebookRequestListener, TwitterSessionManagerListener, PostOnTwitterRequestListener
{
	/**
	 * Values for the referral type extra. handleStartIntent treats only REFERRAL_TYPE_GROUP as a
	 * group referral, and a missing extra is read as REFERRAL_TYPE_TELL_FRIEND.
	 */
	public final static int REFERRAL_TYPE_TELL_FRIEND = 0;
	public final static int REFERRAL_TYPE_GROUP = 1;
	
	
	
	/**
	 * REQUEST_CREATE_BOARD_ID and REQUEST_LOGIN are passed to JalmeVioCore and come back as the
	 * requestId extra of the ARCB and ARLI broadcasts. REQUEST_SELECT_PICTURE is matched in
	 * onActivityResult after the picture chooser returns.
	 */
	private static final int REQUEST_CREATE_BOARD_ID      = 101;
	private static final int REQUEST_SELECT_PICTURE       = 102;
	private static final int REQUEST_LOGIN                = 103;
	
	
	private static final String TAG = "JalmeVioActivity";
	
	/**
	 * handleStartIntent compares the incoming action against these values. Any action not listed
	 * here, including ACTION_MAIN from the launcher icon, takes the generic branch with LaunchType
	 * Any.
	 */
	private static final String INTENT_ACTION_START_ANY         = "startAny";
	private static final String INTENT_ACTION_START_LOCKSCREEN  = "startLockscreen";
	private static final String INTENT_ACTION_START_DRAW        = "startDrawing";
	private static final String INTENT_ACTION_LOAD_BACKGROUND   = "co.jalmevio.JalmeVioActivity.LoadBackground";
	private static final String INTENT_ACTION_HANDLE_NOTIFICATION   = "JalmeVioActivity.handleNotification";
	private static final String INTENT_ACTION_HANDLE_REFERRAL   = "JalmeVioActivity.handleReferral";
	private static final String INTENT_ACTION_REQUEST_CLOSE   = "JalmeVioActivity.requestClose";
	
	private static final String INTENT_EXTRA_DASHBOARD_ID       = "JalmeVioActivity.DashboardId";
	private static final String INTENT_EXTRA_NOTIFICATION_ID    = "notificationId";
	private static final String INTENT_EXTRA_BACKGROUND_URI     = "JalmeVioActivity.BackgroundUri";
	private static final String INTENT_EXTRA_DELETE_BACKGROUND  = "JalmeVioActivity.DeleteBackground";
	private static final String INTENT_EXTRA_STARTED_FROM_OOBE  = "JalmeVioActivity.StartedFromOOBE";
	private static final String INTENT_EXTRA_REFERRAL_INFO      = "referralInfo";
	private static final String INTENT_EXTRA_REFERRAL_TYPE      = "referralType";
	
	/**
	 * Public extras that other screens may set. handleStartIntent reads all of them except
	 * FADE_IN, which onCreate reads with a default of true.
	 */
	public static final String INTENT_EXTRA_STARTED_FROM_WIDGET = "JalmeVioActivity.StartedFromWidget";
	public static final String INTENT_EXTRA_PLAY_DRAWING_INTRO  = "JalmeVioActivity.playDrawingIntro";
	public static final String INTENT_EXTRA_PLAY_LOCKSCREEN_LOCK_ANIM = "JalmeVioActivity.playLockscreenLockAnim";
	public static final String INTENT_EXTRA_FADE_IN             = "JalmeVioActivity.FadeIn";
	public static final String INTENT_EXTRA_FORCE_ACTIVITY_LOCKSCREEN   = "JalmeVioActivity.ForceActivityLockscreen";
	
	
	/**
	 * OPEN is sent with the global sendBroadcast from onResume, but only while the screen is on.
	 */
	public static final String ACTION_LOKLOKACTIVITY_OPEN = "JalmeVioActivity.Open";
	public static final String ACTION_LOKLOKACTIVITY_OPENED = "JalmeVioActivity.activityOpened";
	
	
	/**
	 * Builds the base intent that every start helper extends. NEW_TASK together with CLEAR_TASK
	 * starts the activity in a fresh task and clears any activities already in it. The dashboard
	 * id may be empty, and launchFromStartConditions then picks a board itself.
	 */
	public static final Intent getJalmeVioStartIntent(Context packageContext, String desiredDashboard)
	{
		Intent startIntent = new Intent(packageContext, JalmeVioActivity.class);
		
		startIntent.setAction(INTENT_ACTION_START_ANY);
		startIntent.putExtra(INTENT_EXTRA_DASHBOARD_ID, desiredDashboard);
		startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		
		return startIntent;
	}
	
	public static final void startJalmeVio(Context packageContext, String desiredDashboard)
	{       
		packageContext.startActivity(getJalmeVioStartIntent(packageContext, desiredDashboard));
	}
	
	/**
	 * Uses an empty board and the lockscreen action. The OOBE flag makes handleStartIntent force
	 * the in-activity lockscreen instead of the keyguard overlay, and the lock animation flag
	 * makes launchFromStartConditions ask the lockscreen fragment to play its lock animation.
	 */
	public static final void startJalmeVioFromOOBE(Context packageContext)
	{
		Intent startIntent = getJalmeVioStartIntent(packageContext, "");
		startIntent.setAction(INTENT_ACTION_START_LOCKSCREEN);
		startIntent.putExtra(INTENT_EXTRA_STARTED_FROM_OOBE, true);
		startIntent.putExtra(INTENT_EXTRA_PLAY_LOCKSCREEN_LOCK_ANIM, true);
		packageContext.startActivity(startIntent);	
	} 
	
	/**
	 * When the lockscreen preference is on, the launch is also kept out of the recent-apps list.
	 */
	public static final void startLockscreen(Context packageContext, String desiredDashboard)
	{
		Intent startIntent = getJalmeVioStartIntent(packageContext, desiredDashboard);
		startIntent.setAction(INTENT_ACTION_START_LOCKSCREEN);
		
		SharedPreferences settings = packageContext.getSharedPreferences("pairdPrefs", 0);
		if (settings.getBoolean("jalmevioLockScreenActive", false))
			startIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		
		packageContext.startActivity(startIntent);
	}
	
	public static final Intent getDrawingStartIntent(Context packageContext, String desiredDashboard)
	{
		Intent startIntent = getJalmeVioStartIntent(packageContext, desiredDashboard);
		startIntent.setAction(INTENT_ACTION_START_DRAW);

		return startIntent;
	}
	
	public static final void startDrawing(Context packageContext, String desiredDashboard)
	{
		packageContext.startActivity(getDrawingStartIntent(packageContext, desiredDashboard));
	}
	
	/**
	 * A null or empty board id throws before any intent is built, because there would be no board
	 * to load the background into. When deleteBackgroundOnCompletion is set,
	 * applyDrawingLaunchParams deletes the file once it has been handed to the drawing fragment.
	 */
	public static final void startDrawingForBackgroundLoad(Context packageContext, String desiredDashboard, Uri backgroundUri, boolean deleteBackgroundOnCompletion)
	{	
		if (isStringEmpty(desiredDashboard))
			throw new RuntimeException("You should never attempt to load a background into an unknown desired dashboard.");
		
		Intent startIntent = getDrawingStartIntent(packageContext, desiredDashboard);
		startIntent.setAction(INTENT_ACTION_LOAD_BACKGROUND);
		startIntent.putExtra(INTENT_EXTRA_BACKGROUND_URI, backgroundUri);
		startIntent.putExtra(INTENT_EXTRA_DELETE_BACKGROUND, deleteBackgroundOnCompletion);
		packageContext.startActivity(startIntent);
	}
	
	/**
	 * handleLaunchNotifications only acts when the id carried here is 1001. The intent uses an
	 * empty board, so launchFromStartConditions chooses one.
	 */
	public static final Intent getHandleNotificationStartIntent(Context packageContext, int notificationId)
	{
		Intent startIntent = getJalmeVioStartIntent(packageContext, "");
		startIntent.setAction(INTENT_ACTION_HANDLE_NOTIFICATION);
		startIntent.putExtra(INTENT_EXTRA_NOTIFICATION_ID, notificationId); 
		return startIntent;
	}
	
	/**
	 * referralType should be one of the REFERRAL_TYPE_ constants. A null referralInfo makes
	 * launchFromStartConditions show the invalid-referral toast when the user is logged in.
	 */
	public static final Intent getHandleReferralStartIntent(Context packageContext, String referralInfo, int referralType)
	{	
		Intent startIntent = getJalmeVioStartIntent(packageContext, "");
		startIntent.setAction(INTENT_ACTION_HANDLE_REFERRAL);
		startIntent.putExtra(INTENT_EXTRA_REFERRAL_INFO, referralInfo); 
		startIntent.putExtra(INTENT_EXTRA_REFERRAL_TYPE, referralType);
		
		return startIntent;
	}
	
	/**
	 * This is an action-only intent. Sent through LocalBroadcastManager, it reaches
	 * killActivityReceiver, which finishes the activity. Delivered as a start intent,
	 * handleStartIntent finishes the activity as well.
	 */
	public static final Intent getJalmeVioCloseIntent()
	{
		return new Intent(INTENT_ACTION_REQUEST_CLOSE);
	}
	
	
	/**
	 * Set in onResume and cleared in onPause. Because the field is static, it reflects whichever
	 * instance in the process was last resumed or paused.
	 */
	private static boolean isJalmeVioActivityVisible = false;

	public static boolean isJalmeVioActivityVisible() { return isJalmeVioActivityVisible; }
	
	
	/**
	 * Parsed form of one start intent. handleStartIntent builds it, and launchFromStartConditions
	 * consumes it on the next resume and then sets it to null. forceUseFragmentLockscreen means
	 * the in-activity lockscreen is used instead of the keyguard service overlay.
	 */
	private static class LaunchConfig {
		public LaunchType launchType = LaunchType.Any;
		public String     requestedDashboardId = "";
		public Uri        requestedBackgroundToLoad = null;
		public boolean    deleteRequestedBackgroundOnLoad = false;
		public boolean    playDrawIntro = false;
		public boolean    playLockscreenLockAnimation = false;
		public boolean    hasReferral = false;
		public String     referralLink = null;
		public boolean    referralIsGroup = false;
		public boolean    startedFromOOBE = false;
		public boolean    startedFromWidget = false;
		public boolean    forceUseFragmentLockscreen = true;
	}
	
	/**
	 * launchFromStartConditions resolves Any to Drawing when exactly one board is active, and to
	 * Lockscreen otherwise.
	 */
	private enum LaunchType {
		Drawing,
		Lockscreen,
		Any
	}
	
	//interface for the upload image callback
    interface UploadImageCallback {
    	/**
    	 * Invoked at most once per saveAndUploadImage call that reaches draw mode with a non-empty
    	 * board id. Callers use it to navigate only after the save has been handed off.
    	 */
    	void onFinished();
    }
	
	/**
	 * Marks the application as not yet started, so that the first run flows are shown again.
	 * 
	 * @param context Current activity's context.
	 */
	public static final void resetFirstTimeRun(Context context)
	{
		// With firstStart set to true, the next onCreate only launches the walkthrough and
		// finishes, without building any UI.
		SharedPreferences settings = context.getSharedPreferences("pairdPrefs", 0);
		settings.edit().putBoolean("firstStart", true).apply();
		
		DrawingFragment.resetFirstTimeRun(context);
		LockscreenController.resetFirstTimeRun(context);
	}
	
	
	/**
	 * Tracks the last board session this activity opened with JalmeVioCore. Open follows
	 * startOpenBoardSession, Drawing follows startDrawingSession, and Offline follows
	 * endDrawingSession for every board. onResume and showDrawFragment start open sessions only
	 * when the state is Offline, so a session is never opened twice in a row.
	 */
	private enum BoardOnlineState
	{
		Open,
		Drawing,
		Offline
	}
	
	/**
	 * Keyguard is only ever stored in nextActivityMode. There it tells onDrawingFinishedOutro to
	 * start the keyguard service instead of showing the lockscreen fragment.
	 */
	private enum ActivityMode
	{
		Lockscreen,
		Draw,
		None,
		Settings,
		Keyguard,
	}
	
	/**
	 * Records which fragment updateSettingsFragment last placed in the settings holder, so the
	 * replace transaction runs only when the choice changes.
	 */
	private enum SettingsFragment
	{
		Members,
		Login,
		
		None
	}
	
	/**
	 * Describes one drawing launch for applyDrawingLaunchParams. When background is set, it is
	 * resolved there to a real file path, loaded as the background, and deleted afterwards if
	 * deleteBackground is true.
	 */
	static class DrawingLaunchParams
	{
		String dashboardId = null;
		Uri background = null;
		boolean deleteBackground = false;
		
		public DrawingLaunchParams(String dashboard)
		{
			dashboardId = dashboard;
		}
	}
	
	/**
	 * Receives activity results for request codes 8001 to 8004. It is set through
	 * setInAppFragment.
	 */
	StickerPackDetails inAppfragment;
	/**
	 * Set just before the settings or invites screen is started. onStop then skips deinitialising
	 * analytics once and clears the flag again.
	 */
	boolean flurryNavigateToAnotherActivity = false;
	
	/**
	 * The board chosen for a picture import. It is stored before the picker opens, then used once
	 * and cleared in onActivityResult. When it is null, the board currently on screen receives the
	 * import.
	 */
	String resultImportDashboardId = null;
	
	/**
	 * Created in onCreate. onDestroy removes all callbacks and messages posted to it.
	 */
	private Handler handler;

	private BoardOnlineState currentBoardOnlineState = BoardOnlineState.Offline;

	/**
	 * Mirrors JalmeVioCore's active dashboards and is refilled by recreateActiveDashboards. It is
	 * null after onDestroy.
	 */
	private ArrayList<Dashboard> activeDashboards = new ArrayList<Dashboard>();

	/**
	 * Refilled by updatePendingInvites. The invites button opens InvitesActivity only when this
	 * list is not empty.
	 */
	private ArrayList<Dashboard> pendingInvites = new ArrayList<Dashboard>();


	
	/**
	 * The lock and draw fragments come from the layout. The members and login fragments are
	 * created in code and only attached when updateSettingsFragment swaps one of them into the
	 * settings holder.
	 */
	private LockscreenFragment lockFragment = null;
	private DrawingFragment drawFragment = null;
	private SettingsConnectedUsersFragment membersFragment = null;
	private SettingsLoginPromptFragment loginFragment = null;
	private SettingsFragment curSettingsFragment = SettingsFragment.None;

	/**
	 * curActivityMode is the fragment on screen. prevActivityMode becomes Draw when the draw outro
	 * ends and None when a lock outro starts; onPause uses it to choose which board to remember.
	 * nextActivityMode names where a running outro should end, and is reset to None once a
	 * fragment is shown.
	 */
	private ActivityMode curActivityMode = ActivityMode.None;
	private ActivityMode prevActivityMode = ActivityMode.None;
	private ActivityMode nextActivityMode = ActivityMode.None;
	
	private LaunchConfig currentLaunchConfig = null;
	
	private File mediaStorageDir = null;
	private ImageButton addDashboardButton = null;
	
	private ImageButton settingsButton = null;

	private ViewGroup invitesButton = null;
	private ImageButton invitesIcon = null;
	private TextView invitesText = null;
	
	private SettingsScrollView settingsScrollView = null;
	
	
	private View settingsCloseArea = null;
	private View closeSettingsButton = null;
	
	private ProgressDialog connectionProgressDialog = null;
	
	private DrawCallbackFrameLayout contentView = null;
	private ViewGroup oobeContainer = null;
	
	
	/**
	 * statusUpdateBroadcastReceiver is registered in onResume while the screen is on, and
	 * unregistered in onPause. killActivityReceiver stays registered from onCreate until
	 * onDestroy.
	 */
	private BroadcastReceiver statusUpdateBroadcastReceiver;
	private BroadcastReceiver killActivityReceiver;
	private IntentFilter statusUpdateIntentFilter;
	/**
	 * Set when the lockscreen is unlocked. It stops the drawing options button from toggling the
	 * drawer until a screen-on onResume clears it.
	 */
	private boolean isExiting = false;
	
	/**
	 * Set by startLockscreenMode and cleared for each new start intent. When only one board
	 * exists, commit and cancel finish the activity unless this flag is set, in which case they
	 * return to lock mode.
	 */
	private boolean startedInLockscreenMode = false;
	/**
	 * Stops a second create-board request while one is still pending. It is cleared when a board
	 * is left, when creation fails in draw mode, on a login the user asked for, and on logout.
	 */
	private boolean isWaitingForNewDashboard = false;
	
	
	/**
	 * Counts the frames contentView has drawn since setupLayout. hasSentActivityBroadcast makes
	 * sure the visible broadcast goes out only once.
	 */
	private int onDrawCount = 0;
	private boolean hasSentActivityBroadcast = false;
	
	
	/**
	 * Captured when the object is constructed, before onCreate installs its own handler, so
	 * onDestroy can restore it.
	 */
	final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	
	private boolean isActivityInitialized = false;
	
	//used to disable the touch events on the lockscreen for the slide-to-unlock transition
	private boolean interactionEnabled = true;

	/**
	 * Set only when a lockscreen outro is about to open drawing. startDrawingMode clears it at the
	 * start of each call.
	 */
	private DrawingLaunchParams storedLaunchParams = null;
	
	//here we save the dashboard id which needs animation in the lockscreen when returning from the draw editor
	//used when starting the keyguard
	private String keyguardDestinationBoard = "";
	
	/**
	 * Shows the wallpaper while the lockscreen preference is on. onLockscreenScrolled moves its
	 * mask margin to follow the lockscreen scroll.
	 */
	private MaskedImageView backgroundDrawView;
	
	/**
	 * Inputs to updateSystemUiVisibility, which rebuilds the window and decor flags from both
	 * values every time either of them changes.
	 */
	private boolean statusBarVisible = false;
	private boolean navigationKeysVisible = false;

	
	/**
	 * isLoggedIn is written by onLoggedIn and onLoggedOut. The checks in this class query
	 * JalmeVioCore directly instead of reading it.
	 */
	private String curWallpaperUri = "";
	private boolean isLoggedIn = false;
	
	/**
	 * Must run after setContentView, because every field is looked up in the inflated layout.
	 * setupFragments and every later handler rely on these fields being non-null.
	 */
	private void setupLayout()
	{
		contentView = (DrawCallbackFrameLayout)findViewById(R.id.contentView);
		settingsScrollView = (SettingsScrollView)findViewById(R.id.friendsDrawer);
		settingsCloseArea = (View)findViewById(R.id.dragArea);
		addDashboardButton = (ImageButton)findViewById(R.id.addDashboardButton);
		settingsButton = (ImageButton)findViewById(R.id.settingsButton);
		invitesText = (TextView)findViewById(R.id.invitesText);
		invitesButton = (ViewGroup)findViewById(R.id.invitesButton);
		invitesIcon = (ImageButton)findViewById(R.id.invitesIcon);
		closeSettingsButton = findViewById(R.id.closeSettingsButton);
		oobeContainer = (ViewGroup)findViewById(R.id.oobeGroup);
		backgroundDrawView = (MaskedImageView)findViewById(R.id.wallpaperView);
		
		invitesText.setVisibility(View.GONE);

		
		// From Jelly Bean on, content is laid out as if the status bar were hidden, so showing or
		// hiding the bar later does not move the layout.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}

		// The counters are reset here because the listener below counts frames. Frames 1 and 2
		// call invalidate to force another draw. On frame 3 the visible broadcast goes out once
		// and the listener removes itself, so later frames do no extra work.
		onDrawCount = 0;
		hasSentActivityBroadcast = false;
		//the visible broadcast is sent only after a few frames have been drawn
		contentView.setDrawListener(new DrawCallbackFrameLayout.DrawCallbackFrameLayoutListener() {
			
			@Override
			public void onDrawn(DrawCallbackFrameLayout view) {
				onDrawCount++;
				if (onDrawCount >= 3)
				{
					if (!hasSentActivityBroadcast)
					{
						hasSentActivityBroadcast = true;
						sendJalmeVioVisibleBroadcast();
					}
					contentView.setDrawListener(null);
				}
				else
				{
					contentView.invalidate();
				}
			}
		});
		
		// Tapping the drag area toggles the drawer. requestSettingsDrawerOpen itself refuses to
		// open it outside draw mode or while the camera is active.
		settingsCloseArea.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (settingsScrollView.isClosed()) {
					requestSettingsDrawerOpen();
				} else {
					requestSettingsDrawerClose();
				}
			}
		});
		
		// Does nothing when logged out or offline. Otherwise the limit is three active boards:
		// with two boards a confirmation leads to requestCreateDashboard, and with three the
		// max-boards alert is shown.
		addDashboardButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (JalmeVioCore.getInstance().isLoggedIn() == true && JalmeVioCore.getInstance().isConnectedToInternet() == true) {
					
					if (activeDashboards.size() < 3) {
						
						AlertDialogFragment.createQuestion(JalmeVioActivity.this, R.string.popup_board_create_title, R.string.popup_board_create_body, R.string.popup_board_create_ok, new Runnable() {

							@Override
							public void run() {
								requestCreateDashboard();
							}
						}).show();	
						
					} else {
						AlertDialogFragment.createAlert(JalmeVioActivity.this, R.string.warning_max_boards_reached_title, R.string.warning_max_boards_reached_body, R.string.warning_max_boards_reached_ok_button).show();
					}	
				}
			}
		});

		
		settingsButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				flurryNavigateToAnotherActivity = true;
				Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
				startActivity(intent);
			}
		});
		
		
		// Only the invitesButton group handles clicks. The icon and the count text are made
		// non-clickable so taps pass through to the group.
		invitesText.setClickable(false);
		invitesIcon.setClickable(false);
		
		invitesButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Being offline wins over everything else: the user gets a toast and neither the
				// invites screen nor the no-invites alert is shown.
				if (JalmeVioCore.getInstance().isConnectedToInternet() == false) {
					
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_network_connection_message), Toast.LENGTH_SHORT).show();
					
					return;
				}
				
				if (pendingInvites.size() > 0) {
					
					flurryNavigateToAnotherActivity = true;
					Intent intent = new Intent(getApplicationContext(), InvitesActivity.class);
					intent.putExtra("startedFromJalmeVioActivity", true);
					startActivity(intent);

				} else {

					AlertDialogFragment alertFragment = AlertDialogFragment.createAlert(JalmeVioActivity.this, R.string.warning_no_invites_title, R.string.warning_no_invites_body, R.string.warning_no_invites_ok_button);

					alertFragment.show();
				}
			}
		});
		
		closeSettingsButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				requestSettingsDrawerClose();
			}
		});
		
		// Stays non-clickable until onSettingsDrawerOpen enables it, and onSettingsDrawerClose
		// disables it again.
		closeSettingsButton.setClickable(false);
	}
	
	/**
	 * Looks up the platform's status_bar_height dimension by name. Returns 0 when the resource
	 * does not exist.
	 */
	public int getStatusBarHeight() { 
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		} 

		return result;
	}
	
	/**
	 * Sizes the draw header, the lock top spacer and both picture containers from the window size.
	 * The picture is fitted, letterboxed, into a 1024 by 1284 box placed between the side margins,
	 * the minimum header height and the bottom icons. The lock top bar is always the status bar
	 * height plus one side margin.
	 */
	private void setupImageLayoutForFragments()
	{
		Display display = getWindowManager().getDefaultDisplay(); 
		Point windowSize = new Point(); 
		display.getSize(windowSize);

		int windowWidth = windowSize.x;
		int windowHeight = windowSize.y;

		int lockTopMinSize = getStatusBarHeight();
		int drawTopMinSize = getResources().getDimensionPixelSize(R.dimen.draw_header_min_size);
		

		int marginSides = getResources().getDimensionPixelSize(R.dimen.picture_padding_sides);
		int minBottomIconsHeight = getResources().getDimensionPixelSize(R.dimen.picture_expand_min_padding);

		int containerWidth = windowWidth - marginSides * 2;
		int containerMaxHeight = windowHeight - minBottomIconsHeight - drawTopMinSize;
		
		int lockTopBarHeight;
		int drawTopBarHeight;
		int drawContainerHeight;
		int maxSize = 1024;
        int maxSizeLong = 1284;

		Point expandedPictureSize = PictureDecoder.getSize(maxSize, maxSizeLong, containerWidth, containerMaxHeight, PictureDecoder.FitMode.FitLetterbox);

        // When the fitted picture is shorter than the space available, the header is sized from
        // the height that is left over.
        if (expandedPictureSize.y < containerMaxHeight)
		{
			int leftOverHeight = windowHeight - expandedPictureSize.y;

			// Example: a fitted picture 1254 high in a 1920 window leaves 666. With 200-pixel
			// bottom icons that is not under 300, so the header gets a third of it, 222. When the
			// leftover is under 1.5 times the icon height, the header takes half of it instead.
			if (leftOverHeight < minBottomIconsHeight * 1.5)
			{
				drawTopBarHeight = leftOverHeight/2;
				lockTopBarHeight = lockTopMinSize + marginSides;
				drawContainerHeight = expandedPictureSize.y;
			}
			else
			{
				lockTopBarHeight = lockTopMinSize + marginSides;
				drawTopBarHeight = (int)(leftOverHeight * 0.333333f);
				
				drawContainerHeight = expandedPictureSize.y;
			}
		}
		else
		{
			// The picture fills the whole container height here. The header gets 45 percent of the
			// rest: a 1920 window with a 1620 container gives 300 left over, so the header is 135.
			int leftOverHeight = windowHeight - containerMaxHeight;
			
			float ratio = 0.45f;
			
			drawTopBarHeight = (int)(leftOverHeight * ratio);
			
			drawContainerHeight = containerMaxHeight;
			lockTopBarHeight = lockTopMinSize + marginSides;
		}
		
		// A fragment's view may not exist yet. Each block below is skipped when its fragment has
		// no view.
		View drawContainer = null;
		if(drawFragment != null){
		drawContainer = drawFragment.getView();
		}
		
		if (drawContainer != null)
		{
			View drawTopBar = drawContainer.findViewById(R.id.headerToolsContainer);
			
			LayoutParams lp = drawTopBar.getLayoutParams();
			lp.height = drawTopBarHeight;

			drawTopBar.setLayoutParams(lp);
			drawTopBar.requestLayout();
		}
		
		View lockContainer = null;
		if(lockFragment != null){
			lockContainer = lockFragment.getView();
		}
		
		if (lockContainer != null)
		{
			View lockTopBar = lockContainer.findViewById(R.id.lockTopSpacer);
			
			LayoutParams lp = lockTopBar.getLayoutParams();
			lp.height = lockTopBarHeight;

			lockTopBar.setLayoutParams(lp);	
			lockTopBar.requestLayout();
		}
		
		if (drawContainer != null)
		{
			View drawingContainer = drawContainer.findViewById(R.id.drawingGroup);
			
			LayoutParams lp = drawingContainer.getLayoutParams();
			lp.height = drawContainerHeight;

			drawingContainer.setLayoutParams(lp);
			drawingContainer.requestLayout();
		}
		
		if (lockContainer != null)
		{
			View lockPictureContainer = lockContainer.findViewById(R.id.lockscreenClickDetector);
			
			LayoutParams lp = lockPictureContainer.getLayoutParams();
			lp.height = drawContainerHeight;

			lockPictureContainer.setLayoutParams(lp);
			lockPictureContainer.requestLayout();
		}
		
		// The lockscreen receives the window width and the unshrunk maximum height, together with
		// both computed bar heights.
		if (lockFragment != null)
			lockFragment.setPictureParams(windowWidth, containerMaxHeight, windowWidth, containerMaxHeight, lockTopBarHeight, drawTopBarHeight);
	}
	
	/**
	 * Must run after setupLayout, because both OOBE preparations need oobeContainer. Both layout
	 * fragments start hidden, and showLockscreen or showDrawFragment later reveals one of them.
	 */
	private void setupFragments()
	{
		lockFragment = (LockscreenFragment)getSupportFragmentManager().findFragmentById(R.id.lockFragment);
		drawFragment = (DrawingFragment)getSupportFragmentManager().findFragmentById(R.id.drawFragment);
		membersFragment = SettingsConnectedUsersFragment.newInstance();
		loginFragment = new SettingsLoginPromptFragment();
	
		lockFragment.setLockscreenListener(this);
		drawFragment.setDrawListener(this);
		loginFragment.setLoginListener(this);
		
		lockFragment.prepareOOBEIfNeeded(oobeContainer);
		drawFragment.prepareOOBEIfNeeded(oobeContainer);
		
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.hide(lockFragment);
		transaction.hide(drawFragment);
		transaction.commit();
	}
	
	/**
	 * Only builds the filter and both receivers. onResume registers the status receiver, and
	 * onCreate registers the kill receiver with its own filter.
	 */
	private void setupBroadcastReceivers()
	{	
		statusUpdateIntentFilter = new IntentFilter();
		statusUpdateIntentFilter.addAction("ADIU");
		statusUpdateIntentFilter.addAction("ADL");
		statusUpdateIntentFilter.addAction("ADJ");
		statusUpdateIntentFilter.addAction("ADUU");
		statusUpdateIntentFilter.addAction("ADOU");
		statusUpdateIntentFilter.addAction("AIU");
		statusUpdateIntentFilter.addAction("ARLI");
		statusUpdateIntentFilter.addAction("ALSC");
		statusUpdateIntentFilter.addAction("ANSC");
		statusUpdateIntentFilter.addAction("ADTU");
		statusUpdateIntentFilter.addAction("ARUDI");
		statusUpdateIntentFilter.addAction("ARCB");
		statusUpdateIntentFilter.addAction("ARUPDI");
		statusUpdateIntentFilter.addAction("AAU");
		
		statusUpdateBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				Log.d(TAG, "Received intent with action " + intent.getAction());

				// ADIU is tested on its own, outside the else-if chain below. It runs the members
				// handler and then the picture handler, and then still passes through the chain,
				// where no other action matches it.
				if (intent.getAction().equals("ADIU")) {
					onDashboardMembersUpdated(intent.getStringExtra("dashboardId"));
					onDashboardPictureUpdated(intent.getStringExtra("dashboardId"));
				}
				
				if (intent.getAction().equals("ANSC")) {
					onNetworkStatusChanged();
				}else

					if (intent.getAction().equals("AIU")) {
						onInvitesUpdated();

					} else

						if (intent.getAction().equals("ARLI")) {
							// A missing result reads as 1, which does nothing. Result 0 logs the
							// login event and opens the account settings, but only if the progress
							// dialog is still showing. Result 2 tells a visible login prompt that
							// the login failed.
							switch(intent.getIntExtra("requestId", 0)) {

							case REQUEST_LOGIN:
								if (intent.getIntExtra("result", 1) == 0) {

									//Flurry register event.
									Map<String,String> fParams = new HashMap<String,String>();
									fParams.put("previous activity", "members_list");
									PairdConstants.Analytics.reportEventFlurry("LL_Google_Account_Login", fParams, false, getApplicationContext());

									if(connectionProgressDialog.isShowing()) {

										Intent intent1 = new Intent(getApplicationContext(), SettingsAccountActivity.class);
										startActivity(intent1);
									}	

								} else

									if (intent.getIntExtra("result", 1) == 2) {

										if(loginFragment != null && loginFragment.isVisible()) {

											loginFragment.onLoginFailed();
										}	

									}
								break;

							default:
								break;
							}

						} else 

							if (intent.getAction().equals("ALSC")) {
								// Each membership broadcast hides the members list loading bar
								// before the state is refreshed.
								membersFragment.setLoadingBarVisibility(false);
								onLoginStatusChanged();

							} else

								if (intent.getAction().equals("ADUU")) {
									membersFragment.setLoadingBarVisibility(false);
									onDashboardMembersUpdated(intent.getStringExtra("dashboardId"));

								} else

									if (intent.getAction().equals("ADJ")) {
										membersFragment.setLoadingBarVisibility(false);
										onDashboardJoined(intent.getStringExtra("dashboardId"));

									} else

										if (intent.getAction().equals("ADL")) {
											membersFragment.setLoadingBarVisibility(false);
											onDashboardLeft(intent.getStringExtra("dashboardId"));

										} else

											if (intent.getAction().equals("ADOU")) {
												onDashboardMembersUpdated(intent.getStringExtra("dashboardId"));

											} else

												if (intent.getAction().equals("ADTU")) {
													// Refreshes the members list only when the update
													// concerns the board that list is showing.
													if (membersFragment.isActiveDashboard(intent.getStringExtra("dashboardId"))) 

														membersFragment.updateMembers();	
												} else

													if (intent.getAction().equals("ARCB")) {
														// Only replies to REQUEST_CREATE_BOARD_ID are
														// handled. Result 0 just reports analytics, while
														// any other result, including a missing one that
														// reads as 2, goes to onCreateDashboardFailure.
														switch (intent.getIntExtra("requestId", 0)) {

														case REQUEST_CREATE_BOARD_ID:
															if (intent.getIntExtra("result", 2) == 0) {
																PairdConstants.Analytics.reportEventFlurry("LL_Create_Board", null, false, getApplicationContext());
															} else {

																onCreateDashboardFailure();

															}
														}

													} else

														if (intent.getAction().equals("ARUDI")) {

															// Refreshes both fragments' alerts with the current
															// login, network and connection-quality state before
															// the board is handled.
															boolean isBadConnection = JalmeVioCore.getInstance().isBadConnection();
															lockFragment.updateAlerts(JalmeVioCore.getInstance().isLoggedIn(), JalmeVioCore.getInstance().isConnectedToInternet(), isBadConnection);
															drawFragment.updateAlert(JalmeVioCore.getInstance().isLoggedIn(), JalmeVioCore.getInstance().isConnectedToInternet(), isBadConnection);
															onDashboardImageStoppedDownloading(intent.getStringExtra("dashboardId"));

														} else

															if (intent.getAction().equals("ARUPDI")) {

																updateAlerts();
															} else

																if (intent.getAction().equals("AAU")) {

																	updateAlerts();
																}



			}
		};
		
		// Finishes on the close action or when the walkthrough announces that it is opening. The
		// filter registered in onCreate already limits delivery to these two actions.
		killActivityReceiver = new BroadcastReceiver() {			
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("WalkthroughActivity.Open") ||
					intent.getAction().equals(INTENT_ACTION_REQUEST_CLOSE))
				{
					Log.e(TAG, "received kill order!");
					finish();
				}
			}
		};
	}
	

	/**
	 * Sent once per setupLayout, after the third frame of contentView. LocalBroadcastManager
	 * delivers it only to receivers inside this process.
	 */
	public void sendJalmeVioVisibleBroadcast()
	{
		Intent alert = new Intent().setAction("ALAS");
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(alert);
	}
	
	/**
	 * Saves nothing and does not call super. Together with onCreate passing null to super, this
	 * means no fragment state is written or restored.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The logged number is maxMemory minus totalMemory, which is how much the heap can still
		// grow beyond what the runtime has already reserved.
		System.gc();
		Runtime info = Runtime.getRuntime();
		long freeSize = info.totalMemory();
		long totalSize = info.maxMemory();
		long usedSize = freeSize;
		Log.d("KW", "JalmeVioActivity Start, free memory: " + (totalSize - usedSize));
		
		// the saved instance state is not passed on
		super.onCreate(null);
		
		SharedPreferences settings = PairdConstants.getPreferences(getApplicationContext());
		boolean isFirstStart = settings.getBoolean("firstStart", true);
		
		// On the first start only the walkthrough is launched and the activity finishes.
		// isActivityInitialized stays false, so onDestroy skips its teardown.
		if (isFirstStart)
		{
			WalkthroughActivity.startWalkthroughWithProperFlags(getApplicationContext(), false);
			finish();
		}
		else
		{
			isActivityInitialized = true;
		
			// The after-update flag is reset here so it is seen as true by only one launch.
			boolean isFirstLaunchAfterUpdate = settings.getBoolean("jalmevioFirstLaunchAfterUpdate", false);
			if (isFirstLaunchAfterUpdate)
			{
				settings.edit().putBoolean("jalmevioFirstLaunchAfterUpdate", false).apply();
			}
			
		
			Log.d(TAG, "onCreate");

			handler = new Handler();


			// Seeds the list with the boards JalmeVioCore already knows. recreateActiveDashboards
			// replaces its contents on every resume.
			activeDashboards.addAll(JalmeVioCore.getInstance().getActiveDashboards());

			// A hidden folder under the public Pictures directory. Failing to create it is only
			// logged, and startup continues.
			mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ".JalmeVio");

			if (!mediaStorageDir.exists()) {
				if (!mediaStorageDir.mkdirs()) {	
					Log.e(TAG, "failed to createQuestion directory");
				}		
			}

			NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Clears the posted notification with id 1002, if there is one.
			mNM.cancel(1002);

			// The order matters from here on: the layout must exist before setupLayout, views
			// before fragments, and receivers before the kill receiver is registered.
			// handleStartIntent runs last, and onResume acts on the LaunchConfig it builds.
			setContentView(R.layout.jalmevio_activity);

			setupLayout();
			setupFragments();
			setupBroadcastReceivers();

			connectionProgressDialog = new ProgressDialog(this);

			setupFacebookManager(null);

			// Replaces the process-wide handler. It ends drawing sessions and then exits the
			// process. onDestroy restores the previous default handler.
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

				// Logs and reports the crash, stops painting, ends every board's drawing session,
				// marks the state Offline, and then exits the process with status 1.
				@Override
				public void uncaughtException(Thread thread, Throwable ex) {

					Log.e(TAG, "CRASHING!!!!", ex);

					Crashlytics.logException(ex);

					Toast.makeText(getApplicationContext(), "Device Busy. Please try again!", Toast.LENGTH_SHORT).show();

					drawFragment.forceStartedPainting(false);

					for (Dashboard dash : activeDashboards) {

						JalmeVioCore.getInstance().endDrawingSession(dash.getId());

					}

					currentBoardOnlineState = BoardOnlineState.Offline;

					System.exit(1);
				}
			});

			// The drawer starts closed without animation. It asks isTouchInsideSettingsDragArea
			// whether a given touch may start dragging it.
			settingsScrollView.setSettingsScrollListener(this);
			settingsScrollView.close(false);
			settingsScrollView.setNeedsTouchAcceptFromListener(true);


			IntentFilter killActivityFilter = new IntentFilter();
			killActivityFilter.addAction(INTENT_ACTION_REQUEST_CLOSE);
			killActivityFilter.addAction("WalkthroughActivity.Open");
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(killActivityReceiver, killActivityFilter);


			// When overridePendingTransition is called twice, the later call wins. FADE_IN, which
			// defaults to true, keeps the fade, and false turns the transition off.
			overridePendingTransition(R.anim.fade_in, R.anim.idle300);
		
			boolean fadeIn = getIntent().getBooleanExtra(INTENT_EXTRA_FADE_IN, true);
			if (fadeIn)
				overridePendingTransition(R.anim.fade_in, R.anim.idle300);
			else
				overridePendingTransition(0,0);
		
			handleStartIntent(getIntent());
		}
		
		// Cleared on both paths so that getIntent does not return the launch intent a second time
		// after handleStartIntent has consumed it.
		setIntent(null);
	}

	@Override
	@SuppressLint("InlinedApi")
	public void onAttachedToWindow(){

		super.onAttachedToWindow();

		// From KitKat on, the navigation bar is hidden with sticky immersive mode. Older versions
		// pass View.GONE as the flag value. Both window flags then let the window extend beyond
		// the screen decorations.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

			// Hide the navigation bar
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

		} else {

			getWindow().getDecorView().setSystemUiVisibility(
					View.GONE);
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}
	
	/**
	 * Uses PowerManager's isScreenOn. onResume and showLockscreen branch on the result.
	 */
	private boolean isScreenOn()
	{
		PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
		
		return pm.isScreenOn();
	}
	
	
	
	

	/**
	 * Every resume refreshes the boards and the wallpaper and consumes any pending LaunchConfig.
	 * With the screen off, only the window lock flags are updated and the launch is carried out.
	 * Layout sizing, broadcast registration, login state and social listeners wait for a resume
	 * with the screen on.
	 */
	@Override
	protected void onResume()
	{
		isJalmeVioActivityVisible = true;
		
        super.onResume();
        
        JalmeVioCore.getInstance().refreshPhoneNumberHelper();
		
		recreateActiveDashboards();
		
		updateWallapper();
		
		PairdConstants.Analytics.startAnalyticsActivity(this);

		if (isScreenOn() == true) {

			Intent intent = new Intent();
	    	intent.setAction(ACTION_LOKLOKACTIVITY_OPEN);
			
			// Layout sizing runs before launchFromStartConditions so that the fragment shown by
			// the launch already has its final heights.
			setupImageLayoutForFragments();
			
			sendBroadcast(intent);
			
			// The show-when-locked and dismiss-keyguard flags are applied before the launch
			// decides which screen to show.
			updateLockscreenSettings(); 

			launchFromStartConditions();


			connectionProgressDialog.dismiss();

			View mLoadingMembersList = settingsScrollView.findViewById(R.id.usersLoading);

			if(mLoadingMembersList != null) {

				mLoadingMembersList.setVisibility(View.INVISIBLE);
			}
			
			updateSettingsFragment();
		
			PairdConstants.Analytics.initializeAnalytics(getBaseContext());

			Log.d(TAG, "onResume");

			isExiting = false;

			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(statusUpdateBroadcastReceiver, statusUpdateIntentFilter);

			// Resuming in draw mode from Offline reopens the board session that onPause ended, for
			// the board being drawn only.
			if (curActivityMode == ActivityMode.Draw) {
				hideStatusBar();

				if (currentBoardOnlineState == BoardOnlineState.Offline) {
					currentBoardOnlineState = BoardOnlineState.Open;

					if (drawFragment.getActiveDashboardId().isEmpty() == false) {
						JalmeVioCore.getInstance().startOpenBoardSession(drawFragment.getActiveDashboardId());
						JalmeVioCore.getInstance().onDashboardOnlineMembersChanged(drawFragment.getActiveDashboardId());
					}
				}
			}

			// The login state is applied with requestedByUser false. Pending referrals are
			// therefore not accepted here, and every board that is not currently downloading
			// reloads its picture.
			if (JalmeVioCore.getInstance().isLoggedIn()) {
				onLoggedIn(false);
			} else {
				onLoggedOut(false);
			}

			// Editing restarts only after the login handling has set the active board and its
			// alerts.
			if (curActivityMode == ActivityMode.Draw) {
				drawFragment.startEditing();
			}

			updateAddDashboardButton();

			FacebookManager.getInstance().onResume();	
			registerFacebookEventListeners();
			
			registerTwitterEventListeners();

			// The lockscreen may send seen updates again from now until onPause disables it, and
			// the board on screen is marked as seen right away.
			lockFragment.setCanSendSeenOnSwipe(true);
			lockFragment.markAsSeen();

			interactionEnabled = true;
		} else {

			updateLockscreenSettings();

			launchFromStartConditions();
		}
	}

	@Override
	protected void onPause()
	{
		// Ends the drawing session of every active board and returns the state to Offline, undoing
		// what showDrawFragment and onResume started.
		if (curActivityMode == ActivityMode.Draw) {

			for (Dashboard dash : activeDashboards) {

				JalmeVioCore.getInstance().endDrawingSession(dash.getId());
			}

			currentBoardOnlineState = BoardOnlineState.Offline;
		}
		
		isJalmeVioActivityVisible = false;
		
		Log.d("KW", "JalmeVioActivity onPause");
		
		//report stop activity to Flurry
		PairdConstants.Analytics.stopAnalyticsActivity(this);

		lockFragment.setCanSendSeenOnSwipe(false);
		
		// Camera mode is forced to close so that it does not stay open while the activity is
		// paused.
		if (drawFragment.isInCameraMode())
		{
			drawFragment.exitCameraMode(true); //forced!
		}
		
		//unregister the events
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(statusUpdateBroadcastReceiver);
		
		// Saves any changes to the drawing before the board id is read below. saveAndUploadImage
		// does nothing outside draw mode, and without a callback nothing happens once the save is
		// handed off.
		saveAndUploadImage(false, null);

		// Draw mode always takes this branch and Lockscreen mode never does. The None mode takes
		// it unless the previous mode was Lockscreen. Either branch stores the board id with the
		// current time and updates the widget for that board.
		if (curActivityMode != ActivityMode.Lockscreen &&
			(curActivityMode != ActivityMode.None || prevActivityMode != ActivityMode.Lockscreen))
		{
			if (!drawFragment.getActiveDashboardId().isEmpty()) {
				Log.d("KW", "onPause: " + drawFragment.getActiveDashboardId());
				
				SharedPreferences settings = getSharedPreferences("pairdPrefs", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("jalmevioLastViewedDashboard", drawFragment.getActiveDashboardId());
				editor.putLong("jalmevioLastViewedDashboardTime", System.currentTimeMillis());
				editor.apply();
				
				// show/hide widget
				PairdWidgetProvider.showWidget(getApplicationContext(),drawFragment.getActiveDashboardId());
			}
		}
		else if (lockFragment.getActiveDashboard() != null) {
			Log.d("KW", "onPause: " + lockFragment.getActiveDashboard().getId());
			
			SharedPreferences settings = getSharedPreferences("pairdPrefs", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("jalmevioLastViewedDashboard", lockFragment.getActiveDashboard().getId());
			editor.putLong("jalmevioLastViewedDashboardTime", System.currentTimeMillis());
			editor.apply();
			
			// show/hide widget
			PairdWidgetProvider.showWidget(getApplicationContext(), lockFragment.getActiveDashboardId());
		}
		
		super.onPause();
		
		FacebookManager.getInstance().onPause();
		unregisterFacebookEventListeners();
		
		unregisterTwitterEventListeners();
	}

	@Override
	protected void onStop()
	{
		Log.d(TAG, "onStop");
		// Analytics are shut down only when the stop was not caused by opening settings or
		// invites. That one-shot flag is consumed here.
		if (!flurryNavigateToAnotherActivity) {
		PairdConstants.Analytics.deinitializeAnalytics(getBaseContext());
		} else {
			flurryNavigateToAnotherActivity = false;
		}
		
		super.onStop();
		
		FacebookManager.getInstance().onStop();
		FacebookManager.getInstance().unregisterSessionManagerListener(this);
		
		TwitterManager.getInstance().unregisterSessionManagerListener(this);
	}
	
	@Override
	protected void onDestroy()
	{
		// Teardown only runs when onCreate built the UI. Setting activeDashboards to null makes
		// findActiveDashboard return null and lets an upload that finishes later skip its count.
		// The previous default exception handler is put back.
		if (isActivityInitialized == true)
		{
			isActivityInitialized = false;
			
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(killActivityReceiver);
			Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
			
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(statusUpdateBroadcastReceiver);
			
			handler.removeCallbacksAndMessages(null);
			
			activeDashboards = null;
			
			lockFragment = null;
			drawFragment = null;
			membersFragment = null;
			loginFragment = null;
			curSettingsFragment = SettingsFragment.None;
			
			curActivityMode = ActivityMode.None;
			prevActivityMode = ActivityMode.None;
			nextActivityMode = ActivityMode.None;
			
			mediaStorageDir = null;
			addDashboardButton = null;
			settingsButton = null;
			invitesIcon = null;
			invitesButton = null;
			invitesText = null;
			settingsScrollView = null;
			settingsCloseArea = null;
			closeSettingsButton = null;
			connectionProgressDialog = null;
			contentView = null;
			statusUpdateBroadcastReceiver = null;
			killActivityReceiver = null;
			statusUpdateIntentFilter = null;
			
			FacebookManager.getInstance().onDestroy();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	@Override
	public void onBackPressed() {
		// An open drawer closes first. In lockscreen mode the fragment handles back itself. In
		// draw mode the drawing fragment decides, and when it allows leaving, the activity goes to
		// the lock, overlay or gallery screen with the outro for that board. In the None mode back
		// does nothing.
		if (settingsScrollView.isOpened())
		{
			requestSettingsDrawerClose();
		}
		else if (curActivityMode == ActivityMode.Lockscreen)
		{
			lockFragment.onBackPressed();
		}
		else if (curActivityMode == ActivityMode.Draw)
		{
			boolean shouldExit = drawFragment.onBackPressed();
			if (shouldExit)
			{
				startAppropriateLockscreenMode(drawFragment.getActiveDashboardId(), true, true);
			}
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// While interactionEnabled is false on the lockscreen, every touch is consumed and never
		// reaches the views.
		if (curActivityMode == ActivityMode.Lockscreen)
		{
			if (interactionEnabled)
				return super.dispatchTouchEvent(ev);
			else
				return true;
		}
		else
			return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu key toggles the settings drawer. Returning false stops any options menu from
		// being shown.
		if (settingsScrollView.isOpened())
		{
			requestSettingsDrawerClose();
		}
		else if (curActivityMode == ActivityMode.Draw && drawFragment.isSettingsMenuEnabled())
		{
			requestSettingsDrawerOpen();
		}
		
		return false;
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
		handleStartIntent(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int responseCode, android.content.Intent intent){

		Log.d("KW", "onActivityResult: " + requestCode);
		
		// Cancelling the walkthrough sets firstStart back to true and finishes, so the next launch
		// shows the walkthrough again.
		if(requestCode == PairdConstants.REQUEST_WALKTHROUGH) {
			if(responseCode == RESULT_CANCELED) { 
				
				SharedPreferences settings = getSharedPreferences("pairdPrefs", 0);
				SharedPreferences.Editor editor = settings.edit();
								
				editor.putBoolean("firstStart", true);
				editor.apply();
				
				finish();

			}	
		} else


			if(requestCode == PairdConstants.REQUEST_PERMISSION_CODE) {

				// A cancelled permission request logs the user out. Any other response starts a
				// login with REQUEST_LOGIN, whose result later arrives as an ARLI broadcast.
				Log.d("KW", "CALLING ReQUeST PERMISSION CODE ONSCTIVITYRESUME with responsecode: " + responseCode);
				
				if(responseCode == RESULT_CANCELED) { 

					JalmeVioCore.getInstance().logOut();

				} else {

					JalmeVioCore.getInstance().logIn(this, REQUEST_LOGIN);
				}		
			}

		//Facebook activities
		else if (requestCode == PairdConstants.REQUEST_FACEBOOK_AUTH_PICTURE_SHARE_FRAGMENT) {
			// The Facebook result is forwarded to FacebookManager first, so the share retry runs
			// with the updated session.
			Log.d("KW", "RECEIVED REQUEST_FACEBOOK_AUTH_PICTURE_SHARE_FRAGMENT");
			super.onActivityResult(requestCode, responseCode, intent);
			FacebookManager.getInstance().onActivityResult(requestCode, responseCode, intent);
			shareImage();
		} else if (requestCode == PairdConstants.REQUEST_FACEBOOK_AUTH_INVITE_FRIENDS_FRAGMENT) {
			super.onActivityResult(requestCode, responseCode, intent);
			FacebookManager.getInstance().onActivityResult(requestCode, responseCode, intent);
			membersFragment.onFacebookLogin();
		} else 
			
		//Twitter activities
			if (requestCode == PairdConstants.REQUEST_TWITTER_AUTH_PICTURE_SHARE_FRAGMENT) {
				// Only a successful result carrying a data Uri grants Twitter access and retries
				// the share. Every other outcome reports a failed login.
				super.onActivityResult(requestCode, responseCode, intent);
				if (responseCode == RESULT_OK) {
					super.onActivityResult(requestCode, responseCode, intent);
					
					Uri twitterUri = null;
					
					if (intent != null) {
						twitterUri = intent.getData();
					}
					
					if (twitterUri != null) {
						TwitterManager.getInstance().onAccessGranted(twitterUri);
						shareImage();
					} else {
						onTwitterUserLoginRequestFailed();
					}
					
				} else {
					
					//Unable to get twitter permissions.
					onTwitterUserLoginRequestFailed();
				}
			} else if (requestCode == PairdConstants.REQUEST_FACEBOOK_AUTH) {
				
				super.onActivityResult(requestCode, responseCode, intent);
				FacebookManager.getInstance().onActivityResult(requestCode, responseCode, intent);
				
			} else 
				
			if(requestCode == REQUEST_SELECT_PICTURE) {   
				
				// An empty Uri is ignored. Otherwise the importer screen receives the picture
				// together with the target board.
				if(responseCode == RESULT_OK && intent != null) {  
					
					Uri selectedImageUri = intent.getData(); 
					
					if (selectedImageUri != null && selectedImageUri.toString().isEmpty() == false)
					{
						// The board stored by onDrawingImportPictureRequested is used once and
						// cleared. Without it, the board of whichever fragment is on screen is
						// used.
						String desiredDashboardid = resultImportDashboardId;
						
						resultImportDashboardId = null;
						
						if (desiredDashboardid == null)
						{
							if (curActivityMode == ActivityMode.Lockscreen)
								desiredDashboardid = lockFragment.getActiveDashboardId();
							else
								desiredDashboardid = drawFragment.getActiveDashboardId();
						}
						
						Intent importIntent = ImageImporterActivity.createImportIntent(this.getApplicationContext(), selectedImageUri, desiredDashboardid);
						startActivity(importIntent);
					}
				}
			} else if (requestCode == 8001 || 
					requestCode == 8002 || 
					requestCode == 8003 || 
					requestCode == 8004) {
				
				// These four request codes belong to the in-app fragment set through
				// setInAppFragment.
				inAppfragment.onActivityResult(requestCode, responseCode, intent);
			}
	}

	public void setInAppFragment(StickerPackDetails frag) {
		inAppfragment = frag;
}
	
	/**
	 * Looks up the last viewed dashboard stored in the preferences among the active ones.
	 * 
	 * @return The lastly seen dashboard.
	 */
	public Dashboard getMostRecentlySeenDashboard()
	{
		// The stored time defaults to -1, so when none was stored Math.max keeps the member's own
		// seen time.
		SharedPreferences settings = PairdConstants.getPreferences(this.getApplicationContext());
		String dashboardId = settings.getString("jalmevioLastViewedDashboard", "");
		long lastSeen = settings.getLong("jalmevioLastViewedDashboardTime", -1);
		
		Dashboard dashboardToShow = null;
		
		dashboardToShow = findActiveDashboard(dashboardId);
		if (dashboardToShow != null)
		{
			//keep the later of the member's seen time and the stored one
			DashboardMember dashMember = dashboardToShow.getMember(JalmeVioCore.getInstance().getCurrentUser().getEmail());
			if (dashMember != null)
				dashMember.setSeen(Math.max(dashMember.getSeen(), lastSeen));
		}
		else
		{
			// Without a stored match, the loop starts with the current time as the threshold. A
			// board is taken when its image was modified before the threshold, and the threshold
			// then becomes that member's seen time. Example: image times 50 and 80 with seen times
			// 60 and 70 pick the first board, because 80 is not below 60.
			List<Dashboard> activedDashboards = JalmeVioCore.getInstance().getActiveDashboards();
			if (activedDashboards.size() > 0)
			{
				long shouldNavigateToModifiedTime = System.currentTimeMillis();
				for (Dashboard dashboard : activedDashboards)
				{
					DashboardMember dashMember = dashboard.getMember(JalmeVioCore.getInstance().getCurrentUser().getEmail());
					ImageInfo imageInfo = JalmeVioCore.getInstance().getDashboardImageInfo(dashboard.getId());
					
					if (dashMember != null && shouldNavigateToModifiedTime > imageInfo.lastModified)
					{
						dashboardToShow = dashboard;
						shouldNavigateToModifiedTime = dashMember.getSeen();
					}
				}
			}
		}
		
		return dashboardToShow;
	}
	
	/**
	 * Returns -1 when the current user is not a member of the board.
	 */
	public long getSeenDashboardTime(Dashboard dashboard)
	{
		long seen = -1;
		
		DashboardMember dashMember = dashboard.getMember(JalmeVioCore.getInstance().getCurrentUser().getEmail());
		if (dashMember != null)
			seen = dashMember.getSeen();		
		
		return seen;
	}
	
	/**
	 * Picks a dashboard among those active by the modification time of its image.
	 * 
	 * @return The selected dashboard, or null if there are none.
	 */
	public Dashboard getMostRecentlyEditedDashboard()
	{
		Dashboard dashboardToShow = null;
		List<Dashboard> dashboardsList = JalmeVioCore.getInstance().getActiveDashboards();
		
		if (dashboardsList.size() > 0)
		{
			// Keeps the board whose image has the largest lastModified. Ties keep the earlier
			// list entry. Example: 300, 100, 200 selects the first board.
			dashboardToShow = dashboardsList.get(0);
			
			ImageInfo shouldNavigateToModifiedTime = JalmeVioCore.getInstance().getDashboardImageInfo(dashboardsList.get(0).getId());
			
			for (Dashboard dashboard : dashboardsList)
			{
				ImageInfo dashImageInfo = JalmeVioCore.getInstance().getDashboardImageInfo(dashboard.getId());
				
				if (dashImageInfo.lastModified > shouldNavigateToModifiedTime.lastModified)
				{
					dashboardToShow = dashboard;
					shouldNavigateToModifiedTime = dashImageInfo;
				}	
			}
		}
		
		return dashboardToShow;
	}
	
	/**
	 * The lockscreen preference defaults to false.
	 */
	public boolean isLockscreenEnabled()
	{
		boolean enabled = false;
		SharedPreferences settings = PairdConstants.getPreferences(this.getApplicationContext());
		enabled = settings.getBoolean("jalmevioLockScreenActive", false);
		return enabled;
	}
	
	/**
	 * The overlay needs safe mode off and no secure system lockscreen. Either one turns it off.
	 */
	public boolean isOverlayEnabled()
	{
		boolean enabled = true;
		
		SharedPreferences settings = PairdConstants.getPreferences(this.getApplicationContext());
		enabled = !settings.getBoolean("lokloksafemode", false);
		
		enabled &= !KeyguardService.checkSecureLockscreen(this.getApplicationContext());
		
		return enabled;
	}
	


	/**
	 * Resolves the Uri to a file path through ImageHelper and returns File.delete's result for
	 * that path.
	 */
	public static boolean deleteFile(Context context, Uri uri)
	{
		String filePath = ImageHelper.getRealPathFromURI(context, uri);

		File imageFile = new File(filePath);

		return imageFile.delete();
	}
	
	
	/**
	 * True for null as well as for the empty string.
	 */
	public static boolean isStringEmpty(String string)
	{
		boolean isEmpty = false;
		
		if (string == null || string.isEmpty())
			isEmpty = true;
		
		return isEmpty;
	}

	/**
	 * False when either side is null, including when both are.
	 */
	public static boolean isStringEqual(String string1, String string2)
	{
		boolean isEqual = false;
		
		if (string1 != null && string2 != null)
			isEqual = string1.equals(string2);
		
		return isEqual;
	}
	
	/**
	 * Acts only in draw mode with a non-empty board id. Otherwise the callback is never invoked.
	 * When an image is uploaded online, the callback runs from onPostExecute on the main thread.
	 * On the other encoding paths it runs from doInBackground on the AsyncTask worker thread.
	 * When nothing changed or getImage returns null, it runs on the calling thread.
	 */
	private void saveAndUploadImage(boolean cleanupImage, final UploadImageCallback uploadImageCallback) {
		Log.d("KW", "Save and upload image");
		// Both conditions are checked before anything is read, and when either fails the callback
		// is never called.
		if (curActivityMode == ActivityMode.Draw && !drawFragment.getActiveDashboardId().isEmpty())
		{
			final String currentDashboadId = drawFragment.getActiveDashboardId();

			// Nothing is saved unless the drawing fragment reports a change, and in that case the
			// callback runs right away.
			if (drawFragment.hasChanged()) {
				 
				// The two change flags are read before finishEditingAndClearChangedFlag runs, and
				// are captured as finals for the background tasks.
				final boolean changedBackground = drawFragment.hasChangedBackground();
				final boolean changedForeground = drawFragment.hasChangedForeground();
				try
				{
					// The preview is stored and handed to the lockscreen on the calling thread.
					// Running out of memory here only shows the alert, and the save carries on.
					Bitmap previewImage = drawFragment.getCurrentPreviewImage();
					
					if (previewImage != null)
					{
						PictureStorage.setPreviewImage(getApplicationContext(), currentDashboadId, previewImage);
						lockFragment.setPreviewImage(currentDashboadId, previewImage);
					}
				}
				catch (OutOfMemoryError e)
				{
					showGenericOutOfMemoryAlert();
				}
				
				drawFragment.finishEditingAndClearChangedFlag();
				PictureInfo info = drawFragment.getImage();
				
				// cleanImage runs only after getImage has taken the picture data that is saved
				// below.
				if (cleanupImage)
				{
					drawFragment.cleanImage();
				}

				if (info != null)
				{
					// There are three paths. Logged in and online uploads the image. Logged in but
					// offline saves it locally and records a pending upload. Logged out only saves
					// it locally.
					if (JalmeVioCore.getInstance().isLoggedIn() == true) {

						if (JalmeVioCore.getInstance().isConnectedToInternet() == true) {

							new AsyncTask<PictureInfo, Void, Void>() {

								@Override
								protected Void doInBackground(PictureInfo... list) 
								{
									PictureInfo info = list[0];
									
									// Only missing data is encoded: a layer that already carries
									// encoded data is sent as it is, and a layer with no bitmap
									// stays null.
									if (info.foregroundData == null && info.foreground != null)
									{
										info.foregroundData = PictureDecoder.encodeImage(info.foreground, true);
									}
									
									if (info.backgroundData == null && info.background != null)
									{
										info.backgroundData = PictureDecoder.encodeImage(info.background, false);
									}
									
									JalmeVioCore.getInstance().updateAndUploadDashboardImage(currentDashboadId, info.backgroundData, info.foregroundData, changedBackground, changedForeground);
									
									return null;
								}
								
								@Override
	            				protected void onPostExecute(Void nothing) {
									// activeDashboards is null once onDestroy has run, so an
									// upload that finishes late skips the count. The count only
									// grows when the board has at least one confirmed member
									// besides the user.
									if (activeDashboards != null && getConfirmedConnectedUsers(currentDashboadId) > 0)
									{
										incrementImageUploadedCount();
									}
									
									if (uploadImageCallback != null) {
										uploadImageCallback.onFinished();
									}
									
									Map<String, String> fParams = new HashMap<String, String>();
									
									// A changed foreground gives both when the background also
									// changed, or drawing otherwise. An unchanged foreground is
									// always reported as photo.
									fParams.put("type", changedForeground ? changedBackground ? "both" : "drawing" : "photo");
	            					PairdConstants.Analytics.reportEventFlurry("LL_Submit_Canvas", fParams, false, getApplicationContext()); 
	            				}
								
							}.execute(info);
						} else {

							new AsyncTask<PictureInfo, Void, Void>() {

								@Override
								protected Void doInBackground(PictureInfo... list) { 
									
									PictureInfo info = list[0];
									
									if (info.foregroundData == null && info.foreground != null)
									{
										info.foregroundData = PictureDecoder.encodeImage(info.foreground, true);
										// On this offline path each bitmap is dropped from the
										// PictureInfo as soon as it has been encoded.
										info.foreground = null;
									}
									
									if (info.backgroundData == null && info.background != null)
									{
										info.backgroundData = PictureDecoder.encodeImage(info.background, false);
										info.background = null;
									}
									
									JalmeVioCore.getInstance().updateDashboardImageLocally(currentDashboadId, info.backgroundData, info.foregroundData, changedBackground, changedForeground);

									// Records a pending upload for the board, with the kind of
									// change taken from ImageInfoUpdate.getValue, so the change
									// can be sent later.
									ImageInfoUpdate update = ImageInfoUpdate.getValue(changedForeground, changedBackground);
									
									if (currentDashboadId != null) {
										DAO dao = DAO.getInstance();
										dao.updatePendingUpload(currentDashboadId, update, 30000L);
									}
									
									if (getConfirmedConnectedUsers(currentDashboadId) > 0)
									{
										incrementImageUploadedCount();
									}
									
									if (uploadImageCallback != null) {
										uploadImageCallback.onFinished();
									}

									return null; 
								}

							}.execute(info);

						}
					} else {

						new AsyncTask<PictureInfo, Void, Void>() {

							@Override
							protected Void doInBackground(PictureInfo... list) { 

								PictureInfo info = list[0];
								
								if (info.foregroundData == null && info.foreground != null)
								{
									info.foregroundData = PictureDecoder.encodeImage(info.foreground, true);
								}
								
								if (info.backgroundData == null && info.background != null)
								{
									info.backgroundData = PictureDecoder.encodeImage(info.background, false);
								}

								JalmeVioCore.getInstance().updateDashboardImageLocally(currentDashboadId, info.backgroundData, info.foregroundData, changedBackground, changedForeground);

								if (getConfirmedConnectedUsers(currentDashboadId) > 0)
								{
									incrementImageUploadedCount();
								}
								
								if (uploadImageCallback != null) {
									uploadImageCallback.onFinished();
								}
								
								return null;
							}

						}.execute(info);

					}
				} else {
					// getImage returned nothing to save, but the callback still runs so the caller
					// can navigate.
					if (uploadImageCallback != null) {
						uploadImageCallback.onFinished();
					}
				}
			} else {
				if (uploadImageCallback != null) {
					uploadImageCallback.onFinished();
				}
			}
		}
	}
	
	/**
	 * Counts the board's members, other than the current user, whose status is not pending. Both
	 * comparisons ignore case. Example: the user, one active member and one pending member give 1.
	 * An unknown board, or one with at most one member, gives 0.
	 */
	private int getConfirmedConnectedUsers(String dashboardId)
	{
		int connectedTo = 0;
		
		Dashboard d = findActiveDashboard(dashboardId);
		if (d != null && d.getMembers().size() > 1)
		{
			for (DashboardMember dm : d.getMembers())
			{
				if (!dm.getMemberId().equalsIgnoreCase(JalmeVioCore.getInstance().getCurrentUser().getEmail()) && !dm.getStatus().equalsIgnoreCase("pending"))
					connectedTo++;
			}
		}
		
		return connectedTo;
	}
	
	/**
	 * Adds one to the stored upload count, which starts at 0.
	 */
	private void incrementImageUploadedCount()
	{
		SharedPreferences settings = getSharedPreferences("pairdPrefs", 0);
		int uploadCount = settings.getInt("jalmevioUploadCount", 0);
		uploadCount++;
		settings.edit().putInt("jalmevioUploadCount", uploadCount).apply();
	}
	
	
	/**
	 * Resets the launch state and maps the action to a LaunchConfig. Referral and notification
	 * launches use LaunchType Any with no board and force the in-activity lockscreen. The close
	 * action finishes and leaves no config. Every other action also reads the animation and source
	 * flags.
	 */
	private void handleStartIntent(Intent intent)
	{
		setIntent(null);
		
		currentLaunchConfig = null;
		startedInLockscreenMode = false;
		
		if (isStringEqual(intent.getAction(), INTENT_ACTION_HANDLE_REFERRAL))
		{
			currentLaunchConfig = new LaunchConfig();
			currentLaunchConfig.hasReferral = true;
			currentLaunchConfig.referralIsGroup = (intent.getIntExtra(INTENT_EXTRA_REFERRAL_TYPE, REFERRAL_TYPE_TELL_FRIEND) == REFERRAL_TYPE_GROUP);
			currentLaunchConfig.referralLink = intent.getStringExtra(INTENT_EXTRA_REFERRAL_INFO);
			
			currentLaunchConfig.forceUseFragmentLockscreen = true;
		}
		else if (isStringEqual(intent.getAction(), INTENT_ACTION_HANDLE_NOTIFICATION))
		{
			handleLaunchNotifications(intent);
			
			currentLaunchConfig = new LaunchConfig();
			
			currentLaunchConfig.forceUseFragmentLockscreen = true;
		}
		else
		{
			if (isStringEqual(intent.getAction(), INTENT_ACTION_REQUEST_CLOSE))
			{
				finish();
			}
			else
			{
				boolean startedFromIcon = isStringEqual(intent.getAction(), Intent.ACTION_MAIN);
				
				currentLaunchConfig = new LaunchConfig();
				currentLaunchConfig.playLockscreenLockAnimation = intent.getBooleanExtra(INTENT_EXTRA_PLAY_LOCKSCREEN_LOCK_ANIM, false);
				
				currentLaunchConfig.playDrawIntro = intent.getBooleanExtra(INTENT_EXTRA_PLAY_DRAWING_INTRO, false);
				currentLaunchConfig.startedFromOOBE = intent.getBooleanExtra(INTENT_EXTRA_STARTED_FROM_OOBE, false);
				currentLaunchConfig.startedFromWidget = intent.getBooleanExtra(INTENT_EXTRA_STARTED_FROM_WIDGET, false);
				
				boolean hasSecurity = false;
				// check if a secure keyguard is set
				hasSecurity = KeyguardService.checkSecureLockscreen(getApplicationContext());
				
				// Forced when started from the launcher icon, from the walkthrough, by the
				// explicit extra, or when a secure lockscreen is set. Only when none of these
				// applies may the keyguard overlay be used.
				currentLaunchConfig.forceUseFragmentLockscreen = startedFromIcon || currentLaunchConfig.startedFromOOBE || intent.getBooleanExtra(INTENT_EXTRA_FORCE_ACTIVITY_LOCKSCREEN, false) || hasSecurity;
				
				if (isStringEqual(intent.getAction(), INTENT_ACTION_LOAD_BACKGROUND))
				{	
					currentLaunchConfig.launchType = LaunchType.Drawing;
					
					currentLaunchConfig.requestedDashboardId = intent.getStringExtra(INTENT_EXTRA_DASHBOARD_ID);
					currentLaunchConfig.requestedBackgroundToLoad = (Uri)intent.getParcelableExtra(INTENT_EXTRA_BACKGROUND_URI);
					currentLaunchConfig.deleteRequestedBackgroundOnLoad = intent.getBooleanExtra(INTENT_EXTRA_DELETE_BACKGROUND, false);
				}
				else if (isStringEqual(intent.getAction(), INTENT_ACTION_START_DRAW))
				{
					currentLaunchConfig.launchType = LaunchType.Drawing;
					
					currentLaunchConfig.requestedDashboardId = intent.getStringExtra(INTENT_EXTRA_DASHBOARD_ID);
					
					// Starting straight into drawing counts as a widget tap for analytics.
					PairdConstants.Analytics.reportEventFlurry("LL_Tap_Widget", null, false, getApplicationContext());

                    Map<String,String> fParams = new HashMap<String,String>();
                    fParams.put("previous activity", "widget");
                    PairdConstants.Analytics.reportEventFlurry("LL_View_Drawing", fParams, false, getApplicationContext());
				}
				else if (isStringEqual(intent.getAction(), INTENT_ACTION_START_LOCKSCREEN))
				{
					currentLaunchConfig.launchType = LaunchType.Lockscreen;
					
					currentLaunchConfig.requestedDashboardId = intent.getStringExtra(INTENT_EXTRA_DASHBOARD_ID);
				}
				else
				{
					// A walkthrough launch with an action not listed above always shows the
					// lockscreen, with no particular board.
					if (currentLaunchConfig.startedFromOOBE)
					{
						currentLaunchConfig.launchType = LaunchType.Lockscreen;
						currentLaunchConfig.requestedDashboardId = "";
					}
					else
					{
						currentLaunchConfig.launchType = LaunchType.Any;
						currentLaunchConfig.requestedDashboardId = intent.getStringExtra(INTENT_EXTRA_DASHBOARD_ID);
					}
				}
			}
		}
	}
	
	/**
	 * With a pending config, it resolves Any, picks a board when none was requested, opens drawing
	 * or a lock screen, handles any referral, and then drops the config. Without one, it only
	 * recovers from draw mode whose board is no longer active, or from having no mode, by showing
	 * a lock screen.
	 */
	private void launchFromStartConditions()
	{
		if (currentLaunchConfig != null)
		{
			if (currentLaunchConfig.launchType == LaunchType.Any)
			{
				if (activeDashboards.size() == 1)
				{
					currentLaunchConfig.launchType = LaunchType.Drawing;
				}
				else
				{
					currentLaunchConfig.launchType = LaunchType.Lockscreen;
				}
			}
			
			String dashboardId = currentLaunchConfig.requestedDashboardId;
			
			//if there's no dashboard, resume the state
			if (isStringEmpty(dashboardId))
			{
				// The last seen board is kept if the user saw it after the newest image edit
				// across all boards. Example: seen at 500 while the most recently edited board
				// changed at 400 keeps the seen board, while a change at 600 switches to the
				// edited one.
				Dashboard dashboardToShow = getMostRecentlySeenDashboard();
				if (dashboardToShow != null) {
					dashboardToShow.getId();
					
					Dashboard mostRecentDash = getMostRecentlyEditedDashboard();
					if (mostRecentDash != null) {
						ImageInfo dashImageInfo = JalmeVioCore.getInstance().getDashboardImageInfo(mostRecentDash.getId());
						
						if (getSeenDashboardTime(dashboardToShow) > dashImageInfo.lastModified) {
							dashboardId = dashboardToShow.getId();
							Log.d("KW", "Showing the last seen dashboard 1");
						}
						else
						{
							dashboardId = mostRecentDash.getId();
							Log.d("KW", "Showing the last edited dashboard");
						}
					}
					else
					{
						dashboardId = dashboardToShow.getId();
						Log.d("KW", "Showing the last seen dashboard 2");
					}
				} else {
					Dashboard mostRecentDash = getMostRecentlyEditedDashboard();
					if (mostRecentDash != null)
					{
						dashboardId = mostRecentDash.getId();
						Log.d("KW", "Showing the last edited dashboard");
					}
				}
			}
			else
				Log.d("KW", "Showing requested dashboard");
			
			if (currentLaunchConfig.launchType == LaunchType.Drawing)
			{
				// Drawing needs a board. When none can be chosen, a background marked for deletion
				// is deleted here, since it would otherwise never be loaded, and a lock screen is
				// shown instead.
				if (!isStringEmpty(dashboardId))
				{
					DrawingLaunchParams launchParams = new DrawingLaunchParams(dashboardId);
					
					if (currentLaunchConfig.requestedBackgroundToLoad != null)
					{
						Map<String,String> fParams = new HashMap<String,String>();
                        fParams.put("previous activity", "shared to JalmeVio");
                        PairdConstants.Analytics.reportEventFlurry("LL_View_Drawing", fParams, false, getApplicationContext());
						launchParams.background = currentLaunchConfig.requestedBackgroundToLoad;
						launchParams.deleteBackground = currentLaunchConfig.deleteRequestedBackgroundOnLoad;
					}
					
					startDrawingMode(launchParams, currentLaunchConfig.playDrawIntro);
				}
				else
				{
					if (currentLaunchConfig.requestedBackgroundToLoad != null && currentLaunchConfig.deleteRequestedBackgroundOnLoad)
						deleteFile(getApplicationContext(), currentLaunchConfig.requestedBackgroundToLoad);
					
					
					startAppropriateLockscreenMode("", true, false);
				}
			}
			else if (currentLaunchConfig.launchType == LaunchType.Lockscreen)
			{
				if (currentLaunchConfig.playLockscreenLockAnimation)
					lockFragment.playLockAnimOnResume();
				
				// Forcing the in-activity lockscreen turns off allowOverlay, so the keyguard
				// overlay is never used for that launch.
				startAppropriateLockscreenMode(dashboardId, currentLaunchConfig.forceUseFragmentLockscreen ? false : true, false);
			}
			
			// The referral is handled after the mode switch, so its dialog or alert is shown over
			// the chosen screen.
			if (currentLaunchConfig.hasReferral)
			{
				// onLoggedIn sets isLoggedIn only after this runs in onResume
				if (JalmeVioCore.getInstance().isLoggedIn()) {
					String link = currentLaunchConfig.referralLink;
					boolean isGroup = currentLaunchConfig.referralIsGroup;
					
					Log.d("KW", "Has referral");	
					
					if (link != null)
					{
						AcceptReferralDialogFragment.createDialog(link, isGroup).show(getSupportFragmentManager(), "alert");
					}
					else
					{
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.invalid_referral), Toast.LENGTH_SHORT).show();	
					}
				
				} else {
                    // the user has to log in first; the referral is saved for afterwards
					AlertDialogFragment.createAlert(this, R.string.tell_a_friend_alert_title_logged_out, R.string.tell_a_friend_alert_body_logged_out, R.string.tell_a_friend_alert_button_logged_out).show();


                    JalmeVioUriReceiver.acceptOrSaveReferral(getApplicationContext(), currentLaunchConfig.referralLink, currentLaunchConfig.referralIsGroup);
                }
			}
			
			currentLaunchConfig = null;
		}
		else
		{
			// With no pending launch, draw mode is kept only while its board is still active.
			if (curActivityMode == ActivityMode.Draw)
			{
				String dashboardId = drawFragment.getActiveDashboardId();
				if (findActiveDashboard(dashboardId) == null)
				{
					startAppropriateLockscreenMode("", true, false); //draw mode error, shouldn't happen
				}
			}
			else if (curActivityMode == ActivityMode.None)
			{
				startAppropriateLockscreenMode("", true, false);
			}
		}
	}
	
	
	
	/**
	 * Acts only on notification id 1001, and then only on notificationType 6, 7 or 10. Type 6
	 * needs an avatar and a non-empty name. Type 7 needs a name and looks up the avatar in the
	 * local database by email. Type 10 shows the friend finder, titled with the first friend's
	 * name.
	 */
	private void handleLaunchNotifications(Intent i) {

		Bundle data = i.getExtras();

		if (data != null) {

			int id = data.getInt(INTENT_EXTRA_NOTIFICATION_ID);

			if (1001 == id) {

				NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				mNM.cancel(id);

				int notificationType = data.getInt("notificationType", -1);

				if (notificationType == 6) {	

					String name = data.getString("name", null);
					String avatar = data.getString("avatar", null);

					if (avatar != null && !TextUtils.isEmpty(name)) {

						Uri uri = Uri.parse(avatar);

						ReferralAlertFragment.createAlert(getResources().getString(R.string.tell_a_friend_notification_text_joined, name), getResources().getString(R.string.tell_a_friend_dismiss_button_text), uri).show(getSupportFragmentManager(), "alert");		

					}

				} else if (notificationType == 7) {

					String name = data.getString("name", null);	
					String email = data.getString("email", null);

					if (name != null) {
						
						Uri uri = null;
						if (email != null) {
							DAO dao = DAO.getInstance();
							DashboardMember member = dao.getDashboardMember(email);
							if (member != null && member.getAvatar() != null) {
								uri = Uri.parse(member.getAvatar());		
							}
						}

						ReferralAlertFragment.createAlert(getResources().getString(R.string.tell_a_friend_alert_added_friend, name), getResources().getString(R.string.tell_a_friend_dismiss_button_text), uri).show(getSupportFragmentManager(), "alert");

					}					

				} else if (notificationType == 10) {

					ArrayList<JalmeVioFriend> facebookFriends = data.getParcelableArrayList("friends_list");

					if (facebookFriends != null) {

						FindFriendsDialogFragment dialogFragment = new FindFriendsDialogFragment(facebookFriends);

						dialogFragment.setNewFacebookFriend(getApplicationContext(), facebookFriends.get(0).getName());

						dialogFragment.show(getSupportFragmentManager(), "showContacts");	
					}
				}
			}
		}

	}
	
	private void startDrawingMode(DrawingLaunchParams launchParams, boolean animateIntro)
	{
		storedLaunchParams = null;
		
		// From any other mode the status bar is hidden first, so the drawing starts full screen.
		if (curActivityMode != ActivityMode.Draw)
		{
			hideStatusBar();
			
			if (curActivityMode == ActivityMode.Lockscreen)
			{
				// From the lockscreen with the intro, drawing opens only after the lockscreen
				// outro calls back into onLockscreenOutroAnimationFinished, which reads
				// nextActivityMode. A board that is not active leaves the lockscreen unchanged.
				if (applyDrawingLaunchParams(launchParams))
				{
					if (animateIntro)
					{
						storedLaunchParams = launchParams;
						lockFragment.playOutroAnimationAndFinish(); //this will eventually open the draw fragment
						
						nextActivityMode = ActivityMode.Draw;
					}
					else
					{
						showDrawFragment();
					}
				}
			}
			else
			{
				// From the None mode the intro is played on the draw fragment itself. A board that
				// is not active sends the user to a lock screen instead.
				if (applyDrawingLaunchParams(launchParams))
				{
					showDrawFragment();
					
					if (animateIntro)
					{
						drawFragment.playIntroAnimation();
					}
				}
				else
				{
					startAppropriateLockscreenMode("", true, false); //draw mode error, shouldn't happen
				}
			}
		}
		else
		{
			if (applyDrawingLaunchParams(launchParams))
			{
				showDrawFragment();
			}
			else
			{
				startAppropriateLockscreenMode("", true, false); //draw mode error, shouldn't happen
			}
		}
	}
	
	/**
	 * With the lockscreen preference off, the gallery is shown. With it on, the keyguard overlay
	 * is used when it is allowed and enabled, and the in-activity lock mode otherwise. Example:
	 * lockscreen on, safe mode off, no secure lock and allowOverlay true start the overlay.
	 */
	private void startAppropriateLockscreenMode(String desiredDashboardId, boolean allowOverlay, boolean animate)
	{
		if (isLockscreenEnabled())
		{
			if (allowOverlay && isOverlayEnabled())
				startOverlayMode(desiredDashboardId, animate);
			else
				startLockscreenMode(desiredDashboardId, animate);
		} else {
			startGalleryMode(desiredDashboardId, animate);
		}
	}
	
	private void startLockscreenMode(String desiredDashboardId, boolean animate)
	{
		startedInLockscreenMode = true;
		
		// From draw mode with animation, only the draw outro starts here. onDrawingFinishedOutro
		// then shows the lockscreen, because nextActivityMode is not Keyguard.
		if (curActivityMode != ActivityMode.Lockscreen)
		{	
			lockFragment.setLockscreenMode(LockscreenMode.Lock);
			if (!isStringEmpty(desiredDashboardId))
				lockFragment.scrollToDashboard(desiredDashboardId, false);
			
			if (curActivityMode == ActivityMode.Draw && animate)
			{
				drawFragment.playOutroAnimationAndFinish();
				
				nextActivityMode = ActivityMode.Lockscreen;
				prevActivityMode = ActivityMode.None;
			}
			else
			{
				showLockscreen(animate);
			}
		}
		else
		{
			lockFragment.setLockscreenMode(LockscreenMode.Lock);
			lockFragment.scrollToDashboard(desiredDashboardId, false);
		}
	}
	
	/**
	 * The overlay is the keyguard service, not a fragment. From draw mode with animation, the
	 * target board waits in keyguardDestinationBoard until the draw outro finishes. Otherwise the
	 * service starts right away.
	 */
	private void startOverlayMode(String desiredDashboardId, boolean animate)
	{
			if (curActivityMode == ActivityMode.Draw && animate)
			{
				drawFragment.playOutroAnimationAndFinish();
				
				nextActivityMode = ActivityMode.Keyguard;
				prevActivityMode = ActivityMode.None;
				keyguardDestinationBoard = desiredDashboardId;
			}
			else
			{
				launchKeyguard(desiredDashboardId);
			}
	}
	
	/**
	 * Works like startLockscreenMode but puts the fragment in Gallery mode, and does not set
	 * startedInLockscreenMode.
	 */
	private void startGalleryMode(String desiredDashboardId, boolean animate)
	{
		if (curActivityMode != ActivityMode.Lockscreen)
		{
			lockFragment.setLockscreenMode(LockscreenMode.Gallery);
			if (desiredDashboardId != null && !desiredDashboardId.isEmpty()) {
				lockFragment.scrollToDashboard(desiredDashboardId, false);
			}
			
			if (curActivityMode == ActivityMode.Draw && animate)
			{
				drawFragment.playOutroAnimationAndFinish();
				
				nextActivityMode = ActivityMode.Lockscreen;
				prevActivityMode = ActivityMode.None;
			}
			else
			{
				showLockscreen(animate);
			}
		}
		else
		{
			lockFragment.setLockscreenMode(LockscreenMode.Gallery);
			lockFragment.scrollToDashboard(desiredDashboardId, false);
		}
	}
	
	private void showDrawFragment()
	{
		Log.d("KW", "Show draw fragment");
		
		// The analytics source is the widget or the icon while a launch config is pending, and the
		// lockscreen otherwise.
		if (currentLaunchConfig != null) {
			if (currentLaunchConfig.startedFromWidget) {
			
				Map<String,String> fParams = new HashMap<String,String>();
				fParams.put("previous activity", "widget");
				PairdConstants.Analytics.reportEventFlurry("LL_View_Drawing", fParams, false, getApplicationContext());
				
			} else {
			
				Map<String,String> fParams = new HashMap<String,String>();
				fParams.put("previous activity", "icon");
				PairdConstants.Analytics.reportEventFlurry("LL_View_Drawing", fParams, false, getApplicationContext());
			}
		} else {
			
			Map<String,String> fParams = new HashMap<String,String>();
			fParams.put("previous activity", "lockscreen");
			PairdConstants.Analytics.reportEventFlurry("LL_View_Drawing", fParams, false, getApplicationContext());
		}
		
		Log.d("KW", "showDrawFragment");
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		
		if (curActivityMode != ActivityMode.Draw)
		{
			Log.d("KW", "Showing DRAW");
			transaction.hide(lockFragment);
			transaction.show(drawFragment);
		}
		 
		transaction.commit();	
		 
		curActivityMode = ActivityMode.Draw;
		nextActivityMode = ActivityMode.None;
			
		// Leaving Offline opens a board session for every active board, not only for the one being
		// drawn.
		if (currentBoardOnlineState == BoardOnlineState.Offline)
		{
			currentBoardOnlineState = BoardOnlineState.Open;
			for (Dashboard dash : activeDashboards) {
				JalmeVioCore.getInstance().startOpenBoardSession(dash.getId());
				JalmeVioCore.getInstance().onDashboardOnlineMembersChanged(dash.getId());
			}
		}
			
		// The drawer can only be used when the drawing fragment allows it.
		settingsScrollView.setEnabled(drawFragment.isSettingsMenuEnabled());
		
		hideStatusBar();

		drawFragment.showAirshipMessage();
		drawFragment.showImageErrorMessage();
		
		updateSoftNavigationKeyVisibility();
	}
	
	/**
	 * Returns false, without changing anything, when the board is not active. A background Uri is
	 * resolved to a real file path, loaded, and the file is deleted right after loading if that
	 * was requested.
	 */
	private boolean applyDrawingLaunchParams(DrawingLaunchParams launchParams)
	{
		Dashboard dashboard = findActiveDashboard(launchParams.dashboardId);
		if (dashboard != null)
		{
			drawFragment.setActiveDashboard(dashboard);
			membersFragment.setActiveDashboard(dashboard);
			drawFragment.setActiveDashboard(dashboard);
			
			if (launchParams.background != null)
			{
				String filePath = ImageHelper.getRealPathFromURI(this.getApplicationContext(), launchParams.background);
				drawFragment.setBackgroundImage(filePath);
				
				if (launchParams.deleteBackground)
				{
					File imageFile = new File(filePath);
					imageFile.delete();
				}
			}
			
			return true;
		}
		else
		{
			Log.e("KW", "FAILURE! APPLY DRAWING LAUNCH PARAMS FAILED!");
			return false;
		}
	}
	
	private void showLockscreen(boolean animateIntro)
	{
		// Leaving draw mode ends every board's drawing session and marks the state Offline. The
		// analytics event is sent only while the screen is on.
		if (curActivityMode == ActivityMode.Draw)
		{	
			if (isScreenOn()) {

                Map<String,String> fParams = new HashMap<String,String>();
                fParams.put("previous activity", "drawing");
                PairdConstants.Analytics.reportEventFlurry("LL_View_Lockscreen", fParams, false, getApplicationContext());

			}
			
			currentBoardOnlineState = BoardOnlineState.Offline;
			for (Dashboard dash : activeDashboards) {
				
				JalmeVioCore.getInstance().endDrawingSession(dash.getId());
			}
		}
		else
		{	
			if (isScreenOn()) {

				if (currentLaunchConfig != null && currentLaunchConfig.startedFromOOBE) {

					Map<String,String> fParams = new HashMap<String,String>();
					fParams.put("previous activity", "walkthough");
					PairdConstants.Analytics.reportEventFlurry("LL_View_Lockscreen", fParams, false, getApplicationContext());

				} else {
					
					Map<String,String> fParams = new HashMap<String,String>();
	                fParams.put("previous activity", "idle");
	                PairdConstants.Analytics.reportEventFlurry("LL_View_Lockscreen", fParams, false, getApplicationContext());
				}
			}
		} 
		
		// The drawer is closed, the status bar shown and painting reset, so no drawing-mode state
		// remains visible on the lockscreen.
		requestSettingsDrawerClose();
		
		showStatusBar();
		
		lockFragment.setAnimateIntro(animateIntro);
				
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		
		if (curActivityMode != ActivityMode.Lockscreen)
		{
			transaction.show(lockFragment);
			transaction.hide(drawFragment);
		}
		
		transaction.commit();
		
		curActivityMode = ActivityMode.Lockscreen;
		nextActivityMode = ActivityMode.None;
		
		lockFragment.resetVisualState();
		
		settingsScrollView.setEnabled(false);
		drawFragment.forceStartedPainting(false);
		
		updateSoftNavigationKeyVisibility();
	}
	
	/**
	 * Starts KeyguardService with this class's simple name as the action and the target board as
	 * an extra. The activity itself is left as it is.
	 */
	private void launchKeyguard(String desiredDashboard)
	{
		Intent restartKeyguard = new Intent(getApplicationContext(), KeyguardService.class); 
		restartKeyguard.setAction(JalmeVioActivity.class.getSimpleName());
		restartKeyguard.putExtra("IGNORE", false);
		restartKeyguard.putExtra("DesiredDashboard", desiredDashboard);
		restartKeyguard.putExtra("animateLockIntro", true);
		
		startService(restartKeyguard);
	}
	
	private void showStatusBar()
	{
		statusBarVisible = true;
		updateSystemUiVisibility();
	}
	
	private void hideStatusBar()
	{
		statusBarVisible = false;
		updateSystemUiVisibility();
	}
	
	private void updateSoftNavigationKeyVisibility()
	{
		// The navigation keys are hidden only on the lockscreen.
		navigationKeysVisible = curActivityMode != ActivityMode.Lockscreen;
		updateSystemUiVisibility();
	}
	
	private void updateSystemUiVisibility()
	{
		// Before Lollipop only the window fullscreen flag is toggled. From Lollipop the decor
		// flags are rebuilt from zero on every call, replacing those set in onAttachedToWindow.
		// Example: draw mode gives LAYOUT_STABLE and FULLSCREEN, while the lockscreen gives
		// immersive sticky with hidden navigation.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			
			if (statusBarVisible)
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			else
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else
		{
			int uiOptions = 0;
			
			if (!statusBarVisible)
			{
				uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN;
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			else
			{
				Window window = getWindow();
				window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
				
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				if (!navigationKeysVisible)
				{
					uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
				}
			}
			
			getWindow().getDecorView().setSystemUiVisibility(uiOptions);
		}
	}

	
	
	/**
	 * Replaces the content of a container with a new fragment.
	 * 
	 * @param fragment 		New fragment to be loaded.
	 * @param containerid	ID of the container view.
	 */
	private void changeToFragment(Fragment fragment, int containerid) {
		
		Log.d(TAG, "changeToFragment");

		// Get a reference to the fragment manager
		FragmentManager manager = this.getSupportFragmentManager();

		// Obtain a fragment transaction
		FragmentTransaction transaction = manager.beginTransaction();

		// Replace whatever is in the fragment container with this fragment
		transaction.replace(containerid, fragment);

			// Commit the transaction
			try {
				// commitAllowingStateLoss lets the swap go through even after the state has been
				// saved, and any exception is only logged.
				transaction.commitAllowingStateLoss();
			} catch (Exception e) {
				Log.e(TAG, "unable to change fragment", e);
			}
	}
	
	private void updateLockscreenSettings()
	{
		// Showing over the lock screen and dismissing the keyguard are both tied to the lockscreen
		// preference.
		SharedPreferences settings = getSharedPreferences("pairdPrefs", 0);
		boolean lockScreenActive = settings.getBoolean("jalmevioLockScreenActive", false);
		
		if (lockScreenActive == true) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		}
	}

	public void showGenericOutOfMemoryAlert()
	{
		Toast.makeText(getApplicationContext(), R.string.drawing_alert_memory_error, Toast.LENGTH_LONG).show();
	}
	
	
	public void requestSettingsDrawerOpen()
	{
		// Opening the drawer is refused outside draw mode and while the camera is active.
		if (curActivityMode == ActivityMode.Draw && !drawFragment.isInCameraMode())
		{	
			openSettingsDrawer();
		}
	}
	
	public void requestSettingsDrawerClose()
	{
		closeSettingsDrawer();
	}
	
	private void openSettingsDrawer()
	{
		// The settings fragment is swapped in before the draw fragment is told that the drawer is
		// open.
		settingsScrollView.open(true);
		
		updateSettingsFragment();
		
		onSettingsDrawerOpen();
	}
	
	private void closeSettingsDrawer()
	{
		settingsScrollView.close(true);
		onSettingsDrawerClose();
	}
	
	private void closeSettingsDrawerInstant()
	{
		settingsScrollView.close(false);
		onSettingsDrawerClose();
	}
	
	
	private void onSettingsDrawerOpen()
	{
		drawFragment.onFriendsDrawerOpen();
		
		closeSettingsButton.setClickable(true);
	}
	
	private void onSettingsDrawerClose()
	{
		drawFragment.onFriendsDrawerClosed();
		
		closeSettingsButton.setClickable(false);
	}

	
	/**
	 * A linear search by exact id. It returns null for an unknown id, for a null id, and once
	 * onDestroy has set the list to null.
	 */
	private Dashboard findActiveDashboard(String dashboardId) {

		if (activeDashboards != null) {
			for (Dashboard dashboard : activeDashboards) {
				if (dashboard.getId().equals(dashboardId)) {
					return dashboard;
				}
			}
		}

		return null;
	}
	
	private void onDashboardJoined(String dashboardId) {

		recreateActiveDashboards();

		// Only a draw screen with no board, or with the placeholder from requestCreateDashboard,
		// switches to the board that was just joined.
		if (curActivityMode == ActivityMode.Draw) {

			if (isStringEmpty(drawFragment.getActiveDashboardId()) || drawFragment.getActiveDashboardId().equals("placeholder")) {

				Dashboard dashboard = findActiveDashboard(dashboardId);

				drawFragment.setActiveDashboard(dashboard);
				membersFragment.setActiveDashboard(dashboard);
			}
		}
	}
	
	private void updateAddDashboardButton() {

		// The active icon needs fewer than three boards, a login and a network connection,
		// matching the checks in the add button's click handler.
		if (activeDashboards.size() < 3 && JalmeVioCore.getInstance().isLoggedIn() == true && JalmeVioCore.getInstance().isConnectedToInternet() == true) {
			addDashboardButton.setImageResource(R.drawable.icon_add_board);
		} else {
			addDashboardButton.setImageResource(R.drawable.icon_addboard_inactive);
		} 
	}

	private void onDashboardLeft(String dashboardId) {

		isWaitingForNewDashboard = false;

		recreateActiveDashboards();

		updateAddDashboardButton();

		// Leaving the board being drawn sends the user back to a lock screen with the outro
		// animation.
		if (curActivityMode == ActivityMode.Draw) {

			if (drawFragment.getActiveDashboardId().equals(dashboardId) == true) {

				startAppropriateLockscreenMode("", true, true);
			}
		}
	}
	
	private void requestCreateDashboard() {


		// In draw mode the current drawing is saved and cleaned, and a placeholder board is shown
		// until onDashboardJoined replaces it. isWaitingForNewDashboard stops repeated requests
		// until the reply arrives.
		if (activeDashboards.size() < 3) {

			if (!isWaitingForNewDashboard) {

				recreateActiveDashboards();

				if (curActivityMode == ActivityMode.Draw) {
					
					saveAndUploadImage(true, null);
					
					requestSettingsDrawerClose();
					Dashboard temp = new Dashboard("placeholder");
					drawFragment.setActiveDashboard(temp);
					membersFragment.setActiveDashboard(temp);

					updateAddDashboardButton();

					updatePendingInvites();
				}

				isWaitingForNewDashboard = true;
				JalmeVioCore.getInstance().requestCreateBoard(REQUEST_CREATE_BOARD_ID);
			}
		}
		else

		{
			AlertDialogFragment.createAlert(this, R.string.warning_max_boards_reached_title, R.string.warning_max_boards_reached_body, R.string.warning_max_boards_reached_ok_button).show();
		}
	}

	
	private void onCreateDashboardFailure()
	{
		// Failures only have an effect in draw mode, where the placeholder screen is left for a
		// lock screen.
		if (curActivityMode == ActivityMode.Draw)
		{
			if (isWaitingForNewDashboard)
			{
				isWaitingForNewDashboard = false;

				recreateActiveDashboards();
			}
			
			startAppropriateLockscreenMode("", true, true);
			Log.d(TAG, "Failed to createQuestion dashboard");
		}
	}
	
	private void onDashboardsUpdated()
	{
		recreateActiveDashboards();
		
		// In draw mode the board is fetched again by id, so both fragments hold the refreshed
		// instance.
		if (curActivityMode == ActivityMode.Draw && !activeDashboards.isEmpty())
		{
			Dashboard dashboard = findActiveDashboard(drawFragment.getActiveDashboardId());
			
			drawFragment.setActiveDashboard(dashboard);
			membersFragment.setActiveDashboard(dashboard);
		}
		
		updateAddDashboardButton();

		updatePendingInvites();
	}
	
	private void onDashboardMembersUpdated(String dashboardId)
	{
		// After the refresh, the board's entry is removed and the same object appended, which
		// moves it to the end of the list. The members list, drawing and lockscreen then receive
		// it. Unknown ids are only logged.
		recreateActiveDashboards();
		
		if (activeDashboards != null && JalmeVioCore.getInstance().isLoggedIn()) {
			int index = -1;
			for (int i = 0; i < activeDashboards.size(); i++)
			{	
				if (activeDashboards.get(i).getId().equals(dashboardId))
				{
					index = i;
					break;
				}
			}
			
			if (index >= 0)
			{
				Dashboard newDash = findActiveDashboard(dashboardId);
				
				if (newDash != null)
				{
					activeDashboards.remove(index);
					activeDashboards.add(newDash);
					
					
					if (dashboardId.equals(membersFragment.getActiveDashboardId()))
						membersFragment.updateMembers();
					
					drawFragment.onDashboardMembersUpdated(newDash);
					lockFragment.onDashboardMembersUpdated(newDash);
				}
				else
				{
					Log.e(TAG, "Received dashboard member update for a non-existing dashboard: " + dashboardId);
				}
			}
			else
			{
				Log.e(TAG, "Received dashboard member update for a dashboard we don't belong to: " + dashboardId);
			}
		}
	}
	
	private void onDashboardPictureUpdated(String dashboardId)
	{
		// Pictures reload fully on the lockscreen, or in draw mode before any stroke. While the
		// user is painting only the lockscreen copy reloads, so the drawing in progress is not
		// replaced.
		if (curActivityMode == ActivityMode.Lockscreen || (curActivityMode == ActivityMode.Draw && !drawFragment.hasStartedDrawing()))
		{
			reloadFragmentPictures(dashboardId);
		}
		else
		{	
			lockFragment.reloadImage(dashboardId);
		}
	}

		private void onDashboardImageStoppedDownloading(String dashboardId) {
		}

		private void onInvitesUpdated() {

			updatePendingInvites();
		}

	private void reloadFragmentPictures(String dashboardId)
	{
			lockFragment.reloadImage(dashboardId);
		
		// The draw fragment reloads only when it is on screen showing that board.
		if (curActivityMode == ActivityMode.Draw && drawFragment.isActiveDashboard(dashboardId))
			drawFragment.reloadImage();
	}
	
	private void recreateActiveDashboards()
	{
		// The list contents are replaced in place, so other code holding this list sees the
		// change. An empty result throws. activeDashboards must not be null, which holds between
		// onCreate and onDestroy.
		List<Dashboard> newDashboards = JalmeVioCore.getInstance().getActiveDashboards();
		
		activeDashboards.clear();
		activeDashboards.addAll(newDashboards);

		if (activeDashboards.isEmpty())
		{
			throw new RuntimeException("Active dashboards can never be empty");
		}
		
		lockFragment.onActiveDashboardsChanged(activeDashboards);
		updateAddDashboardButton();
	}
	
	public void updatePendingInvites() {
		
		// Invites are taken from the cache, filtered through
		// InvitesListAdapter.cleanupEmptyDashboards, and shown as a count. With no invites left,
		// the count text is hidden.
		List<Dashboard> invites = JalmeVioInvitesCache.getInstance().getInvites();
		
		invites = InvitesListAdapter.cleanupEmptyDashboards(invites);

		pendingInvites.clear();	
		pendingInvites.addAll(invites);	

		if (invites == null || invites.size() == 0) {

			invitesIcon.setImageResource(R.drawable.icon_invites_inactive);
			invitesText.setText(R.string.invites_no_invites);
			invitesText.setVisibility(View.GONE);

		} else {

			invitesIcon.setImageResource(R.drawable.icon_invite_notification);
			invitesText.setVisibility(View.VISIBLE);
			invitesText.setText(Integer.toString(invites.size()));

		}
	}
	
	private void updateSettingsFragment()
	{
		addDashboardButton.setVisibility(View.VISIBLE);
		
		// Logged-in users see the members fragment and others the login prompt. The fragment is
		// swapped only when the choice changes.
		if (JalmeVioCore.getInstance().isLoggedIn())
		{
			if (curSettingsFragment != SettingsFragment.Members)
			{
				curSettingsFragment = SettingsFragment.Members;
				changeToFragment(membersFragment, R.id.settingsFragmentHolder);
			}
		}
		else
		{
			if (curSettingsFragment != SettingsFragment.Login)
			{
				curSettingsFragment = SettingsFragment.Login;
				changeToFragment(loginFragment, R.id.settingsFragmentHolder);
			}
		}
	}
	
	
	/**
	 * Update the default background of the application according to the current settings.
	 */
	private void updateWallapper() {

		// The wallpaper is shown only while the lockscreen preference is on.
		if (isLockscreenEnabled()) {

			backgroundDrawView.setImageDrawable(WallpaperHelper.loadCurrentWallpaper(getApplicationContext()));

		} else {

			backgroundDrawView.setImageDrawable(null);
		}
	}
	
	public void logIn() {

		// Opens the account chooser with REQUEST_LOGIN. When offline, only a toast is shown.
		if(JalmeVioCore.getInstance().isConnectedToInternet()) {

			Intent intent = AccountActivity.getShowAccountSelectionIntent(getApplicationContext(), "");
			startActivityForResult(intent,REQUEST_LOGIN);

		} else {

			Toast.makeText(getApplicationContext(), "You're offline", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void onLoggedIn(boolean requestedByUser)
	{
		isLoggedIn = true;
		
		Log.d(TAG, "On Logged In");
		
		// requestedByUser is true only for the login-status broadcast. In that case the wait for a
		// new board ends, pictures are not reloaded, and a pending referral is accepted.
		if (requestedByUser) 
			isWaitingForNewDashboard = false;
		
		onDashboardsUpdated();
		
		for (Dashboard dashboard : activeDashboards) {
			
			// A drawing session starts for the board on screen once the user has started drawing
			// on it.
			if (curActivityMode == ActivityMode.Draw && drawFragment.isActiveDashboard(dashboard) && drawFragment.hasStartedDrawing())
			{
				currentBoardOnlineState = BoardOnlineState.Drawing;
				
				JalmeVioCore.getInstance().startDrawingSession(dashboard.getId());
			}
			
			if (!requestedByUser && !JalmeVioCore.getInstance().isDownloadingImage(dashboard.getId()))
				onDashboardPictureUpdated(dashboard.getId());
		}
		
		connectionProgressDialog.dismiss();
		updateSettingsFragment();
		updatePendingInvites();
		
		if (requestedByUser)
			JalmeVioUriReceiver.acceptPendingReferral(getApplicationContext(), true); 
		
		 boolean isBadConnection = JalmeVioCore.getInstance().isBadConnection();
		lockFragment.updateAlerts(JalmeVioCore.getInstance().isLoggedIn(), JalmeVioCore.getInstance().isConnectedToInternet(), isBadConnection);
		drawFragment.updateAlert(JalmeVioCore.getInstance().isLoggedIn(), JalmeVioCore.getInstance().isConnectedToInternet(), isBadConnection);
	}
	
	private void onLoggedOut(boolean requestedByUser)
	{
		isLoggedIn = false;
		isWaitingForNewDashboard = false;
		onDashboardsUpdated();
		
		Log.d(TAG, "On Logged Out");
		
		if(connectionProgressDialog.isShowing()) {

			connectionProgressDialog.dismiss();
		}	

		updateSettingsFragment();
		updatePendingInvites();

		// onDashboardsUpdated has just refreshed the list, and it throws when the list is empty,
		// so the first board exists here.
		if (curActivityMode == ActivityMode.Draw)
		{	
			drawFragment.setActiveDashboard(JalmeVioCore.getInstance().getActiveDashboards().get(0));
		}
		
		
		 boolean isBadConnection = JalmeVioCore.getInstance().isBadConnection();
		lockFragment.updateAlerts(JalmeVioCore.getInstance().isLoggedIn(), JalmeVioCore.getInstance().isConnectedToInternet(), isBadConnection);
		drawFragment.updateAlert(JalmeVioCore.getInstance().isLoggedIn(), JalmeVioCore.getInstance().isConnectedToInternet(), isBadConnection);
	}
	
	
	/**
	 * Called everytime user status changes.
	 */
	private void onLoginStatusChanged() {

		if (JalmeVioCore.getInstance().isLoggedIn()) {

			onLoggedIn(true);

				// The tell-a-friend cache is refreshed only on login, not on logout.
				TellFriendHelper.refreshCache(this);

		} else {
			onLoggedOut(true);
		}
	}
	
	private void onNetworkStatusChanged() {
		
		updateSettingsFragment();
		
		boolean isBadConnection = JalmeVioCore.getInstance().isBadConnection();
		lockFragment.updateAlerts(JalmeVioCore.getInstance().isLoggedIn(), JalmeVioCore.getInstance().isConnectedToInternet(), isBadConnection);
		drawFragment.updateAlert(JalmeVioCore.getInstance().isLoggedIn(), JalmeVioCore.getInstance().isConnectedToInternet(), isBadConnection);
		updatePendingInvites();
		
		// The progress dialog is dismissed only when the connection is back.
		if (JalmeVioCore.getInstance().isConnectedToInternet()) {
			if(connectionProgressDialog.isShowing()) {
				connectionProgressDialog.dismiss();
			}
			
		}
	}

	
	
	
	/**
	 * Launches a share intent for the current image on the screen.
	 */
	public void shareImage() {

		// Sharing needs draw mode, a board and a foreground layer. A picture that has only a
		// background shares nothing.
		if (curActivityMode == ActivityMode.Draw && !drawFragment.getActiveDashboardId().isEmpty()) {
			PictureInfo picture = drawFragment.getImage();

			if (picture != null && picture.foreground != null) {
				// A foreground-only picture is saved as PNG, and one with a background as JPEG.
				String suffix = ".png";
				
				if (picture.background != null) 
					suffix = ".jpg";

				File shareFile = new File(getExternalCacheDir(), PairdConstants.getUniqueFilename() + suffix);

				View drawArea = drawFragment.getDrawingAreaView();
				
				Display display = getWindowManager().getDefaultDisplay();

				try {

					// The composite is written to the external cache directory under a unique
					// name, and its path is handed to the share dialog. Running out of memory
					// shows the alert and no dialog.
					PictureDecoder.saveCompoundPictureToFile(getApplicationContext(), shareFile, picture.foreground, picture.background, true, drawArea, display, null, false, 90);
					
					Uri.fromFile(shareFile);

					PictureShareFragment sharePictureFragment = PictureShareFragment.getInstance();
					sharePictureFragment.setPath(shareFile.getAbsolutePath());

					sharePictureFragment.show(getSupportFragmentManager(), "sharePicture");

				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					showGenericOutOfMemoryAlert();
				}
			}
		}
	}
	
	/**
	 * Maps the wallpaper, scaled to fill the screen, into the drawing area's 1024-wide
	 * coordinates. Example: if getScale returns 1 for a 1024 by 1600 wallpaper and screen, a
	 * 512-wide area at (0, 150) gives factor 2 and bounds (0, -300, 2048, 2900). A zero intrinsic
	 * size gives the default 1024 by 1284 box.
	 */
	private void obtainAltBackground(Rect altBackgroundBounds, Drawable wallpaper)
	{
		int wwidth = wallpaper.getIntrinsicWidth();
		int wheight = wallpaper.getIntrinsicHeight();
		
		if (wwidth != 0 && wheight != 0)
		{
			View drawArea = drawFragment.getDrawingAreaView();
			
			int[] viewPos = new int[2];
			drawArea.getLocationOnScreen(viewPos);
			
			Display display = getWindowManager().getDefaultDisplay(); 
			Point size = new Point(); 
			display.getSize(size);
		
			float scaleToFull = 1024.0f / drawArea.getWidth();
			float scale = PictureDecoder.getScale(wwidth, wheight, size.x, size.y, PictureDecoder.FitMode.FitFill);
			
			int altBackgroundWidth = (int)(wwidth *  scale * scaleToFull);
			int altBackgroundHeight = (int)(wheight *  scale * scaleToFull);
		
			int x = (int)(((size.x * scaleToFull) - altBackgroundWidth) / 2.0f - viewPos[0] * scaleToFull);
 			int y = (int)(((size.y * scaleToFull) - altBackgroundHeight) / 2.0f - viewPos[1] * scaleToFull);
			altBackgroundBounds.set(x, y, x + altBackgroundWidth, y + altBackgroundHeight);
		}
		else
			altBackgroundBounds.set(0, 0, 1024, 1284);
	}
	
	

	@Override
	public void onSettingsViewStartedOpening(SettingsScrollView view) {
			// The members list is refreshed and the drawing dimmed as the drawer starts to slide
			// open.
			membersFragment.updateMembersList();
		
		drawFragment.dimDrawing(true);
	}

	@Override
	public void onSettingsViewStartedClosing(SettingsScrollView view) {
		drawFragment.undimDrawing(true);
	}
	
	@Override
	public void onSettingsViewOpened(SettingsScrollView view) {
		onSettingsDrawerOpen();
	}

	@Override
	public void onSettingsViewClosed(SettingsScrollView view) {
		onSettingsDrawerClose();
	}

	@Override
	public void onSettingsViewScrolled(SettingsScrollView view, int scrollY, float progress) {
	}
	
	@Override
	public boolean isTouchInsideSettingsDragArea(float x, float y)
	{
		boolean res = true;
		// With the drawer open every touch is accepted. With it closed, only touches below the
		// drawing area plus the LayoutUtils.getPixels(20) margin are accepted.
		boolean opened = settingsScrollView.isOpened();
		
		if (!opened)
		{
			int[] viewPos = new int[2];
			int[] parentPos = new int[2];
			
			drawFragment.getDrawingAreaView().getLocationInWindow(viewPos); //drawOverlayView
			drawFragment.getView().getLocationInWindow(parentPos); //drawOverlayView
			int dragAreaMargin = LayoutUtils.getPixels(getApplicationContext(), 20);
			// Example: a drawing area 150 below the fragment's top, 900 high, with a 40-pixel
			// margin gives 1090, so only touches with y greater than 1090 may start a drag.
			int position = (viewPos[1] - parentPos[1]) + drawFragment.getDrawingAreaView().getHeight() + dragAreaMargin;
			
			res = y > position;
		}
		
		return res;
	}
	
	public void onApplicationFatalError(Error e)
	{
		// Out of memory shows the memory toast. Any other error, or null, shows the generic text.
		// The process exits in both cases.
		String defaultErrString = "Sorry but the application has crashed unexpectedly.";
		String errString = defaultErrString;
		
		if (e != null)
		{
			e.printStackTrace();
			
			if (e instanceof OutOfMemoryError)
			{
				showGenericOutOfMemoryAlert();
				System.exit(1);
				return;
			}
		}
		
		Toast.makeText(getApplicationContext(), errString, Toast.LENGTH_LONG).show();
		System.exit(1);
	}
	
	/*
	 * Lockscreen Fragment Listeners
	 */
	
	@Override
	public void onLockscreenUnlocked()
	{
		// Unlocking asks the lockscreen to run its exit, and onLockscreenExitAnimationFinished
		// then finishes the activity. isExiting blocks the drawer until the next resume.
		PairdConstants.Analytics.reportEventFlurry("LL_Unlock", null, false, getApplicationContext());
		
		nextActivityMode = ActivityMode.None;
		lockFragment.exitLockscreen();
		curActivityMode = ActivityMode.Lockscreen;
		isExiting = true;
	}
	
	@Override
	public void onLockscreenScrolled(int scrollY)
	{
		backgroundDrawView.setMaskedMargin(scrollY);
	}
	
	@Override
	public void onLockscreenPictureClicked(String dashId)
	{
		// Opens drawing with the intro. From the lockscreen this first plays the lockscreen outro.
		DrawingLaunchParams launchParams = new DrawingLaunchParams(dashId);
		startDrawingMode(launchParams, true);
	}
	
	@Override
	public void onLockscreenOutroAnimationFinished()
	{
		// nextActivityMode set to Draw by startDrawingMode opens drawing with its intro. Any other
		// finished outro ends the activity, unless it is already finishing.
		if (nextActivityMode == ActivityMode.Draw && !isFinishing())
		{
			showDrawFragment();
			drawFragment.playIntroAnimation();
		}
		else if (!isFinishing())
		{
			finish();
		}
	}
	
	@Override
	public void onLockscreenExitAnimationFinished()
	{
		finish();
	}
	
	@Override
	public void onLockscreenIntroAnimationFinished()
	{
	}
	
	@Override
	public void onLockscreenOOBEFinished()
	{
		// A referral saved while the user went through the lockscreen walkthrough is accepted once
		// the walkthrough is over.
		JalmeVioUriReceiver.acceptPendingReferral(getApplicationContext(), true);
	}
	
	@Override
	public void onLockscreenShareRequested()
	{
	}
	
	@Override
	public void onLockscreenChangedDashboard(String dashboardId)
	{
	}
	
	@Override
	public void onLockscreenOutOfMemoryError()
	{
		showGenericOutOfMemoryAlert();
	}
	
	@Override
	public void onLockscreenCloseRequested()
	{
		finish();
	}
	
	/*
	 * Drawing Fragment Listeners
	 */
	
	@Override
	public void onDrawingEnteredCameraMode()
	{
		// The drawer is closed and then enabled or disabled according to what the drawing fragment
		// allows in camera mode.
		requestSettingsDrawerClose();
		
		if (curActivityMode == ActivityMode.Draw)
		{
			settingsScrollView.setEnabled(drawFragment.isSettingsMenuEnabled());
		}
	}
	
	@Override
	public void onDrawingEnteredDrawMode()
	{
		if (curActivityMode == ActivityMode.Draw)
		{
			settingsScrollView.setEnabled(drawFragment.isSettingsMenuEnabled());
			drawFragment.startEditing();
		}
	}
	
	@Override
	public void onDrawingStartedPainting()
	{
		// Moves the state to Drawing and opens a drawing session for the board on screen.
		currentBoardOnlineState = BoardOnlineState.Drawing;
		JalmeVioCore.getInstance().startDrawingSession(drawFragment.getActiveDashboardId());
	}
	
	@Override
	public void onDrawingOptionsMenuButtonPressed()
	{
		// Ignored once the lockscreen has been unlocked, and outside draw mode.
		if (!isExiting && curActivityMode == ActivityMode.Draw)
		{
			if (settingsScrollView.isOpened())
				requestSettingsDrawerClose();
			else
				requestSettingsDrawerOpen();
		}
	}
	
	@Override
	public void onDrawingCommitButtonPressed()
	{
		// Saves with cleanup, then navigates from the callback. With the lockscreen on: the
		// overlay when enabled, finish when there is at most one board and the launch was not into
		// lock mode, and lock mode otherwise. With it off: the gallery for several boards, finish
		// for one.
		saveAndUploadImage(true, new UploadImageCallback() {
			
			@Override
			public void onFinished() {
				if (isLockscreenEnabled())
				{
					if (isOverlayEnabled())
					{
						startOverlayMode(drawFragment.getActiveDashboardId(), false);
					}
					else if (activeDashboards.size() <= 1 && !startedInLockscreenMode)
					{
						finish();
					}
					else
					{
						startLockscreenMode(drawFragment.getActiveDashboardId(), true);
					}
				}
				else if (activeDashboards.size() > 1)
				{
					startGalleryMode(drawFragment.getActiveDashboardId(), true);
				}
				else
				{
					finish();
				}
			}
		});
	}
	
	@Override
	public void onDrawingCancelButtonPressed()
	{
		// Clears the fragment's changed flag instead of saving, then routes exactly like a commit.
		drawFragment.finishEditingAndClearChangedFlag();
		
		if (isLockscreenEnabled())
		{
			if (isOverlayEnabled())
			{
				startOverlayMode(drawFragment.getActiveDashboardId(), false);
			}
			else if (activeDashboards.size() <= 1 && !startedInLockscreenMode)
			{
				finish();
			}
			else
			{
				startLockscreenMode(drawFragment.getActiveDashboardId(), true);
			}
		}
		else if (activeDashboards.size() > 1)
		{
			startGalleryMode(drawFragment.getActiveDashboardId(), true);
		}
		else
		{
			finish();
		}
	}
	
	@Override
	public void onDrawingFinishedOutro()
	{
		// Saves again with cleanup, marks the first install as done, and remembers Draw as the
		// previous mode for onPause. It then goes where nextActivityMode points: the keyguard
		// service or the lockscreen, or it finishes when the lockscreen is off and only one board
		// exists.
		SharedPreferences settings = getSharedPreferences("pairdPrefs", 0);
		boolean first = settings.getBoolean("jalmevioFirstInstall", true);
		
		saveAndUploadImage(true, null);
		
		prevActivityMode = ActivityMode.Draw;
		
		if (first)
		{
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("jalmevioFirstInstall", false);
			editor.apply();
		}
		
		if (isLockscreenEnabled())
		{
			if (nextActivityMode == ActivityMode.Keyguard)
			{
				launchKeyguard(keyguardDestinationBoard);
			}
			else
			{
				drawFragment.setActiveDashboard(null);
				showLockscreen(true);
			}
		}
		else if (activeDashboards.size() == 1)
		{
			finish();
		}
		else
		{
			drawFragment.setActiveDashboard(null);
			showLockscreen(true);
		}
	}
	
	@Override
	public void onDrawingFinishedIntro()
	{
		hideStatusBar();
		
		// The open board session starts only after the intro animation has finished.
		JalmeVioCore.getInstance().startOpenBoardSession(drawFragment.getActiveDashboardId());
		JalmeVioCore.getInstance().onDashboardOnlineMembersChanged(drawFragment.getActiveDashboardId());
	}
	
	@Override
	public void onDrawingShareRequested()
	{
		shareImage();
	}
	
	@Override
	public void onDrawingImportPictureRequested(String dashboardId)
	{
		// The board id is stored for onActivityResult before the chooser opens.
		Intent intent = new Intent();
		intent.setType("image/*");
		
		resultImportDashboardId = dashboardId;
		
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_SELECT_PICTURE);
	}
	
	@Override
	public void onDrawingAlertClicked()
	{
		logIn();
	}
	
	@Override
	public void onDrawingEnteredOOBEMode()
	{
		if (curActivityMode == ActivityMode.Draw)
		{
			settingsScrollView.setEnabled(drawFragment.isSettingsMenuEnabled());
		}
		else
		{
			Log.d(TAG, "Entered OOBE mode but curActivityMode is not draw");
		}
	}
	
	@Override
	public void onDrawingLeftOOBEMode()
	{
		if (curActivityMode == ActivityMode.Draw)
		{
			settingsScrollView.setEnabled(drawFragment.isSettingsMenuEnabled());
		}
	}
	
	@Override
	public void onDrawingOutOfmemoryError()
	{
		showGenericOutOfMemoryAlert();
	}
	
	/*
	 * Settings Login Prompt Listener
	 */
	
	@Override
	public void onSettingsLogInButtonPressed()
	{
		logIn();
	}
	
	public static void printDeviceScreenInfo(Activity activity)
	{
		String oldSizeString = activity.getResources().getString(R.string.dimen_version);
		
		Display display = activity.getWindowManager().getDefaultDisplay(); 
		Point size = new Point(); 
		display.getSize(size);
		
		//Alternative way to retrieve this
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();

		float dpHeight = metrics.heightPixels / metrics.density;
		float dpWidth = metrics.widthPixels / metrics.density;
		
		int denDPI = metrics.densityDpi;
	}

	
	@Override
    protected void onUserLeaveHint()
    {
        super.onUserLeaveHint();
    }
	
	/**
	 * Logs a Base64 SHA-1 digest of each signing certificate. A failed package lookup or a missing
	 * algorithm is ignored.
	 */
	private void printFacebookKeyHash() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);

			for (android.content.pm.Signature signature : info.signatures) {

				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d(TAG, "[KeyHash] " + Base64.encodeToString(md.digest(), Base64.DEFAULT));						

			}

		} catch (PackageManager.NameNotFoundException e) {

		} catch (NoSuchAlgorithmException e) {

		}
	}
	
	private void setupFacebookManager(Bundle savedInstanceState) {

		// The lifecycle helper is started without saved state, because onCreate never passes any
		// on.
		FacebookManager.getInstance().initUiLifecycleHelper(this);
		FacebookManager.getInstance().onCreate(savedInstanceState);

		printFacebookKeyHash();

		Log.d(TAG, "[JalmeVioActivity] Setup");
	}
	
	private void registerFacebookEventListeners() {

		// Registered in onResume and removed in onPause, so Facebook events reach this activity
		// only while it is in the foreground.
		FacebookManager.getInstance().registerSessionManagerListener(this);
		FacebookManager.getInstance().registerGetUserProfileRequestListener(this);

		Log.d(TAG, "[JalmeVioActivity] Registered Facebook Event Listeners");
	}

	private void unregisterFacebookEventListeners() {

		FacebookManager.getInstance().unregisterSessionManagerListener(this);
		FacebookManager.getInstance().unregisterGetUserProfileRequestListener(this);

		Log.d(TAG, "[JalmeVioActivity] Unregistered Facebook Event Listeners");
	}
	
	private void registerTwitterEventListeners() {

		TwitterManager.getInstance().registerSessionManagerListener(this);
		
		Log.d(TAG, "[JalmeVioActivity] Registered Twitter Event Listeners");
	}

	private void unregisterTwitterEventListeners() {

		TwitterManager.getInstance().unregisterSessionManagerListener(this);

		Log.d(TAG, "[JalmeVioActivity] Unregistered Twitter Event Listeners");
	}
	
	/*
	 * Facebook Manager Event Listeners
	 */

	@Override
	public void onFacebookUserLoggedIn(String accessToken) {

		Log.d(TAG, "[JalmeVioActivity] User logged in");

		// Login only requests the profile id. onGetFacebookUserProfileRequestSucceeded then links
		// that id to the account.
		FacebookManager.getInstance().getUserProfile(Arrays.asList("id"), this);
	}

	@Override
	public void onFacebookUserLoginRequestFailed() {

		Log.d(TAG, "[JalmeVioActivity] Login Failed");
		
		// A failed login closes the progress dialog, if one is showing, before the toast.
		if(connectionProgressDialog != null) {

			if(connectionProgressDialog.isShowing()) {
				connectionProgressDialog.cancel();
			}
		}	

		Toast.makeText(getApplicationContext(), getResources().getString(R.string.facebook_link_failed), Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onFacebookUserLoginRequestCancelled() {

		Log.d(TAG, "[JalmeVioActivity] Login Failed");
		
		if(connectionProgressDialog != null) {

			if(connectionProgressDialog.isShowing()) {
				connectionProgressDialog.cancel();
			}
		}	

		Toast.makeText(getApplicationContext(), getResources().getString(R.string.facebook_link_failed), Toast.LENGTH_SHORT).show();

	}

	@Override
	public void onFacebookUserLoggedOut() {

		Log.d(TAG, "[JalmeVioActivity] User logged out");
	}

	@Override
	public void onFacebookPendingRequest() {

		Log.d(TAG, "[JalmeVioActivity] Pending request");
	}

	/*
	 *	Get Facebook User Profile Request Event Listeners
	 */

	@Override
	public void onGetFacebookUserProfileRequestSucceeded(FacebookUser user) {

		// Links the Facebook user id to the JalmeVioCore account.
		JalmeVioCore.getInstance().linkFacebookAccount(user.getId());
		
		Log.d(TAG, "[JalmeVioActivity] Link Facebook Account");
	}

	@Override
	public void onGetFacebookUserProfileRequestFailed(FacebookRequestError error) {

		Log.d(TAG, "[JalmeVioActivity] Get User Profile Request Failed: " + error.getErrorMessage());
	}

	/*
	 *	Post on Facebook Request Event Listeners
	 */

	@Override
	public void onFacebookPostPermissionsGranted() {

		Log.d(TAG, "[JalmeVioActivity] Facebook Publish Permissions Granted");

		FacebookManager.getInstance().onPostPermissionsGranted();
	}
	
	@Override
	public void onPostOnFacebookRequestSucceeded() {

		Log.d(TAG, "[JalmeVioActivity] Post on Facebook Request Succeeded");
		Toast.makeText(getApplicationContext(), getResources().getString(R.string.facebook_share_completed), Toast.LENGTH_SHORT).show();

		// The post listener is removed after a success, so later posts do not call back into this
		// activity.
		FacebookManager.getInstance().unregisterPostPhotoRequestListener(this);
	}

	@Override
	public void onPostOnFacebookRequestFailed(FacebookRequestError error) {

		Log.d(TAG, "[JalmeVioActivity] Post on Facebook Request Failed: " + error.getErrorMessage());
		Toast.makeText(getApplicationContext(), getResources().getString(R.string.facebook_share_failed), Toast.LENGTH_SHORT).show();

		FacebookManager.getInstance().unregisterPostPhotoRequestListener(this);
		// After a failed post the listener is removed and the share dialog is opened again so the
		// user can retry.
		shareImage();
	}
	
	/*
	 * Twitter Manager Event Listeners
	 */
	
	@Override
	public void onTwitterUserLoggedIn(String accessToken) {
	}

	@Override
	public void onTwitterUserLoggedOut() {
	
		Log.d(TAG, "[JalmeVioActivity] Twitter User logged out");
	}

	@Override
	public void onTwitterUserLoginRequestFailed() {

		Log.d(TAG, "[JalmeVioActivity] Twitter Login Failed");
		
		// The toast is posted through runOnUiThread so that this callback can arrive on any
		// thread.
		runOnUiThread(new Runnable() {
		     @Override
		     public void run() {
		    	Toast.makeText(getApplicationContext(), getResources().getString(R.string.twitter_link_failed), Toast.LENGTH_SHORT).show();
	    	}
		});
	}

	@Override
	public void onTwitterPostPermissionsGranted() {

		Log.d(TAG, "[JalmeVioActivity] Twitter Publish Permissions Granted");
	}
	
	/*
	 * Post on Twitter Listeners
	 */
	
	@Override
	public void onPostOnTwitterRequestSucceeded() {
		
		Log.d(TAG, "[JalmeVioActivity] Post on Twitter Request Succeeded");
		
		runOnUiThread(new Runnable() {
		     @Override
		     public void run() {
		    	Toast.makeText(getApplicationContext(), getResources().getString(R.string.twitter_share_completed), Toast.LENGTH_SHORT).show();
	    	}
		});
		
		// Removed after a successful post, just like the Facebook listener.
		TwitterManager.getInstance().unregisterPostPhotoRequestListener(this);
	}
	
	@Override
	public void onPostOnTwitterRequestFailed(TwitterException e) {

		Log.d(TAG, "[JalmeVioActivity] Post on Twitter Request Failed: " + e.getErrorMessage());
		
		runOnUiThread(new Runnable() {
		     @Override
		     public void run() {
		    	Toast.makeText(getApplicationContext(), getResources().getString(R.string.twitter_share_failed), Toast.LENGTH_SHORT).show();
	    	}
		});

		// After a failed post the listener is removed and the share dialog is reopened for a
		// retry.
		TwitterManager.getInstance().unregisterPostPhotoRequestListener(this);
		shareImage();
	}

	@Override
	public void onPostOnTwitterConnectiviyError() {
		
		Log.d(TAG, "[JalmeVioActivity] Post on Twitter Request Failed: no connectivity");
		
		runOnUiThread(new Runnable() {
		     @Override
		     public void run() {
		    	Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_network_connection_message), Toast.LENGTH_SHORT).show();
	    	}
		});
	}
	
	@Override
	public void onTwitterConnectiviyError() {
	
		Log.d(TAG, "[JalmeVioActivity] Post on Twitter Request Failed: no connectivity");
		
		runOnUiThread(new Runnable() {
		     @Override
		     public void run() {
		    	Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_network_connection_message), Toast.LENGTH_SHORT).show();
	    	}
		});
	}

	private void updateAlerts() {
		
		boolean isBadConnection = JalmeVioCore.getInstance().isBadConnection();

		// Logs each board that has a pending download or upload in the local database, then
		// refreshes both fragments' alerts with the current login, network and connection-quality
		// state.
		for (Dashboard dash : activeDashboards) {

			DAO dao = DAO.getInstance();

			if(dao.getPendingDownload(dash.getId()).isPending()) {
				Log.d("KW", "Pending download for " + dash.getId());
			}

			if(dao.getPendingUpload(dash.getId()).isPending()) {
				Log.d("KW", "Pending upload for " + dash.getId());
			}
		}
		
		lockFragment.updateAlerts(JalmeVioCore.getInstance().isLoggedIn(), JalmeVioCore.getInstance().isConnectedToInternet(), isBadConnection);
		drawFragment.updateAlert(JalmeVioCore.getInstance().isLoggedIn(), JalmeVioCore.getInstance().isConnectedToInternet(), isBadConnection);
	}
	
}
