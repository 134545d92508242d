/*
 * Robolectric tests of the home-screen widget provider against a ServerFixture server, which is
 * started once for the class and stopped after its last test, with two custom shadows registered
 * in @Config. Each test places a widget through ShadowAppWidgetManager.createWidget and reads it
 * through settled. settled idles the main looper and polls until the loading view is GONE. tap
 * clicks the picture and checks the drawing-screen intent it starts, returning the dashboard id it
 * carries. The tests cover the configuration activity's result, the problem icon before and after
 * the network is dropped, and the board a tap opens after a new picture or a lockscreen unlock. In
 * both of the latter cases that board id must also be stored under pairdStorageWidgetDashboard in
 * the pairdPrefs file.
 */
package co.jalmevio.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import co.jalmevio.DeviceWallpaperShadow;
import co.jalmevio.DeviceWidgetsShadow;
import co.jalmevio.JalmeVioActivity;
import co.jalmevio.R;
import co.jalmevio.ServerFixture;
import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.lockscreen.LockscreenService;
import co.jalmevio.utils.PictureStorage;

/** The home-screen widget, placed and configured as a launcher does, then updated by the app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceWallpaperShadow.class, DeviceWidgetsShadow.class})
public class WidgetJobsTest {

    // Field initialisers run for each test instance, so every test reads the application
    // Robolectric made for it.
    private final Application app = RuntimeEnvironment.getApplication();
    // The shadow gives access to createWidget and getViewFor, which the launcher side would
    // otherwise own.
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once per class, so server state made by one test is still there in the next.
        ServerFixture.start();
    }

    @AfterClass
    public static void stopServer() {
        ServerFixture.stop();
    }

    /** Delivers the broadcasts and waits for the preview task of the widget to finish. */
    private View settled(int id) throws InterruptedException {
        // Polls up to 500 rounds of 10 ms, about five seconds, for the preview to finish.
        View widget = widgets.getViewFor(id);
        for (int i = 0; i < 500; i++) {
            // Idling delivers what the background task hands to the main thread, such as its
            // result and any broadcasts.
            ShadowLooper.idleMainLooper();
            // Fetched anew each round, so the check reads what the widget manager holds now.
            widget = widgets.getViewFor(id);
            if (widget.findViewById(R.id.loading).getVisibility() == View.GONE) {
                break;
            }
            // Gives the background thread time to work between the main-looper passes.
            Thread.sleep(10);
        }
        // Fails the test if the loading view is still shown after the last round.
        assertEquals(View.GONE, widget.findViewById(R.id.loading).getVisibility());
        return widget;
    }

    /** Taps the widget's picture; returns the dashboard the drawing screen is asked to open. */
    private String tap(int id) throws InterruptedException {
        settled(id).findViewById(R.id.widgetImage).performClick();
        // Pops the next activity start the application recorded, which the tap should have caused.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(JalmeVioActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("startDrawing", opened.getAction());
        // The widget marks the intent as coming from the widget; the default false makes a missing
        // extra fail.
        assertTrue(opened.getBooleanExtra("JalmeVioActivity.StartedFromWidget", false));
        return opened.getStringExtra("JalmeVioActivity.DashboardId");
    }

    @Test
    public void configuringAcceptsTheWidgetAndOpensTheDrawingScreen() {
        int id = widgets.createWidget(PairdWidgetProvider.class, R.layout.widget);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, WidgetConfigActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);

        // Only create() is run, because the activity must finish inside onCreate.
        Activity config = Robolectric.buildActivity(WidgetConfigActivity.class, configure).create().get();

        assertTrue(config.isFinishing());
        // A launcher only keeps a configured widget when the configuration activity returns
        // RESULT_OK with the widget id.
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // Configuring also starts the drawing screen with the same action a widget tap uses.
        assertEquals("startDrawing", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void signedInTheWidgetFollowsTheNewPictureAndShowsTheProblemIconOffline() throws Exception {
        ServerFixture.newLoggedInUser(app, "Ann");
        String board = JalmeVioCore.getInstance().getActiveDashboards().get(0).getId();
        int id = widgets.createWidget(PairdWidgetProvider.class, R.layout.widget);
        // The connectivity broadcast makes the widget refresh; while online the problem icon stays
        // INVISIBLE.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(View.INVISIBLE, settled(id).findViewById(R.id.problemImage).getVisibility());

        // a new picture of the board is stored: the widget shows it and a tap opens it
        byte[] foreground = PictureStorage.getForegroundFileData(app, board);
        // Stores the board's current foreground again through the core, which should update the
        // widget to that board.
        JalmeVioCore.getInstance().updateDashboardImageLocally(board, null, foreground, false, true);
        assertEquals(board, tap(id));
        assertEquals(board, app.getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE)
                .getString("pairdStorageWidgetDashboard", null));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored once the offline case is checked.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the next broadcast shows the widget as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(View.VISIBLE, settled(id).findViewById(R.id.problemImage).getVisibility());
        // Restores the network and broadcasts again, and the idle delivers it, so the test ends
        // online.
        shadowOf(cm).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void unlockingTheLockscreenShowsTheGroupItShowedOnTheWidget() throws Exception {
        ServerFixture.newLoggedInUser(app, "Ann");
        String board = JalmeVioCore.getInstance().getActiveDashboards().get(0).getId();
        int id = widgets.createWidget(PairdWidgetProvider.class, R.layout.widget);
        // IGNORE set to false is the extra this start command is given; the service is started as
        // a plain service with start id 1.
        Intent show = new Intent(app, LockscreenService.class).putExtra("IGNORE", false);
        ServiceController<LockscreenService> lockscreen = Robolectric.buildService(LockscreenService.class, show)
                .create().startCommand(0, 1);
        // Runs the work the service posted while starting before the unlock is simulated.
        ShadowLooper.idleMainLooper();

        // the overlay's slide-up calls this
        lockscreen.get().onLockscreenUnlocked();

        // After the unlock, a tap must open the user's first active board.
        assertEquals(board, tap(id));
        assertEquals(board, app.getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE)
                .getString("pairdStorageWidgetDashboard", null));
        // Destroys the service so its lifecycle ends inside this test.
        lockscreen.destroy();
    }
}
