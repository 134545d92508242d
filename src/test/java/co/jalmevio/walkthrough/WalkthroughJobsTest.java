/*
 * Runs a fresh install's first start under Robolectric against the fixture server: from the
 * launcher through the intro pages to the account page, then through a typed e-mail, the device's
 * Google account or a skip, ending on the friends step or the main screen. accountPage brings each
 * test to the account page, and shown and click find and tap the visible view with an id.
 * skipFriendsToTheMainScreen and assertMainScreenFromWalkthrough check how the walkthrough ends.
 * setUp opens a listener for the two broadcasts the tests await; tearDown destroys every screen in
 * opened, closes the listener, logs the core out and releases the Google accounts.
 */
package co.jalmevio.walkthrough;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import co.jalmevio.JalmeVioActivity;
import co.jalmevio.PairdConstants;
import co.jalmevio.R;
import co.jalmevio.ServerFixture;
import co.jalmevio.account.AccountActivity;
import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.core.network.JalmeVioUriReceiver;

/**
 * The first start as a new user goes through it: the intro pages, the account page (typed e-mail,
 * device Google account, another account, or skip), the friends step and the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WalkthroughJobsTest {

    private Context context;
    private SharedPreferences prefs;
    /**
     * Listening starts in setUp, before any screen is opened, so a broadcast sent early in a test
     * is not missed.
     */
    private ServerFixture.Broadcasts results;
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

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
        prefs = PairdConstants.getPreferences(context);
        results = ServerFixture.listen(context, "ARUEA", "ARLI");
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> screen : opened) {
            screen.pause().stop().destroy();
        }
        results.close();
        // Logging out makes each test start from a logged-out user, as the skip test asserts.
        JalmeVioCore.getInstance().logOut();
        ServerFixture.releaseGoogleAccounts();
        ShadowLooper.idleMainLooper();
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** The app started from the launcher on a fresh install, its intro pages tapped through. */
    private WalkthroughActivity accountPage() {
        // It finishes in onCreate, so Android goes on to destroy it.
        ActivityController<JalmeVioActivity> launcher = Robolectric.buildActivity(JalmeVioActivity.class,
                new Intent(Intent.ACTION_MAIN).setClass(context, JalmeVioActivity.class)).create();
        assertTrue(launcher.get().isFinishing());
        // The walkthrough intent the launcher started is read from its shadow before the launcher
        // is destroyed.
        Intent started = shadowOf(launcher.get()).getNextStartedActivity();
        launcher.destroy();
        assertEquals(WalkthroughActivity.class.getName(), started.getComponent().getClassName());
        WalkthroughActivity walkthrough = open(WalkthroughActivity.class, started);
        ViewPager pager = (ViewPager) walkthrough.findViewById(R.id.viewPager);
        // Each intro page is looked up by the "android:switcher:<pager id>:<position>" tag, and
        // tapping it moves the pager on, so after pages 0 to 2 the account page at 3 is current.
        for (int page = 0; page < 3; page++) {
            assertEquals(page, pager.getCurrentItem());
            walkthrough.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + page)
                    .getView().performClick();
            ShadowLooper.idleMainLooper();
        }
        assertEquals(3, pager.getCurrentItem());
        return walkthrough;
    }

    private static View shown(View root, int id) {
        // Depth-first search that returns the first shown view with the id, so a hidden view
        // sharing the id is passed over.
        if (root.getId() == id && root.isShown()) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = shown(((ViewGroup) root).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void click(Activity screen, int id) {
        // If no shown view has the id, shown returns null and the click throws.
        shown(screen.getWindow().getDecorView(), id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The friends step, skipped twice, ends the walkthrough on the main screen's lockscreen. */
    private void skipFriendsToTheMainScreen(Intent friendsIntent) {
        assertEquals(WalkthroughFriendsActivity.class.getName(), friendsIntent.getComponent().getClassName());
        Activity friends = open(WalkthroughFriendsActivity.class, friendsIntent);
        // The first skip leaves the phone step, the second the Facebook step.
        click(friends, R.id.skipStepButton);
        click(friends, R.id.skipStepButton);
        assertTrue(friends.isFinishing());
        assertMainScreenFromWalkthrough(shadowOf(friends).getNextStartedActivity());
    }

    private void assertMainScreenFromWalkthrough(Intent main) {
        assertEquals(JalmeVioActivity.class.getName(), main.getComponent().getClassName());
        // Entering from the walkthrough carries this extra as true, clears firstStart and turns
        // the lockscreen on.
        assertTrue(main.getBooleanExtra("JalmeVioActivity.StartedFromOOBE", false));
        assertFalse(prefs.getBoolean("firstStart", true));
        assertTrue(prefs.getBoolean("jalmevioLockScreenActive", false));
    }

    @Test
    public void aTypedNewEmailCreatesTheAccountWhoseMailedLinkLogsInThenFriendsThenTheMainScreen() throws Exception {
        WalkthroughActivity walkthrough = accountPage();
        String email = ServerFixture.newEmail();
        ((EditText) walkthrough.findViewById(R.id.emailInput)).setText(email);
        click(walkthrough, R.id.startFriendsWalkthroughButton);
        // The awaited broadcast must carry emailAvailable as true; a missing extra reads false and
        // fails.
        assertTrue(results.await("ARUEA").getBooleanExtra("emailAvailable", false));
        ShadowLooper.idleMainLooper();
        // An available e-mail makes the walkthrough ask the account screens to create the account,
        // with the typed e-mail.
        ShadowActivity.IntentForResult create = shadowOf(walkthrough).getNextStartedActivityForResult();
        assertEquals(AccountActivity.ACTION_CREATE, create.intent.getAction());
        assertEquals(email, create.intent.getStringExtra(AccountActivity.EXTRA_EMAIL));

        // The account screens create the account (AccountJobsTest); its mailed link opened while
        // the walkthrough is up confirms it there.
        ServerFixture.Broadcasts created = ServerFixture.listen(context, "ARUC");
        // The account is created directly through the core, and the created broadcast is awaited
        // before the link is built.
        JalmeVioCore.getInstance().createJalmeVioUser(email, "secret1", "Ann", 1);
        created.await("ARUC");
        created.close();
        // The link carries the code mailed to this e-mail, which the fixture returns.
        String link = "http://link.example/user?code=" + ServerFixture.mailCode(email, "user");
        Activity receiver = open(JalmeVioUriReceiver.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // The result extra defaults to 2, so only a delivered 0 passes.
        assertEquals(0, results.await("ARLI").getIntExtra("result", 2));
        ShadowLooper.idleMainLooper();
        assertTrue(receiver.isFinishing());
        // The code goes to the waiting walkthrough, which asks the account screens to confirm the
        // validation.
        ShadowActivity.IntentForResult success = shadowOf(walkthrough).getNextStartedActivityForResult();
        assertEquals(AccountActivity.ACTION_CONFIRM_VALIDATION, success.intent.getAction());
        // The walkthrough took the code, so the link opened no validation screen of its own.
        for (Intent started; (started = shadowOf(receiver).getNextStartedActivity()) != null; ) {
            assertNotEquals(AccountActivity.ACTION_VALIDATE, started.getAction());
        }

        shadowOf(walkthrough).receiveResult(success.intent, Activity.RESULT_OK, null);
        // The lockscreen stays off until the friends step is done.
        assertFalse(prefs.getBoolean("jalmevioLockScreenActive", true));
        // A successful confirmation makes the walkthrough start the friends step.
        skipFriendsToTheMainScreen(shadowOf(walkthrough).getNextStartedActivity());
        assertEquals(email, JalmeVioCore.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void theDeviceGoogleAccountLogsInOrAnotherAccountIsChosen() throws Exception {
        String email = ServerFixture.newEmail();
        ServerFixture.addGoogleAccounts(context, email);
        WalkthroughActivity walkthrough = accountPage();

        // With a Google account on the device, asking for another account opens the selection with
        // that account's e-mail.
        click(walkthrough, R.id.choseDifferentAccountButton);
        ShadowActivity.IntentForResult select = shadowOf(walkthrough).getNextStartedActivityForResult();
        assertEquals(AccountActivity.ACTION_SELECT, select.intent.getAction());
        assertEquals(email, select.intent.getStringExtra(AccountActivity.EXTRA_EMAIL));

        // The start button then logs in with the device account, with no e-mail typed.
        click(walkthrough, R.id.startFriendsWalkthroughButton);
        assertEquals(0, results.await("ARLI").getIntExtra("result", 2));
        ShadowLooper.idleMainLooper();
        assertEquals(email, JalmeVioCore.getInstance().getCurrentUser().getEmail());
        assertEquals(WalkthroughFriendsActivity.class.getName(),
                shadowOf(walkthrough).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void skippingTheLoginTurnsTheLockscreenOnAndOpensTheMainScreen() {
        WalkthroughActivity walkthrough = accountPage();

        // Skipping the account page ends the walkthrough at once.
        click(walkthrough, R.id.skipStepButton);

        assertTrue(walkthrough.isFinishing());
        assertMainScreenFromWalkthrough(shadowOf(walkthrough).getNextStartedActivity());
        // No account is logged in after the skip.
        assertFalse(JalmeVioCore.getInstance().isLoggedIn());
    }
}
