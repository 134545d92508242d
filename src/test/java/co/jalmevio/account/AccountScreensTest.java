package co.jalmevio.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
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

import java.util.ArrayList;
import java.util.List;

import co.jalmevio.R;

/**
 * The account screens open from the intents their callers build and show what their code fills in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    private Context context;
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
    public void creatingAnAccountNeedsANameAndAPassword() {
        Activity create = open(AccountActivity.getShowAccountCreationIntent(context, "ann@example.com"));

        assertEquals("ann@example.com", ((TextView) create.findViewById(R.id.emailInput)).getText().toString());
        View confirm = create.findViewById(R.id.buttonConfirm);
        assertFalse(confirm.isEnabled());

        type(create, R.id.nameInput, "Ann");
        type(create, R.id.passwordInput, "secret1");
        assertTrue(confirm.isEnabled());
    }

    @Test
    public void aNewPasswordFromTheResetLinkNeedsBothFields() {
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
        Activity success = open(AccountActivity.getShowAccountValidationSuccessIntent(context));

        success.findViewById(R.id.validationConfirmButton).performClick();

        assertTrue(success.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(success).getResultCode());
    }
}
