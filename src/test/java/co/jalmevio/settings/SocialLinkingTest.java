/*
 * Drives the account and settings screens under Robolectric against the server that ServerFixture
 * starts once per class, linking and unlinking a phone number, Facebook and Twitter and checking
 * the found-friends dialog. Each test opens screens through open or buildActivity and records the
 * controllers in opened, so tearDown can pause, stop and destroy them. tearDown also clears the
 * system properties the tests set to choose the Digits number and the Facebook user, and logs
 * Facebook out. Results arrive through the main looper, so the helpers and tests poll by sleeping
 * 10 ms and idling the looper, up to a bound, before asserting.
 */
package co.jalmevio.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

import co.jalmevio.DeviceContacts;
import co.jalmevio.R;
import co.jalmevio.ServerFixture;
import co.jalmevio.core.JalmeVioCore;

import com.ixlatia.facebook.FacebookManager;
import com.ixlatia.twitter.OAuthActivity;
import com.ixlatia.twitter.TwitterManager;
import com.ixlatia.twitter.listeners.PostOnTwitterRequestListener;

/**
 * The account settings link and unlink the phone number, Facebook and Twitter against the
 * replacement server and the stand-ins, and find the friends found through the new links.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialLinkingTest {

    private Context context;
    /**
     * Every controller built in a test is added here so tearDown can close it; a screen left
     * running would carry its state into the next test.
     */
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
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : opened) {
            // Pause, stop and destroy is the order Android takes a resumed screen down in.
            screen.pause().stop().destroy();
        }
        ShadowLooper.idleMainLooper();
        // System properties are shared by the whole JVM, so a number left set would let the next
        // test's first Digits step succeed where it expects a failure.
        System.clearProperty("jalmevio.digits.phone");
        System.clearProperty("jalmevio.facebook.user");
        // Logging out makes each test start with Facebook unlinked.
        FacebookManager.getInstance().logout();
    }

    /** Waits, delivering the main looper's messages, until the switch shows the state. */
    private static void awaitChecked(Switch row, boolean checked) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s; the assert after the loop reports the state if
        // it never changed.
        for (int i = 0; i < 500 && row.isChecked() != checked; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(checked, row.isChecked());
    }

    private <T extends Activity> T open(Class<T> screen) {
        // setup() runs create, start and resume, so the returned screen takes clicks at once.
        ActivityController<T> controller = Robolectric.buildActivity(screen, new Intent(context, screen)).setup();
        opened.add(controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Confirms the question the screen shows. */
    private static void confirm(FragmentActivity screen) {
        // Idling first commits the dialog's fragment transaction so findFragmentByTag can see it;
        // if no "alert" dialog is there the cast value is null and the click throws.
        ShadowLooper.idleMainLooper();
        DialogFragment question = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("alert");
        question.getDialog().findViewById(R.id.confirm).performClick();
    }

    @Test
    public void theMobileRowLinksTheDigitsNumberAndUnlinksIt() throws Exception {
        String email = ServerFixture.newLoggedInUser(context, "Phone Owner");
        SettingsAccountActivity account = open(SettingsAccountActivity.class);
        ServerFixture.Broadcasts updates = ServerFixture.listen(context, "APNU");

        // Digits does not verify the number: nothing is linked
        account.findViewById(R.id.mobileNumberButtonGroup).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(account.getString(R.string.mobile_number_phone_verification_error_message),
                ShadowToast.getTextOfLatestToast());
        // A failed verification leaves the stored number empty.
        assertEquals("", JalmeVioCore.getInstance().getCurrentUser().getPhoneNumber());

        // With the property set, Digits reports this number, so the next click links it.
        System.setProperty("jalmevio.digits.phone", "+14155550101");

        account.findViewById(R.id.mobileNumberButtonGroup).performClick();
        // Waits for the broadcast that follows the update; the action string is compared as
        // written.
        updates.await("APNU");

        assertEquals("+14155550101", JalmeVioCore.getInstance().getCurrentUser().getPhoneNumber());
        // The row's description is checked only after this push to the user's alias has been
        // delivered.
        ServerFixture.push("alias", email, "pnu");
        assertEquals("+14155550101", ((TextView) account.findViewById(R.id.mobileNumberDescriptionTextView)).getText().toString());

        // On a linked row a click asks before unlinking; confirm answers the question.
        account.findViewById(R.id.mobileNumberButtonGroup).performClick();
        confirm(account);
        updates.await("APNU");
        updates.close();

        assertEquals("", JalmeVioCore.getInstance().getCurrentUser().getPhoneNumber());
        // Once unlinked, the row shows the help text instead of a number.
        assertEquals(account.getString(R.string.mobile_number_help),
                ((TextView) account.findViewById(R.id.mobileNumberDescriptionTextView)).getText().toString());
    }

    @Test
    public void theFacebookRowLinksFacebookNotifiesTheFriendsFoundAndUnlinks() throws Exception {
        String friend = ServerFixture.facebookLinkedUser(context);
        // Appending "me" to the friend's Facebook id gives this user an id that differs from the
        // friend's.
        String fbFriend = ServerFixture.facebookId(friend), fbMe = fbFriend + "me";
        String me = ServerFixture.newLoggedInUser(context, "Fb Me");
        // Registers fbMe as this user's Facebook id with fbFriend as a Facebook friend, so linking
        // can find that friend.
        ServerFixture.facebookUser(fbMe, "Fb Me", me, fbFriend);
        System.setProperty("jalmevio.facebook.user", fbMe);
        SettingsAccountActivity account = open(SettingsAccountActivity.class);

        account.findViewById(R.id.facebookButtonGroup).performClick();

        // Linking pushes to the friend's alias a message whose email field is this user's e-mail.
        assertEquals(me, ServerFixture.awaitPush("alias", friend, "fa").get("email"));
        ServerFixture.push("alias", me, "fbl");
        // The found-friends dialog and the checked switch are asserted only after the push to this
        // user's alias.
        assertTrue(account.getSupportFragmentManager().findFragmentByTag("showContacts") != null);
        assertTrue(((Switch) account.findViewById(R.id.facebookSwitch)).isChecked());

        account.findViewById(R.id.facebookButtonGroup).performClick();
        confirm(account);
        ServerFixture.awaitPush("alias", me, "fbu");
        // The switch turns off only once the unlink completes, so it is polled rather than read
        // once.
        awaitChecked((Switch) account.findViewById(R.id.facebookSwitch), false);
    }

    @Test
    public void theTwitterRowSignsInThroughTheOAuthPagePostsAPhotoAndSignsOut() throws Exception {
        ServerFixture.newLoggedInUser(context, "Tw Me");
        SettingsAccountActivity account = open(SettingsAccountActivity.class);
        Switch linked = (Switch) account.findViewById(R.id.twitterSwitch);

        account.findViewById(R.id.twitterButtonGroup).performClick();
        Intent oauth = null;
        // The OAuth screen is started asynchronously; up to 500 rounds are polled, and a null
        // intent after that fails at getComponent.
        for (int i = 0; i < 500 && oauth == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            oauth = shadowOf(account).getNextStartedActivity();
        }
        assertEquals(OAuthActivity.class.getName(), oauth.getComponent().getClassName());
        HttpURLConnection page = (HttpURLConnection) new URL(
                oauth.getStringExtra("com.ixlatia.twitter.AUTHENTICATION_URL")).openConnection();
        // Not following the redirect keeps the Location header, the callback URI with the sign-in
        // result; returning it as the OAuth screen's result completes the sign-in.
        page.setInstanceFollowRedirects(false);
        page.getResponseCode();
        shadowOf(account).receiveResult(oauth, Activity.RESULT_OK,
                new Intent().setData(Uri.parse(page.getHeaderField("Location"))));
        awaitChecked(linked, true);
        assertTrue(TwitterManager.getInstance().isLoggedIn());

        File photo = new File(context.getCacheDir(), "share.png");
        FileOutputStream out = new FileOutputStream(photo);
        // A 4 x 4 PNG is enough for an upload; PNG is lossless, so the quality argument of 0 does
        // not change it.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, out);
        out.close();
        final CountDownLatch posted = new CountDownLatch(1);
        // Only success counts the latch down; on failure it stays at 1 and the loop below runs all
        // 1000 rounds, about 10 s, before the tweet check.
        TwitterManager.getInstance().registerPostPhotoRequestListener(account, new PostOnTwitterRequestListener() {
            public void onPostOnTwitterRequestSucceeded() {
                posted.countDown();
            }

            public void onPostOnTwitterRequestFailed(twitter4j.TwitterException e) {
            }

            public void onPostOnTwitterConnectiviyError() {
            }
        });
        TwitterManager.getInstance().postPhoto(account, photo, "Our drawing #jalmevio");
        for (int i = 0; i < 1000 && posted.getCount() > 0; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // The "\\A" delimiter matches only the start of input, so next() returns the whole
        // response body.
        String tweets = new Scanner(new URL(ServerFixture.server.baseUrl() + "_stub/tweets").openStream(), "UTF-8")
                .useDelimiter("\\A").next();
        // The body is the failure message, so a failed check shows what the server recorded.
        assertTrue(tweets, tweets.contains("Our drawing #jalmevio") && tweets.contains("\"photo\""));

        account.findViewById(R.id.twitterButtonGroup).performClick();
        // The sign-out question appears asynchronously, so the "alert" fragment is awaited before
        // confirm is called.
        for (int i = 0; i < 500 && account.getSupportFragmentManager().findFragmentByTag("alert") == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        confirm(account);
        awaitChecked(linked, false);
    }

    @Test
    public void findFriendsLinksTheMissingFacebookFirstThenFindsPhoneAndFacebookFriends() throws Exception {
        // The phone friend's number matches the device contact below once normalised; this user
        // already has a number of its own.
        String phoneFriend = ServerFixture.userWithNumber(context, "+16502530031");
        String fbFriend = ServerFixture.facebookLinkedUser(context);
        String fbFriendId = ServerFixture.facebookId(fbFriend), fbMe = fbFriendId + "me";
        String me = ServerFixture.userWithNumber(context, "+16502530032");
        // The contact is stored in a dashed local form, not E.164.
        DeviceContacts.install("650-253-0031");
        ServerFixture.readPhoneBook(context);
        ServerFixture.facebookUser(fbMe, "Fb Me", me, fbFriendId);
        System.setProperty("jalmevio.facebook.user", fbMe);
        ActivityController<SettingsActivity> settingsScreen =
                Robolectric.buildActivity(SettingsActivity.class, new Intent(context, SettingsActivity.class)).setup();
        opened.add(settingsScreen);
        SettingsActivity settings = settingsScreen.get();

        settings.findViewById(R.id.findPhoneFriendsGroup).performClick();
        // The click starts the linking screen for a result; the test pins its request code and
        // that the phone link is skipped, since this user already has a number.
        ShadowActivity.IntentForResult linkingStart = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(64209, linkingStart.requestCode);
        assertTrue(linkingStart.intent.getBooleanExtra(FindFriendsLinkingActivity.EXTRA_SKIP_PHONENUMBER_LINK, false));
        // Pausing the settings screen matches Android covering it with the linking screen.
        settingsScreen.pause();
        ActivityController<FindFriendsLinkingActivity> linkingScreen =
                Robolectric.buildActivity(FindFriendsLinkingActivity.class, linkingStart.intent).setup();
        opened.add(linkingScreen);
        FindFriendsLinkingActivity linking = linkingScreen.get();
        linking.findViewById(R.id.walkthroughFacebookLoginButton).performClick();
        // Linking finishes the screen when done; up to 1000 rounds, about 10 s, are polled.
        for (int i = 0; i < 1000 && !linking.isFinishing(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        ShadowActivity linked = shadowOf(linking);
        assertEquals(Activity.RESULT_OK, linked.getResultCode());
        // The linking screen's result code and intent are handed back as Android would deliver
        // them, then the settings screen resumes.
        shadowOf(settings).receiveResult(linkingStart.intent, linked.getResultCode(), linked.getResultIntent());
        settingsScreen.resume();

        // Each friend, one found from the contacts and one through Facebook, gets a push carrying
        // this user's e-mail.
        assertEquals(me, ServerFixture.awaitPush("alias", phoneFriend, "fa").get("email"));
        assertEquals(me, ServerFixture.awaitPush("alias", fbFriend, "fa").get("email"));
        ServerFixture.push("alias", me, "fbl");
        assertTrue(settings.getSupportFragmentManager().findFragmentByTag("showContacts") != null);
    }
}
