/*
 * Runs friend and referral pushes end to end against a local server that ServerFixture starts once
 * for the class and stops after it. In the first test an inviter gets a referral link through
 * tellAFriend, and a second account accepts that link. A "taf" push addressed by alias to the
 * inviter then posts notification 1001, and opening its content intent in JalmeVioActivity shows
 * an alert naming the joiner and clears the notification. In the second test a phone number is
 * linked through the API service, and a "pnu" push makes the app reload the current user, which it
 * announces with an "APNU" broadcast.
 */
package co.jalmevio.core.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import org.junit.AfterClass;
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

import co.jalmevio.JalmeVioActivity;
import co.jalmevio.PairdConstants;
import co.jalmevio.R;
import co.jalmevio.ServerFixture;
import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.core.network.api.JalmeVioApiHelper;
import co.jalmevio.invites.TellFriendListener;

/**
 * The server's friend and referral pushes reach the app's push receiver and raise what it raises
 * for them.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendPushTest {

    /**
     * The Robolectric application, used for preferences, system services and the broadcast
     * listeners.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        // One server serves every test in the class, so accounts made by one test stay on it for
        // the next.
        ServerFixture.start();
    }

    @AfterClass
    public static void stopServer() {
        ServerFixture.stop();
    }

    @Test
    public void anAcceptedReferralNotifiesTheInviterAndATapShowsWhoJoined() throws Exception {
        String inviter = ServerFixture.newLoggedInUser(context, "Inviter");
        final List<String> referrals = new ArrayList<String>();
        JalmeVioCore.getInstance().tellAFriend(new TellFriendListener() {
            @Override
            public void onObtainedReferral(List<String> urls) {
                referrals.addAll(urls);
            }

            @Override
            public void onErrorGettingReferral() {
            }
        });
        // The listener is registered before acceptReferral runs, so the "ARAR" result broadcast
        // cannot arrive unheard.
        ServerFixture.Broadcasts accepted = ServerFixture.listen(context, "ARAR");
        // Polls up to 1000 times at 10 ms, about ten seconds, and idles the main looper each round
        // so the listener callback can run. It stops at the first URL; if none comes,
        // referrals.get(0) below throws.
        for (int i = 0; i < 1000 && referrals.isEmpty(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // A second account, created after the inviter, whose name "Joiner" the alert is later
        // expected to show.
        ServerFixture.newLoggedInUser(context, "Joiner");
        JalmeVioCore.getInstance().acceptReferral(referrals.get(0), 231, true);
        // The default of 2 makes an absent "result" extra fail the check instead of reading as 0,
        // the success value.
        assertEquals(0, accepted.await("ARAR").getIntExtra("result", 2));
        accepted.close();

        // The push names the inviter by alias, with topic "taf".
        ServerFixture.deliver(context, ServerFixture.push("alias", inviter, "taf"));

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification joined = shadowOf(notifications).getNotification(1001);
        assertEquals(context.getString(R.string.tell_a_friend_notification_title_joined), joined.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(joined.contentIntent).getSavedIntent();
        // A default of -1 makes an absent type extra fail the check.
        assertEquals(6, open.getIntExtra("notificationType", -1));

        // a tap opens the main screen, which shows who joined
        PairdConstants.getPreferences(context).edit().putBoolean("firstStart", false).commit();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] {new Signature("00")};
        // setup() takes the activity through create, start and resume, with the notification's
        // saved intent as the launch intent.
        ActivityController<JalmeVioActivity> main = Robolectric.buildActivity(JalmeVioActivity.class, open).setup();
        // Runs work posted to the main looper during startup, such as showing the "alert" dialog
        // fragment.
        ShadowLooper.idleMainLooper();
        DialogFragment alert = (DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag("alert");
        assertEquals(context.getString(R.string.tell_a_friend_notification_text_joined, "Joiner"),
                ((TextView) alert.getDialog().findViewById(R.id.bodyTextView)).getText().toString());
        // Handling the intent removes notification 1001, so the shadow no longer has it.
        assertNull(shadowOf(notifications).getNotification(1001));
        // Tears the activity down so it does not outlive this test.
        main.pause().stop().destroy();
    }

    @Test
    public void aNumberLinkedOnAnotherDeviceIsReloadedAndAnnounced() throws Exception {
        String me = ServerFixture.newLoggedInUser(context, "Two Phones");
        // the other device of the same account links its number
        JalmeVioApiHelper.INSTANCE.getService().linkPhoneNumber("+16502530051");
        // Listening starts before delivery so the "APNU" broadcast is not lost.
        ServerFixture.Broadcasts updated = ServerFixture.listen(context, "APNU");

        ServerFixture.deliver(context, ServerFixture.push("alias", me, "pnu"));

        // The reload is asynchronous; the phone number is read only after "APNU" has arrived.
        updated.await("APNU");
        updated.close();
        assertEquals("+16502530051", JalmeVioCore.getInstance().getCurrentUser().getPhoneNumber());
    }
}
