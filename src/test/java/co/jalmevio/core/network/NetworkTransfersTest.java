/*
 * Simulates network changes by setting the shadow ConnectivityManager's active network and
 * broadcasting CONNECTIVITY_ACTION. The first test checks the "internetAvailable" preference and
 * the "ANSC" announcement for each change. The second test queues a pending foreground upload,
 * turns Wi-Fi-only on, and checks that a mobile network counts as offline and starts no service.
 * Turning the setting off in SettingsActivity then starts RetryUploadService. The server runs once
 * for the class, and the settings activity, when built, is closed after each test.
 */
package co.jalmevio.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import co.jalmevio.PairdConstants;
import co.jalmevio.R;
import co.jalmevio.ServerFixture;
import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.core.models.ImageInfo;
import co.jalmevio.core.models.database.DAO;
import co.jalmevio.core.service.RetryUploadService;
import co.jalmevio.settings.SettingsActivity;

/**
 * Network changes reach the app as the system's CONNECTIVITY_CHANGE broadcast; with Wi-Fi-only on,
 * a mobile network holds pending transfers back until the setting is turned off.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTransfersTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built only by the Wi-Fi-only test; null otherwise, which closeSettings checks.
     */
    private ActivityController<SettingsActivity> settings;

    @BeforeClass
    public static void startServer() throws Exception {
        ServerFixture.start();
    }

    @AfterClass
    public static void stopServer() {
        ServerFixture.stop();
    }

    @After
    public void closeSettings() {
        if (settings != null) {
            settings.pause().stop().destroy();
        }
        // Runs anything still posted to the main looper before the next test.
        ShadowLooper.idleMainLooper();
    }

    private void connect(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type means no active network (null); otherwise a connected, available network
        // of that type.
        NetworkInfo network = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idles so the app's receivers handle the broadcast before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private String nextStartedService() {
        Intent started;
        // Consumes the started-service queue, skips intents without an explicit component, and
        // returns the first class name, or null once the queue is empty.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() != null) {
                return started.getComponent().getClassName();
            }
        }
        return null;
    }

    @Test
    public void theNetworkStateIsKeptAndEachChangeIsAnnounced() {
        ServerFixture.Broadcasts announced = ServerFixture.listen(app, "ANSC");
        SharedPreferences prefs = PairdConstants.getPreferences(app);
        try {
            connect(ConnectivityManager.TYPE_MOBILE);
            // The default of false means only a stored true passes; the check at 538 uses default
            // true for the opposite reason.
            assertTrue(prefs.getBoolean("internetAvailable", false));
            announced.await("ANSC");
            connect(-1);
            assertFalse(prefs.getBoolean("internetAvailable", true));
            announced.await("ANSC");
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        } finally {
            announced.close();
        }
    }

    @Test
    public void withWifiOnlyAMobileNetworkHoldsTheUploadUntilTheSettingIsTurnedOff() throws Exception {
        ServerFixture.newLoggedInUser(app, "Ann");
        String board = JalmeVioCore.getInstance().getActiveDashboards().get(0).getId();
        // Queues a pending foreground upload for the board, which the setting change should later
        // retry.
        DAO.getInstance().updatePendingUpload(board, ImageInfo.ImageInfoUpdate.FOREGROUND, 0);
        PairdConstants.getPreferences(app).edit().putBoolean("jalmevioWifiOnlyActive", true).commit();
        // Clears services started during login, so only those started by the steps below are seen.
        shadowOf(app).clearStartedServices();

        connect(ConnectivityManager.TYPE_MOBILE);
        // With Wi-Fi-only on, a mobile network counts as not connected.
        assertFalse(JalmeVioCore.getInstance().isConnectedToInternet());
        assertNull(nextStartedService());

        settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup();
        // The click on this view group turns Wi-Fi-only off, as the next assertion checks.
        settings.get().findViewById(R.id.wifiButtonGroup).performClick();

        assertFalse(PairdConstants.getPreferences(app).getBoolean("jalmevioWifiOnlyActive", true));
        assertEquals(RetryUploadService.class.getName(), nextStartedService());
        // Removes the pending upload this test queued.
        DAO.getInstance().deletePendingUpload(board);
    }
}
