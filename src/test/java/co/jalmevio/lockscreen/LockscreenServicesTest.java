/*
 * Drives the lockscreen's services by hand, the way the system would. Robolectric only records
 * startService calls, so nextStarted() pulls the recorded intent for a given service class. run()
 * builds that service from the intent, calls onStartCommand, and keeps its controller in running
 * so it is destroyed after the test. Each test begins with the lockscreen marked active and
 * WakeupService started. Screen and call-state changes then arrive as broadcasts or shadow
 * telephony updates. The tests check preferences, overlay windows, started activities and stopped
 * services.
 */
package co.jalmevio.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import co.jalmevio.DeviceWallpaperShadow;
import co.jalmevio.JalmeVioActivity;
import co.jalmevio.core.service.WakeupService;

/**
 * The lockscreen that replaces the keyguard, run as Android runs it: App starts WakeupService, the
 * screen broadcasts reach it, and each service another one starts is run from the intent it sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceWallpaperShadow.class)
public class LockscreenServicesTest {

    private Application app;
    private SharedPreferences prefs;
    private final List<ServiceController<?>> running = new ArrayList<ServiceController<?>>();
    /**
     * The LockscreenService controller whose window manager overlayViews() counts; only the first
     * test sets it.
     */
    private ServiceController<LockscreenService> overlay;

    @Before
    public void startTheAppsWakeupService() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE);
        // Without this flag, a screen-off only restores the system keyguard, as the last test
        // checks.
        prefs.edit().putBoolean("jalmevioLockScreenActive", true).commit();
        // Fails with an AssertionError if the app has not recorded a start of WakeupService by
        // this point.
        runNext(WakeupService.class);
    }

    @After
    public void stopServices() {
        // Destroys every service run() started so none stays alive into the next test. The looper
        // is then idled to run what their destruction posted.
        for (ServiceController<?> service : running) {
            service.destroy();
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void screenOffShowsTheOverlayACallDismissesItAndItComesBackAfterTheCall() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.getBoolean("isLockScreenOn", false));
        runNext(KeyguardService.class);
        // LockscreenService's intent is looked up only after KeyguardService has run. The overlay
        // must then show one window, one receiver for the wake-up notification intent and a
        // foreground notification.
        overlay = runNext(LockscreenService.class);
        assertEquals(1, overlayViews());
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(LockscreenView.WAKEUP_NOTIFICATION)).size());
        assertNotNull(shadowOf(overlay.get()).getLastForegroundNotification());
        // the screen comes on: the overlay stays and its service leaves the foreground
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(overlay.get()).isForegroundStopped());
        assertEquals(1, overlayViews());

        // a ringing call: App's phone listener asks the keyguard service to dismiss the overlay
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        ShadowLooper.idleMainLooper();
        // The dismiss request is a new start intent for LockscreenService. It is replayed on the
        // existing controller with start id 2, so the same instance handles it.
        overlay.withIntent(nextStarted(LockscreenService.class)).startCommand(0, 2);
        assertEquals(0, overlayViews());
        // The flag set during the call is read when the call ends; the next block expects it
        // cleared by then.
        assertTrue(prefs.getBoolean("jalmevioRestartAfterCall", false));

        // the call ends: App restarts the keyguard service, which shows the overlay again
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.getBoolean("jalmevioRestartAfterCall", true));
        runNext(KeyguardService.class);
        // Start id 3 on the same instance. After KeyguardService runs again, LockscreenService's
        // next intent brings the window count back to one.
        overlay.withIntent(nextStarted(LockscreenService.class)).startCommand(0, 3);
        assertEquals(1, overlayViews());
    }

    @Test
    public void screenOffOverTheLockedSystemKeyguardTurnsItOff() {
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // Makes the shadow KeyguardManager report that it is in restricted input mode, as when the
        // system keyguard is showing.
        shadowOf(keyguard).setinRestrictedInputMode(true);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        runNext(KeyguardService.class);
        // Advances the main looper by 300 ms so work the service posts with a delay of up to that
        // length runs before the lock is checked.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertFalse(shadowOf(keyguard.newKeyguardLock("check")).isEnabled());
    }

    @Test
    public void duringACallTheScreenEventsStopTheOverlay() {
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // With a call off-hook, the screen-on broadcast must end in a stop of LockscreenService.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();

        assertEquals(LockscreenService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void inSafeModeOrOverASecureLockTheScreenOffOpensTheLockscreenActivity() {
        // The safe-mode preference is cleared before the secure-keyguard case, so each condition
        // opens the activity on its own.
        prefs.edit().putBoolean("lokloksafemode", true).commit();
        assertScreenOffOpensTheLockscreenActivity();

        prefs.edit().putBoolean("lokloksafemode", false).commit();
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        assertScreenOffOpensTheLockscreenActivity();
    }

    private void assertScreenOffOpensTheLockscreenActivity() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        runNext(KeyguardService.class);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(JalmeVioActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("startLockscreen", started.getAction());
        // Nothing is left queued after KeyguardService ran, so the lockscreen activity is opened
        // in place of a service start.
        assertEquals(null, shadowOf(app).peekNextStartedService());
    }

    @Test
    public void withTheLockscreenOffTheScreenOffOnlyRestoresTheSystemKeyguard() {
        prefs.edit().putBoolean("jalmevioLockScreenActive", false).commit();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        Intent keyguard = nextStarted(KeyguardService.class);
        // With the lockscreen inactive, KeyguardService is started with RESTART_KEYGUARD set.
        // Running it must then start neither a service nor an activity.
        assertTrue(keyguard.getBooleanExtra(KeyguardService.RESTART_KEYGUARD, false));
        run(KeyguardService.class, keyguard);

        assertEquals(null, shadowOf(app).peekNextStartedService());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    private int overlayViews() {
        WindowManager wm = (WindowManager) overlay.get().getSystemService(Context.WINDOW_SERVICE);
        // Shadow.extract returns the ShadowWindowManagerImpl behind the service's window manager.
        // Its view list holds the views added and not yet removed.
        ShadowWindowManagerImpl shadow = org.robolectric.shadow.api.Shadow.extract(wm);
        return shadow.getViews().size();
    }

    /** The next intent the app started for the service, skipping the app's other services. */
    private Intent nextStarted(Class<? extends Service> service) {
        Intent intent;
        // getNextStartedService() removes each intent it returns, so intents for other services
        // are dropped on the way. Two runs of the same service need two recorded starts.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + service.getSimpleName());
    }

    private <T extends Service> ServiceController<T> runNext(Class<T> service) {
        return run(service, nextStarted(service));
    }

    private <T extends Service> ServiceController<T> run(Class<T> service, Intent intent) {
        // create() then startCommand(0, 1): no flags and start id 1 for a first start. Later
        // starts on the same controller pass 2 and 3.
        ServiceController<T> controller = Robolectric.buildService(service, intent).create().startCommand(0, 1);
        running.add(controller);
        // Idling here lets work posted during onStartCommand run before the caller checks its
        // effects.
        ShadowLooper.idleMainLooper();
        return controller;
    }
}
