package co.jalmevio.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import backend.ReplacementServer;
import co.jalmevio.PairdConstants;
import co.jalmevio.R;
import co.jalmevio.core.JalmeVioCore;

/**
 * The settings screens open from the intents their callers send and show what their code fills in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private static ReplacementServer server;
    private Context context;
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    /** JalmeVioApiHelper keeps the endpoint it first read for the whole run: reuse its port. */
    @BeforeClass
    public static void startServer() throws Exception {
        String earlier = System.getProperty("jalmevio.api.endpoint");
        server = ReplacementServer.start(earlier == null ? 0 : new URL(earlier).getPort());
        System.setProperty("jalmevio.api.endpoint", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /** Creates and confirms a new account, which signs it in; returns its e-mail. */
    private String signIn() throws InterruptedException {
        final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter("ARUC");
        filter.addAction("ARLI");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        String email = "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        JalmeVioCore.getInstance().createJalmeVioUser(email, "secret1", "Ann", 1);
        await(received, "ARUC");
        String code = null;
        for (Map<String, Object> mail : server.mails()) {
            String link = String.valueOf(mail.get("link"));
            if (email.equals(mail.get("to")) && link.contains("/user?code=")) {
                code = link.substring(link.indexOf("code=") + 5);
            }
        }
        JalmeVioCore.getInstance().confirmJalmeVioUser(code, 2);
        assertEquals(0, await(received, "ARLI").getIntExtra("result", 2));
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        return email;
    }

    private static Intent await(List<Intent> received, String action) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
            synchronized (received) {
                for (Intent intent : received) {
                    if (action.equals(intent.getAction())) {
                        received.remove(intent);
                        return intent;
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no broadcast " + action);
    }

    private <T extends Activity> T open(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, new Intent(context, screen)).setup();
        opened.add(controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Closes the screens, so their receivers leave the process-wide LocalBroadcastManager. */
    @After
    public void closeScreens() {
        for (ActivityController<?> screen : opened) {
            screen.pause().stop().destroy();
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void settingsOfferSignInAndTheLockscreenRowTurnsTheLockscreenOff() {
        Activity settings = open(SettingsActivity.class);

        assertEquals(View.VISIBLE, settings.findViewById(R.id.signInButton).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.accountButtonGroup).getVisibility());
        Switch lockscreen = (Switch) settings.findViewById(R.id.lockScreenEnableSwitch);
        assertTrue(lockscreen.isChecked());

        settings.findViewById(R.id.lockScreenEnableButtonGroup).performClick();

        assertFalse(lockscreen.isChecked());
        assertFalse(settings.findViewById(R.id.lockScreenSettingsButtonGroup).isEnabled());
        assertFalse(PairdConstants.getPreferences(context).getBoolean("jalmevioLockScreenActive", true));
    }

    @Test
    public void accountSettingsShowTheSignedInUserAndTheirLinks() throws Exception {
        String email = signIn();
        Activity account = open(SettingsAccountActivity.class);

        assertEquals(View.GONE, account.findViewById(R.id.signInButton).getVisibility());
        assertTrue(account.findViewById(R.id.loggedInGroup).isShown());
        assertEquals("Ann", text(account, R.id.nameTextView));
        assertEquals(email, text(account, R.id.descriptionTextView));
        assertEquals(context.getString(R.string.facebook_invite_not_linked), text(account, R.id.facebookTextView));
        assertEquals(context.getString(R.string.mobile_number_help), text(account, R.id.mobileNumberDescriptionTextView));
        assertTrue(account.findViewById(R.id.twitterButtonGroup).isShown());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void lockscreenSettingsShowTheirRowsAndTheDateRowTogglesTheDate() {
        Activity lockscreen = open(SettingsLockscreenActivity.class);
        assertTrue(lockscreen.findViewById(R.id.safemodeLockscreenButtonGroup).isShown());
        assertTrue(lockscreen.findViewById(R.id.wallpaperButtonGroup).isShown());
        assertTrue(lockscreen.findViewById(R.id.soundLockscreenButtonGroup).isShown());
        Switch date = (Switch) lockscreen.findViewById(R.id.showDateSwitch);
        boolean before = date.isChecked();

        lockscreen.findViewById(R.id.showDateButtonGroup).performClick();

        assertEquals(!before, date.isChecked());
        assertEquals(!before, context.getSharedPreferences("pairdPrefs", 0).getBoolean("jalmevioShowDateEnabled", before));
    }

    @Test
    public void changingThePasswordNeedsSixCharactersAndAMatchingRepeat() {
        Activity change = open(SettingsChangePasswordActivity.class);
        View button = change.findViewById(R.id.loginButton);
        assertFalse(button.isEnabled());

        ((EditText) change.findViewById(R.id.oldPasswordInput)).setText("secret1");
        ((EditText) change.findViewById(R.id.newPasswordInput)).setText("secret2");
        ((EditText) change.findViewById(R.id.newPasswordConfirmationInput)).setText("secret3");
        assertFalse(button.isEnabled());

        ((EditText) change.findViewById(R.id.newPasswordConfirmationInput)).setText("secret2");
        assertTrue(button.isEnabled());
    }
}
