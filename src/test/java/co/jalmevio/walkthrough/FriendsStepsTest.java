/*
 * Drives WalkthroughFriendsActivity through both friends steps against the fixture server. A phone
 * friend whose number is in the installed contacts and a Facebook-linked friend are created before
 * the logged-in user, and system properties set the Digits number and the Facebook id the app
 * receives. The single screen controller is closed in tearDown, which also clears those properties
 * and logs Facebook out. shown waits for each found-friends dialog, so the test can go from the
 * phone step to the Facebook step and on to the main screen.
 */
package co.jalmevio.walkthrough;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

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

import co.jalmevio.DeviceContacts;
import co.jalmevio.JalmeVioActivity;
import co.jalmevio.R;
import co.jalmevio.ServerFixture;
import co.jalmevio.core.JalmeVioCore;

import com.ixlatia.facebook.FacebookManager;

/**
 * The walkthrough's friends steps against the replacement server: the phone step verifies the
 * number with Digits, links it and finds the users whose linked numbers are in the phone book;
 * the Facebook step links Facebook and finds the Facebook friends who use the app.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsStepsTest {

    private Context context;
    /**
     * Set by the test and still null if it failed before building the screen, which tearDown
     * checks.
     */
    private ActivityController<WalkthroughFriendsActivity> screen;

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

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        ShadowLooper.idleMainLooper();
        System.clearProperty("jalmevio.digits.phone");
        System.clearProperty("jalmevio.facebook.user");
        FacebookManager.getInstance().logout();
    }

    /** Waits for the found-friends dialog other than the one given. */
    private static DialogFragment shown(FragmentActivity activity, DialogFragment other) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 s. Passing the earlier dialog as other makes the
        // second wait hold out for a new fragment rather than return the first one still kept
        // under the same tag.
        for (int i = 0; i < 1000; i++) {
            DialogFragment found = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("showContacts");
            if (found != null && found != other) {
                return found;
            }
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        throw new AssertionError("no found-friends dialog");
    }

    @Test
    public void thePhoneStepFindsThePhoneBookFriendsThenTheFacebookStepTheFacebookFriends() throws Exception {
        String fbFriend = ServerFixture.facebookLinkedUser(context);
        String phoneFriend = ServerFixture.userWithNumber(context, "+16502530001");
        String me = ServerFixture.newLoggedInUser(context, "Walker");
        // 0001 is the phone friend's number; no user is created with 0009, so only one phone
        // friend can be found.
        DeviceContacts.install("(650) 253-0001", "(650) 253-0009");
        ServerFixture.readPhoneBook(context);
        System.setProperty("jalmevio.digits.phone", "+16502530002");
        // The Facebook id is "fbwalker" followed by eight characters of this user's e-mail, which
        // ties it to this user; the same id is set as the property.
        ServerFixture.facebookUser("fbwalker" + me.substring(1, 9), "Walker", me, ServerFixture.facebookId(fbFriend));
        System.setProperty("jalmevio.facebook.user", "fbwalker" + me.substring(1, 9));
        screen = Robolectric.buildActivity(WalkthroughFriendsActivity.class,
                new Intent(context, WalkthroughFriendsActivity.class)).setup();
        WalkthroughFriendsActivity friends = screen.get();

        friends.findViewById(R.id.btnStep1).performClick();
        DialogFragment found = shown(friends, null);

        // The verified Digits number is now the user's number.
        assertEquals("+16502530002", JalmeVioCore.getInstance().getCurrentUser().getPhoneNumber());
        assertEquals(me, ServerFixture.awaitPush("alias", phoneFriend, "fa").get("email"));
        ((ViewGroup) found.getDialog().findViewById(R.id.buttons)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        // The dialog's first button moved the walkthrough on; the Facebook step is the container's
        // second child and must now be shown.
        View facebookStep = ((ViewGroup) friends.findViewById(R.id.fragmentContainer)).getChildAt(1);
        assertTrue(facebookStep.isShown());

        facebookStep.findViewById(R.id.walkthroughFacebookLoginButton).performClick();
        shown(friends, found);
        assertEquals(me, ServerFixture.awaitPush("alias", fbFriend, "fa").get("email"));
        // With both steps done, the next-step button ends the walkthrough.
        facebookStep.findViewById(R.id.goToNextStepButton).performClick();

        assertTrue(friends.isFinishing());
        // Ending the steps clears firstStart in "pairdPrefs".
        assertFalse(context.getSharedPreferences("pairdPrefs", 0).getBoolean("firstStart", true));
        // The main screen is started through the application, so the intent is read from the
        // application's shadow.
        assertEquals(JalmeVioActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
