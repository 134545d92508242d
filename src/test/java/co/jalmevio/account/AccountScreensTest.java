/*
 * Opens each account screen from AccountActivity's static intent builders, with no server
 * involved, and checks the fields, buttons and visibility each screen sets up by itself. open
 * builds and sets up the activity and records its controller, and closeScreens destroys every
 * recorded controller after each test. type only sets a field's text; the enabled-state checks
 * rely on the screens reacting to that change straight away. Google accounts are added to the
 * shadow AccountManager, and GoogleTokenManager is reinitialised with the current application
 * before a screen reads them.
 */
package co.jalmevio.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import co.jalmevio.R;
import co.jalmevio.core.auth.google.ChooseAccountFragment;
import co.jalmevio.core.auth.google.GoogleTokenManager;

/**
 * The account screens open from the intents their callers build and show what their code fills in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    private Context context;
    /**
     * Every controller open or a test builds, kept so closeScreens can destroy each one.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    private Activity open(Intent intent) {
        ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class, intent).setup();
        opened.add(controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> screen : opened) {
            screen.pause().stop().destroy();
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Puts a Google account on the device. GoogleTokenManager keeps the first application it was
     * given for the whole process, and each test has its own application.
     */
    private void addGoogleAccount(String name) throws Exception {
        shadowOf(AccountManager.get(context)).addAccount(new Account(name, "com.google"));
        // Clearing the kept context lets init take this test's application, whose AccountManager
        // holds the account just added; otherwise the manager would go on using an earlier test's
        // application.
        Field kept = GoogleTokenManager.class.getDeclaredField("mContext");
        kept.setAccessible(true);
        kept.set(GoogleTokenManager.INSTANCE, null);
        GoogleTokenManager.INSTANCE.init(context);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void loginTakesTheGivenEmailAndWaitsForASixCharacterPassword() {
        Activity login = open(AccountActivity.getShowAccountLoginIntent(context, "ann@example.com"));

        assertEquals("ann@example.com", ((TextView) login.findViewById(R.id.emailInput)).getText().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.recoverPasswordButton).getVisibility());
        View signIn = login.findViewById(R.id.customEmailLoginButton);
        assertFalse(signIn.isEnabled());

        type(login, R.id.passwordInput, "secret1");
        assertTrue(signIn.isEnabled());
    }

    @Test
    public void forgottenPasswordOpensTheResetPageForTheTypedEmail() {
        Activity login = open(AccountActivity.getShowAccountLoginIntent(context, "ann@example.com"));

        // The recover button switches the same activity to the reset page, which shows the typed
        // address and keeps the sent-info text hidden until a request has succeeded.
        login.findViewById(R.id.recoverPasswordButton).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("ann@example.com", ((TextView) login.findViewById(R.id.accountChosenText)).getText().toString());
        assertEquals(View.GONE, login.findViewById(R.id.emailSentInfoText).getVisibility());
        assertTrue(login.findViewById(R.id.buttonConfirm).isShown());
    }

    @Test
    public void accountSelectionListsTheDeviceGoogleAccountsWithTheGivenOneChosen() throws Exception {
        addGoogleAccount("ann@gmail.com");
        Activity select = open(AccountActivity.getShowAccountSelectionIntent(context, "ann@gmail.com"));

        // One device account gives exactly one row; that row is checked because it equals the
        // address in the intent, and so confirm is enabled.
        ViewGroup google = (ViewGroup) select.findViewById(R.id.googleAccountSelectList);
        assertEquals(1, google.getChildCount());
        View row = google.getChildAt(0);
        assertEquals("ann@gmail.com", ((TextView) row.findViewById(R.id.accountText)).getText().toString());
        assertTrue(((RadioButton) row.findViewById(R.id.accountSelectRadioButton)).isChecked());
        assertTrue(select.findViewById(R.id.buttonConfirm).isEnabled());
    }

    @Test
    public void theGoogleAccountChooserEndsWithCreateAccount() throws Exception {
        addGoogleAccount("ann@gmail.com");
        // A plain Activity hosts the chooser, and executePendingTransactions makes show take
        // effect at once, so getDialog is not null when read below.
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        opened.add(host);
        ChooseAccountFragment chooser = ChooseAccountFragment.createChoseAccountFragment(3);
        chooser.show(host.get().getFragmentManager(), "choose");
        host.get().getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();

        ListAdapter rows = ((AlertDialog) chooser.getDialog()).getListView().getAdapter();
        // The list holds the device account first and the create-account entry last, two rows for
        // one account.
        assertEquals(2, rows.getCount());
        assertEquals("ann@gmail.com", rows.getItem(0));
        assertEquals(context.getString(R.string.create_account), rows.getItem(1));
    }

    @Test
    public void creatingAnAccountNeedsANameAndAPasswordThenConfirmsTheEmail() {
        Activity create = open(AccountActivity.getShowAccountCreationIntent(context, "ann@example.com"));

        assertEquals("ann@example.com", ((TextView) create.findViewById(R.id.emailInput)).getText().toString());
        View confirm = create.findViewById(R.id.buttonConfirm);
        assertFalse(confirm.isEnabled());

        type(create, R.id.nameInput, "Ann");
        type(create, R.id.passwordInput, "secret1");
        assertTrue(confirm.isEnabled());

        // the e-mail is confirmed in a dialog with OK and Cancel
        confirm.performClick();
        // Running the pending transaction attaches the confirmation dialog fragment, which is
        // shown under the tag "" and is looked up by that tag.
        create.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        android.app.Dialog dialog = ((AccountConfirmDialog) create.getFragmentManager().findFragmentByTag("")).getDialog();
        assertEquals("ann@example.com", ((TextView) dialog.findViewById(R.id.emailInput)).getText().toString());
        // The buttons container holds exactly two children.
        assertEquals(2, ((ViewGroup) dialog.findViewById(R.id.buttons)).getChildCount());
    }

    @Test
    public void aNewPasswordFromTheResetLinkNeedsBothFields() {
        // The reset code is never sent in this test, so any value works.
        Activity reset = open(AccountActivity.getShowPasswordResetIntent(context, "R1"));
        View save = reset.findViewById(R.id.loginButton);
        assertFalse(save.isEnabled());

        type(reset, R.id.passwordInput, "secret2");
        assertFalse(save.isEnabled());
        type(reset, R.id.passwordConfirmationInput, "secret2");
        assertTrue(save.isEnabled());
    }

    @Test
    public void theConfirmedAccountScreenClosesWithSuccess() {
        // The success screen needs no extras; its button finishes the activity with RESULT_OK.
        Activity success = open(AccountActivity.getShowAccountValidationSuccessIntent(context));

        success.findViewById(R.id.validationConfirmButton).performClick();

        assertTrue(success.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(success).getResultCode());
    }
}
