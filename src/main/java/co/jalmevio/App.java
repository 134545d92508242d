/*
 * Sets up the application process once at start: attachBaseContext installs MultiDex, then
 * onCreate starts the Fabric kits and runs init. init first migrates the stored version and
 * dashboard prefs. It then initializes the core singletons, starts the keyguard, wakeup, report
 * and phonebook services, registers a call-state listener and binds the in-app billing service.
 * The prefs file "pairdPrefs" is the state these steps share: init clears the restart-after-call
 * flag, and the listener reads that flag when a call goes idle so it can restart KeyguardService.
 */
package co.jalmevio;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.multidex.MultiDex;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.core.JalmeVioInvitesCache;
import co.jalmevio.core.auth.TokenManager;
import co.jalmevio.core.models.database.DAO;
import co.jalmevio.core.network.JalmeVioUserDashboardManager;
import co.jalmevio.core.service.PhonebookObserverService;
import co.jalmevio.core.service.ReportService;
import co.jalmevio.core.service.UpdateNotificationService;
import co.jalmevio.core.service.WakeupService;
import co.jalmevio.drawing.engine.UndoStackHelper;
import co.jalmevio.drawing.stickers.StickerManager;
import co.jalmevio.lockscreen.KeyguardService;
import co.jalmevio.utils.PhoneNumberHelper;
import co.jalmevio.utils.PictureStorage;
import co.jalmevio.utils.VersionManager;

import com.android.vending.billing.IInAppBillingService;
import com.crashlytics.android.Crashlytics;
import com.digits.sdk.android.Digits;
import com.ixlatia.facebook.FacebookManager;
import com.ixlatia.twitter.TwitterManager;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * One instance lives for the whole process, so its fields keep the call-state listener and the
 * billing binder for that lifetime.
 */
public class App extends Application {
    /**
     * setupFristTimeRun saves this pair to prefs as the current version; any stored pair other
     * than 1.6 sets the changelog flags.
     */
    public static final int MINOR_VERSION = 6;
    public static final int MAJOR_VERSION = 1;
    public static final String TAG = "BBOX";
    private static final String TWITTER_KEY = "YOUR_TWITTER_KEY";
    private static final String TWITTER_SECRET = "YOUR_TWITTER_SECRET";
    /**
     * Held in a field so the listener that init registers stays referenced for as long as the
     * application lives.
     */
    PhoneStateListener listener;
    TelephonyManager telephonyManager;

    @Override
    public void onCreate() {
        super.onCreate();

        // The themed builder is only built inside the Fabric.with call below.
        Digits.Builder digitsBuilder =
                new Digits.Builder().withTheme(R.style.CustomDigitsTheme);

        TwitterAuthConfig authConfig = new TwitterAuthConfig(TWITTER_KEY, TWITTER_SECRET);
        // Runs before init, so the Crashlytics, Twitter and Digits kits are set up ahead of
        // everything init starts.
        Fabric.with(this, new Crashlytics(), new TwitterCore(authConfig), digitsBuilder.build());

        init();
    }

    @SuppressLint("NewApi")
    private void init() {
        // Runs first so the version and dashboard prefs are migrated before any later step or
        // service reads them.
        setupFristTimeRun();

        // get rid of garbage
        UndoStackHelper.clearUndoCacheDir(this.getApplicationContext());
        DAO.init(this.getApplicationContext());
        PictureStorage.init(this.getApplicationContext());
        KeyguardManager km = (KeyguardManager)getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        // secure and restricted are only logged; no branch below depends on them.
        boolean secure = KeyguardService.checkSecureLockscreen(getApplicationContext());
        boolean restricted = km.inKeyguardRestrictedInputMode();
        Log.d(TAG, "init APP - secure:" + secure+" restricted:"+restricted);

        SharedPreferences settings = getSharedPreferences("pairdPrefs", 0);

        boolean lockscreenIsActive = settings.getBoolean("jalmevioLockScreenActive", true);
        boolean safeModeIsActive = settings.getBoolean("lokloksafemode", false);

        // With the defaults (lockscreen on, safe mode off), a fresh install takes this branch and
        // asks KeyguardService only to stop the system keyguard.
        if (lockscreenIsActive && !safeModeIsActive) {
            Log.d(TAG, "try to dismiss keyguard");
            Intent deactivateKeyguard = new Intent(this.getApplicationContext(), KeyguardService.class);
            deactivateKeyguard.putExtra("IGNORE", false);
            deactivateKeyguard.putExtra("JUSTSTOPKEYGUARD", true);
            startService(deactivateKeyguard);
        }

        // Cleared on every app start, so a restart request left over from an earlier process does
        // not fire on the first idle call state.
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("jalmevioRestartAfterCall", false);
        editor.apply();

        JalmeVioInvitesCache.init();
        VersionManager.INSTANCE.init(this.getApplicationContext());

        TokenManager.INSTANCE.init(getApplicationContext());

        JalmeVioUserDashboardManager.init(getApplicationContext());

        JalmeVioCore.init(this.getApplicationContext());

        StickerManager.setup(this.getApplicationContext());

        Intent iLock = new Intent(getBaseContext(), WakeupService.class);
        getBaseContext().startService(iLock);

        // create base path
        final File file = new File(PairdConstants.BASE_PATH);
        if (!file.exists()) {
            file.mkdirs();
        }

        // inits Facebook sdk
        String facebookAppId = "YOUR_FACEBOOK_APP_ID";
        // facebookAppId keeps its default only when the package lookup throws; otherwise it takes
        // the meta-data value, which is null if that key is absent.
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            facebookAppId = aBundle.getString("com.facebook.sdk.ApplicationId");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
        String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

        FacebookManager.init(facebookAppId, Arrays.asList("public_profile,user_friends"));
        TwitterManager.init(this.getApplicationContext(), TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET);

        PhoneNumberHelper.getRegionCodes();

        Intent reportService = new Intent(getApplicationContext(), ReportService.class);
        getBaseContext().startService(reportService);

        Intent observerService = new Intent(getApplicationContext(), PhonebookObserverService.class);
        getBaseContext().startService(observerService);

        this.telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        this.listener = new PhoneStateListener() {
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    // The flag is cleared before KeyguardService is started, so one request causes
                    // one restart even if idle is reported again.
                    case TelephonyManager.CALL_STATE_IDLE:
                        //call ended. Let's restart
                        SharedPreferences settings = App.this.getSharedPreferences("pairdPrefs", 0);

                        boolean shouldRestart = settings.getBoolean("jalmevioRestartAfterCall", false);
                        if (shouldRestart) {
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("jalmevioRestartAfterCall", false);
                            editor.apply();

                            Intent restartKeyguard = new Intent(App.this.getApplicationContext(), KeyguardService.class);
                            restartKeyguard.setAction("Call Idle - restarting");
                            restartKeyguard.putExtra("IGNORE", false);
                            App.this.startService(restartKeyguard);
                        }
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        //incoming call, dismissing overlay
                        Intent dismissKeyguard = new Intent();
                        dismissKeyguard.setAction("DISMISSOVER");

                        LocalBroadcastManager.getInstance(App.this.getApplicationContext()).sendBroadcast(dismissKeyguard);
                        break;
                }
            }
        };

        this.telephonyManager.listen(this.listener, PhoneStateListener.LISTEN_CALL_STATE);

        // The explicit package limits the bind to com.android.vending. The binder arrives
        // asynchronously through mServiceConn, so mService is null until onServiceConnected runs.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, BIND_AUTO_CREATE);
    }

    /***
     * Used to initialize stuff that should happen on first run
     */
    private void setupFristTimeRun() {
        // The version pair is read from the same prefs file that init and the call listener use.
        SharedPreferences prefs = getSharedPreferences("pairdPrefs", 0);
        SharedPreferences.Editor editor = prefs.edit();

        // -1 marks a key that was never written, as on a fresh install.
        int majorVersion = prefs.getInt("majorVersion", -1);
        int minorVersion = prefs.getInt("minorVersion", -1);

        // a 1.x install without a stored minor version is treated as 1.1
        if (majorVersion == 1 && minorVersion == -1) {
            minorVersion = 1;
        }

        // update dashboard ids
        if (majorVersion != 1) {
            try {
                // If the key already holds a set, getString throws ClassCastException before
                // remove runs, which leaves the set untouched.
                final String currentDashboardId = prefs.getString("jalmevioCurrentDashboard", null);
                editor.remove("jalmevioCurrentDashboard");
                Set<String> dashboardIDs = new HashSet<>();

                if (currentDashboardId != null) {
                    dashboardIDs.add(currentDashboardId);
                }

                editor.putStringSet("jalmevioCurrentDashboard", dashboardIDs);
            } catch (ClassCastException ignored) {
                // the pref already holds a set, nothing to convert
            }
        }

        // && binds tighter than ||. Traces: a fresh install (-1.-1) gives false; a stored 1.1, or
        // 1.x with no minor, gives true; a stored 1.6 gives false; a stored 2.3 gives true through
        // the major test.
        if (minorVersion != 6 && minorVersion > 0 || majorVersion != 1 && majorVersion > 0) {
            Log.d(TAG, "RESETTING DRAW SHOW CHANGELOG " + majorVersion + "." + minorVersion + " --> 1.6");

            editor.putBoolean("jalmevioFirstLaunchAfterUpdate", true);
            editor.putBoolean("jalmevioDrawShowChangelog", true);
            UpdateNotificationService.scheduleUpdateNotificationService(getApplicationContext());
        }

        // Always stamps 1.6, so the update branch above fires once per upgrade and not on later
        // launches.
        editor.putInt("majorVersion", MAJOR_VERSION);
        editor.putInt("minorVersion", MINOR_VERSION);
        editor.apply();
    }

    /**
     * Created as a field initializer, so it already exists when init passes it to bindService.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect mService is null again, so any user of it must check for null.
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };
    IInAppBillingService mService;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so classes in secondary dex files can be loaded by everything
        // onCreate touches.
        MultiDex.install(this);
    }

}
