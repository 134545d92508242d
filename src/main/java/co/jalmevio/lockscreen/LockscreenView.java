/*
 * Shows the lock screen as a full-screen overlay view. It inflates the lock screen layout into
 * itself, hands the work to a LockscreenController, and acts as that controller's listener,
 * passing each callback on to an optional outside listener. Setup runs through initView from every
 * constructor, and again on a screen-off that follows a screen-on; it picks the dashboard to show,
 * sizes the picture area from the display and registers a wake/sleep receiver. Attaching to a
 * window sets the flags that show the view over the keyguard and registers four local receivers
 * that refresh images, members, alerts and the dashboard list. Receivers are removed on detach and
 * in onDestroy, and onDestroy also nulls the controller that most methods delegate to.
 */
package co.jalmevio.lockscreen;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import co.jalmevio.JalmeVioActivity;
import co.jalmevio.PairdConstants;
import co.jalmevio.R;
import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.core.models.Dashboard;
import co.jalmevio.core.models.DashboardMember;
import co.jalmevio.core.models.ImageInfo;
import co.jalmevio.utils.PictureDecoder;
import co.jalmevio.utils.WallpaperHelper;
import co.jalmevio.utils.ui.MaskedImageView;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Implements the controller's listener interface so it can react to controller events itself while
 * re-emitting them to whatever listener is set through setLockscreenListener.
 */
public class LockscreenView extends FrameLayout implements LockscreenController.LockscreenFragmentListener {

    /**
     * Actions of the global broadcasts handled by wakeupReceiver: WAKEUP_NOTIFICATION runs
     * wakeup(), which starts an analytics session, and SLEEP_NOTIFICATION runs sleep(), which ends
     * it.
     */
    public static final String SLEEP_NOTIFICATION = "SLEEP";
    public static final String WAKEUP_NOTIFICATION = "WAKEUP";
    private final static String TAG = "LockscreenView_Overlay";
    /**
     * Created once in initView and kept across later initView calls and detaches. It is set to
     * null only by onDestroy, and most public methods dereference it without a check.
     */
    private LockscreenController controller = null;
    /**
     * Class name of the top activity recorded when window focus is lost. It is compared with the
     * top activity when focus returns and cleared after each comparison.
     */
    private String currentTask = null;
    /**
     * Wallpaper view found in the inflated layout; its mask margin follows the lock screen scroll
     * offset.
     */
    private MaskedImageView backgroundDrawView = null;
    /**
     * Created in initView on the constructing thread and used to delay the focus check in
     * onWindowFocusChanged.
     */
    private Handler handler;
    /**
     * Starts true so the first screen-off does not rebuild the view; any screen state other than
     * off clears it, arming a rebuild on the next screen-off.
     */
    private boolean isShown = true;
    /**
     * Outside receiver of the forwarded controller callbacks. It may be null, in which case those
     * callbacks stop here.
     */
    private LockscreenController.LockscreenFragmentListener listener = null;

    /**
     * Lets informCloseRequest send its close broadcast at most once per initView call; initView
     * resets it to false.
     */
    private boolean hasRequestedJalmeVioActivityToClose = false;


    public LockscreenView(Context context) {
        // The three-argument constructor runs initView.
        this(context, null, 0);
    }

    public LockscreenView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LockscreenView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Try to get the lock screen animation to play when the view is already on the screen
     */
    public void playLockAnimOnResume() {
        controller.playLockAnimOnResume();
    }

    @Override
    @SuppressLint("NewApi")
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d(TAG,"attaching to window");
        // Hides the navigation bar. On KitKat and later, the immersive sticky flag keeps it hidden
        // after a swipe reveals it, while older releases get a single raw flag value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.setSystemUiVisibility(SYSTEM_UI_FLAG_HIDE_NAVIGATION | SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            this.setSystemUiVisibility(8);
        }

        WindowManager wm = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE));
        // The cast only holds when the view was added directly through WindowManager. The two
        // flags let the overlay appear above the keyguard and dismiss it, and updateViewLayout
        // applies them.
        WindowManager.LayoutParams par = ((WindowManager.LayoutParams)getLayoutParams());
        par.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        par.flags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        wm.updateViewLayout(this, par);

        // Wallpaper loading failures are logged and swallowed so the receivers below still get
        // registered.
        try {
            updateWallpaper();
        } catch (Exception e) {
                Log.e(TAG, "PROBLEMS on attaching to window", e);
        }

        // Local receivers registered here are removed by detachReceivers on detach, so each attach
        // and detach pair registers and unregisters them once.
        IntentFilter imageUpdate = new IntentFilter();
        imageUpdate.addAction("ADIU");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(imageUpdateReceiver,
                imageUpdate);

        IntentFilter memberUpdate = new IntentFilter();
        memberUpdate.addAction("ADUU");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(memberUpdateReceiver, memberUpdate);

        IntentFilter alertsUpdate = new IntentFilter();
        alertsUpdate.addAction("AAU");
        alertsUpdate.addAction("ANSC");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(alertsUpdateReceiver, alertsUpdate);

        IntentFilter dashboardUpdate = new IntentFilter();
        dashboardUpdate.addAction("ADL");
        dashboardUpdate.addAction("ADJ");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(dashboardCreateRemoveReceiver, dashboardUpdate);
    }

    /**
     * Pauses the controller before removing receivers; the controller itself is not dropped here,
     * so a later attach still has one.
     */
    @Override
    protected void onDetachedFromWindow() {
        Log.d(TAG, "Detaching from window");
        super.onDetachedFromWindow();
        if (controller != null) {
            controller.onPauseActivity();
        }
        detachReceivers();
    }


    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Repeats the flag setup from onAttachedToWindow whenever the window becomes visible;
        // hidden and gone states leave the parameters alone.
        if (visibility == View.VISIBLE) {
            WindowManager wm = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE));
            WindowManager.LayoutParams par = ((WindowManager.LayoutParams)getLayoutParams());
            par.flags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
            par.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
            wm.updateViewLayout(this, par);
        }

    }


    /**
     * Runs on the WAKEUP broadcast. It needs WindowManager layout params and a live controller,
     * and it does the seen check only when the controller has an active dashboard.
     */
    @SuppressLint("NewApi")
    public void wakeup() {
        Log.d(TAG, "wakeup - received broadcast");
        PairdConstants.Analytics.initializeAnalytics(getContext());
        Map<String, String> fParams = new HashMap<String, String>();
        fParams.put("previous activity","idle");
        PairdConstants.Analytics.reportEventFlurry("LL_View_Lockscreen", fParams, false, getContext());

        WindowManager wm = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE));
        WindowManager.LayoutParams par = ((WindowManager.LayoutParams)getLayoutParams());
        par.flags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        par.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;

        // Unlike onAttachedToWindow, a failure to update the window here is logged rather than
        // thrown, so the seen check below still runs.
        try {
            wm.updateViewLayout(this, par);
        } catch (Exception e) {
            Log.e(TAG, "UNABLE TO UPDATE WINDOW",e);
        }

        // The controller's copy of the active dashboard is swapped for the entry with the same id
        // in the core's current list, so the member lookup uses that entry's seen times. When no
        // id matches, the old copy is kept.
        List<Dashboard> dashList = JalmeVioCore.getInstance().getActiveDashboards ();
        Dashboard current = controller.getActiveDashboard();
        if(current!=null) {
            ImageInfo currentImageInfo = JalmeVioCore.getInstance().getDashboardImageInfo(current.getId());
            for(Dashboard d1 : dashList) {
                if(current.getId().equals(d1.getId())) {
                    current = d1;
                }
            }
            DashboardMember dm = current.getMember(JalmeVioCore.getInstance().getCurrentUser().getEmail());
            // Marks the picture seen only when the user is a member and their seen time is older
            // than the image's last change. For example, seen 1000 with lastModified 1500 triggers
            // it, while seen 1500 does not.
            if (dm != null && dm.getSeen() < currentImageInfo.lastModified) {
                Log.d(TAG, "mark as seen");
                markAsSeen();
            }
        }
    }


    public void sleep() {
        Log.d(TAG, "sleep - received broadcast");
        // Ends the analytics session that wakeup() started.
        PairdConstants.Analytics.deinitializeAnalytics(getContext());
    }


    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        // With isShown false, a screen-off reruns initView so the lock screen state is rebuilt
        // while the screen is dark; any other state just clears isShown.
        if (!isShown && screenState == View.SCREEN_STATE_OFF) {
            initView(getContext());
        } else if (screenState != View.SCREEN_STATE_OFF) {
            isShown = false;
        }
    }

    @SuppressLint("NewApi")
    private void initView(Context context) {
        // Only a missing background is replaced, so a background set through XML attributes
        // survives.
        if(getBackground() == null) {
            setBackgroundColor(Color.TRANSPARENT);
        }
        // Inflation and controller creation happen only on the first call. Later calls from
        // onScreenStateChanged reuse the same controller and layout and only refresh their state.
        if(controller == null) {
            View rootView = View.inflate(context, R.layout.lockscreen_fragment, this);
            controller = new LockscreenController(getContext(), rootView);
            controller.onCreate();
        }

        if(handler == null) {
            handler = new Handler();
        }
        // Allows informCloseRequest to send one more close broadcast after this setup.
        hasRequestedJalmeVioActivityToClose=false;

        backgroundDrawView = (MaskedImageView) findViewById(R.id.wallpaper);
        // Each run pushes the core's current dashboard list into the controller before resuming
        // it, so a rerun picks up joins and leaves that happened in the meantime.
        controller.onActiveDashboardsChanged(JalmeVioCore.getInstance().getActiveDashboards());
        controller.onHiddenChanged(false);
        setupImageLayoutForFragments();
        controller.onResumeActivity();
        controller.onLockStarted();

        IntentFilter filter = new IntentFilter();
        filter.addAction(WAKEUP_NOTIFICATION);
        filter.addAction(SLEEP_NOTIFICATION);
        // Registered on every initView run, including reruns; detachReceivers unregisters it.
        context.registerReceiver(wakeupReceiver, filter);

        setCanSendSeenOnSwipe(true);

        // Chooses, among dashboards whose image the user has not seen, the one with the oldest
        // change time. The start value is the current time, so only images changed before now
        // qualify. Example: unseen A at 100 and then B at 50 selects A first, then B because 50 <
        // 100; ties keep the earlier entry.
        List<Dashboard> dashList = JalmeVioCore.getInstance().getActiveDashboards ();
        String shouldNavigateTo = null;
        long shouldNavigateToModifiedTime = System.currentTimeMillis();
        for(Dashboard d : dashList) {
            DashboardMember dm = d.getMember(JalmeVioCore.getInstance().getCurrentUser().getEmail());
            ImageInfo imageInfo = JalmeVioCore.getInstance().getDashboardImageInfo(d.getId());
            if (dm!=null && dm.getSeen() < imageInfo.lastModified && shouldNavigateToModifiedTime>imageInfo.lastModified) {
                shouldNavigateTo = d.getId();
                shouldNavigateToModifiedTime = imageInfo.lastModified;
            }
        }

        // With no unseen image, falls back to the last viewed dashboard id stored in preferences,
        // or to the default given here when nothing was stored.
        if (shouldNavigateTo==null) {
            shouldNavigateTo= PairdConstants.getPreferences(getContext()).getString("jalmevioLastViewedDashboard",
                    "");
            Log.d("KW","navigating to last viewed dashboard: " + shouldNavigateTo);

        } else {
            Log.d("KW", "Desired dashboard to navigate to: " + shouldNavigateTo);
        }

        scrollToDashboard(shouldNavigateTo, false);
        // Marks the shown picture seen right away only when the screen is already on; otherwise
        // the seen check is left to wakeup().
        PowerManager pm = (PowerManager)getContext().getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = pm.isScreenOn();
        if (isScreenOn) {
            markAsSeen();
        }

        // Alerts are refreshed from the core's live login, network and connection state.
        boolean isBadConnection = JalmeVioCore.getInstance().isBadConnection();
        updateAlerts(JalmeVioCore.getInstance().isLoggedIn(),
                JalmeVioCore.getInstance().isConnectedToInternet(), isBadConnection);
        // Registers this view as the controller's listener so controller callbacks reach the
        // forwarding methods at the end of the class.
        controller.setLockscreenListener(this);
    }


    /**
     * Tears down the controller and drops it. Afterwards, only updateAlerts and
     * onConfigurationChanged check for a missing controller; the other delegating methods expect
     * one.
     */
    public void onDestroy() {
        controller.onDestroy();
        controller = null;
        detachReceivers();
    }

    /**
     * Called from both onDetachedFromWindow and onDestroy, so a receiver may be removed more than
     * once; the safe wrappers absorb any resulting exception.
     */
    private void detachReceivers() {
        safeRemoveReceiver(wakeupReceiver);
        safeRemoveLocalReceiver(imageUpdateReceiver);
        safeRemoveLocalReceiver(memberUpdateReceiver);
        safeRemoveLocalReceiver(alertsUpdateReceiver);
        safeRemoveLocalReceiver(dashboardCreateRemoveReceiver);
    }

    /**
     * Wraps each local unregistration so a failure never stops the remaining receivers from being
     * removed.
     */
    private void safeRemoveLocalReceiver(BroadcastReceiver receiver) {
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        } catch (Exception e) {
            /* ignore exception */
        }
    }

    /**
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver that isn't
     * registered; that and any other exception are ignored.
     */
    private void safeRemoveReceiver(BroadcastReceiver receiver) {
        try {
            getContext().unregisterReceiver(receiver);
        } catch (Exception e) {
            /* ignore exception */
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onWindowSystemUiVisibilityChanged(int visible) {
        Log.d(TAG, "window ui visibility  changed to " + visible);
        super.onWindowSystemUiVisibilityChanged(visible);
    }


    @Override
    protected void onVisibilityChanged(View changedView, int visibility)
    {
        Log.e(TAG, "visibility  changed to " + visibility);
        super.onVisibilityChanged(changedView, visibility);
    }


    public boolean onBackPressed() {
        return controller.onBackPressed();
    }

    /**
     * Like the other one-line delegates here, this passes straight to the controller and so needs
     * a live controller, i.e. a call after initView and before onDestroy.
     */
    public void scrollToScreen(int newPage, boolean animate) {
        controller.scrollToScreen(newPage, animate);
    }

    public boolean scrollToDashboard(String dashboardId, boolean animate) {
        return controller.scrollToDashboard(dashboardId, animate);
    }

    public void setLockscreenMode(LockscreenController.LockscreenMode mode) {
        controller.setLockscreenMode(mode);
    }

    public LockscreenController.LockscreenMode getLockscreenMode() {
        return controller.getLockscreenMode();
    }

    public Dashboard getActiveDashboard() {
        return controller.getActiveDashboard();
    }

    public String getActiveDashboardId() {
        return controller.getActiveDashboardId();
    }

    public int getCurrentPage() {
        return controller.getCurrentPage();
    }

    public void onActiveDashboardsChanged(Collection<Dashboard> activeDashboards) {
        controller.onActiveDashboardsChanged(activeDashboards);
    }

    public void onDashboardMembersUpdated(Dashboard newDashboard) {
        controller.onDashboardMembersUpdated(newDashboard);
    }



    /**
     * The controller takes the lock and draw sizes separately; setupImageLayoutForFragments passes
     * the same width and height for both.
     */
    public void setPictureParams(int lockWidth, int lockHeight,
                                 int drawWidth, int drawHeight,
                                 int pictureLockscreenYOffset, int pictureGalleryYOffset) {
        controller.setPictureParams(lockWidth, lockHeight,
                 drawWidth, drawHeight,
                 pictureLockscreenYOffset, pictureGalleryYOffset);
    }

    public void resetVisualState() {
        controller.resetVisualState();
    }

    public void setAnimateIntro(boolean animateIntro) {
       controller.setAnimateIntro(animateIntro,false);
    }

    public void animateIntroFromRight(String dashboardId) {
        controller.animateIntroFromRight(dashboardId);
    }

    public void animateIntroFromLeft(String dashboardId) {
        controller.animateIntroFromLeft(dashboardId);
    }

    public void reloadImage(String dashboardId) {
        controller.reloadImage(dashboardId);
    }


    public void reloadAllImages() {
        controller.reloadAllImages();
    }

    public void setPreviewImage(String dashboardId, Bitmap previewImage) {
        controller.setPreviewImage(dashboardId, previewImage);
    }

    /**
     * This delegate checks for a controller, so alert broadcasts arriving after onDestroy are
     * dropped.
     */
    public void updateAlerts(boolean isPlusUserConnected, boolean isNetworkConnected, boolean isBadConnection) {
        if (controller!=null) {
            controller.updateAlerts(isPlusUserConnected, isNetworkConnected, isBadConnection);
        }
    }

    public void setLockscreenListener(LockscreenController.LockscreenFragmentListener listener) {
        this.listener = listener;
    }

    public void enterOOBEMode() {

    }

    public void onFinishedOOBE() {

    }

    public void playLockAnimation() {
        controller.playLockAnimation();
    }

    public void exitOOBEMode() {

    }

    public void setInteractionEnabled(boolean interactionEnabled) {
        controller.setInteractionEnabled(interactionEnabled);
    }

    public void exitLockscreen() {
        controller.exitLockscreen();
    }


    public void prepareOOBEIfNeeded(ViewGroup fragmentRootLayout) {

    }

    /**
     * Sizes the lock screen picture area from the full display size. The container takes the
     * window width less both side margins, and the height left after the bottom icon band and the
     * draw header minimum.
     */
    private void setupImageLayoutForFragments() {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point windowSize = new Point();
            display.getSize(windowSize);
            int windowWidth = windowSize.x;
            int windowHeight = windowSize.y;


            int lockTopMinSize = getStatusBarHeight();
            int drawTopMinSize = getResources().getDimensionPixelSize(R.dimen.draw_header_min_size);
            int marginSides = getResources().getDimensionPixelSize(R.dimen.picture_padding_sides);
            int minBottomIconsHeight = getResources().getDimensionPixelSize(R.dimen.picture_expand_min_padding);
            int drawTopBarHeight;
            int lockTopBarHeight;
            int drawContainerHeight;

            // Example with a 1080 by 1920 window, 32 px margins, a 100 px header minimum and a 200
            // px icon band: width 1080 - 64 = 1016 and maximum height 1920 - 200 - 100 = 1620.
            int containerWidth = windowWidth - marginSides * 2;
            int containerMaxHeight = windowHeight-minBottomIconsHeight-drawTopMinSize;

            // Fits a 1024 by 1284 picture into that box, letterboxed, to learn how tall the
            // expanded picture will be.
            Point expandedPictureSize = PictureDecoder.getSize(1024, 1284,
                    containerWidth, containerMaxHeight, PictureDecoder.FitMode.FitLetterbox);
            // When the fitted picture is shorter than the maximum, the spare height sets the draw
            // header: half of it when the spare is under 1.5 icon bands, otherwise a third. With
            // the figures above and a fitted height of 1274, the spare is 646, at least 300, so
            // the header is 215.
            if (expandedPictureSize.y < containerMaxHeight ) {
                int leftOverHeight = windowHeight - expandedPictureSize.y;
                if (leftOverHeight<minBottomIconsHeight*1.5) {
                    drawTopBarHeight = leftOverHeight / 2;
                    // The lock header is the same in every branch: status bar height plus one side
                    // margin.
                    lockTopBarHeight = lockTopMinSize + marginSides;
                    drawContainerHeight = expandedPictureSize.y;
                } else {
                    lockTopBarHeight = lockTopMinSize + marginSides;
                    drawTopBarHeight = (int) (leftOverHeight * 0.333333f);
                    drawContainerHeight = expandedPictureSize.y;
                }
            } else {
                // A picture that fills the maximum leaves exactly the icon band plus the header
                // minimum, 300 in the example, and the header takes 45 percent of it, 135.
                int leftOverHeight = windowHeight - containerMaxHeight;
                drawTopBarHeight = (int)(leftOverHeight*0.45f);
                drawContainerHeight = containerMaxHeight;
                lockTopBarHeight = lockTopMinSize + marginSides;
            }


            View lockTopBar = findViewById(R.id.lockTopSpacer);

            // The spacer and the container are each resized only when found in the layout.
            if (lockTopBar != null) {


                ViewGroup.LayoutParams lp = lockTopBar.getLayoutParams();
                lp.height = lockTopBarHeight;
                lockTopBar.setLayoutParams(lp);
                lockTopBar.requestLayout();
            }

            View lockPictureContainer =findViewById(R.id.lockscreenClickDetector);
            if (lockPictureContainer != null) {

                ViewGroup.LayoutParams lp = lockPictureContainer.getLayoutParams();

                lp.height = drawContainerHeight;

                lockPictureContainer.setLayoutParams(lp);
                lockPictureContainer.requestLayout();


            }

            // Both sizes passed here use the maximum container height rather than the fitted one,
            // while the two offsets carry the header heights computed above.
            setPictureParams(windowWidth, containerMaxHeight, windowWidth, containerMaxHeight,
                    lockTopBarHeight, drawTopBarHeight);
    }


    /**
     * getIdentifier returns 0 when the platform has no such dimen, so the height then falls back
     * to 0.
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
     * Needs backgroundDrawView, which initView sets from the constructor; onAttachedToWindow
     * catches any exception thrown here.
     */
    private void updateWallpaper() {

        final Drawable wallpaper = WallpaperHelper.loadCurrentWallpaper(getContext());
        backgroundDrawView.setImageDrawable(wallpaper);
        
    }

    public void playIntroAnimation() {
        controller.playIntroAnimation(true);
    }

    public void playOutroAnimationAndFinish() {
        controller.playOutroAnimationAndFinish(false);
    }

    public boolean isCanSendSeenOnSwipe() {
        return controller.isCanSendSeenOnSwipe();
    }

    public void setCanSendSeenOnSwipe(boolean canSendSeenOnSwipe) {
        controller.setCanSendSeenOnSwipe(canSendSeenOnSwipe);
    }

    public void markAsSeen() {
        controller.markAsSeen();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and home are only logged; the result comes from the FrameLayout default.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Code when back/home pressed
            Log.d("Test","Back button pressed!");
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
            // Code when back/home pressed
            Log.d("Test","Home button pressed!");
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Code when back/home pressed
            Log.d("Test","Back button pressed!");
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
            // Code when back/home pressed
            Log.d("Test","Home button pressed!");
        }
        return super.onKeyUp(keyCode, event);

    }

    /**
     * Handles the global wake and sleep actions registered in initView; intents with any other
     * action do nothing.
     */
    private BroadcastReceiver wakeupReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().compareTo(LockscreenView.WAKEUP_NOTIFICATION) == 0)
            {
                wakeup();
            } else if (intent.getAction().compareTo(LockscreenView.SLEEP_NOTIFICATION) == 0)
            {
                sleep();
            }
        }
    };

    /**
     * Reacts to a dashboard image update: it refreshes alerts, reloads that dashboard's image,
     * animates to it, and passes the core's copy of the dashboard to the controller when one
     * exists.
     */
    private final BroadcastReceiver imageUpdateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ("ADIU".equals(intent.getAction()))
            {
                Log.d(TAG, "received notification that a dashboard image has been updated");
                // The bad-connection flag is passed as false here instead of being read from the
                // core, as the other alert refreshes do.
                updateAlerts(JalmeVioCore.getInstance().isLoggedIn(),
                        JalmeVioCore.getInstance().isConnectedToInternet(), false);
                reloadImage(intent.getStringExtra("dashboardId"));
                scrollToDashboard(intent.getStringExtra("dashboardId"),true);
                Dashboard d = JalmeVioCore.getInstance().getDashboard(intent.getStringExtra("dashboardId"));
                if (d!=null) {
                    onDashboardMembersUpdated(d);
                }
            }
        }
    };

    private final BroadcastReceiver memberUpdateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ("ADUU".equals(intent.getAction()))
            {
                Log.d(TAG, "received notification that dashboard members have been updated");
                // Passes the core's current copy of the dashboard named in the intent to the
                // controller.
                onDashboardMembersUpdated(JalmeVioCore.getInstance().getDashboard(intent.getStringExtra("dashboardId")));
            }
        }
    };

    private final BroadcastReceiver alertsUpdateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both actions lead to the same refresh from the core's login, network and connection
            // state.
            if ("AAU".equals(intent.getAction()) ||
                    "ANSC".equals(intent.getAction()))
            {
                Log.d(TAG, "received notification that the alerts have been updated");

                boolean isBadConnection = JalmeVioCore.getInstance().isBadConnection();
                updateAlerts(JalmeVioCore.getInstance().isLoggedIn(),
                        JalmeVioCore.getInstance().isConnectedToInternet(), isBadConnection);
            }
        }
    };


    private final BroadcastReceiver dashboardCreateRemoveReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both joins and leaves end in rebuilding the controller's dashboard list.
            if ("ADL".equals(intent.getAction()))
            {
                Log.d(TAG, "received notification that we left a dashboard");
                onDashboardLeft(intent.getStringExtra("dashboardId"));
            } else if ("ADJ".equals(intent.getAction()))
            {
                Log.d(TAG, "received notification that we joined a dashboard");
                onDashboardJoined(intent.getStringExtra("dashboardId"));
            }
        }
    };


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout is recomputed only on a change to portrait and only while a controller
        // exists.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && controller != null)
        {
            setupImageLayoutForFragments();
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {


        Log.d(TAG,"FOCUS CGANGED");
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    protected void onDisplayHint(int hint) {
        Log.d(TAG,"onDisplayHint");
        super.onDisplayHint(hint);
    }

    @Override
    public void onStartTemporaryDetach() {
        Log.d(TAG,"onStartTemporaryDetach");
        super.onStartTemporaryDetach();
    }

    /**
     * Watches for a switch to another app while the lock screen is up. The top activity is read
     * when focus is lost and again when it returns, and a DISMISSOVER local broadcast goes out if
     * it changed.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        ActivityManager mActivityManager;
        mActivityManager = (ActivityManager) this.getContext()
                .getSystemService(Context.ACTIVITY_SERVICE);

        String currentRunning = "";
        // The running task list is read only before Lollipop. On later releases the name keeps its
        // initial value on both focus loss and gain, so the comparison below always matches and
        // nothing is sent.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            List<ActivityManager.RunningTaskInfo> runningTasks = mActivityManager
                    .getRunningTasks(1);
            if (runningTasks.size() > 0) {
                ActivityManager.RunningTaskInfo topTask = runningTasks.get(0);
                currentRunning = topTask.topActivity.getClassName();
            }
        }


        final String currentRunningFinal = currentRunning;
        Log.d(TAG,"onWindowFocusChanged : " + currentRunningFinal + " has focus?" + hasWindowFocus);

        // Losing focus only records the task; the comparison runs after focus returns.
        if(hasWindowFocus == false) {
            currentTask = currentRunning;
        } else {
            // Runs 200 ms later on the handler made in initView, reading currentTask as it stands
            // at that time.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    Log.d("MN", "CURRENT: " + currentRunningFinal + " started with:" + currentTask);

                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    ResolveInfo res = getContext().getPackageManager().resolveActivity(intent, 0);

                   String launcherName = res.activityInfo.name;

                    // No broadcast is sent when no task was recorded, or when the top activity is
                    // unchanged, is the home launcher, or is one the app marks as ignorable.
                    // currentTask is cleared in both outcomes, so each focus loss is compared
                    // once.
                    if(currentTask == null || currentTask.equals(currentRunningFinal)
                            || currentRunningFinal.equals(launcherName)
                            || PairdConstants.isAnIgnorableComponent(currentRunningFinal)) {

                        currentTask = null;
                        return;
                    } else {
                        currentTask = null;
                        Intent i = new Intent();
                        i.setAction("DISMISSOVER");
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);

                    }
                }
            }, 200);
        }
    }


    /**
     * Clamps the current page into the list range before reading an id; for example, page 4 with 3
     * dashboards gives index 2, and a negative page gives 0. The list is then rebuilt.
     */
    private void onDashboardJoined(String dashboardId)
    {
        List<Dashboard> activeDashboards = controller.getActiveDashboards();
        String curDashboardId = null;

        if (!activeDashboards.isEmpty())
        {
            int curPageInt = Math.max(0, Math.min(getCurrentPage(), activeDashboards.size() - 1));
            curDashboardId = activeDashboards.get(curPageInt).getId();
        }

        Dashboard activeDashboard = findActiveDashboard(dashboardId);
        if (activeDashboard == null)
        {
        }

        // update
        recreateActiveDashboards();
    }

    private void onDashboardLeft(String dashboardId)
    {

        List<Dashboard> activeDashboards = controller.getActiveDashboards();

        int curDashboard = -1;
        int numDashboards = activeDashboards.size();
        for (int i = 0; i < activeDashboards.size(); i++)
        {
            if (activeDashboards.get(i).getId().equals(dashboardId))
            {
                curDashboard = i;
                break;
            }
        }


        recreateActiveDashboards();
    }

    /**
     * Linear search by id over the controller's list. It returns null when the list is null or
     * nothing matches, and calls equals on each dashboard's id, so those ids must be non-null.
     */
    private Dashboard findActiveDashboard(String dashboardId)
    {

        List<Dashboard> activeDashboards = controller.getActiveDashboards();

        if (activeDashboards != null)
        {

            for (Dashboard dashboard : activeDashboards)
            {
                if (dashboard.getId().equals(dashboardId))
                {
                    return dashboard;
                }
            }
        }

        return null;
    }

    /**
     * Feeds the controller's own list back to it, replacing an empty list with a single
     * placeholder dashboard whose id is default, so the controller is never handed zero
     * dashboards.
     */
    private void recreateActiveDashboards()
    {
        List<Dashboard> activeDashboards = controller.getActiveDashboards();
        if (activeDashboards.size() == 0)
        {
                activeDashboards = new LinkedList<Dashboard>();
                activeDashboards.add(new Dashboard("default"));

        }
        onActiveDashboardsChanged(activeDashboards);
    }

    /**
     * Reads the secure setting that lists enabled notification listeners and returns true when the
     * app's package name appears anywhere in that string; a missing setting gives false.
     */
    private boolean checkNotificationSetting() {
        String notificationListenerString = Settings.Secure.getString(getContext().getContentResolver(),
                "enabled_notification_listeners");
        // check to see if the enabledNotificationListeners String contains our
        // package name
        String packageName = getContext().getPackageName();
        return (notificationListenerString != null && notificationListenerString.contains(packageName));
    }

    @Override
    protected void onDraw(Canvas c) {
        // Every draw schedules the close check 10 ms later; the flag in informCloseRequest lets
        // only the first run since the last initView send anything.
        postDelayed(informCloseRequest, 10);
        super.onDraw(c);
    }

    private Runnable informCloseRequest = new Runnable() {
        @Override
        public void run() {
            // Sends the app's close intent as a local broadcast once, then sets the flag so later
            // posts do nothing.
            if (!hasRequestedJalmeVioActivityToClose) {
                hasRequestedJalmeVioActivityToClose = true;
                LocalBroadcastManager.getInstance(getContext())
                        .sendBroadcast(JalmeVioActivity.getJalmeVioCloseIntent());
            }
        }
    };

    /**
     * Ends the analytics session and clears the system UI flags set on attach, bringing the
     * navigation bar back, before the outside listener hears of the unlock.
     */
    @Override
    public void onLockscreenUnlocked() {
        PairdConstants.Analytics.reportEventFlurry("LL_Unlock", null, false, getContext());
        PairdConstants.Analytics.deinitializeAnalytics(getContext());
        setSystemUiVisibility(0);
        
        if (listener!=null) {
            listener.onLockscreenUnlocked();
        }
    }

    @Override
    public void onLockscreenScrolled(int scrollY) {
        if (listener!=null) {
            listener.onLockscreenScrolled(scrollY);
        }
        // The wallpaper mask follows the scroll offset even when no outside listener is set.
        backgroundDrawView.setMaskedMargin(scrollY);
    }

    @Override
    public void onLockscreenPictureClicked(String dashboardId) {
        // Reports the tap to analytics before forwarding it.
        PairdConstants.Analytics.reportEventFlurry("LL_Tap_Icon", null, false, getContext());
        if (listener!=null) {
            listener.onLockscreenPictureClicked(dashboardId);
        }
    }

    /**
     * This callback and each one below it only pass through to the outside listener, and only when
     * one is set.
     */
    @Override
    public void onLockscreenOutroAnimationFinished() {
        if (listener!=null) {
            listener.onLockscreenOutroAnimationFinished();
        }
    }

    @Override
    public void onLockscreenExitAnimationFinished() {
        if (listener!=null) {
            listener.onLockscreenExitAnimationFinished();
        }
    }

    @Override
    public void onLockscreenIntroAnimationFinished() {
        if (listener!=null) {
            listener.onLockscreenIntroAnimationFinished();
        }
    }

    @Override
    public void onLockscreenOOBEFinished() {
        if (listener!=null) {
            listener.onLockscreenOOBEFinished();
        }
    }

    @Override
    public void onLockscreenShareRequested() {
        if (listener!=null) {
            listener.onLockscreenShareRequested();
        }
    }


    @Override
    public void onLockscreenChangedDashboard(String dashboardId) {
        if (listener!=null) {
            listener.onLockscreenChangedDashboard(dashboardId);
        }
    }

    @Override
    public void onLockscreenCloseRequested() {
        if (listener!=null) {
            listener.onLockscreenCloseRequested();
        }
    }

    @Override
    public void onLockscreenOutOfMemoryError() {
        if (listener!=null) {
            listener.onLockscreenOutOfMemoryError();
        }
    }

}
