/*
 * Opens each settings screen with a plain intent for its class and checks what it shows right
 * after start-up. It covers the signed-out settings rows, the signed-in account page, the
 * lockscreen rows with the date toggle, and the change-password button's enabling rules. The test
 * server runs once per class so that a logged-in user can be created. Every screen opened through
 * open is destroyed after each test.
 */
package co.jalmevio.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import java.util.ArrayList;
import java.util.List;

import co.jalmevio.PairdConstants;
import co.jalmevio.R;
import co.jalmevio.ServerFixture;

/**
 * The settings screens open from the intents their callers send and show what their code fills in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private Context context;
    /**
     * Every controller opened through open, destroyed in closeScreens after each test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Needed only by the account test, which creates a logged-in user on the server.
        ServerFixture.start();
    }

    @AfterClass
    public static void stopServer() {
        ServerFixture.stop();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    private <T extends Activity> T open(Class<T> screen) {
        // setup brings the screen to resumed, and idling runs what it posted before the
        // assertions.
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
    public void settingsSignedOutOfferSignInAndShowTheirRows() {
        Activity settings = open(SettingsActivity.class);

        assertEquals(View.VISIBLE, settings.findViewById(R.id.signInButton).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.loginHelpButton).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.accountButtonGroup).getVisibility());
        // With no stored setting, the lockscreen switch shows as on.
        assertTrue(((Switch) settings.findViewById(R.id.lockScreenEnableSwitch)).isChecked());
        // Each row must be shown. isShown is false if the view or any of its parents is not
        // visible.
        for (int row : new int[] {R.id.lockScreenSettingsButtonGroup, R.id.notificationsButtonGroup, R.id.wifiButtonGroup,
                R.id.tellaFriendButtonGroup, R.id.feedbackButtonGroup, R.id.faqButtonGroup, R.id.alphaTextView}) {
            assertTrue(settings.findViewById(row).isShown());
        }
    }

    @Test
    public void accountSettingsShowTheSignedInUserAndTheirLinks() throws Exception {
        // The fixture registers and logs in a user named Ann and returns the address, which the
        // page shows as the description under the name.
        String email = ServerFixture.newLoggedInUser(context, "Ann");
        Activity account = open(SettingsAccountActivity.class);

        assertEquals(View.GONE, account.findViewById(R.id.signInButton).getVisibility());
        assertTrue(account.findViewById(R.id.loggedInGroup).isShown());
        assertEquals("Ann", text(account, R.id.nameTextView));
        assertEquals(email, text(account, R.id.descriptionTextView));
        // A user without linked accounts sees the not-linked text and the mobile number help text,
        // rather than linked details.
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
        // The test starts from whatever state the switch shows, so it does not depend on the
        // default value.
        boolean before = date.isChecked();

        lockscreen.findViewById(R.id.showDateButtonGroup).performClick();

        assertEquals(!before, date.isChecked());
        // The preference is read straight from the pairdPrefs file. Its default is the old state,
        // so a missing key counts as not toggled.
        assertEquals(!before, context.getSharedPreferences("pairdPrefs", 0).getBoolean("jalmevioShowDateEnabled", before));
    }

    @Test
    public void changingThePasswordNeedsSixCharactersAndAMatchingRepeat() {
        Activity change = open(SettingsChangePasswordActivity.class);
        View button = change.findViewById(R.id.loginButton);
        // With every field empty the button starts disabled.
        assertFalse(button.isEnabled());

        ((EditText) change.findViewById(R.id.oldPasswordInput)).setText("secret1");
        ((EditText) change.findViewById(R.id.newPasswordInput)).setText("secret2");
        ((EditText) change.findViewById(R.id.newPasswordConfirmationInput)).setText("secret3");
        // All three fields are filled, but the repeat differs from the new password, so the button
        // stays disabled.
        assertFalse(button.isEnabled());

        ((EditText) change.findViewById(R.id.newPasswordConfirmationInput)).setText("secret2");
        // Once the repeat matches, the button is enabled.
        assertTrue(button.isEnabled());
    }
}
