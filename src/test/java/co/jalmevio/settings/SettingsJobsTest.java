/*
 * Drives the settings and lockscreen screens row by row and checks both the stored preferences and
 * the services the taps start. Each test opens screens through open, taps views, drains the main
 * looper and then reads the shared preferences from PairdConstants. The application's record of
 * started services is cleared before each test, so startedKeyguard sees only services that test
 * started. Dialog buttons are found by their label text, and wallpaper grid cells are clicked
 * through the grid's adapter. The picture-import test adds a second activity, the image importer,
 * whose result is handed back to the lockscreen screen by hand.
 */
package co.jalmevio.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import co.jalmevio.DeviceWallpaperShadow;
import co.jalmevio.PairdConstants;
import co.jalmevio.R;
import co.jalmevio.importer.ImageImporterActivity;
import co.jalmevio.lockscreen.KeyguardService;

/** The settings jobs, from the rows a user taps to the stored settings and the services they start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceWallpaperShadow.class)
public class SettingsJobsTest {

    /**
     * The application context, set fresh before every test.
     */
    private Context context;
    /**
     * The app's shared preferences from PairdConstants. They are written to set up a test and read
     * back to check what a tap stored.
     */
    private SharedPreferences prefs;
    /**
     * Every controller opened, including the image importer's, so teardown can destroy each one.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PairdConstants.getPreferences(context);
        // Started services build up on the application across calls, so clearing them keeps an
        // earlier test's KeyguardService start from being read as this one's.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> screen : opened) {
            screen.pause().stop().destroy();
        }
        ShadowLooper.idleMainLooper();
    }

    private <T extends Activity> T open(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, new Intent(context, screen)).setup();
        opened.add(controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /**
     * Takes the oldest service start still unread, so each call consumes one start. It checks that
     * the start went to KeyguardService.
     */
    private Intent startedKeyguard() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(KeyguardService.class.getName(), started.getComponent().getClassName());
        // The default of true means the check fails unless the IGNORE extra is present and false.
        assertFalse(started.getBooleanExtra("IGNORE", true));
        return started;
    }

    /** Clicks the dialog's button whose label is the string. */
    private static void clickButton(Dialog dialog, int label) {
        ViewGroup buttons = (ViewGroup) dialog.findViewById(R.id.buttons);
        String text = dialog.getContext().getString(label);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View button = buttons.getChildAt(i);
            TextView content = (TextView) button.findViewById(R.id.buttonContent);
            if (content != null && text.contentEquals(content.getText())) {
                button.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Reached only when no child's label matches, which makes the test fail with the label
        // that was missing.
        throw new AssertionError("no button " + text);
    }

    @Test
    public void turningTheLockscreenOnRestartsTheKeyguardAndOffersToStopDrawingNotifications() {
        // The lockscreen starts off and notification drawing on, which is the state in which
        // enabling the lockscreen offers to stop drawing notifications.
        prefs.edit().putBoolean("jalmevioLockScreenActive", false).putBoolean("jalmevioDrawNotificationsActive", true).commit();
        Activity settings = open(SettingsActivity.class);
        // While the lockscreen is off, its settings row is disabled.
        assertFalse(settings.findViewById(R.id.lockScreenSettingsButtonGroup).isEnabled());

        settings.findViewById(R.id.lockScreenEnableButtonGroup).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(prefs.getBoolean("jalmevioLockScreenActive", false));
        assertTrue(settings.findViewById(R.id.lockScreenSettingsButtonGroup).isEnabled());
        // Turning the lockscreen on must start KeyguardService with the restart flag, not just
        // store the preference.
        assertTrue(startedKeyguard().getBooleanExtra(KeyguardService.RESTART_KEYGUARD, false));
        // The dialog offering to stop drawing notifications is accepted, which must both clear the
        // preference and uncheck the switch on the settings screen.
        clickButton(ShadowDialog.getLatestDialog(), R.string.popup_notifications_create_ok);
        assertFalse(prefs.getBoolean("jalmevioDrawNotificationsActive", true));
        assertFalse(((Switch) settings.findViewById(R.id.notificationsSwitch)).isChecked());
    }

    @Test
    public void drawingNotificationsAndWifiOnlyRowsToggleTheirSettings() {
        Activity settings = open(SettingsActivity.class);

        settings.findViewById(R.id.notificationsButtonGroup).performClick();
        assertTrue(prefs.getBoolean("jalmevioDrawNotificationsActive", false));
        assertTrue(((Switch) settings.findViewById(R.id.notificationsSwitch)).isChecked());

        settings.findViewById(R.id.wifiButtonGroup).performClick();
        assertTrue(prefs.getBoolean("jalmevioWifiOnlyActive", false));
        assertTrue(((Switch) settings.findViewById(R.id.wifiSwitch)).isChecked());
        // A second tap turns the setting back off, so the row toggles rather than only setting it.
        settings.findViewById(R.id.wifiButtonGroup).performClick();
        assertFalse(prefs.getBoolean("jalmevioWifiOnlyActive", true));
    }

    @Test
    public void theFaqOpensInTheBrowserAndAboutOpensOnTheFifthTap() {
        Activity settings = open(SettingsActivity.class);

        settings.findViewById(R.id.faqButtonGroup).performClick();
        Intent faq = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals("http://faq.example/how-to/", faq.getDataString());

        View version = settings.findViewById(R.id.alphaTextView);
        // Four taps on the version label start nothing. Only the fifth opens the about screen, so
        // the count is checked from both sides.
        for (int i = 0; i < 4; i++) {
            version.performClick();
        }
        assertNull(shadowOf(settings).getNextStartedActivity());
        version.performClick();
        assertEquals(SettingsAboutActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void safeModeRestartsTheKeyguardAndCannotBeLeftOverASecureLock() {
        Activity lockscreen = open(SettingsLockscreenActivity.class);
        Switch safeMode = (Switch) lockscreen.findViewById(R.id.safemodeLockscreenSwitch);

        // The keyguard starts out not secure, so the first tap turns safe mode on and restarts the
        // keyguard.
        lockscreen.findViewById(R.id.safemodeLockscreenButtonGroup).performClick();
        assertTrue(prefs.getBoolean("lokloksafemode", false));
        assertTrue(startedKeyguard().getBooleanExtra(KeyguardService.RESTART_KEYGUARD, false));

        ShadowKeyguardManager keyguard = shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE));
        // Once the device has a secure lock, safe mode must not be turned off. The tap leaves both
        // the switch and the preference on and shows the error toast.
        keyguard.setIsKeyguardSecure(true);
        lockscreen.findViewById(R.id.safemodeLockscreenButtonGroup).performClick();
        assertTrue(safeMode.isChecked());
        assertTrue(prefs.getBoolean("lokloksafemode", false));
        assertEquals(context.getString(R.string.settings_lockscreen_safe_mode_error), ShadowToast.getTextOfLatestToast());

        keyguard.setIsKeyguardSecure(false);
        // With the secure lock gone again, the same tap turns safe mode off, and this time
        // KeyguardService gets the stop flag instead of a restart.
        lockscreen.findViewById(R.id.safemodeLockscreenButtonGroup).performClick();
        assertFalse(prefs.getBoolean("lokloksafemode", true));
        assertTrue(startedKeyguard().getBooleanExtra(KeyguardService.STOP_KEYGUARD, false));
    }

    @Test
    public void theUnlockSoundRowTogglesTheSound() {
        Activity lockscreen = open(SettingsLockscreenActivity.class);
        assertFalse(((Switch) lockscreen.findViewById(R.id.soundLockscreenSwitch)).isChecked());

        lockscreen.findViewById(R.id.soundLockscreenButtonGroup).performClick();

        assertTrue(prefs.getBoolean("jalmevioLockScreenSoundEnabled", false));
        assertTrue(((Switch) lockscreen.findViewById(R.id.soundLockscreenSwitch)).isChecked());
    }

    @Test
    public void aBuiltInWallpaperThenTheDefaultAreChosenInTheWallpaperDialog() {
        Activity lockscreen = open(SettingsLockscreenActivity.class);

        Dialog dialog = openWallpaperDialog(lockscreen);
        // Cell 4 is a built-in wallpaper. It stores use type 2 and the resource at index 2 of
        // WALLPAPER_RESOURCES, which is stored only once OK is clicked.
        chooseCell(dialog, 4);
        clickButton(dialog, R.string.ok);
        assertEquals(2, prefs.getInt("jalmevioWallpaperUseType", -1));
        assertEquals(PairdConstants.WALLPAPER_RESOURCES[2], prefs.getInt("jalmevioWallpaperRes", 0));

        dialog = openWallpaperDialog(lockscreen);
        // Cell 1 is the default wallpaper. It stores use type 1 and clears the resource to 0,
        // replacing the earlier choice.
        chooseCell(dialog, 1);
        clickButton(dialog, R.string.ok);
        assertEquals(1, prefs.getInt("jalmevioWallpaperUseType", -1));
        assertEquals(0, prefs.getInt("jalmevioWallpaperRes", -1));
    }

    @Test
    public void aPictureFromTheDeviceIsCroppedByTheImporterAndBecomesTheWallpaper() throws Exception {
        Activity lockscreen = open(SettingsLockscreenActivity.class);
        // Cell 0 does not store anything. It starts the system picture picker for a result.
        chooseCell(openWallpaperDialog(lockscreen), 0);

        // the system's picture picker answers with a picture of the device
        ShadowActivity.IntentForResult picker = shadowOf(lockscreen).getNextStartedActivityForResult();
        // The picker is wrapped in a chooser, so the GET_CONTENT intent is read from its
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        File photo = new File(context.getCacheDir(), "photo.png");
        // A 400 by 600 red picture is written as a PNG to the cache, and its file URI plays the
        // part of what the picker returns.
        Bitmap bitmap = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(photo);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Handing back the picker's result makes the lockscreen screen start the image importer
        // for a result.
        shadowOf(lockscreen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // the importer crops it to the screen
        ShadowActivity.IntentForResult importing = shadowOf(lockscreen).getNextStartedActivityForResult();
        assertEquals(ImageImporterActivity.class.getName(), importing.intent.getComponent().getClassName());
        ActivityController<ImageImporterActivity> importerController = Robolectric.buildActivity(ImageImporterActivity.class, importing.intent).setup();
        opened.add(importerController);
        ImageImporterActivity importer = importerController.get();
        View commit = importer.findViewById(R.id.manipulatorCommitButton);
        // Tapping commit only finishes the importer once its cropping is done, so the test taps,
        // drains the looper and sleeps 10 ms, up to 500 times or about five seconds.
        for (int i = 0; i < 500 && !importer.isFinishing(); i++) {
            commit.performClick();
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(importer).getResultCode());
        // Robolectric does not route results between activities, so the importer's result code and
        // intent are passed to the lockscreen screen by hand.
        shadowOf(lockscreen).receiveResult(importing.intent, Activity.RESULT_OK, shadowOf(importer).getResultIntent());

        assertEquals(0, prefs.getInt("jalmevioWallpaperUseType", -1));
        // Use type 0 is a picture from the device. The stored URI must point to a real file, which
        // shows the cropped picture was saved and not only referenced.
        assertTrue(new File(Uri.parse(prefs.getString("jalmevioWallpaperUri", "")).getPath()).isFile());
    }
    private static Dialog openWallpaperDialog(Activity lockscreen) {
        lockscreen.findViewById(R.id.wallpaperButtonGroup).performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void chooseCell(Dialog dialog, int position) {
        GridView grid = (GridView) dialog.findViewById(R.id.wallpaperImportGrid);
        // The cell is made through the adapter instead of taken from the grid's children, so the
        // click works even if the grid has not laid out its cells. Position also serves as the
        // item id.
        View cell = grid.getAdapter().getView(position, null, grid);
        grid.performItemClick(cell, position, position);
        ShadowLooper.idleMainLooper();
    }
}
