/*
 * End-to-end Robolectric tests of group features: the app's own activities and JalmeVioCore run
 * against the server ServerFixture starts once for the class, while other users act through direct
 * calls to that server. Each test logs in a fresh account. It opens screens through open so they
 * can be torn down after the test, and uses settle to wait for the app's API thread and then drain
 * the main looper. Pushes the server queued are read back from the fixture, checked, and delivered
 * to the app as broadcasts.
 */
package co.jalmevio;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import co.jalmevio.account.AccountActivity;
import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.core.models.DashboardMember;
import co.jalmevio.core.models.JalmeVioFriend;
import co.jalmevio.core.models.JalmeVioFriendSourceType;
import co.jalmevio.core.models.database.DAO;
import co.jalmevio.core.network.JalmeVioUriReceiver;
import co.jalmevio.invites.InvitesActivity;
import co.jalmevio.utils.PictureStorage;
import co.jalmevio.walkthrough.WalkthroughFriendsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The group jobs, from the app's screens to the replacement server, with two users. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Controllers of every activity opened through open, kept so each can be paused, stopped and
     * destroyed after the test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    @BeforeClass
    public static void startServer() throws Exception {
        // One server for all tests of the class; tests keep apart by making new accounts with
        // fresh e-mail addresses.
        ServerFixture.start();
    }

    @AfterClass
    public static void stopServer() {
        ServerFixture.stop();
    }

    /** After the first start; the key hash log reads the package's signatures, which Robolectric leaves empty. */
    @Before
    public void setUp() {
        PairdConstants.getPreferences(context).edit().putBoolean("firstStart", false).commit();
        // Any one signature will do; the bytes "00" only give the key hash log a signature to
        // read.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new android.content.pm.Signature[] {new android.content.pm.Signature("00")};
    }

    @After
    public void closeScreensAndLogOut() throws InterruptedException {
        // Screens close (after settling) before the logout, and the logout's own server calls are
        // settled too, so no answer lands in the next test.
        closeScreens();
        JalmeVioCore.getInstance().logOut();
        settle();
    }

    /** Waits for the server calls the app has started to answer, and delivers their broadcasts. */
    private static void settle() throws InterruptedException {
        // Two rounds because a broadcast delivered in the first idle can start further API calls,
        // which the second round then waits for.
        for (int round = 0; round < 2; round++) {
            final CountDownLatch done = new CountDownLatch(1);
            // Queued on the app's API thread behind the calls already started; when it runs, those
            // calls have been taken up.
            JalmeVioCore.getInstance().runOnApiThread(new Runnable() {
                @Override
                public void run() {
                    done.countDown();
                }
            });
            // The await result is not checked: after ten seconds the test goes on and fails on its
            // own assertions if answers are still missing.
            done.await(10, TimeUnit.SECONDS);
            // Delivers on the main thread the broadcasts and callbacks that the answered calls
            // posted.
            ShadowLooper.idleMainLooper();
        }
    }

    /** Closes the screens once settled: a local broadcast sent before a screen pauses still reaches it afterwards. */
    private void closeScreens() throws InterruptedException {
        settle();
        for (ActivityController<?> screen : opened) {
            // Each screen goes through the lifecycle's teardown order: pause, then stop, then
            // destroy.
            screen.pause().stop().destroy();
        }
        // Cleared so a later call, such as the one from closeScreensAndLogOut after a test closed
        // its screens itself, does not tear them down twice.
        opened.clear();
        ShadowLooper.idleMainLooper();
    }

    /** A new account, logged in once the calls of the login have answered. */
    private String logIn(String name) throws InterruptedException {
        // ServerFixture makes the account and logs the app in; settling lets the login's calls
        // answer so getActiveDashboards is filled before callers read it.
        String email = ServerFixture.newLoggedInUser(context, name);
        settle();
        return email;
    }

    /** The main screen in drawing mode on a board, as the widget or a lockscreen tap opens it. */
    private JalmeVioActivity drawing(String board) throws InterruptedException {
        JalmeVioActivity main = open(JalmeVioActivity.class, JalmeVioActivity.getDrawingStartIntent(context, board));
        // Settled so the screen's own start-up calls have answered before the test touches it.
        settle();
        return main;
    }

    private <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and becoming
        // visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        // Drains work the new screen posted during start-up.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** The dialog the screen shows on top. */
    private static Dialog shown(android.support.v4.app.FragmentActivity activity) {
        // Pending fragment transactions run first so a dialog fragment that was just shown is
        // already in the manager's list.
        activity.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        Dialog top = null;
        // Scans every fragment and keeps the last showing dialog found, so with a dialog opened
        // from another the later one in the list is returned.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                top = ((DialogFragment) f).getDialog();
            }
        }
        // Fails the test at once if nothing is showing, rather than a null surfacing later.
        assertNotNull("no dialog shown", top);
        return top;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void theAddButtonCreatesAGroupAndRefusesAFourth() throws Exception {
        String ann = logIn("Ann");
        // The first active group is the one made at the account's first login.
        String personal = JalmeVioCore.getInstance().getActiveDashboards().get(0).getId();
        // the group made at the first login is announced to the user's other devices
        assertEquals(personal, ServerFixture.push("alias", ann, "cd").get("dashboardId"));
        JalmeVioActivity main = drawing(personal);
        // offline the button does nothing
        ConnectivityManager network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network the button must not open its confirm dialog, which would appear
        // as a fragment tagged alert.
        shadowOf(network).setActiveNetworkInfo(null);
        main.findViewById(R.id.addDashboardButton).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        assertEquals(null, main.getSupportFragmentManager().findFragmentByTag("alert"));
        // The saved network info is put back so the rest of the test is online again.
        shadowOf(network).setActiveNetworkInfo(online);

        // Listening starts before the click so no broadcast can arrive unheard.
        ServerFixture.Broadcasts results = ServerFixture.listen(context, "ARCB", "ADJ");
        main.findViewById(R.id.addDashboardButton).performClick();
        shown(main).findViewById(R.id.confirm).performClick();
        // A result of 0 is success; the default 2 makes a missing extra fail the check.
        assertEquals(0, results.await("ARCB").getIntExtra("result", 2));
        results.await("ADJ");
        // The first group plus the one just created.
        assertEquals(2, JalmeVioCore.getInstance().getActiveDashboards().size());

        // a group created on Ann's other device joins this one through the cd that the server queued for her
        String other = idOf(ServerFixture.callAs(ann, "api/dashboards/create", "{}"));
        List<Map<String, Object>> pushes = ServerFixture.server.pushes();
        // The last push the server queued is the one for this create; its extras are handed to the
        // app as the push service would.
        deliver((Map<?, ?>) pushes.get(pushes.size() - 1).get("extras"));
        // The second ADJ broadcast must name the group created through the server, and the app
        // must now hold it.
        assertEquals(other, results.await("ADJ").getStringExtra("dashboardId"));
        assertNotNull(JalmeVioCore.getInstance().getDashboard(other));
        results.close();
        // Three groups now, so the next press shows the max-boards warning instead of the create
        // dialog.
        main.findViewById(R.id.addDashboardButton).performClick();
        assertEquals(main.getString(R.string.warning_max_boards_reached_title), text(shown(main).getWindow().getDecorView(), R.id.title_label));
    }

    /** The members list of the drawer. */
    private static ListView members(JalmeVioActivity main) {
        // Drains the looper so changes posted by broadcasts reach the adapter before the list is
        // read.
        ShadowLooper.idleMainLooper();
        return (ListView) main.findViewById(R.id.connectedUsersList);
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row view for the position with no view to reuse, so the row shows the
        // adapter's current data even if the list never laid out.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void aFriendInvitedFromTheDrawerIsPendingThenShowsTheirDrawingAndSeenMark() throws Exception {
        String bob = partner("Bob");
        logIn("Ann");
        String board = JalmeVioCore.getInstance().getActiveDashboards().get(0).getId();
        // Bob stored as a friend from an invite so he appears in the invite dialog's friends list.
        DAO.getInstance().insertJalmeVioFriend(new JalmeVioFriend(bob, "Bob", null, bob, JalmeVioFriendSourceType.INVITE));
        JalmeVioActivity main = drawing(board);

        ListView list = members(main);
        // Three rows while Ann is alone in the group; row 1 holds the invite button.
        assertEquals(3, list.getAdapter().getCount());
        row(list, 1).findViewById(R.id.inviteButton).performClick();
        Dialog invite = shown(main);
        ListView friends = (ListView) invite.findViewById(R.id.contacts_list);
        // The friends list fills asynchronously; polls about two seconds (200 tries of 10 ms) for
        // a first row.
        for (int i = 0; i < 200 && friends.getAdapter().getCount() == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // Selects the first friend, Bob, before pressing done.
        friends.performItemClick(row(friends, 0), 0, 0);
        ServerFixture.Broadcasts results = ServerFixture.listen(context, "ARUI", "ADIU");
        invite.findViewById(R.id.invite_done).performClick();
        assertEquals(0, results.await("ARUI").getIntExtra("result", 2));
        // The server's invite push goes to Bob's alias and names the group.
        assertEquals(board, ServerFixture.push("alias", bob, "di").get("dashboardId"));
        list = members(main);
        // Until Bob accepts, row 1 shows him with the pending status.
        View pending = row(list, 1);
        assertEquals("Bob", text(pending, R.id.nameTextView));
        assertEquals(main.getString(R.string.invites_pending), text(pending, R.id.statusTextView));

        // Bob accepts on his device, draws and looks at the picture
        ServerFixture.callAs(bob, "api/dashboards/" + board + "/invitation/acceptV2", "");
        // Bob's drawing is the bytes this device holds as the board's foreground picture, sent
        // under his account.
        upload(bob, board);
        ServerFixture.callAs(bob, "api/dashboards/" + board + "/seen", "");
        ServerFixture.Broadcasts updates = ServerFixture.listen(context, "ADUU");
        // The pushes are delivered one at a time, each waiting for its broadcast, so the app has
        // handled each before the next arrives.
        deliver(ServerFixture.push("tag", board, "mua"));
        updates.await("ADUU");
        deliver(ServerFixture.push("tag", board, "iu"));
        results.await("ADIU");
        deliver(ServerFixture.push("tag", board, "msu"));
        updates.await("ADUU");
        updates.close();
        results.close();
        // After drawing, Bob is in row 0 with the now status and the seen mark visible.
        View drew = row(members(main), 0);
        assertEquals("Bob", text(drew, R.id.nameTextView));
        assertEquals(main.getString(R.string.last_activity_now), text(drew, R.id.statusTextView));
        assertEquals(View.VISIBLE, drew.findViewById(R.id.seen).getVisibility());
    }

    @Test
    public void aMemberIsRemovedFromTheDrawerAndTheUserLeavesTheGroup() throws Exception {
        String bob = partner("Bob");
        String cy = partner("Cy");
        String ann = logIn("Ann");
        String board = JalmeVioCore.getInstance().getActiveDashboards().get(0).getId();
        // One listener for all four actions, started before the invite so none is missed.
        ServerFixture.Broadcasts results = ServerFixture.listen(context, "ARUI", "ADUU", "ARUE", "ADL");
        List<DashboardMember> invited = new ArrayList<DashboardMember>();
        invited.add(new DashboardMember().setMemberId(bob));
        invited.add(new DashboardMember().setMemberId(cy));
        JalmeVioCore.getInstance().personalInviteFriend(invited, board, 5);
        assertEquals(0, results.await("ARUI").getIntExtra("result", 2));
        ServerFixture.callAs(bob, "api/dashboards/" + board + "/invitation/acceptV2", "");
        ServerFixture.callAs(cy, "api/dashboards/" + board + "/invitation/acceptV2", "");
        // The push on the group's tag makes the app learn that both partners accepted.
        deliver(ServerFixture.push("tag", board, "mua"));
        results.await("ADUU");
        JalmeVioActivity main = drawing(board);

        ListView list = members(main);
        int bobRow = 0;
        while (!"Bob".equals(text(row(list, bobRow), R.id.nameTextView))) bobRow++;
        row(list, bobRow).findViewById(R.id.deleteButton).performClick();
        ((ViewGroup) shown(main).findViewById(R.id.buttons)).getChildAt(0).performClick();
        assertEquals(bob, results.await("ARUE").getStringExtra("username"));
        // The server tells Bob's alias that he left the group.
        assertEquals(board, ServerFixture.push("alias", bob, "me").get("dashboardId"));
        // Written as 2 + 2: two member rows, Ann and Cy, plus the invite row and the leave row at
        // the end of the list.
        assertEquals(2 + 2, members(main).getAdapter().getCount());

        list = members(main);
        // The last row holds the leave-group control.
        row(list, list.getAdapter().getCount() - 1).findViewById(R.id.leaveGroupText).performClick();
        Dialog leave = shown(main);
        assertEquals(main.getString(R.string.user_remove_me_title), text(leave.getWindow().getDecorView(), R.id.title_label));
        ((ViewGroup) leave.findViewById(R.id.buttons)).getChildAt(0).performClick();
        // The ADL broadcast must name the group that was left.
        assertEquals(board, results.await("ADL").getStringExtra("dashboardId"));
        results.close();
        // Leaving yields two pushes: one on the group's tag sent by Ann, one to her alias naming
        // the group.
        assertEquals(ann, ServerFixture.push("tag", board, "mue").get("sender"));
        assertEquals(board, ServerFixture.push("alias", ann, "mse").get("dashboardId"));
        // The app no longer holds the group once it is left.
        assertEquals(null, JalmeVioCore.getInstance().getDashboard(board));
    }

    @Test
    public void invitationsFromPushesAreAcceptedOrDeclinedAndAcceptingLeavesThePersonalGroup() throws Exception {
        String bob = partner("Bob");
        String cy = partner("Cy");
        String ann = logIn("Ann");
        String personal = JalmeVioCore.getInstance().getActiveDashboards().get(0).getId();
        JalmeVioActivity main = drawing(personal);
        // boardOf logs the partner in again and reads the first _id in the answer as their group.
        String bobBoard = boardOf(bob);
        String cyBoard = boardOf(cy);
        // Both invitations are made from the partners' own devices, so the app learns of them only
        // from a push.
        invite(bob, bobBoard, ann);
        invite(cy, cyBoard, ann);

        ServerFixture.Broadcasts results = ServerFixture.listen(context, "AIU", "ARRDI", "ARADI", "ARUE");
        // A single push to Ann's alias is enough for the app to fetch both invitations; the
        // counter then reads 2.
        deliver(ServerFixture.push("alias", ann, "di"));
        results.await("AIU");
        ShadowLooper.idleMainLooper();
        assertEquals("2", ((TextView) main.findViewById(R.id.invitesText)).getText().toString());
        main.findViewById(R.id.invitesButton).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(InvitesActivity.class.getName(), started.getComponent().getClassName());
        // The intent the button started is opened for real, so the invites screen talks to the
        // server.
        InvitesActivity invites = open(InvitesActivity.class, started);

        // Declining Cy's invitation must succeed and make the server push on Cy's group tag with
        // Ann as sender.
        invitation(invites, "Cy").findViewById(R.id.cancelButton).performClick();
        assertEquals(0, results.await("ARRDI").getIntExtra("result", 2));
        assertEquals(ann, ServerFixture.push("tag", cyBoard, "mur").get("sender"));
        invitation(invites, "Bob").findViewById(R.id.acceptButton).performClick();
        assertEquals(0, results.await("ARADI").getIntExtra("result", 2));
        // Accepting also takes Ann out of her personal group, hence the ARUE result and the push
        // on the personal group's tag.
        assertEquals(0, results.await("ARUE").getIntExtra("result", 2));
        results.close();
        ShadowLooper.idleMainLooper();
        assertEquals(ann, ServerFixture.push("tag", bobBoard, "mua").get("sender"));
        assertEquals(ann, ServerFixture.push("tag", personal, "mue").get("sender"));
        Intent drawing = shadowOf(invites).getNextStartedActivity();
        // Extras are compared as strings because Intent and Bundle have no value equality.
        assertEquals(JalmeVioActivity.getDrawingStartIntent(context, bobBoard).getExtras().toString(), drawing.getExtras().toString());
    }

    @Test
    public void aTellAFriendLinkOpenedLoggedOutIsAcceptedAfterLogin() throws Exception {
        String ann = logIn("Ann");
        JalmeVioActivity main = drawing(JalmeVioCore.getInstance().getActiveDashboards().get(0).getId());
        // A resolvable SMS app gives the share chooser a target; the share intent must be aimed at
        // its package.
        ResolveInfo sms = new ResolveInfo();
        sms.activityInfo = new ActivityInfo();
        sms.activityInfo.packageName = "com.android.mms";
        sms.activityInfo.name = "Compose";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), sms);
        ListView list = members(main);
        // The row second from the end is the invite row.
        row(list, list.getAdapter().getCount() - 2).findViewById(R.id.inviteButton).performClick();
        shown(main).findViewById(R.id.addMoreFriendsButton).performClick();
        Intent chooser = null;
        // Polls about five seconds (500 tries of 10 ms) for the chooser, which is started only
        // once the link is ready.
        for (int i = 0; i < 500 && chooser == null; i++) {
            ShadowLooper.idleMainLooper();
            chooser = shadowOf(main).getNextStartedActivity();
            Thread.sleep(10);
        }
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.android.mms", share.getPackage());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // Cuts the join link out of the share text, from its start up to the first white space.
        String link = text.substring(text.indexOf("http://link.example/join?id=")).split("\\s")[0];
        // The screens close and the app logs out, so the same process can play the friend's
        // logged-out device.
        closeScreens();
        JalmeVioCore.getInstance().logOut();

        // a friend's device, logged out, opens the link
        main = openLink(link);
        assertEquals(main.getString(R.string.tell_a_friend_alert_title_logged_out), text(shown(main).getWindow().getDecorView(), R.id.title_label));
        // Opened while logged out, the link is kept as a pending referral for after login.
        assertTrue(JalmeVioUriReceiver.hasPendingReferral(context));
        // the drawer offers to sign in
        main.findViewById(R.id.signInButton).performClick();
        // The drawer's sign-in button must start the account screen.
        assertEquals(AccountActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        closeScreens();
        // the friend signs up in the walkthrough, which then shows its friends pages
        String bob = logIn("Bob");
        // The walkthrough is started the way the app starts it, and the intent queued on the
        // application is opened.
        WalkthroughFriendsActivity.startWalkthroughFriendsWithProperFlags(context);
        open(WalkthroughFriendsActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Waits about five seconds for the walkthrough to use up the pending referral.
        for (int i = 0; i < 500 && JalmeVioUriReceiver.hasPendingReferral(context); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // Ann's alias gets a push carrying Bob's e-mail.
        assertEquals(bob, ServerFixture.push("alias", ann, "taf").get("email"));
        assertFalse(JalmeVioUriReceiver.hasPendingReferral(context));
    }

    @Test
    public void anEmailInviteMailsAGroupLinkThatJoinsTheGroupWhenOpened() throws Exception {
        String ann = logIn("Ann");
        String board = JalmeVioCore.getInstance().getActiveDashboards().get(0).getId();
        String cy = ServerFixture.newEmail();
        // Registers JalmeVioMainScreenTest's Contacts provider under the contacts authority before
        // the e-mail invite dialog opens.
        Robolectric.setupContentProvider(JalmeVioMainScreenTest.Contacts.class, ContactsContract.AUTHORITY);
        JalmeVioActivity main = drawing(board);
        String dan = ServerFixture.newEmail();
        ServerFixture.Broadcasts results = ServerFixture.listen(context, "ARUI", "ARAR");
        Dialog invite = emailInvite(main);
        // meanwhile Ann's tablet invites Cy
        invite(ann, board, cy);
        send(invite, cy);
        // Cy is already invited from the tablet, so this invite's result must carry errorType 301
        // and a toast with the already-member text.
        assertEquals(301, results.await("ARUI").getIntExtra("errorType", 0));
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.anonymous_invite_already_member), ShadowToast.getTextOfLatestToast());

        // A second e-mail dialog, this time to Dan, must succeed and show the invite-sent dialog.
        send(emailInvite(main), dan);
        assertEquals(0, results.await("ARUI").getIntExtra("result", 2));
        assertEquals(main.getString(R.string.invite_sent), text(shown(main).getWindow().getDecorView(), R.id.title_label));
        // The server records each mail; the last one to Dan holds the group link.
        String link = mailLink(dan);
        assertTrue(link, link.startsWith("http://link.example/group?id="));
        closeScreens();
        JalmeVioCore.getInstance().logOut();

        // Dan signs up on this logged-out device, so he opens the link already logged in.
        signUp(dan, "Dan");
        main = openLink(link);
        // Opening the link must accept the group with result 0, show the accepted toast, push on
        // the group's tag from Dan and leave the app holding the group.
        assertEquals(0, results.await("ARAR").getIntExtra("result", 2));
        results.close();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.invitation_accepted), ShadowToast.getTextOfLatestToast());
        assertEquals(dan, ServerFixture.push("tag", board, "mua").get("sender"));
        assertNotNull(JalmeVioCore.getInstance().getDashboard(board));
    }

    @Test
    public void anInvalidOrExhaustedLinkShowsWhy() throws Exception {
        String bob = partner("Bob");
        String nobody = ServerFixture.newEmail();
        // nobody is invited by e-mail to Bob's group, so the server mails a group link for it.
        invite(bob, boardOf(bob), nobody);
        String link = mailLink(nobody);
        logIn("Ann");
        ServerFixture.Broadcasts results = ServerFixture.listen(context, "ARCB", "ARAR");
        // Two more groups on top of Ann's first one put her at three, the count at which the first
        // test gets the max-boards warning.
        for (int i = 0; i < 2; i++) {
            JalmeVioCore.getInstance().requestCreateBoard(5);
            assertEquals(0, results.await("ARCB").getIntExtra("result", 2));
        }

        JalmeVioActivity main = openLink(link);
        // Ann at her limit, the link's accept must carry errorType 602 and the screen must show
        // the max-boards title.
        assertEquals(602, results.await("ARAR").getIntExtra("errorType", 0));
        assertEquals(main.getString(R.string.warning_max_boards_reached_title), text(shown(main).getWindow().getDecorView(), R.id.title_label));
        closeScreens();
        // An id the server does not know must give errorType 600 and the invalid-referral text in
        // the dialog body.
        main = openLink("http://link.example/join?id=nope");
        assertEquals(600, results.await("ARAR").getIntExtra("errorType", 0));
        results.close();
        assertEquals(main.getString(R.string.invalid_referral), text(shown(main).getWindow().getDecorView(), R.id.bodyTextView));
    }

    /** The link of the last mail to the address. */
    private static String mailLink(String to) {
        String link = null;
        // Later mails overwrite earlier matches, so the last one wins; null if no mail went to the
        // address.
        for (Map<String, Object> mail : ServerFixture.server.mails()) {
            if (to.equals(mail.get("to"))) link = (String) mail.get("link");
        }
        return link;
    }

    /** An invitation sent from another device of a member. */
    private static void invite(String member, String board, String invitee) throws Exception {
        // Posts an addV2 body with one member whose memberId is the invitee's e-mail.
        ServerFixture.callAs(member, "api/dashboards/" + board + "/members/addV2", "{\"members\":[{\"memberId\":\"" + invitee + "\"}]}");
    }

    /** The e-mail invitation, from the drawer's invite row. */
    private static Dialog emailInvite(JalmeVioActivity main) {
        ListView list = members(main);
        // The row second from the end is the invite row.
        row(list, list.getAdapter().getCount() - 2).findViewById(R.id.inviteButton).performClick();
        shown(main).findViewById(R.id.addEmailButton).performClick();
        // Asked again for the dialog on top; shown returns the last showing dialog, the e-mail one
        // opened from the chooser.
        return shown(main);
    }

    private static void send(Dialog invite, String email) {
        ((EditText) invite.findViewById(R.id.email_address)).setText(email);
        invite.findViewById(R.id.invite_done).performClick();
    }

    /** A link opened from a mail or a message: the link receiver hands it on to the main screen. */
    private JalmeVioActivity openLink(String link) {
        JalmeVioUriReceiver receiver = open(JalmeVioUriReceiver.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // The receiver must finish at once, having started the main screen, which is then opened
        // from the intent it started.
        assertTrue(receiver.isFinishing());
        return open(JalmeVioActivity.class, shadowOf(receiver).getNextStartedActivity());
    }

    /** Creates and confirms an account for the address through JalmeVioCore, which logs it in. */
    private void signUp(String email, String name) throws InterruptedException {
        ServerFixture.Broadcasts results = ServerFixture.listen(context, "ARUC", "ARLI");
        JalmeVioCore.getInstance().createJalmeVioUser(email, "secret1", name, 1);
        assertEquals(0, results.await("ARUC").getIntExtra("result", 2));
        // The confirmation code is read from the mail the server sent to the address.
        JalmeVioCore.getInstance().confirmJalmeVioUser(ServerFixture.mailCode(email, "user"), 2);
        assertEquals(0, results.await("ARLI").getIntExtra("result", 2));
        results.close();
    }

    /** The row of the invitation to the group of the inviter. */
    private static View invitation(InvitesActivity invites, String inviter) {
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) invites.findViewById(R.id.invitationsList);
        // The search starts at row 1, so row 0 is never matched.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            if (text(row, R.id.descriptionTextView).contains(inviter)) return row;
        }
        throw new AssertionError("no invitation from " + inviter);
    }

    /** The first group of another user. */
    private static String boardOf(String email) throws Exception {
        // The login answer's first _id is taken as the user's group.
        return idOf(ServerFixture.callAs(email, "api/login", "{}"));
    }

    /** The first "_id" in a server answer. */
    private static String idOf(String json) {
        // A reluctant match up to the first "_id":"..." pair, with the rest swallowed so only the
        // id remains; e.g. {"a":{"_id":"x1"},"_id":"y"} gives x1. With no _id the input comes back
        // unchanged.
        return json.replaceAll("(?s).*?\"_id\":\"([^\"]+)\".*", "$1");
    }

    /** Another user, signed in on their own device; returns the e-mail. */
    private static String partner(String name) throws Exception {
        String email = ServerFixture.newEmail();
        // A login call with a name is how the other user comes to exist on the server.
        ServerFixture.callAs(email, "api/login", "{\"name\":\"" + name + "\"}");
        return email;
    }

    /** Hands the push's extras to the app, as the push service does. */
    private void deliver(Map<?, ?> extras) {
        // Aimed at the app's package so only its own receivers get it; every extra is copied as a
        // string.
        Intent push = new Intent("com.urbanairship.push.RECEIVED").setPackage(context.getPackageName());
        for (Map.Entry<?, ?> e : extras.entrySet()) {
            push.putExtra((String) e.getKey(), (String) e.getValue());
        }
        // Sent and then drained, so the app's receiver has run before the caller goes on.
        context.sendBroadcast(push);
        ShadowLooper.idleMainLooper();
    }

    /** Another member's drawing sent from their device. */
    private static void upload(String email, String board) throws Exception {
        // Sends under the other user's account the bytes this device holds as the board's
        // foreground picture.
        ServerFixture.uploadAs(email, board, PictureStorage.getForegroundFileData(RuntimeEnvironment.getApplication(), board));
    }
}
