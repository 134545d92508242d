/*
 * Runs a lock screen that shows one swipeable picture page per active dashboard, together with a
 * clock, an optional date, a lock icon and an optional first-run tutorial. The host builds it with
 * a context and an inflated root view, then calls onCreate to bind the views, and forwards
 * activity resume, pause, hidden and destroy events to it. Dashboards arrive through
 * onActiveDashboardsChanged, which orders them by a saved order and rebuilds one container per
 * dashboard inside two parallel pagers. Callbacks from the lock scroll view, the pager touch
 * detector and a TransactionAnimationHelper update the breadcrumbs, name overlays, darkness
 * overlay and current dashboard, and then notify the registered LockscreenFragmentListener. Lock
 * and Gallery modes share the same views and differ in padding, in which widgets are visible and
 * in how the picture shades behave.
 */
package co.jalmevio.lockscreen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import co.jalmevio.JalmeVioActivity;
import co.jalmevio.PairdConstants;
import co.jalmevio.R;
import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.core.models.Dashboard;
import co.jalmevio.core.models.DashboardMember;
import co.jalmevio.drawing.fragment.SettingsConnectedUsersAdapter;
import co.jalmevio.lockscreen.oobe.LockscreenOOBEController;
import co.jalmevio.lockscreen.ui.ClockView;
import co.jalmevio.lockscreen.ui.ColorOverlayView;
import co.jalmevio.lockscreen.ui.DateTextView;
import co.jalmevio.lockscreen.ui.LockscreenScrollView;
import co.jalmevio.lockscreen.ui.JalmeVioDoubleTapTutorialView;
import co.jalmevio.lockscreen.ui.JalmeVioPictureView;
import co.jalmevio.lockscreen.ui.NameTextView;
import co.jalmevio.settings.SettingsLockscreenActivity;
import co.jalmevio.utils.KWMathUtils;
import co.jalmevio.utils.LayoutUtils;
import co.jalmevio.utils.PictureDecoder;
import co.jalmevio.utils.animation.TransactionAnimationHelper;
import co.jalmevio.utils.ui.AutoFadeView;
import co.jalmevio.utils.ui.JalmeVioImagePagerView;
import co.jalmevio.utils.ui.JalmeVioPagerTouchDetector;
import co.jalmevio.utils.ui.MaskedImageView;
import co.jalmevio.utils.ui.PageBreadcrumbView;
import co.jalmevio.utils.ui.TouchDisablerView;

import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements the scroll-view, animation-helper and pager callbacks so those components report back
 * here. Runnables posted through handler run on the thread that constructed the controller.
 */
public class LockscreenController implements LockscreenScrollView.LockscreenScrollViewListener, TransactionAnimationHelper.TransactionAnimationListener, JalmeVioPagerTouchDetector.OnScreenSwitchListener {
    public static final String WAKEUP_NOTIFICATION = "WAKEUP";
    /**
     * Dashboards in display order, rebuilt by onActiveDashboardsChanged. After cleanupContainers
     * runs, index i here matches page i and container i in activeDashboardContainers.
     */
    List<Dashboard> activeDashboards = new ArrayList<>();

    @Override
    public void onScroll(int screen, float screenRatio, JalmeVioPagerTouchDetector pager) {
        dashboardPager.setScrollRatio(screen, screenRatio);
        dashboardOverlayPager.setScrollRatio(screen, screenRatio);
        // The flash fires only when the screen or ratio actually changed. Repeated callbacks at
        // the same position do not retrigger it. prevScreen and prevScreenRatio start at -1, so
        // the first callback always flashes.
        if(screen != prevScreen || screenRatio != prevScreenRatio) {
            prevScreen = screen;
            prevScreenRatio = screenRatio;
            pagerBreadcrumbs.flash(true);
            for (DashboardInfo dashInfo: activeDashboardContainers) {
                dashInfo.overlayNamesContainerView.flash(true);
            }
        }
    }

    /**
     * Host callbacks, installed through setLockscreenListener. Several call paths invoke the
     * listener without a null check: the fast intro, onTransactionFinished and
     * listenerLockscreenExit. A listener must be set before those paths run.
     */
    public interface LockscreenFragmentListener {
        void onLockscreenUnlocked();
        void onLockscreenIntroAnimationFinished();
        void onLockscreenOutroAnimationFinished();
        void onLockscreenPictureClicked(String dashboardId);
        void onLockscreenOOBEFinished();
        void onLockscreenChangedDashboard(String dashboardId);
        void onLockscreenExitAnimationFinished();
        void onLockscreenOutOfMemoryError();
        void onLockscreenCloseRequested();
        void onLockscreenShareRequested();
        void onLockscreenScrolled(int scrollY);
    }
    /**
     * Preference key read by onCreate, prepareOOBEIfNeeded and onLockStarted. When it is false or
     * missing and an OOBE container exists, the tutorial is loaded and entered. resetFirstTimeRun
     * writes it back to false.
     */
    public static final String SETTINGS_SAW_LOCKSCREEN_TUTORIAL = "saw_lockscreen_tutorial";
    private static final String TAG = "LockscreenController";
    /**
     * In Lock mode the clock, the optional date and the unlock scroll are active. In Gallery mode
     * they are hidden, the group prompt shows, and breadcrumbs and name overlays flash
     * permanently.
     */
    public enum LockscreenMode {
        Lock,
        Gallery
    }

    private LockscreenScrollView lockScrollView;
    private TouchDisablerView disablerView;
    private View rootView;
    private View lockIconContainer;
    private View iconUnlocked;
    private View iconLocked;
    private MaskedImageView backgroundDrawView;
    private ClockView clockView;
    private ColorOverlayView darknessEffectView;
    private DateTextView dateView;
    private View dateSpacer;
    private View clockContainer;
    /**
     * Starts as Lock in both onCreate and setupLayout. It is changed only through
     * setLockscreenMode.
     */
    private LockscreenMode currentMode;
    private Handler handler;

    private View containerView;
    /**
     * Position of the previous picture tap. The next tap is compared against it to decide whether
     * two taps form a double tap.
     */
    private float prevTapX;
    private float prevTapY;

    private Tracker tracker;

    private TransactionAnimationHelper transactionHelper;

    private View lockscreenContentHolder;

    private MediaPlayer unlockSoundPlayer;
    private AudioManager audioManager;

    /**
     * Breadcrumbs sit one per container. Their count is set in onActiveDashboardsChanged, and they
     * are hidden when there is only one page.
     */
    private PageBreadcrumbView pagerBreadcrumbs = null;

    /**
     * The picture pager and the overlay pager always receive the same scroll ratio and the same
     * pages in the same order.
     */
    private JalmeVioImagePagerView dashboardPager = null;
    private JalmeVioImagePagerView dashboardOverlayPager = null;
    private JalmeVioDoubleTapTutorialView doubleTapTutorialView = null;

    /**
     * One DashboardInfo per active dashboard. cleanupContainers replaces the whole list with a new
     * one in the order of activeDashboards.
     */
    private ArrayList<DashboardInfo> activeDashboardContainers = new ArrayList<DashboardInfo>();
    /**
     * Stays -1 until a screen is selected or dashboards arrive. getDashboardContainerId clamps it
     * to 0..size-1, or -1 when there are no containers.
     */
    private int currentDashboardIndex = -1;
    /**
     * Assigned only in onScreenSwitched. Picture clicks, reloadImage and markAsSeen read it, so it
     * stays null until the first screen switch.
     */
    private Dashboard activeDashboard = null;

    private JalmeVioPagerTouchDetector touchDetector = null;
    private View lockscreenClickDetector = null;

    /**
     * True between enterOOBEMode and exitOOBEMode. While it is set, onUnlock ignores unlocks and
     * onLocked starts the tutorial.
     */
    private boolean isInOOBEMode = false;

    /**
     * Holds an intro request made before the activity resumed. onLockStarted consumes it and
     * clears it.
     */
    private boolean animateIntro = false;
    private boolean animateIntroFast = false;
    //whether we can take the new state into account when a picture is swiped.
    boolean canSendSeenOnSwipe = false;

    /**
     * Top offsets supplied by setPictureParams. updateUi applies them as the height of the
     * lockTopSpacer view, using one for Lock mode and the other for Gallery mode.
     */
    private int lockTopBarHeight = 0;
    private int drawTopBarHeight = 0;

    /**
     * Set at the end of onCreate and cleared in onDestroy. Resume, pause, destroy, reloadImage and
     * setPreviewImage do nothing while it is false.
     */
    boolean isLoaded = false;
    /**
     * Last page asked for by scrollToScreen, scrollToDashboard or a swipe. After dashboards
     * change, it is clamped to become the current index, so the selection survives a rebuild.
     */
    private int desiredPage = -1;

    /**
     * Gallery margin offset and padding read from dimensions in the constructor. updateUi passes
     * them to the pager in Gallery mode.
     */
    private int gelleryPreviewOffset = 0;
    private int galleryPreviewPadding = 0;

    /**
     * The Lock offset is fixed at 0, so Lock pages get a zero margin offset. The Lock padding is
     * applied only on the sides.
     */
    private int lockscreenPreviewOffset = 0;
    private int lockscreenPreviewPadding = 0;

    private TextView selectGroupPrompt;
    private PictureViewTouchListener pictureTouchListener = null;
    private ClickListener pictureTapDetector = null;
    /**
     * Time of the previous picture tap in milliseconds. It is compared with CLICK_MAX_TIME_DIF to
     * tell a double tap from a new single tap.
     */
    private long prevTapTime = 0;
    private Runnable pictureTapRunnable = null;

    /**
     * Picture rectangles computed in setPictureParams. The intro and outro animations move and
     * scale the picture between drawImageRect and the rectangle of the current mode.
     */
    private Rect galleryImageRect = new Rect();
    private Rect drawImageRect = new Rect();
    private Rect lockscreenImageRect = new Rect();

    /**
     * When set, the next onLockStarted opens the scroll view instantly and animates it closed.
     * onUnlock ignores unlocks until onLockStarted clears the flag.
     */
    private boolean playLockOnResume = false;
    /**
     * Records that a resume happened while the view was hidden, so onHiddenChanged(false) starts
     * the lock later.
     */
    private boolean unlockOnShown = false;

    /**
     * Single-thread executor shared by every picture view for loading previews. It is created in
     * onCreate and shut down in onDestroy.
     */
    private ExecutorService previewLoadExecutor ;

    private boolean isExiting = false;
    private boolean isResumed = false;
    /**
     * Starts true, so a resume that arrives before the first onHiddenChanged(false) defers
     * onLockStarted.
     */
    private boolean isHidden = true;

    private Context context = null;

    ViewGroup oobeContainer;
    LockscreenOOBEController oobeController;

    /**
     * Used both as the drag limit of a click and as the maximum distance between two taps. For
     * example, a 1080 px wide screen gives 108 px.
     */
    private static float CLICK_MAX_DIST_SCREEN_RATIO = 0.1f;
    /**
     * Taps further apart than 600 ms start a new single-tap wait instead of completing a double
     * tap.
     */
    private static long CLICK_MAX_TIME_DIF = 600;
    /**
     * Delay after a lone tap before pictureTapRunnable shows the double-tap tutorial. A second tap
     * inside this window cancels it.
     */
    private static final long DOUBLE_CLICK_MAX_DELAY = 500L;

    /**
     * Turns raw touches into clicks. A click is an ACTION_UP with no extra pointer during the
     * gesture and no movement beyond maxDist since ACTION_DOWN. It always returns true, so it
     * consumes every event even while disabled.
     */
    public class PictureViewTouchListener implements View.OnTouchListener {

        private ClickListener listener;
        private float startX = 0;
        private float startY = 0;
        private boolean locked = false;
        private boolean enabled = true;
        private float maxDist = 0;

        /**
         * maxDist is in pixels. setupLayout passes screen width times CLICK_MAX_DIST_SCREEN_RATIO.
         */
        PictureViewTouchListener(float maxDist) {
            this.maxDist = maxDist;
        }

        public void setListener(ClickListener listener) {
            this.listener = listener;
        }
        /**
         * Set when any event of the current gesture has more than one pointer. Only the next
         * ACTION_DOWN resets it.
         */
        boolean multi = false;
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(enabled) {
                // Because the branches are chained with else-if, an event with several pointers is
                // only recorded as multi and is not examined as a down, move or up.
                if(event.getPointerCount() > 1) {
                    multi = true;
                }
                else if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    // On down, the same distance goes to the lock scroll view and the pager
                    // detector as a temporary drag limit, and the gesture state is reset for the
                    // new touch.
                    lockScrollView.setTemporaryTouchDragLimit(maxDist);
                    touchDetector.setTemporaryTouchDragLimit(maxDist);
                    startX = event.getX();
                    startY = event.getY();
                    locked = false;
                    multi = false;
                }
                else if(event.getAction() == MotionEvent.ACTION_MOVE) {
                    // For example, with maxDist 108, start at (100,100) and a move to (200,160),
                    // the distance is about 116.6, so the gesture stays locked until the next
                    // down.
                    if(KWMathUtils.getDistance(startX, startY, event.getX(), event.getY()) > maxDist) locked = true;
                }
                else if(event.getAction() == MotionEvent.ACTION_UP) {
                    // The click carries the up position. pictureTapDetector uses it for the
                    // double-tap distance check.
                    if(!locked && !multi && listener != null) listener.onClicked(v, event.getX(), event.getY());
                }

            }
            return true;
        }
        /**
         * Called when a picture click is reported, so further taps are ignored. enable runs again
         * in onResumeActivity, in the fast intro and in onTransactionFinished.
         */
        public void disable() {
            enabled = false;
            locked = false;
        }
        public void enable() {
            locked = false;
            enabled = true;
        }

    }
    public interface ClickListener {
        void onClicked(View view, float x, float y);
    }
    /**
     * Holds the views of one dashboard page: a picture page for the picture pager and an overlay
     * page with member names for the overlay pager. cleanupContainers uses toDelete as a mark.
     */
    public static class DashboardInfo {
        View rootView;
        Dashboard dashboard;
        AutoFadeView overlayNamesContainerView;
        NameTextView overlayNamesText;
        View overlayRootView;

        View backgroundShade;
        boolean toDelete;
        JalmeVioPictureView pictureView;
        View alertIcon;

        /**
         * Alpha the background shade ends at when it is shown.
         */
        private final static float HACK_MAX_ALPHA = 0.75f;

        /**
         * Inflates both layouts without attaching them. cleanupContainers adds them to the pagers
         * afterwards. The picture view is bound to the dashboard id and loads on the given
         * executor.
         */
        public static DashboardInfo create(Context context, ViewGroup parent, ViewGroup overlayParent, Dashboard dash, Executor imageLoadExecutor) {
            DashboardInfo result = new DashboardInfo();
            result.rootView = LayoutInflater.from(context).inflate(R.layout.lockscreen_page, parent, false);
            result.dashboard = dash;
            result.pictureView = (JalmeVioPictureView) result.rootView.findViewById(R.id.lockscreenPictureView);
            result.alertIcon = result.rootView.findViewById(R.id.drawingAlertIcon);
            result.backgroundShade = result.rootView.findViewById(R.id.lockscreenPictureBackgroundView);
            result.overlayRootView = LayoutInflater.from(context).inflate(R.layout.lockscreen_overlay_page, parent, false);
            result.overlayNamesContainerView = (AutoFadeView) result.overlayRootView.findViewById(R.id.lockscreenOverlayNameContainer);
            result.overlayNamesText = (NameTextView) result.overlayRootView.findViewById(R.id.lockscreenOverlayNameText);
            result.toDelete = false;
            
            // The alert icon starts hidden. updateAlertVisibility sets it from isAlertVisible
            // after the containers are rebuilt.
            result.alertIcon.setVisibility(View.GONE);
            result.pictureView.setImageLoadExecutor(imageLoadExecutor);
            result.pictureView.setDashboard(dash.getId());
            result.updateDashboardUsers();

            return result;
        }
        /**
         * The animated path sets the view alpha to 1 and animates the animation alpha from the old
         * view alpha to HACK_MAX_ALPHA over 100 ms. Fill-after holds the end value. For example, a
         * shade at view alpha 0 fades from 0 to 0.75.
         */
        public void showShade(boolean animate) {
            if(animate) {
                final AlphaAnimation anim = new AlphaAnimation(backgroundShade.getAlpha(), HACK_MAX_ALPHA);
                anim.setDuration(100L);
                anim.setFillAfter(true);
                backgroundShade.setVisibility(View.VISIBLE);
                // The view alpha is set to 1 so that only the animation alpha, which multiplies
                // the view alpha, decides the visible level.
                backgroundShade.setAlpha(1.0f);
                backgroundShade.startAnimation(anim);
            }
            else {
                // The instant path cancels any running fade first, so that an animation left on
                // the view does not keep applying over the alpha set directly.
                if(backgroundShade.getAnimation() != null) backgroundShade.getAnimation().cancel();
                backgroundShade.setAlpha(HACK_MAX_ALPHA);
            }
        }
        /**
         * The animated path fades from the current view alpha to 0 but leaves the view alpha
         * itself unchanged. The filled animation keeps the shade invisible.
         */
        public void hideShade(boolean animate) {
            if(animate) {
                final AlphaAnimation anim = new AlphaAnimation(backgroundShade.getAlpha(), 0.0f);
                anim.setDuration(100L);
                anim.setFillAfter(true);
                backgroundShade.startAnimation(anim);
            }
            else {
                if(backgroundShade.getAnimation() != null) backgroundShade.getAnimation().cancel();
                backgroundShade.setAlpha(0.0f);
            }
        }
        /**
         * Rebuilds the overlay names. Members are sorted with LastModifiedComparator and the
         * current user is skipped. Each remaining member shows the first non-empty space-separated
         * word of their name, or the first non-empty part of the member id split at '@'.
         */
        public void updateDashboardUsers() {
            List<String> nameList = new LinkedList<String>();
            List<DashboardMember> users = dashboard.getMembers();
            List<DashboardMember> sortedUsers = new ArrayList<DashboardMember>(users);
            // Sorts a copy, so the member list of the dashboard keeps its own order.
            Collections.sort(sortedUsers, new SettingsConnectedUsersAdapter.LastModifiedComparator());

            // The member id is compared with the current user's email to leave the viewer out of
            // the names.
            String myEmail = JalmeVioCore.getInstance().getCurrentUser().getEmail();

            // use the first name if available, otherwise the part of the member id before '@'
            for(DashboardMember user : sortedUsers) {
                if(!user.getMemberId().equals(myEmail)) {
                    String name = null;
                    if(user.getName() != null && !user.getName().isEmpty()) {
                        // split(" ") gives empty strings for repeated or leading spaces. For
                        // example, "  Ana Maria" gives "", "", "Ana", "Maria", so the loop picks
                        // "Ana".
                        String[] nameSplit = user.getName().split(" ");
                        for(String curName : nameSplit) {
                            if(curName != null && !Objects.equals(curName,"")) {
                                name = curName;
                                break;
                            }
                        }
                    }
                    else {
                        // For example, an id "@x" splits into "" and "x", and "x" is used.
                        String [] nameSplit = user.getMemberId().split("@");
                        for(String curName : nameSplit) {
                            if(curName != null && !Objects.equals(curName,"")) {
                                name = curName;
                                break;
                            }
                        }
                    }
                    if(name != null) { nameList.add(name); }
                    else {
                        // A member for whom no token is found is logged and left out of the
                        // overlay.
                        Log.e(TAG, "Could not add user with no name and no email: \"" + user.getMemberId() + "\"");
                    }
                }
            }
            // When every member was skipped or had no usable name, the current user's first name
            // token is shown, so the overlay always has at least one name.
            if(nameList.isEmpty()) {
                nameList.add(JalmeVioCore.getInstance().getCurrentUser().getName().split(" ")[0]);
            }
            overlayNamesText.setNames(nameList);
        }
    }
    /**
     * Only stores references and reads dimensions. Views are bound later in onCreate through
     * setupLayout.
     */
    LockscreenController(Context context, View rootView) {
        this.rootView = rootView;
        this.context = context;
        handler = new Handler();
        gelleryPreviewOffset = (int)(context.getResources().getDimension(R.dimen.gallery_preview_offset));
        galleryPreviewPadding = (int)(context.getResources().getDimension(R.dimen.gallery_preview_padding));
        lockscreenPreviewOffset = 0;
        lockscreenPreviewPadding = (int)(context.getResources().getDimension(R.dimen.picture_padding_sides));

    }
    public void onAttach(Activity activity) {

    }
    public View getRootView() {
        return rootView;
    }

    public List<Dashboard> getActiveDashboards() { return activeDashboards; }

    /**
     * Clears the tutorial flag. The next onCreate, prepareOOBEIfNeeded or onLockStarted that finds
     * an OOBE container loads the tutorial again.
     */
    public static final void resetFirstTimeRun(Context context) {
        SharedPreferences settings = PairdConstants.getPreferences(context);
        settings.edit().putBoolean(SETTINGS_SAW_LOCKSCREEN_TUTORIAL, false).apply();
    }

    /**
     * Takes effect at the next onLockStarted, which opens the scroll view instantly, posts
     * lockScrollLock after 500 ms and then clears the flag.
     */
    public void playLockAnimOnResume() {
        playLockOnResume = true;
    }

    /**
     * Registered in onResumeActivity and unregistered in onPauseActivity, so the clock is updated
     * only while resumed.
     */
    private BroadcastReceiver tickReceiver;

    /**
     * Only builds the receiver. ACTION_TIME_TICK arrives once a minute while it is registered. The
     * clockView check skips updates after onDestroy has cleared the views.
     */
    public void setupReceivers() {
        tickReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
                    if(clockView != null) {
                        clockView.updateTime();
                        dateView.updateTime();
                    }
                }
            }
        };
    }
    Context getContext() {
        return context;
    }

    /**
     * Binds the views first, then builds the receiver. The tutorial is preloaded here only if
     * prepareOOBEIfNeeded already stored a container. isLoaded is set last, so lifecycle calls
     * made before onCreate are ignored.
     */
    public void onCreate() {
        disablerView = (TouchDisablerView) rootView.findViewById(R.id.lockDisablerView);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Containers created by onActiveDashboardsChanged use this executor, so dashboards must be
        // delivered after onCreate.
        previewLoadExecutor = Executors.newSingleThreadExecutor();
        currentMode = LockscreenMode.Lock;
        setupLayout();
        setupReceivers();
        if(oobeContainer != null) {
            final SharedPreferences settings = PairdConstants.getPreferences(getContext());
            final boolean sawTutorial = settings.getBoolean(SETTINGS_SAW_LOCKSCREEN_TUTORIAL, false);
            if(!sawTutorial) {
                preloadOOBEModeIfNeeded();
            }
        }
        isLoaded = true;
    }
    /**
     * Enables taps, hides the tutorial, builds a fresh sound player, starts the clock ticks and
     * refreshes the time. It starts the lock now if the view is visible, or defers it to
     * onHiddenChanged.
     */
    public void onResumeActivity() {
        if(isLoaded) {
            isResumed = true;
            pictureTouchListener.enable();
            doubleTapTutorialView.fadeOut(false);
            // A fresh player is built on every resume because onPauseActivity releases it. Any
            // failure is printed, and resume carries on without sound.
            try {
                unlockSoundPlayer = new MediaPlayer();
                unlockSoundPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                // The sound is read from an android.resource URI inside the app package.
                unlockSoundPlayer.setDataSource(getContext(), Uri.parse("android.resource://co.jalmevio/2131165209"));
                unlockSoundPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                unlockSoundPlayer.prepare();
                unlockSoundPlayer.setVolume(1, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            getContext().registerReceiver(tickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
            clockView.updateTime();
            dateView.updateTime();
            // If the view is hidden, unlockOnShown makes the later onHiddenChanged(false) call
            // onLockStarted.
            if(isHidden == false) {
                unlockOnShown = false;
                onLockStarted();
            }
            else {
                unlockOnShown = true;
            }
            updateAlertVisibility();

            // The bounds check is needed because the index is -1 before any dashboard is selected.
            if(currentDashboardIndex >= 0 && currentDashboardIndex < activeDashboardContainers.size()) {
                activeDashboardContainers.get(currentDashboardIndex).overlayNamesContainerView.flash(true);
            }
            pagerBreadcrumbs.setSelectedBreadcrumb(currentDashboardIndex);
       }
    }

    /**
     * Cancels a pending single-tap runnable so the tutorial cannot appear after pause. It then
     * stops the ticks, releases the player, leaves the tutorial and reapplies the mode layout.
     */
    public void onPauseActivity() {
        if(isLoaded) {
            isResumed = false;
            handler.removeCallbacks(pictureTapRunnable);
            if(tickReceiver != null) getContext().unregisterReceiver(tickReceiver);
            releaseSoundPlayer();
            exitOOBEMode();
            updateUi();
        }
    }

    /**
     * Stops, resets and releases the player, then clears the field. A second call does nothing
     * because the field is null. An exception is printed and leaves the field set.
     */
    public void releaseSoundPlayer() {
        if(unlockSoundPlayer != null) {
            Log.d("KW", "ReleASING SOUND PLAYER");
            try {
                if (unlockSoundPlayer.isPlaying()) {
                    unlockSoundPlayer.stop();
                }
                unlockSoundPlayer.stop();
                unlockSoundPlayer.reset();
                unlockSoundPlayer.release();
                unlockSoundPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * When the view becomes visible, the lock starts if the activity is resumed or a resume
     * happened while hidden. For example, a resume while hidden sets unlockOnShown, and then
     * onHiddenChanged(false) runs onLockStarted once and clears it.
     */
    public void onHiddenChanged (boolean hidden) {
        isHidden = hidden;
        if(hidden == false && (isResumed || unlockOnShown)) {
            unlockOnShown = false;
            onLockStarted();
        }
    }
    /**
     * Pauses first if still resumed, so the receiver is unregistered and the player released. It
     * shuts down the executor and removes every posted runnable before nulling handler. Afterwards
     * isLoaded is false, so the lifecycle methods do nothing.
     */
    public void onDestroy() {
        if(isLoaded) {
            if (isResumed) {
                onPauseActivity();
            }
            if (previewLoadExecutor != null) {
                previewLoadExecutor.shutdown();
                previewLoadExecutor = null;
            }
            isResumed = false;
            isLoaded = false;
            releaseSoundPlayer();
            unloadOOBEMode();
            handler.removeCallbacks(lockScrollLock);
            handler.removeCallbacks(listenerLockscreenExit);
            handler.removeCallbacks(pictureTapRunnable);
            handler = null;
            lockScrollView = null;
            rootView = null;
            clockContainer = null;
            iconUnlocked = null;
            iconLocked = null;
            lockIconContainer = null;
            darknessEffectView = null;
            clockView = null;
            dateView = null;
            dateSpacer = null;
            selectGroupPrompt = null;
            tracker = null;
            unlockSoundPlayer = null;
            listener = null;
        }
    }
    /**
     * Always returns true, so back is consumed in both modes. Only Gallery mode asks the listener
     * to close.
     */
    public boolean onBackPressed() {
        if (currentMode == LockscreenMode.Gallery && listener != null) {
            listener.onLockscreenCloseRequested();
        }
        return true;
    }

    /**
     * Records desiredPage, so a later onActiveDashboardsChanged keeps this page selected.
     */
    public void scrollToScreen(int newPage, boolean animate) {
        desiredPage = newPage;
        touchDetector.scrollToScreen(newPage, animate);
    }

    /**
     * Chooses one start path. If the tutorial is unseen and a container exists, it enters the
     * tutorial. If playLockOnResume is set, it opens instantly and locks after 500 ms. Otherwise
     * it plays any intro deferred by playIntroAnimation or setAnimateIntro. Both special paths
     * cancel the intro.
     */
    public void onLockStarted() {
        final SharedPreferences settings = PairdConstants.getPreferences(getContext());
        final boolean sawTutorial = settings.getBoolean(SETTINGS_SAW_LOCKSCREEN_TUTORIAL, false);
        if(!sawTutorial && oobeContainer != null) {
            enterOOBEMode();
            animateIntro = false;
        }
        else if(playLockOnResume) {
            lockScrollView.unlock(false);
            handler.postDelayed(lockScrollLock, 500L);
            animateIntro = false;
        }
        if(animateIntro) {
            animateIntro = false;
            playIntroAnimationInternal(animateIntroFast);
        }
        playLockOnResume = false;
        updateUi();
    }

    /**
     * Returns false and does nothing when no container has this id. Otherwise it records the index
     * as desiredPage and scrolls the pager there.
     */
    public boolean scrollToDashboard(String dashboardId, boolean animate) {
        int containerIndex = findContainerIndex(dashboardId);
        Log.d("KW", "Scrolling to dashboard: " + dashboardId);

        boolean result = false;
        if(containerIndex >= 0) {
            Log.d("KW", "Scrolling to container: " + containerIndex);
            desiredPage = containerIndex;
            touchDetector.scrollToScreen(desiredPage, animate);
            result = true;
        }
        return result;
    }

    /**
     * Lock mode makes breadcrumb and name flashes temporary, and Gallery mode makes them
     * permanent. cleanupContainers applies the same rule to newly created containers.
     */
    public void setLockscreenMode(LockscreenMode mode) {
        currentMode = mode;
        if(currentMode == LockscreenMode.Lock) {
            pagerBreadcrumbs.setFlashPermanent(false);
            for(DashboardInfo info : activeDashboardContainers) {
                info.overlayNamesContainerView.setFlashPermanent(false);
            }
        }
        else {
            pagerBreadcrumbs.setFlashPermanent(true);
            for(DashboardInfo info : activeDashboardContainers) {
                info.overlayNamesContainerView.setFlashPermanent(true);
            }
        }
        updateUi();
    }

    public LockscreenMode getLockscreenMode() {
        return currentMode;
    }

    /**
     * Reads the container at currentDashboardIndex, or returns null when there are no containers.
     */
    public Dashboard getActiveDashboard() {
        return (activeDashboardContainers.isEmpty() ? null : activeDashboardContainers.get(currentDashboardIndex).dashboard);
    }

    /**
     * Returns an empty string when there are no containers or the current container holds no
     * dashboard.
     */
    public String getActiveDashboardId() {
        return (activeDashboardContainers.isEmpty() ? "" : (activeDashboardContainers.get(currentDashboardIndex).dashboard != null? activeDashboardContainers.get(currentDashboardIndex).dashboard.getId() : ""));
    }

    public int getCurrentPage() {
        return currentDashboardIndex;
    }

    /**
     * Keeps the view on the same dashboard across a change where possible. It orders the new set,
     * rebuilds the containers and pagers, clamps the selected page, and then scrolls back to the
     * old dashboard, to a newly added one, or to a neighbour when the old one is gone.
     */
    public void onActiveDashboardsChanged(Collection<Dashboard> newActiveDashboards) {
        String curDashboardId = getActiveDashboardId();
        String newDashboardId = null;
        int prevCurrentDashboardIndex = currentDashboardIndex;
        Collection<Dashboard> unplacedDashboards = new ArrayList<Dashboard>(newActiveDashboards);
        // Finds a dashboard that was not in the previous list. If several are new, the last one in
        // iteration order wins. For example, previous [A,B] and new {B,C,D} give D.
        for(Dashboard dashboard : unplacedDashboards) {
            boolean found = false;
            for(Dashboard info : activeDashboards) {
                if(info.getId().equals(dashboard.getId())) {
                    found = true;
                    break;
                }
            }
            if(!found) newDashboardId = dashboard.getId();
        }
        // Saved ids come first, and dashboards not in the saved order follow in incoming order.
        // For example, saved [C,A,B] with incoming {B,C,D} gives [C,B,D]: A is skipped because it
        // is gone.
        List<String> boardOrder = loadDashboardOrder();
        activeDashboards.clear();
        for(String sortedBoardId : boardOrder) {
            Dashboard foundBoard = null;
            for (Dashboard board : unplacedDashboards) {
                if (board.getId().equals(sortedBoardId)) {
                    foundBoard = board;
                    break;
                }
            }
            if(foundBoard != null) {
                activeDashboards.add(foundBoard);
                unplacedDashboards.remove(foundBoard);
            }
        }
        activeDashboards.addAll(unplacedDashboards);
        // The new order is stored right away, so the next call starts from it.
        saveDashboardOrder(activeDashboards);
        boolean changed = cleanupContainers(activeDashboards);
        pagerBreadcrumbs.setBreadcrumbNum(activeDashboardContainers.size());
        touchDetector.setScreenCount(activeDashboards.size());

        // For example, desiredPage 5 with 3 containers gives index 2, and desiredPage -1 gives 0.
        // With no containers the index becomes -1.
        currentDashboardIndex = getDashboardContainerId(desiredPage);
        // The breadcrumb receives the raw desiredPage, not the clamped index.
        pagerBreadcrumbs.setSelectedBreadcrumb(desiredPage);
        if(changed) {
            pagerBreadcrumbs.flash(true);
            for (DashboardInfo info : activeDashboardContainers) {
                info.overlayNamesContainerView.flash(true);
            }
        }

        // A single page shows no breadcrumbs and no name overlay.
        if(activeDashboardContainers.size() > 1) {
            pagerBreadcrumbs.setVisibility(View.VISIBLE);
            for (DashboardInfo info : activeDashboardContainers) {
                info.overlayNamesContainerView.setVisibility(View.VISIBLE);
            }
        }
        else {
            pagerBreadcrumbs.setVisibility(View.GONE);
            for(DashboardInfo info : activeDashboardContainers) {
                info.overlayNamesContainerView.setVisibility(View.GONE);
            }
        }
        // If the previous dashboard is still present, the view jumps back to it without animation
        // and then animates to an added dashboard if there is one.
        if(getDashboard(curDashboardId) != null) {
            scrollToDashboard(curDashboardId, false);
            if(newDashboardId != null) {
              scrollToDashboard(newDashboardId, true);
            }
        }
        else if(!JalmeVioActivity.isStringEmpty(curDashboardId) && !activeDashboards.isEmpty()) {
            int curDashboardIndex = Math.max(0, Math.min(prevCurrentDashboardIndex, activeDashboards.size() - 1));
            newDashboardId = activeDashboards.get(curDashboardIndex).getId();
            scrollToDashboard(newDashboardId, false);
            if(curDashboardIndex == 0) {
                animateIntroFromRight(newDashboardId);
            }
            else {
                animateIntroFromLeft(newDashboardId);
            }
        }
    }
    /**
     * Linear search of activeDashboards by id. It returns null when no dashboard has the id.
     */
    Dashboard getDashboard(String dashboardId) {
        for (Dashboard dashboard: activeDashboards) {
            if(dashboard.getId().equals(dashboardId)) {
                return dashboard;
            }
        }
        return (null);
    }
    /**
     * The "boardOrder" key holds the count, and "boardOrder0" to "boardOrderN-1" hold the ids. For
     * example, a count of 3 reads three keys. Empty ids are skipped.
     */
    private List<String> loadDashboardOrder() {
        SharedPreferences settings = PairdConstants.getPreferences(getContext());
        LinkedList<String> dashList = new LinkedList<>();
        final int size = settings.getInt("boardOrder", 0);
        for(int i = 0; i < size; ++i) {
            String dashId = settings.getString("boardOrder" + i, "");
            if(!dashId.isEmpty()) dashList.add(dashId);
        }
        return dashList;
    }
    /**
     * Writes the count and one id per index in the same key layout that loadDashboardOrder reads.
     * apply stores the values in memory at once and writes them to disk in the background.
     */
    private void saveDashboardOrder(List<Dashboard> activeDashboards) {
        SharedPreferences settings = PairdConstants.getPreferences(getContext());
        final int oldSize = settings.getInt("boardOrder", 0);
        SharedPreferences.Editor editor = settings.edit();

        if(oldSize > activeDashboards.size()) {
            for(int i = activeDashboards.size(); i < oldSize; ++i) {
                editor.remove("boardOrder");
            }
        }
        editor.putInt("boardOrder", activeDashboards.size());
        for(int i = 0; i < activeDashboards.size(); ++i) {
            editor.putString("boardOrder" + i, activeDashboards.get(i).getId());
        }
        editor.apply();
    }
    /**
     * Replaces the stored dashboard and rebuilds its names. It is ignored when no container has
     * that id.
     */
    public void onDashboardMembersUpdated(Dashboard newDashboard) {
        DashboardInfo info = findContainer(newDashboard.getId());
        if(info != null) {
            info.dashboard = newDashboard;
            info.updateDashboardUsers();
        }
    }
    /**
     * Fits a 1024 by 1284 picture, letterboxed, into the lock, draw and gallery areas and stores
     * the rectangles. For example, lockWidth 1080 with side padding 40 passes a width of 1000. The
     * gallery size also subtracts its padding from the height.
     */
    public void setPictureParams(int lockWidth, int lockHeight, int drawWidth, int drawHeight, int pictureLockscreenYOffset, int pictureGalleryYOffset) {
        lockTopBarHeight = pictureLockscreenYOffset;
        drawTopBarHeight = pictureGalleryYOffset;
        Point lockSize = PictureDecoder.getSize(1024, 1284, lockWidth - lockscreenPreviewPadding*2, lockHeight, PictureDecoder.FitMode.FitLetterbox);
        Point drawSize = PictureDecoder.getSize(1024, 1284, drawWidth - lockscreenPreviewPadding*2, drawHeight, PictureDecoder.FitMode.FitLetterbox);
        Point gallerySize = PictureDecoder.getSize(1024, 1284, lockWidth - galleryPreviewPadding*2, lockHeight - galleryPreviewPadding*2, PictureDecoder.FitMode.FitLetterbox);

        // The lock and draw rectangles start at the side padding and their top offset. The gallery
        // rectangle is also shifted down by its padding.
        lockscreenImageRect.set(lockscreenPreviewPadding, lockTopBarHeight, lockscreenPreviewPadding + lockSize.x, lockTopBarHeight +lockSize.y);
        drawImageRect.set(lockscreenPreviewPadding, drawTopBarHeight, lockscreenPreviewPadding + drawSize.x, drawTopBarHeight + drawSize.y);
        galleryImageRect.set(galleryPreviewPadding, drawTopBarHeight + galleryPreviewPadding, galleryPreviewPadding + gallerySize.x, drawTopBarHeight + galleryPreviewPadding + gallerySize.y);
        // The layout is reapplied only when visible. Otherwise onLockStarted or setLockscreenMode
        // applies it later.
        if(!isHidden)
            updateUi();
    }
    /**
     * Leaves the tutorial, locks without animation, reloads every picture and clears the darkness
     * overlay. The fast intro then resets shades and animations, enables input and notifies the
     * listener.
     */
    public void resetVisualState() {
        exitOOBEMode();
        lockScrollView.lock(false);
        reloadAllImages();
        resetAnimations();
    }
    public void setAnimateIntro (boolean animateIntro, boolean animateIntroFast) {
        this.animateIntro = animateIntro;
        this.animateIntroFast = animateIntroFast;
    }
    /**
     * Slides the page in from one parent width to the right over 300 ms. It does nothing when no
     * container has this id.
     */
    public void animateIntroFromRight(String dashboardId) {
        DashboardInfo container = findContainer(dashboardId);
        if(container == null) return;
        Animation introAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        introAnimation.setDuration(300L);
        container.rootView.startAnimation(introAnimation);
    }
    /**
     * Same as animateIntroFromRight, but the page starts one parent width to the left.
     */
    public void animateIntroFromLeft(String dashboardId) {
        DashboardInfo container = findContainer(dashboardId);
        if(container == null) return;
        Animation introAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        introAnimation.setDuration(300L);
        container.rootView.startAnimation(introAnimation);
    }
    /**
     * Reloads one picture when loaded. The seen check sits outside isLoaded: it marks the
     * dashboard as seen only if it is the active one, the screen is on and canSendSeenOnSwipe is
     * set.
     */
    public void reloadImage(String dashboardId) {
        if(isLoaded) {
            DashboardInfo container = findContainer(dashboardId);
            if (container != null)
                container.pictureView.reloadPicture();
        }
        final PowerManager pm = (PowerManager)getContext().getSystemService(Context.POWER_SERVICE);
        if(dashboardId != null && activeDashboard != null && dashboardId.equals(activeDashboard.getId()) && pm.isScreenOn() && canSendSeenOnSwipe) {
            Log.d("LockscreenController","reloadImage mark as seen");
            markAsSeen();
        }
    }
    /**
     * Also resets the darkness overlay to fully transparent, undoing the tint that onLockScrolled
     * applied.
     */
    public void reloadAllImages() {
        for(DashboardInfo info : activeDashboardContainers) {
            info.pictureView.reloadPicture();
        }
        darknessEffectView.setColor(0.0f, 0.0f, 0.0f, 0.0f);
    }
    public void setPreviewImage(String dashboardId, Bitmap previewImage) {
        if(isLoaded) {
            DashboardInfo container = findContainer(dashboardId);
            if (container != null)
                container.pictureView.setPreview(previewImage);
        }
    }
    /**
     * The alert shows if the network is down, the plus user is not connected or the connection is
     * bad. It is hidden only when none of these holds.
     */
    public void updateAlerts(boolean isPlusUserConnected, boolean isNetworkConnected, boolean isBadConnection) {
        if (!isNetworkConnected) {
            setAlertVisible(true);
        } else if (!isPlusUserConnected) {
            setAlertVisible(true);
        } else if (isBadConnection) {
            setAlertVisible(true);
        } else {
            setAlertVisible(false);
        }
    }
    private LockscreenFragmentListener listener;
    public void setLockscreenListener(LockscreenFragmentListener listener) {
        this.listener = listener;
    }
    /**
     * Creates the tutorial controller once and calls load on every call.
     */
    public void preloadOOBEModeIfNeeded() {
        if(oobeController == null) {
            oobeController = new LockscreenOOBEController(oobeContainer, getContext(), this);
        }
        oobeController.load();
    }
    /**
     * Leaves the tutorial if it is active, then cleans up and drops the controller. It does
     * nothing when no controller exists.
     */
    public void unloadOOBEMode() {
        if(oobeController != null) {
            exitOOBEMode();
            oobeController.cleanUp();
            oobeController = null;
        }
    }
    /**
     * Opens the scroll view instantly, disables the touch disabler and posts the lock animation
     * after 1000 ms. The resulting onLocked callback starts the tutorial. Repeated calls while in
     * the tutorial do nothing.
     */
    public void enterOOBEMode() {
        if(!isInOOBEMode) {
            preloadOOBEModeIfNeeded();
            isInOOBEMode = true;
            lockScrollView.unlock(false);
            disablerView.setEnabled(false);
            handler.postDelayed(lockScrollLock, 1000L);
        }
    }
    /**
     * Leaves and unloads the tutorial, then tells the listener if one is set.
     */
    public void onFinishedOOBE() {
        exitOOBEMode();
        unloadOOBEMode();
        if (listener != null) listener.onLockscreenOOBEFinished();
    }
    /**
     * Animates the lock over 500 ms. It is ignored once onDestroy has cleared lockScrollView.
     */
    public void playLockAnimation() {
        if(lockScrollView != null) lockScrollView.lock(true, 500L);
    }
    /**
     * Posted by onLockStarted and enterOOBEMode, and removed in onDestroy.
     */
    private Runnable lockScrollLock = new Runnable() {
        @Override public void run() {
            playLockAnimation();
        }
    };
    /**
     * Posted 250 ms into exitLockscreen, after its 200 ms icon animation, and removed in
     * onDestroy.
     */
    public Runnable listenerLockscreenExit = new Runnable() {
        @Override
        public void run() {
            listener.onLockscreenExitAnimationFinished();
        }
    };
    /**
     * Restores the disabler, stops the tutorial and re-enables the lock scroll. It does nothing
     * when not in the tutorial, so pause, reset and destroy can all call it.
     */
    public void exitOOBEMode()  {
        if(isInOOBEMode) {
            disablerView.setEnabled(true);
            isInOOBEMode = false;
            oobeController.stop();
            setInteractionEnabled(true);
        }
    }
    public void setInteractionEnabled(boolean enabled) {
        lockScrollView.setEnabled(enabled);
    }
    /**
     * Fades the lock icon and slides it down by 1.5 of its own height over 200 ms with
     * acceleration, then hides it. The listener is told 250 ms after the start.
     */
    public void exitLockscreen() {
        if(!isExiting) {
            AlphaAnimation aanim = new AlphaAnimation(1.0f,0.0f);
            TranslateAnimation tanim = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, +1.5f);
            AnimationSet set = new AnimationSet(true);
            set.setInterpolator(new AccelerateInterpolator());
            set.setDuration(200L);
            set.addAnimation(aanim);
            set.addAnimation(tanim);
            set.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }
                @Override
                public void onAnimationRepeat(Animation animation) {

                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    lockIconContainer.setVisibility(View.GONE);
                }
            });
            // A locked scroll view is unlocked, then disabled so it cannot be dragged back
            // during the exit.
            if (lockScrollView.isLocked()) {
                lockScrollView.unlock(true);
                lockScrollView.setEnabled(false);
            }
            lockIconContainer.startAnimation(set);
            handler.postDelayed(listenerLockscreenExit, 250L);
        }
    }

    /**
     * Linear search by dashboard id. It returns null when no container matches.
     */
    public DashboardInfo findContainer(String dashboardId) {
        for(DashboardInfo container : activeDashboardContainers) {
            if(container.dashboard.getId().equals(dashboardId)) return container;
        }
        return null;
    }
    /**
     * Returns the position of the container in the list, which is also its page number, or -1.
     */
    public int findContainerIndex(String dashboardId) {
        int i = 0;
        for(DashboardInfo container : activeDashboardContainers) {
            if(container.dashboard.getId().equals(dashboardId)) return i;
            ++i;
        }
        return(-1);
    }
    /**
     * Reconciles containers with the dashboards by mark and sweep. All containers are marked, each
     * dashboard unmarks or creates its container, marked ones are dropped, and both pagers are
     * refilled in dashboard order. It returns true only when a container was added or removed, so
     * a pure reorder returns false.
     */
    private boolean cleanupContainers(Collection<Dashboard> dashboards) {
        boolean changed = false;
        int i;
        for(i = 0; i < activeDashboardContainers.size(); ++i) {
            activeDashboardContainers.get(i).toDelete = true;
        }
        DashboardInfo container;
        ArrayList<DashboardInfo> sortedContainers = new ArrayList<DashboardInfo>();
        // For example, containers [A,B] and dashboards [B,C] unmark B and create C, so
        // sortedContainers is [B,C]. A stays marked and is removed.
        for(Dashboard dashboard : dashboards) {
            container = findContainer(dashboard.getId());
            if(container != null) {
                container.toDelete = false;
            }
            else {
                changed = true;
                // New containers start with the shade hidden and join the list so later
                // findContainer calls in this loop see them.
                container = DashboardInfo.create(getContext(), dashboardPager, dashboardOverlayPager, dashboard, previewLoadExecutor);
                container.hideShade(false);
                activeDashboardContainers.add(container);
            }
            sortedContainers.add(container);
        }
        // The pagers are emptied before re-adding so each page view goes back in the new order.
        dashboardPager.removeAllViews();
        dashboardOverlayPager.removeAllViews();
        for(i = 0; i < activeDashboardContainers.size(); ) {
            container = activeDashboardContainers.get(i);
            if(container.toDelete) {
                changed = true;

                activeDashboardContainers.remove(i);
            }
            else {
                ++i;
            }
        }
        // addView throws if the child already has a parent, so a view that still has one is
        // detached and logged first.
        for(i = 0; i < sortedContainers.size(); ++i) {
            if(sortedContainers.get(i).rootView.getParent() != null) {
                Log.e("KW", "Lockscreen container " + sortedContainers.get(i).dashboard.getId() + " already has a parent when this should be impossible, figure out what's going on.");
                ((ViewGroup)sortedContainers.get(i).rootView.getParent()).removeView(sortedContainers.get(i).rootView);
            }
            dashboardPager.addView(sortedContainers.get(i).rootView);
            if(sortedContainers.get(i).overlayRootView.getParent() != null) {
                Log.e("KW", "Lockscreen overlay " + sortedContainers.get(i).dashboard.getId() + " already has a parent when this should be impossible, figure out what's going on.");
                ((ViewGroup)sortedContainers.get(i).overlayRootView.getParent()).removeView(sortedContainers.get(i).overlayRootView);
            }
            dashboardOverlayPager.addView(sortedContainers.get(i).overlayRootView);
        }
        // From here on, the list order matches activeDashboards and the page order.
        activeDashboardContainers = sortedContainers;

        if(currentMode == LockscreenMode.Lock) {
            for(DashboardInfo info : activeDashboardContainers) {
                info.overlayNamesContainerView.setFlashPermanent(false);
            }
        }
        else {
            for(DashboardInfo info : activeDashboardContainers) {
                info.overlayNamesContainerView.setFlashPermanent(true);
            }
        }
        updateAlertVisibility();
        return(changed);
    }
    /**
     * Clamps a page number into the container range. For example, 7 with 3 containers gives 2, and
     * -4 gives 0. With no containers it returns -1.
     */
    public int getDashboardContainerId(int selectedPage) {
        return (activeDashboardContainers.size() > 0 ? Math.max(0, Math.min(activeDashboardContainers.size()-1, selectedPage)) : -1);
    }

    /**
     * Shared alert state. Every container's icon follows it in updateAlertVisibility, including
     * containers created later.
     */
    boolean isAlertVisible = false;
    /**
     * Last screen reported to onScreenSwitched. A flash fires only when the screen differs from
     * it.
     */
    int lastScreenIndex = -1;
    float prevScreenRatio = -1;
    int prevScreen = -1;
    public void setAlertVisible(boolean visible) {
        isAlertVisible = visible;
        updateAlertVisibility();
    }
    public void updateAlertVisibility() {
        for(DashboardInfo info : activeDashboardContainers) {
            if(isAlertVisible) {
                info.alertIcon.setVisibility(View.VISIBLE);
            }
            else {
                info.alertIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the index, the breadcrumb and desiredPage. It flashes on a real change, then sets
     * activeDashboard, tells the listener, marks the dashboard as seen if the screen is on and the
     * flag allows it, and stores the last viewed id and time.
     */
    @Override public void onScreenSwitched(int screen) {
        int newDashboardIndex = getDashboardContainerId(screen);
        currentDashboardIndex = newDashboardIndex;
        // The breadcrumb receives the raw screen number, while the index is clamped.
        pagerBreadcrumbs.setSelectedBreadcrumb(screen);
        desiredPage = screen;
        if(screen != lastScreenIndex) {
            pagerBreadcrumbs.flash(true);
            for(DashboardInfo info : activeDashboardContainers) {
                info.overlayNamesContainerView.flash(true);
            }
        }
        lastScreenIndex = screen;
        if(currentDashboardIndex >= 0) {
            activeDashboard = activeDashboardContainers.get(currentDashboardIndex).dashboard;
        }
        else {
            activeDashboard = null;
        }
        if(activeDashboard != null) {
            if(listener != null)
                listener.onLockscreenChangedDashboard(activeDashboard.getId());
            final PowerManager pm = (PowerManager)getContext().getSystemService(Context.POWER_SERVICE);
            if(pm.isScreenOn() && canSendSeenOnSwipe) {
                markAsSeen();
            }

            // Stores the last viewed dashboard and the time in milliseconds each time a dashboard
            // is selected.
            final SharedPreferences settings = PairdConstants.getPreferences(getContext());
            final SharedPreferences.Editor editor = settings.edit();
            editor.putString("jalmevioLastViewedDashboard", activeDashboard.getId());
            editor.putLong("jalmevioLastViewedDashboardTime", System.currentTimeMillis());
            editor.apply();
        }
    }

    /**
     * Binds every view and wires the callbacks. The screen count starts at 1 until
     * onActiveDashboardsChanged sets the real number.
     */
    public void setupLayout() {
        disablerView = (TouchDisablerView) getRootView().findViewById(R.id.lockDisablerView);
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        currentMode = LockscreenMode.Lock;
        lockScrollView = (LockscreenScrollView) rootView.findViewById(R.id.lockScrollView);
        darknessEffectView = (ColorOverlayView) rootView.findViewById(R.id.darknessEffectView);
        clockContainer = rootView.findViewById(R.id.clockContainer);
        clockView = (ClockView) clockContainer.findViewById(R.id.clockView);
        dateView = (DateTextView) clockContainer.findViewById(R.id.dateView);
        dateSpacer = clockContainer.findViewById(R.id.dateSpacer);
        selectGroupPrompt = (TextView) clockContainer.findViewById(R.id.selectGroupPrompt);
        dashboardPager = (JalmeVioImagePagerView) rootView.findViewById(R.id.lockscreenPager);
        dashboardOverlayPager = (JalmeVioImagePagerView) rootView.findViewById(R.id.lockscreenOverlayPager);
        doubleTapTutorialView = (JalmeVioDoubleTapTutorialView) rootView.findViewById(R.id.doubleTapTutorialView);
        touchDetector = (JalmeVioPagerTouchDetector) rootView.findViewById(R.id.pagerTouchDetector);
        lockIconContainer = rootView.findViewById(R.id.iconHolder);
        iconLocked = rootView.findViewById(R.id.iconLocked);
        iconUnlocked = rootView.findViewById(R.id.iconUnlocked);
        pagerBreadcrumbs = (PageBreadcrumbView) rootView.findViewById(R.id.lockBreadcrumbGroup);
        lockscreenContentHolder = rootView.findViewById(R.id.lockscreenContentHolder);
        lockscreenClickDetector = rootView.findViewById(R.id.lockscreenClickDetector);


        touchDetector.setOnScreenSwitchListener(this);
        touchDetector.setScreenCount(1);
        lockIconContainer.setScrollY(-300);  // hide locked icon above the top
        lockScrollView.setLockScrollListener(this);

        darknessEffectView.setColor(0.0f, 0.0f, 0.0f, 0.0f);
        // In Lock mode, a tap on the content area plays the scroll view's demo animation. In
        // Gallery mode it does nothing.
        lockscreenContentHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            if(currentMode == LockscreenMode.Lock) {
                    lockScrollView.playDemoAnim();
                }
            }
        });
        doubleTapTutorialView.fadeOut(false);

        // Runs DOUBLE_CLICK_MAX_DELAY after a lone tap. It shows the tutorial only in Lock mode
        // and only if the tutorial is not already visible.
        pictureTapRunnable = new Runnable() {
            @Override public void run() {
                handler.removeCallbacks(pictureTapRunnable);
                if(!doubleTapTutorialView.isTutorialVisible() && currentMode == LockscreenMode.Lock) {
                    showDoubleTapTutorial();
                }
            }
        };
        // maxDist is screen width times CLICK_MAX_DIST_SCREEN_RATIO. For example, 1080 px gives
        // 108 px.
        pictureTouchListener = new PictureViewTouchListener(LayoutUtils.getScreenWidth(getContext()) * CLICK_MAX_DIST_SCREEN_RATIO);
        // Lock mode needs a double tap. For example, a tap at 0 ms posts the tutorial for 500 ms.
        // A second tap at 300 ms, near the first, cancels it and reports a click. A tap at 700 ms
        // counts as a new single tap. Gallery mode reports the first tap.
        pictureTapDetector = new ClickListener() {
            @Override
            public void onClicked(View view, float x, float y) {
                long curTime = System.currentTimeMillis();


                // Any tap flashes the breadcrumbs and names when there is more than one screen.
                if(touchDetector.getScreenNumber() > 1) {
                    pagerBreadcrumbs.flash(true);
                    for(DashboardInfo info : activeDashboardContainers) {
                        info.overlayNamesContainerView.flash(true);
                    }
                }


                if(currentMode == LockscreenMode.Lock) {
                    if (curTime - prevTapTime > CLICK_MAX_TIME_DIF) {
                        handler.removeCallbacks(pictureTapRunnable);
                        handler.postDelayed(pictureTapRunnable, DOUBLE_CLICK_MAX_DELAY);
                    }
                    else {
                        handler.removeCallbacks(pictureTapRunnable);
                        float tapDistance = (float) KWMathUtils.getDistance(x, y, prevTapX, prevTapY);
                        float maxTapDistance = CLICK_MAX_DIST_SCREEN_RATIO * LayoutUtils.getScreenWidth(getContext());
                        Log.d("KW", "tap distance = " + tapDistance + "\n max distance " + maxTapDistance);
                        Log.d("KW", "tap Pos = " + x + " , " + y + "\n prevPos " + prevTapX + " , " + prevTapY);
                        // A second tap too far from the first cancels the pending tutorial and
                        // posts nothing, so it shows neither the tutorial nor a click.
                        if (tapDistance < maxTapDistance) {
                            hideDoubleTapTutorial();
                            if (listener != null) {
                                // Taps are disabled right before reporting, so no second click
                                // follows until enable runs again.
                                pictureTouchListener.disable();
                                if(activeDashboard != null) {
                                    listener.onLockscreenPictureClicked(activeDashboard.getId());
                                }
                                else if(activeDashboardContainers.size() > 0) {
                                    listener.onLockscreenPictureClicked(activeDashboardContainers.get(currentDashboardIndex).dashboard.getId());
                                }
                            }
                        }
                    }
                }
                else {
                    handler.removeCallbacks(pictureTapRunnable);
                    if (listener != null) {
                        pictureTouchListener.disable();
                        if(activeDashboard != null) {
                            listener.onLockscreenPictureClicked(activeDashboard.getId());
                        }
                        else if(activeDashboardContainers.size() > 0) {
                            listener.onLockscreenPictureClicked(activeDashboardContainers.get(currentDashboardIndex).dashboard.getId());
                        }
                    }
                }

                // Recorded after every tap in both modes, so the next tap measures time and
                // distance from this one.
                prevTapTime = curTime;
                prevTapX = x;
                prevTapY = y;




            }
        };

        // The touch listener sits on the click detector view and hands its clicks to
        // pictureTapDetector.
        lockscreenClickDetector.setOnTouchListener(pictureTouchListener);
        pictureTouchListener.setListener(pictureTapDetector);
    }
    /**
     * Stores the tutorial container. onCreate and onLockStarted only consider the tutorial once a
     * container is stored, and it is preloaded here if not yet seen.
     */
    public void prepareOOBEIfNeeded(ViewGroup container) {
        oobeContainer = container;
        final SharedPreferences settings = PairdConstants.getPreferences(getContext());
        final boolean sawTutorial = settings.getBoolean(SETTINGS_SAW_LOCKSCREEN_TUTORIAL, false);
        if(!sawTutorial) {
            preloadOOBEModeIfNeeded();
        }
    }
    /**
     * Applies the mode layout. Lock shows the clock and the optional date, enables the lock scroll
     * and pads the pager on the sides. Gallery shows the prompt, hides the clock and date,
     * disables the scroll and pads every side.
     */
    public void updateUi() {
            if (currentMode == LockscreenMode.Lock) {
                clockView.setVisibility(View.VISIBLE);
                updateDateVisibility();
                selectGroupPrompt.setVisibility(View.GONE);
                lockScrollView.setEnabled(true);
                // The spacer height comes from setPictureParams. The step is skipped when the
                // layout has no such view.
                View lockTopBar = getRootView().findViewById(R.id.lockTopSpacer);
                if (lockTopBar != null) {
                    ViewGroup.LayoutParams lp = lockTopBar.getLayoutParams();
                    lp.height = lockTopBarHeight;
                    lockTopBar.setLayoutParams(lp);
                }
                dashboardPager.setPadding(lockscreenPreviewPadding, 0, lockscreenPreviewPadding, 0);
                // The pager receives the negated offset, which is 0 in Lock mode.
                dashboardPager.setPageMarginOffset(-lockscreenPreviewOffset);
            } else {
                selectGroupPrompt.setVisibility(View.VISIBLE);
                clockView.setVisibility(View.GONE);
                dateView.setVisibility(View.GONE);
                dateSpacer.setVisibility(View.GONE);
                lockScrollView.setEnabled(false);
                View lockTopBar = getRootView().findViewById(R.id.lockTopSpacer);
                if (lockTopBar != null) {
                    ViewGroup.LayoutParams lp = lockTopBar.getLayoutParams();
                    lp.height = drawTopBarHeight;
                    lockTopBar.setLayoutParams(lp);
                }
                dashboardPager.setPadding(galleryPreviewPadding, galleryPreviewPadding, galleryPreviewPadding, galleryPreviewPadding);
                dashboardPager.setPageMarginOffset(-gelleryPreviewOffset);
            }
        }
        /**
         * Only acts in Lock mode. The date and its spacer are shown when the
         * "jalmevioShowDateEnabled" preference is true, and the default is false.
         */
        public void updateDateVisibility() {
            if(currentMode == LockscreenMode.Lock) {
                final SharedPreferences preferences = PairdConstants.getPreferences(getContext());
                boolean dateIsEnabled = preferences.getBoolean("jalmevioShowDateEnabled",false);
                dateView.setVisibility((dateIsEnabled ? View.VISIBLE : View.GONE));
                dateSpacer.setVisibility((dateIsEnabled ? View.VISIBLE : View.GONE));
            }
        }
    public void showIconLocked() {
        iconLocked.setVisibility(View.VISIBLE);
        iconUnlocked.setVisibility(View.GONE);
    }
    public void showIconUnlocked() {
        iconLocked.setVisibility(View.GONE);
        iconUnlocked.setVisibility(View.VISIBLE);
    }
    public void showDoubleTapTutorial() {
        doubleTapTutorialView.fadeIn(true);
        doubleTapTutorialView.playTutorial(false);
    }
    public void hideDoubleTapTutorial() {
        doubleTapTutorialView.fadeOut(true);
    }
    /**
     * Gallery mode uses the gallery rectangle, and Lock mode uses the lockscreen rectangle. The
     * intro and outro animate between this rectangle and drawImageRect.
     */
    public Rect getCurrentPictureRect() {
        return((currentMode == LockscreenMode.Gallery) ? galleryImageRect : lockscreenImageRect);
    }
    private void resetAnimations() {
        playIntroAnimationInternal(true);
    }
    /**
     * Plays now if resumed. Otherwise it stores the request, and onLockStarted plays it later.
     */
    public void playIntroAnimation(boolean fast) {
        if(isResumed) {
            Log.d("KW", "Is already Resumed");
            playIntroAnimationInternal(fast);
        }
        else {
            Log.d("KW", "Not yet resumed");
            animateIntro = true;
            animateIntroFast = fast;
        }
    }
    /**
     * Cancels any previous helper first. The slow path starts the picture at the draw-screen
     * position and size and animates it to its own rectangle while the clock animates in. The fast
     * path sets the final state directly and notifies the listener.
     */
    private void playIntroAnimationInternal(boolean fast) {
        Log.d("KW", "PLAYING INTRO ANIMATION fast: " + fast);
        if(transactionHelper != null) {
            transactionHelper.cancel();
            transactionHelper = null;
        }
        if(!fast) {
            transactionHelper = new TransactionAnimationHelper(TransactionAnimationHelper.TransactionType.Intro, this);
            final Animation bottomIntro = AnimationUtils.loadAnimation(getContext(), R.anim.draw_bottom_intro);
            final Rect curRect = getCurrentPictureRect();
            final float startTranslationX = 0;
            // For example, drawImageRect top 200 and width 1000 with the current rectangle top 120
            // and width 900 give a start offset of 80 and a start scale of 1000/900, about 1.11.
            final float startTranslationY = drawImageRect.top - curRect.top;
            final float endTranslationX = 0;
            final float endTranslationY = 0;
            final float startScaleX = drawImageRect.width() / (float) curRect.width();
            // Both axes use the width ratio, so the picture keeps its aspect. The scale pivots at
            // the top centre.
            final float startScaleY = drawImageRect.width() / (float) curRect.width();
            final float endScaleX = 1.0f;
            final float endScaleY = 1.0f;
            final AnimationSet pictureIntro = new AnimationSet(false);
            final TranslateAnimation pictureIntroTranslation = new TranslateAnimation(startTranslationX , endTranslationX, startTranslationY, endTranslationY);
            final ScaleAnimation pictureIntroScale = new ScaleAnimation(startScaleX, endScaleX, startScaleY, endScaleY, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f);
            pictureIntroTranslation.setDuration(150L);
            pictureIntroScale.setDuration(150L);
            pictureIntro.addAnimation(pictureIntroScale);
            pictureIntro.addAnimation(pictureIntroTranslation);
            // The same helper listens to both animations. onTransactionFinished is where input
            // returns and the listener hears the end.
            bottomIntro.setAnimationListener(transactionHelper);
            pictureIntro.setAnimationListener(transactionHelper);
            clockContainer.startAnimation(bottomIntro);
            lockscreenClickDetector.startAnimation(pictureIntro);
            if(currentMode == LockscreenMode.Gallery) {
                for (DashboardInfo info : activeDashboardContainers) {
                    info.showShade(false);
                }
            } else {
                for (DashboardInfo info : activeDashboardContainers) {
                    info.hideShade(true);
                }
            }
            // The root stays disabled until onTransactionFinished handles the Intro transaction.
            rootView.setEnabled(false);
        }
        else {
            if(currentMode == LockscreenMode.Gallery) {
                for (DashboardInfo info : activeDashboardContainers) {
                    info.showShade(false);
                }
            } else {
                for (DashboardInfo info : activeDashboardContainers) {
                    info.hideShade(false);
                }
            }
            clockContainer.clearAnimation();
            lockscreenClickDetector.clearAnimation();
            pictureTouchListener.enable();
            doubleTapTutorialView.fadeOut(false);
            rootView.setEnabled(true);
            listener.onLockscreenIntroAnimationFinished();
        }
    }
    /**
     * Reverses the intro. The picture moves and scales from its current rectangle to drawImageRect
     * while the clock animates out, taking 10 ms when fast and 150 ms otherwise. Fill-after holds
     * the end state until the listener acts on onLockscreenOutroAnimationFinished.
     */
    public void playOutroAnimationAndFinish(boolean fast) {
        if(transactionHelper != null) {
            transactionHelper.cancel();
        }
        hideDoubleTapTutorial();
        transactionHelper = new TransactionAnimationHelper(TransactionAnimationHelper.TransactionType.Outro, this);
        if(fast) {
            final Animation bottomOutro = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
            final AnimationSet pictureOutro = new AnimationSet(false);
            bottomOutro.setDuration(10L);
            final Rect curRect = getCurrentPictureRect();
            final float startTranslationX = 0;
            final float startTranslationY = 0;
            final float endTranslationX = 0;
            final float endTranslationY = drawImageRect.top - curRect.top;
            final float startScaleX = 1.0f;
            final float startScaleY = 1.0f;
            final float endScaleX = drawImageRect.width() / (float) curRect.width();
            final float endScaleY = drawImageRect.width() / (float) curRect.width();

            final TranslateAnimation pictureOutroTranslation = new TranslateAnimation(startTranslationX , endTranslationX, startTranslationY, endTranslationY);
            final ScaleAnimation pictureOutroScale = new ScaleAnimation(startScaleX, endScaleX, startScaleY, endScaleY, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f);
            pictureOutroTranslation.setDuration(10L);
            pictureOutroScale.setDuration(10L);
            pictureOutro.addAnimation(pictureOutroScale);
            pictureOutro.addAnimation(pictureOutroTranslation);
            // Shades appear instantly in Gallery mode and fade in during Lock mode.
            if(currentMode == LockscreenMode.Gallery) {
                for (DashboardInfo info : activeDashboardContainers) {
                    info.showShade(false);
                }
            } else {
                for (DashboardInfo info : activeDashboardContainers) {
                    info.showShade(true);
                }
            }
            pictureOutro.setAnimationListener(transactionHelper);
            bottomOutro.setAnimationListener(transactionHelper);
            bottomOutro.setFillAfter(true);
            pictureOutro.setFillAfter(true);
            lockscreenClickDetector.startAnimation(pictureOutro);
            clockContainer.startAnimation(bottomOutro);
        }
        else {
            final Animation bottomOutro = AnimationUtils.loadAnimation(getContext(), R.anim.draw_bottom_outro);
            final AnimationSet pictureOutro = new AnimationSet(false);
            final Rect curRect = getCurrentPictureRect();
            final float startTranslationX = 0;
            final float startTranslationY = 0;
            final float endTranslationX = 0;
            final float endTranslationY = drawImageRect.top - curRect.top;
            final float startScaleX = 1.0f;
            final float startScaleY = 1.0f;
            final float endScaleX = drawImageRect.width() / (float) curRect.width();
            final float endScaleY = drawImageRect.width() / (float) curRect.width();

            final TranslateAnimation pictureOutroTranslation = new TranslateAnimation(startTranslationX , endTranslationX, startTranslationY, endTranslationY);
            final ScaleAnimation pictureOutroScale = new ScaleAnimation(startScaleX, endScaleX, startScaleY, endScaleY, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f);
            pictureOutroTranslation.setDuration(150L);
            pictureOutroScale.setDuration(150L);
            pictureOutro.addAnimation(pictureOutroScale);
            pictureOutro.addAnimation(pictureOutroTranslation);
            if(currentMode == LockscreenMode.Gallery) {
                for (DashboardInfo info : activeDashboardContainers) {
                    info.showShade(false);
                }
            } else {
                for (DashboardInfo info : activeDashboardContainers) {
                    info.showShade(true);
                }
            }
            pictureOutro.setAnimationListener(transactionHelper);
            bottomOutro.setAnimationListener(transactionHelper);
            bottomOutro.setFillAfter(true);
            pictureOutro.setFillAfter(true);
            lockscreenClickDetector.startAnimation(pictureOutro);
            clockContainer.startAnimation(bottomOutro);
        }
    }

    /**
     * Acts only for the current helper, so a cancelled or replaced helper finishing late is
     * ignored. It re-enables taps, and an Intro also re-enables the root before notifying.
     */
    @Override public void onTransactionFinished(TransactionAnimationHelper trans, TransactionAnimationHelper.TransactionType type) {
        if(trans == transactionHelper) {
            pictureTouchListener.enable();
            doubleTapTutorialView.fadeOut(false);
            transactionHelper.cancel();
            transactionHelper = null;
            if(type == TransactionAnimationHelper.TransactionType.Intro) {
                rootView.setEnabled(true);
                listener.onLockscreenIntroAnimationFinished();
            }
            else {
                listener.onLockscreenOutroAnimationFinished();
            }
        }
    }
    /**
     * Plays the sound and notifies the listener only outside the tutorial and only while
     * playLockOnResume is not set, so the automatic open and close cycles do not count as an
     * unlock.
     */
    @Override public void onUnlock(LockscreenScrollView view) {
        Log.d("KW", "onUnlock: " + ( !isInOOBEMode) + " , " + (!playLockOnResume));
        if(!isInOOBEMode && !playLockOnResume) {
            final boolean soundsEnabled = SettingsLockscreenActivity.isLockscreenSoundEnabled(getContext());
            if(soundsEnabled && unlockSoundPlayer != null) unlockSoundPlayer.start();
            if (listener != null) listener.onLockscreenUnlocked();
        }
    }

    /**
     * In the tutorial, the lock posted by enterOOBEMode ends here and starts the tutorial
     * controller.
     */
    @Override public void onLocked(LockscreenScrollView view) {
        if(isInOOBEMode) {
            oobeController.start();
        }
    }
    /**
     * Drives the lock icon and darkness from scrollY and the peek offset. For example, with an
     * offset of 400 the icon ratio uses the range 0 to 320 on scrollY minus 100, the darkness uses
     * 0 to 600 up to alpha 0.4, and the icon shows unlocked above 400.
     */
    @Override
    public void onLockScrolled(LockscreenScrollView view, int scrollY) {
        if (listener != null) listener.onLockscreenScrolled(scrollY);
        float unlockDistance = view.getPeekOffset();
        float unlockRatio = KWMathUtils.getFloatRatio(0, 0.8f * unlockDistance, scrollY - (unlockDistance / 4.0f));
        unlockRatio = KWMathUtils.slowDown(unlockRatio);
        // Blends the icon between fully above the top, its own negative height, and its resting
        // position at 0.
        lockIconContainer.setScrollY( (int) KWMathUtils.blend(-lockIconContainer.getHeight(), 0L, unlockRatio) );
        float alphaRatio = KWMathUtils.getFloatRatio(0, 1.5f * unlockDistance, scrollY);
        alphaRatio = KWMathUtils.smoothStep(alphaRatio);
        darknessEffectView.setColor(0.0f, 0.0f, 0.0f, 0.4f * alphaRatio);
        if (scrollY > unlockDistance) {
            showIconUnlocked();
        }
        else {
            showIconLocked();
        }
    }
    public boolean isCanSendSeenOnSwipe() {
        return canSendSeenOnSwipe;
    }

    /**
     * Gates the seen marking in onScreenSwitched and reloadImage.
     */
    public void setCanSendSeenOnSwipe(boolean canSendSeenOnSwipe) {
        this.canSendSeenOnSwipe = canSendSeenOnSwipe;
    }
    /**
     * Uses only activeDashboard, which onScreenSwitched sets. Nothing is marked before the first
     * screen switch.
     */
    public void markAsSeen() {
        if(activeDashboard != null) {
            JalmeVioCore.getInstance().setDashboardSeen(activeDashboard.getId());
        }

    }
}
