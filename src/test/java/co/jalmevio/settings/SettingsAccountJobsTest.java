/*
 * Runs the sign-in and account-page flows against a local test server that is started once for the
 * whole class. Each test opens real activities through Robolectric controllers and taps their
 * views. It waits for the broadcast actions it registered with the server fixture's listener, then
 * checks the UI and the core's logged-in user. Every helper that opens a screen, clicks or awaits
 * a broadcast also drains the main looper, so posted UI work has run before the next assertion.
 * The teardown undoes every test's side effects: open screens, the listener, the login and any
 * added Google accounts.
 */
package co.jalmevio.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import co.jalmevio.R;
import co.jalmevio.ServerFixture;
import co.jalmevio.account.AccountActivity;
import co.jalmevio.core.JalmeVioCore;

/**
 * Signing in from the settings with a typed address, and the account page: Google sign-in through the account chooser,
 * password change for a JalmeVio account, logout.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAccountJobsTest {

    /**
     * The application context, set fresh before every test.
     */
    private Context context;
    /**
     * Listener for the broadcast actions a test asked for. It stays null in tests that wait on
     * none, so teardown checks it before closing.
     */
    private ServerFixture.Broadcasts results;
    /**
     * Every controller opened through open, so that teardown can destroy each screen even if an
     * assertion failed midway.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    @BeforeClass
    public static void startServer() throws Exception {
        // The server runs once per class. ServerFixture calls such as newLoggedInUser and listen
        // depend on it.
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

    @After
    public void tearDown() throws Exception {
        // Screens are paused, stopped and destroyed in the order they were opened, taking them
        // down through the usual lifecycle.
        for (ActivityController<?> screen : opened) {
            screen.pause().stop().destroy();
        }
        if (results != null) results.close();
        // Logging out and releasing the Google accounts keep one test's user and chooser accounts
        // from leaking into the next test.
        JalmeVioCore.getInstance().logOut();
        ServerFixture.releaseGoogleAccounts();
        ShadowLooper.idleMainLooper();
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup brings the screen to resumed, and idling afterwards runs anything its start-up
        // posted to the main looper.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(context, screen));
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Blocks until the server fixture reports the action, then idles the main looper so receivers
     * on the UI thread have acted on the result before the caller asserts.
     */
    private Intent await(String action) throws InterruptedException {
        Intent result = results.await(action);
        ShadowLooper.idleMainLooper();
        return result;
    }

    @Test
    public void signingInFromTheSettingsOpensTheAccountPageOnceLoggedIn() throws Exception {
        Activity settings = open(SettingsActivity.class);
        click(settings, R.id.signInButton);
        ShadowActivity.IntentForResult select = shadowOf(settings).getNextStartedActivityForResult();
        // The settings screen does not sign in by itself. It asks the account screen to select an
        // account and waits for its result.
        assertEquals(AccountActivity.ACTION_SELECT, select.intent.getAction());

        // The account screens log in (AccountJobsTest) and close with RESULT_OK.
        ServerFixture.newLoggedInUser(context, "Ann");
        // A logged-in user is set up first, so that when the RESULT_OK reply arrives the settings
        // find a current user and move on to the account page.
        shadowOf(settings).receiveResult(select.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();

        assertEquals(SettingsAccountActivity.class.getName(),
                shadowOf(settings).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(View.GONE, settings.findViewById(R.id.signInButton).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.accountButtonGroup).getVisibility());
    }

    /** The sign-in screen that the settings open, on a device without Google accounts. */
    private Activity signIn() {
        Activity settings = open(SettingsActivity.class);
        click(settings, R.id.signInButton);
        // The account screen is built from the exact intent the settings started for a result, so
        // it sees the same action and extras.
        return open(AccountActivity.class, shadowOf(settings).getNextStartedActivityForResult().intent);
    }

    /** Types the address in the sign-in screen's e-mail row. */
    private static void type(Activity select, String email) {
        // The first child of the selection list is the e-mail row, and clicking it opens the row's
        // input before the address is typed.
        View row = ((ViewGroup) select.findViewById(R.id.jalmevioAccountSelectList)).getChildAt(0);
        row.performClick();
        ((EditText) row.findViewById(R.id.emailInput)).setText(email);
    }

    @Test
    public void aTypedAddressCreatesAnAccountOrLogsInAndAMalformedOneIsRefused() throws Exception {
        String registered = ServerFixture.newLoggedInUser(context, "Ann");
        JalmeVioCore.getInstance().logOut();
        // The user is created and then logged out so the address is known to the server while no
        // one is signed in.
        results = ServerFixture.listen(context, "ARUEA", "ARLI");

        Activity select = signIn();
        type(select, "ann@");
        // An address with nothing after the @ must keep the confirm button disabled, so no request
        // is sent.
        assertFalse(select.findViewById(R.id.buttonConfirm).isEnabled());
        type(select, ServerFixture.newEmail());
        click(select, R.id.buttonConfirm);
        // An address no one has registered comes back as available (the default of false makes a
        // missing extra fail), and the screen moves on to ask for a name.
        assertTrue(await("ARUEA").getBooleanExtra("emailAvailable", false));
        assertTrue(select.findViewById(R.id.nameInput).isShown());

        select = signIn();
        type(select, registered);
        click(select, R.id.buttonConfirm);
        // A registered address comes back as not available, with a default of true so that a
        // missing extra fails. The screen then asks for the password instead.
        assertFalse(await("ARUEA").getBooleanExtra("emailAvailable", true));
        ((EditText) select.findViewById(R.id.passwordInput)).setText("secret1");
        click(select, R.id.customEmailLoginButton);
        // A result of 0 means the login succeeded, and 2 is the default so a missing extra fails.
        // The screen then finishes and the core holds the registered user.
        assertEquals(0, await("ARLI").getIntExtra("result", 2));
        assertTrue(select.isFinishing());
        assertEquals(registered, JalmeVioCore.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void theAccountPageSignsInWithTheGoogleAccountPickedInTheChooser() throws Exception {
        String email = ServerFixture.newEmail();
        // Two device accounts are added so that the chooser has a list. The new address is second,
        // at index 1.
        ServerFixture.addGoogleAccounts(context, "other@example.com", email);
        results = ServerFixture.listen(context, "ARLI");
        Activity page = open(SettingsAccountActivity.class);

        click(page, R.id.signInButton);
        DialogFragment chooser = null;
        // The chooser fragment appears only after background work, so the test polls every 10 ms,
        // up to 1000 times or about ten seconds, draining the looper each time.
        for (int i = 0; i < 1000 && chooser == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            chooser = (DialogFragment) page.getFragmentManager().findFragmentByTag("chooseAccountDialog");
        }
        // Picks the second entry, the fresh address, which the server does not know yet.
        shadowOf((AlertDialog) chooser.getDialog()).clickOnItem(1);
        assertEquals(0, await("ARLI").getIntExtra("result", 2));
        ShadowLooper.idleMainLooper();

        assertEquals(email, JalmeVioCore.getInstance().getCurrentUser().getEmail());
        assertTrue(page.findViewById(R.id.loggedInGroup).isShown());
        // With no name given, the page shows the part of the address before the @. For example,
        // "ann@host" shows "ann".
        assertEquals(email.substring(0, email.indexOf('@')), ((TextView) page.findViewById(R.id.nameTextView)).getText().toString());
        // An account signed in through Google has no password here, so the change-password row is
        // hidden.
        assertFalse(page.findViewById(R.id.changePasswordButtonGroup).isShown());
    }

    @Test
    public void aJalmeVioAccountChangesItsPasswordThenLogsOut() throws Exception {
        String email = ServerFixture.newLoggedInUser(context, "Ann");
        results = ServerFixture.listen(context, "ARUPC", "ARLI");
        Activity page = open(SettingsAccountActivity.class);
        assertEquals("Ann", ((TextView) page.findViewById(R.id.nameTextView)).getText().toString());

        click(page, R.id.changePasswordButtonGroup);
        // The change screen is opened from the intent the account page started, rather than a
        // freshly built one.
        Activity change = open(SettingsChangePasswordActivity.class, shadowOf(page).getNextStartedActivity());
        ((EditText) change.findViewById(R.id.oldPasswordInput)).setText("wrong12");
        ((EditText) change.findViewById(R.id.newPasswordInput)).setText("secret2");
        ((EditText) change.findViewById(R.id.newPasswordConfirmationInput)).setText("secret2");
        click(change, R.id.loginButton);
        // A wrong old password comes back with error type 1. The screen shows the invalid-password
        // toast and stays open so the user can retry.
        assertEquals(1, await("ARUPC").getIntExtra("errorType", 0));
        assertEquals(context.getString(R.string.account_password_invalid), ShadowToast.getTextOfLatestToast());
        assertFalse(change.isFinishing());

        ((EditText) change.findViewById(R.id.oldPasswordInput)).setText("secret1");
        // "secret1" is the password the fixture gave the user, so this attempt is accepted with
        // result 0 and the screen finishes.
        click(change, R.id.loginButton);
        assertEquals(0, await("ARUPC").getIntExtra("result", 2));
        assertTrue(change.isFinishing());

        click(page, R.id.logoutButton);
        // Logout asks for confirmation first. Only the confirm button in the latest dialog ends
        // the session, after which the page offers sign-in again.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(JalmeVioCore.getInstance().isLoggedIn());
        assertTrue(page.findViewById(R.id.signInButton).isShown());

        // The server now takes the new password.
        JalmeVioCore.getInstance().logIn(email, "secret2", 9);
        // A successful login with "secret2" proves the server stored the new password, not only
        // that the screen closed.
        assertEquals(0, await("ARLI").getIntExtra("result", 2));
    }
}
