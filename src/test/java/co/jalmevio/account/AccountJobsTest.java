/*
 * Drives the account screens end to end against the server that ServerFixture starts once for the
 * class, then checks the broadcasts the core sends and what the screens and JalmeVioCore show
 * afterwards. Every screen is opened through open, which records its controller so tearDown can
 * take each one down. listen must run before the step under test, because results holds only
 * broadcasts recorded after that call. The helpers chain together: type fills a field, click
 * presses a button and drains the main looper, await blocks for a named broadcast and drains
 * again, and the assert helpers read the toast, the screen's result and the core's login state.
 */
package co.jalmevio.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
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
import java.util.Map;

import co.jalmevio.R;
import co.jalmevio.ServerFixture;
import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.core.network.JalmeVioUriReceiver;

/**
 * The account jobs from the account screens to the replacement server: create and confirm from the
 * mailed link, log in, recover the password from the mailed link, sign in with a Google account
 * once the user consents.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private Context context;
    /**
     * Set by listen and still null in a test that never calls it, so tearDown closes it only when
     * present.
     */
    private ServerFixture.Broadcasts results;
    /**
     * Each controller that open builds, kept so tearDown can run every screen through pause, stop
     * and destroy.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    /**
     * One server serves every test in the class, so each test works with fresh addresses from
     * newEmail or newLoggedInUser.
     */
    @BeforeClass
    public static void startServer() throws Exception {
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

    /** A confirmed account, logged out again; the screens' results are recorded from here on. */
    private String confirmedAccount() throws InterruptedException {
        // Logging out before listen means the broadcasts from creating and logging in this account
        // are never recorded, so a later await can only match what the test itself triggered.
        String email = ServerFixture.newLoggedInUser(context, "Ann");
        JalmeVioCore.getInstance().logOut();
        listen();
        return email;
    }

    private void listen() {
        results = ServerFixture.listen(context, "ARUEA", "ARUC", "ARLI", "ARUPR", "ARUPC");
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> screen : opened) {
            screen.pause().stop().destroy();
        }
        if (results != null) results.close();
        // Logging out and releasing the Google accounts leave the core and the device in the state
        // each test starts from, and the final idle runs whatever those calls posted to the main
        // looper.
        JalmeVioCore.getInstance().logOut();
        ServerFixture.releaseGoogleAccounts();
        ShadowLooper.idleMainLooper();
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup takes the activity through create, start and resume, and the idle that follows
        // runs the work those callbacks posted, so the views are filled in before the caller reads
        // them.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private Activity open(Intent intent) {
        return open(AccountActivity.class, intent);
    }

    /** Opens the link of the last mail of the kind (path) to the address; returns the screen it starts. */
    private Intent openMailedLink(String email, String path) {
        // Every recorded mail is scanned, and a later match overwrites an earlier one, so the last
        // mail wins; for path "user" a link matches when it contains "/user?".
        String link = null;
        for (Map<String, Object> mail : ServerFixture.server.mails()) {
            if (email.equals(mail.get("to")) && String.valueOf(mail.get("link")).contains("/" + path + "?")) {
                link = (String) mail.get("link");
            }
        }
        // The receiver must finish itself once it has passed the link on; the intent it started is
        // returned so the caller can open that screen as a fresh AccountActivity.
        Activity receiver = open(JalmeVioUriReceiver.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        assertTrue(receiver.isFinishing());
        return shadowOf(receiver).getNextStartedActivity();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void click(Activity screen, int id) {
        // performClick runs the listener at once, and the idle then runs anything that listener
        // posted to the main looper.
        screen.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private Intent await(String action) throws InterruptedException {
        // The looper is drained after the broadcast arrives, so the toasts and finish calls the
        // screen posts in reaction are done before the test asserts.
        Intent result = results.await(action);
        ShadowLooper.idleMainLooper();
        return result;
    }

    private void assertToast(int text) {
        // Only the most recent toast is compared.
        assertEquals(context.getString(text), ShadowToast.getTextOfLatestToast());
    }

    private static void assertLoggedInAs(String email) {
        assertTrue(JalmeVioCore.getInstance().isLoggedIn());
        assertEquals(email, JalmeVioCore.getInstance().getCurrentUser().getEmail());
    }

    private static void assertClosedWithSuccess(Activity screen) {
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void aNewAccountWaitsForItsMailedLinkWhichConfirmsAndLogsIn() throws Exception {
        String email = ServerFixture.newEmail();
        listen();
        Activity create = open(AccountActivity.getShowAccountCreationIntent(context, email));
        type(create, R.id.nameInput, "Ann");
        type(create, R.id.passwordInput, "secret1");
        click(create, R.id.buttonConfirm);
        // The confirm button of the latest dialog must be pressed before anything is sent; the
        // availability broadcast then comes first, followed by the creation result.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        // Each default is the opposite of the expected value (false here, 2 for result), so a
        // broadcast without the extra fails the assertion.
        assertTrue(await("ARUEA").getBooleanExtra("emailAvailable", false));
        assertEquals(0, await("ARUC").getIntExtra("result", 2));

        // "Check your e-mail": before the link the account is not confirmed yet.
        assertEquals(email, ((TextView) create.findViewById(R.id.accountChosenText)).getText().toString());
        // Before the mailed link is opened, asking to continue ends in a login broadcast, a
        // not-validated toast, and a core that is still logged out.
        click(create, R.id.buttonCheckEmail);
        await("ARLI");
        assertToast(R.string.account_email_not_validated);
        assertFalse(JalmeVioCore.getInstance().isLoggedIn());

        Intent validation = openMailedLink(email, "user");
        Activity validate = open(validation);
        // Opening the validation screen from the link is enough to get a successful login
        // broadcast; no password is typed at this point.
        assertEquals(0, await("ARLI").getIntExtra("result", 2));
        assertLoggedInAs(email);
        assertEquals("Ann", JalmeVioCore.getInstance().getCurrentUser().getName());
        click(validate, R.id.validationConfirmButton);
        assertClosedWithSuccess(validate);
    }

    @Test
    public void aConfirmedAccountLogsInWithItsPasswordAndAWrongOneIsRefused() throws Exception {
        String email = confirmedAccount();
        Activity login = open(AccountActivity.getShowAccountLoginIntent(context, email));

        type(login, R.id.passwordInput, "wrong12");
        click(login, R.id.customEmailLoginButton);
        // A wrong password gives errorType 1, and the screen stays open so the same fields can be
        // retried.
        assertEquals(1, await("ARLI").getIntExtra("errorType", 0));
        assertToast(R.string.account_login_invalid);
        assertFalse(login.isFinishing());

        type(login, R.id.passwordInput, "secret1");
        click(login, R.id.customEmailLoginButton);
        assertEquals(0, await("ARLI").getIntExtra("result", 2));
        assertClosedWithSuccess(login);
        assertLoggedInAs(email);
    }

    @Test
    public void aForgottenPasswordIsSetFromTheMailedLinkWhichLogsIn() throws Exception {
        String email = confirmedAccount();
        Activity login = open(AccountActivity.getShowAccountLoginIntent(context, email));
        // The recover button switches the login screen to the reset page, and its confirm button
        // requests a reset mail for the address already shown.
        click(login, R.id.recoverPasswordButton);
        click(login, R.id.buttonConfirm);
        assertEquals(0, await("ARUPR").getIntExtra("result", 2));
        assertTrue(login.findViewById(R.id.emailSentInfoText).isShown());

        // The reset link is the last mail whose link contains "/password?".
        Activity reset = open(openMailedLink(email, "password"));
        type(reset, R.id.passwordInput, "secret2");
        type(reset, R.id.passwordConfirmationInput, "secret2");
        click(reset, R.id.loginButton);
        // Saving the new password yields two successes in order, ARUPC and then ARLI, so the reset
        // also logs the user in.
        assertEquals(0, await("ARUPC").getIntExtra("result", 2));
        assertEquals(0, await("ARLI").getIntExtra("result", 2));
        assertToast(R.string.account_new_password_success);
        assertClosedWithSuccess(reset);
        assertLoggedInAs(email);
    }

    @Test
    public void theChosenGoogleAccountSignsInWithItsGoogleProfileOnceTheUserConsents() throws Exception {
        String email = ServerFixture.newEmail();
        listen();
        ServerFixture.addGoogleAccounts(context, email);
        // The property is set only around the confirm click and is cleared in finally, so no later
        // test sees it, even when the click throws.
        System.setProperty("jalmevio.google.consent", "ask");
        Activity select = open(AccountActivity.getShowAccountSelectionIntent(context, email));
        ShadowActivity.IntentForResult consent = null;
        try {
            click(select, R.id.buttonConfirm);
            // Polls up to 1000 times at 10 ms each, about ten seconds in all, draining the looper
            // every pass until the screen has started an activity for result; if none appears,
            // consent stays null and the assertion below throws.
            for (int i = 0; i < 1000 && consent == null; i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
                consent = shadowOf(select).getNextStartedActivityForResult();
            }
        } finally {
            System.clearProperty("jalmevio.google.consent");
        }
        assertEquals(111, consent.requestCode);
        // Returning RESULT_OK to the screen for the consent request lets the sign-in continue, and
        // that ends in a successful login broadcast.
        shadowOf(select).receiveResult(consent.intent, Activity.RESULT_OK, null);
        assertEquals(0, await("ARLI").getIntExtra("result", 2));

        assertClosedWithSuccess(select);
        assertLoggedInAs(email);
        assertEquals(email.substring(0, email.indexOf('@')), JalmeVioCore.getInstance().getCurrentUser().getName());
    }

    @Test
    public void anAddressAlreadyTakenInTheConfirmDialogOpensItsLogin() throws Exception {
        String email = confirmedAccount();
        Activity create = open(AccountActivity.getShowAccountCreationIntent(context, email));
        type(create, R.id.nameInput, "Bob");
        type(create, R.id.passwordInput, "secret2");
        click(create, R.id.buttonConfirm);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();

        // The address belongs to the confirmed account, so the availability broadcast reports
        // false, and the screen starts the login screen for the same address instead of creating
        // an account.
        assertFalse(await("ARUEA").getBooleanExtra("emailAvailable", true));
        Intent login = shadowOf(create).getNextStartedActivity();
        assertEquals(AccountActivity.ACTION_LOGIN, login.getAction());
        assertEquals(email, login.getStringExtra(AccountActivity.EXTRA_EMAIL));
    }

    @Test
    public void malformedInputUnconfirmedAccountsAndBadResetCodesAreRefused() throws Exception {
        listen();
        // "ann@" has nothing after the '@': with a password typed, the sign-in button still stays
        // disabled and the recover button is gone.
        Activity login = open(AccountActivity.getShowAccountLoginIntent(context, "ann@"));
        type(login, R.id.passwordInput, "secret1");
        assertFalse(login.findViewById(R.id.customEmailLoginButton).isEnabled());
        assertEquals(View.GONE, login.findViewById(R.id.recoverPasswordButton).getVisibility());

        String email = ServerFixture.newEmail();
        // The account is created through the core and never confirmed; awaiting ARUC makes sure it
        // exists before the login attempt.
        JalmeVioCore.getInstance().createJalmeVioUser(email, "secret1", "Ann", 1);
        await("ARUC");
        // With a well-formed address typed into the same screen, the button becomes usable, and
        // the unconfirmed account is refused with errorType 1.
        type(login, R.id.emailInput, email);
        click(login, R.id.customEmailLoginButton);
        assertEquals(1, await("ARLI").getIntExtra("errorType", 0));
        assertToast(R.string.account_login_invalid);
        assertFalse(JalmeVioCore.getInstance().isLoggedIn());

        Activity reset = open(AccountActivity.getShowPasswordResetIntent(context, "no-such-code"));
        type(reset, R.id.passwordInput, "secret2");
        // Mismatched fields are refused by the screen with the confirmation toast; once both
        // fields match, the unknown code reaches the server and comes back as errorType 2 while
        // the screen stays open.
        type(reset, R.id.passwordConfirmationInput, "secret3");
        click(reset, R.id.loginButton);
        assertToast(R.string.account_password_confirmation_invalid);
        type(reset, R.id.passwordConfirmationInput, "secret2");
        click(reset, R.id.loginButton);
        assertEquals(2, await("ARLI").getIntExtra("errorType", 0));
        assertToast(R.string.account_password_reset_code_invalid);
        assertFalse(reset.isFinishing());
    }
}
