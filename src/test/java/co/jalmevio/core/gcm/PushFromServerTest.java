/*
 * Tests how the device reacts to pushes that the server sends when a partner acts on it. Before
 * each test the app's singletons are initialised in a fixed order, and a fresh account is created
 * and confirmed through JalmeVioCore. The partner, a random address unique to each test instance,
 * acts directly on the server through ServerFixture.callAs and uploadAs. A push is then delivered,
 * and the test checks the broadcasts collected by received along with the app's state. received is
 * registered once per test for eight actions, and tests clear it before delivering, so each await
 * matches only broadcasts that came after that point.
 */
package co.jalmevio.core.gcm;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import co.jalmevio.PairdConstants;
import co.jalmevio.R;
import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.core.JalmeVioInvitesCache;
import co.jalmevio.core.auth.TokenManager;
import co.jalmevio.core.models.DashboardMember;
import co.jalmevio.core.models.database.DAO;
import co.jalmevio.core.network.JalmeVioUserDashboardManager;
import co.jalmevio.utils.PictureStorage;
import co.jalmevio.utils.VersionManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import backend.ReplacementServer;
import co.jalmevio.ServerFixture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A partner acts on the replacement server (from another device); the pushes the server sends for
 * it reach this device's receiver, which reacts through the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushFromServerTest {

    private static ReplacementServer server;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Collects the broadcasts for the actions listed in startAppAndLogIn; await reads from it.
     */
    private ServerFixture.Broadcasts received;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ServerFixture.start();
    }

    @AfterClass
    public static void stopServer() {
        ServerFixture.stop();
    }

    private String me;
    private final String partner = "p" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";

    /** The app started (in the order of App.init) and logged in with a new account. */
    @Before
    public void startAppAndLogIn() throws Exception {
        // Makes sure the directory under BASE_PATH exists before the initialisations below; mkdirs
        // is harmless if it already does.
        new File(PairdConstants.BASE_PATH).mkdirs();
        DAO.init(context);
        PictureStorage.init(context);
        JalmeVioInvitesCache.init();
        VersionManager.INSTANCE.init(context);
        TokenManager.INSTANCE.init(context);
        JalmeVioUserDashboardManager.init(context);
        JalmeVioCore.init(context);
        // Registered before account creation so "ARUC", "ARLI" and "ARUDI" from the login flow are
        // all caught.
        received = ServerFixture.listen(context, "ARUC", "ARLI", "ARUDI", "ARUI", "ADIU", "AIU", "ARADI", "ADL");

        me = "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        JalmeVioCore.getInstance().createJalmeVioUser(me, "secret1", "Ann", 1);
        await("ARUC");
        // The confirmation code is read from the mail the server sent to this address.
        JalmeVioCore.getInstance().confirmJalmeVioUser(ServerFixture.mailCode(me, "user"), 2);
        // A default of 2 makes an absent result extra fail, since 0 is expected.
        assertEquals(0, await("ARLI").getIntExtra("result", 2));
        // The tests read the active dashboards, so setup waits for "ARUDI" before any test starts.
        await("ARUDI");
    }

    @Test
    public void imageUpdatePushFetchesThePartnersPicture() throws Exception {
        // The new account's first active dashboard; the tests rely on it having at least one.
        String board = JalmeVioCore.getInstance().getActiveDashboards().get(0).getId();

        // The partner is invited from the app, accepts and draws, all on the server.
        List<DashboardMember> members = new ArrayList<DashboardMember>();
        members.add(new DashboardMember().setMemberId(partner));
        JalmeVioCore.getInstance().personalInviteFriend(members, board, 5);
        assertEquals(0, await("ARUI").getIntExtra("result", 2));
        // The partner accepts the invitation with an empty body.
        ServerFixture.callAs(partner, "api/dashboards/" + board + "/invitation/acceptV2", "application/json", new byte[0]);
        // The clone keeps the bit flip below off the array PictureStorage returned.
        byte[] drawn = PictureStorage.getForegroundFileData(context, board).clone();
        // Flips the lowest bit of the last byte, so the partner's picture differs from the local
        // one by one bit; for example 0x41 becomes 0x40. An empty array would throw here.
        drawn[drawn.length - 1] ^= 1;
        ServerFixture.uploadAs(partner, board, drawn);
        // The upload alone leaves the local foreground version at 0; only the push below moves it
        // to 1.
        assertEquals(0, JalmeVioCore.getInstance().getDashboardImageInfo(board).foregroundVersion);

        // Drops the broadcasts from setup and invitation, so await("ADIU") only matches one caused
        // by the push.
        received.clear();
        // Addressed by tag to the board, with topic "iu".
        deliver(push("tag", board, "iu"));

        assertEquals(board, await("ADIU").getStringExtra("dashboardId"));
        // After the push the local version is 1 and the stored bytes equal the partner's upload.
        assertEquals(1, JalmeVioCore.getInstance().getDashboardImageInfo(board).foregroundVersion);
        assertArrayEquals(drawn, PictureStorage.getForegroundFileData(context, board));
    }

    @Test
    public void invitationPushNotifiesAndUpdatesTheInvitations() throws Exception {
        String partnerBoard = partnerInvitesMe();

        received.clear();
        // Kept so the expected notification text can use the push's "name" value.
        Map<?, ?> invitation = push("alias", me, "di");
        deliver(invitation);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(context.getString(R.string.notification_text_invitation_by_one, invitation.get("name")),
                shadowOf(nm).getNotification(55002).extras.getString(Notification.EXTRA_TEXT));
        // The invitations update asynchronously; the cache is read only after "AIU".
        await("AIU");
        assertEquals(partnerBoard, JalmeVioInvitesCache.getInstance().getInvite(partnerBoard).getId());
    }

    @Test
    public void removedFromABoardByPushTheBoardIsLeft() throws Exception {
        String partnerBoard = partnerInvitesMe();
        JalmeVioCore.getInstance().acceptInvite(partnerBoard, 3);
        assertEquals(0, await("ARADI").getIntExtra("result", 2));
        // The partner removes this user from the partner's board on the server, so only the push
        // below tells the device.
        ServerFixture.callAs(partner, "api/dashboards/" + partnerBoard + "/members/remove", "application/json",
                ("{\"members\":[{\"memberId\":\"" + me + "\"}]}").getBytes("UTF-8"));

        deliver(push("alias", me, "me"));

        // The leave broadcast carries the board's id, and afterwards the app no longer knows that
        // board.
        assertEquals(partnerBoard, await("ADL").getStringExtra("dashboardId"));
        assertNull(JalmeVioCore.getInstance().getDashboard(partnerBoard));
    }

    /** The partner's own board, to which the partner invites this user; returns its id. */
    private String partnerInvitesMe() throws Exception {
        // Logs the partner in on the server, and the JSON answer contains the partner's board.
        String partnerLogin = ServerFixture.callAs(partner, "api/login", "application/json", ("{\"email\":\"" + partner + "\"}").getBytes("UTF-8"));
        // (?s) lets . cross newlines, and the lazy prefix stops at the first "_id". For example,
        // {"user":{"_id":"b1"}} gives "b1"; with no "_id", the whole answer comes back unchanged.
        String partnerBoard = partnerLogin.replaceAll("(?s).*?\"_id\":\"([^\"]+)\".*", "$1");
        ServerFixture.callAs(partner, "api/dashboards/" + partnerBoard + "/members/addV2", "application/json",
                ("{\"members\":[{\"memberId\":\"" + me + "\"}]}").getBytes("UTF-8"));
        return partnerBoard;
    }

    private void deliver(Map<?, ?> extras) {
        ServerFixture.deliver(context, extras);
    }

    private Intent await(String action) throws InterruptedException {
        return received.await(action);
    }

    /**
     * Builds the push extras: who it is addressed by (alias or tag), the target, and the topic.
     */
    private static Map<?, ?> push(String by, String target, String topic) {
        return ServerFixture.push(by, target, topic);
    }
}
