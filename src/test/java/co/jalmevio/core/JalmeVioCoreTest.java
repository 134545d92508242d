/*
 * Runs JalmeVioCore against the server that ServerFixture starts once for the class, after setUp
 * has reset LocalBroadcastManager and initialised the app's singletons. Each test calls core
 * methods directly and awaits the broadcasts recorded by received, checking result, errorType and
 * the extras each call returns, then reads the core, DAO, PictureStorage or the server's recorded
 * pushes. newLoggedInUser creates and confirms a fresh account, which leaves the core logged in,
 * and setOnline toggles the shadow connectivity the core reads. The tests assume each call's
 * broadcast is awaited before the next call is made.
 */
package co.jalmevio.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import co.jalmevio.PairdConstants;
import co.jalmevio.core.auth.TokenManager;
import co.jalmevio.core.auth.jalmevio.JalmeVioUserTokenManager;
import co.jalmevio.core.models.Dashboard;
import co.jalmevio.core.models.DashboardMember;
import co.jalmevio.core.models.ImageInfo.ImageInfoUpdate;
import co.jalmevio.core.models.JalmeVioTokenResponse;
import co.jalmevio.core.models.User;
import co.jalmevio.core.models.database.DAO;
import co.jalmevio.core.network.JalmeVioUserDashboardManager;
import co.jalmevio.core.network.api.JalmeVioApiRequester;
import co.jalmevio.core.service.RetryUploadService;
import co.jalmevio.invites.TellFriendListener;
import co.jalmevio.utils.PictureStorage;
import co.jalmevio.utils.VersionManager;

import com.urbanairship.push.PushManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.ReplacementServer;
import co.jalmevio.ServerFixture;

/**
 * JalmeVioCore against the replacement server: the login bootstrap, the offline upload that goes
 * to the retry service, the download of a missing picture, and the server error codes the screens
 * react to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JalmeVioCoreTest {

    /**
     * Kept from start so tests can read the pushes the server recorded.
     */
    private static ReplacementServer server;

    private Context context;
    private ServerFixture.Broadcasts received;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ServerFixture.start();
    }

    @AfterClass
    public static void stopServer() {
        ServerFixture.stop();
    }

    /**
     * The start-up order of App.init.
     */
    @Before
    public void setUp() throws Exception {
        // LocalBroadcastManager is process-wide: receivers left registered by screens of earlier
        // test classes would get this test's broadcasts.
        Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);

        context = RuntimeEnvironment.getApplication();
        // The base directory is created before DAO and PictureStorage are initialised; mkdirs
        // simply returns false when it already exists.
        new File(PairdConstants.BASE_PATH).mkdirs();
        DAO.init(context);
        PictureStorage.init(context);
        JalmeVioInvitesCache.init();
        VersionManager.INSTANCE.init(context);
        TokenManager.INSTANCE.init(context);
        JalmeVioUserDashboardManager.init(context);
        JalmeVioCore.init(context);

        // Recording starts after every init call, so broadcasts sent during start-up are not
        // captured.
        received = ServerFixture.listen(context, "ARUC", "ARLI", "ALSC", "ARUPDI", "ARUDI", "ADIU", "ARAR", "ARUI", "ARUPC", "ARCB");
    }

    private JalmeVioCore core() {
        return JalmeVioCore.getInstance();
    }

    private Intent await(String action) throws InterruptedException {
        return received.await(action);
    }

    /**
     * Creates, confirms and so logs in a new JalmeVio account; returns its e-mail.
     */
    private String newLoggedInUser() throws InterruptedException {
        // Eight characters of a random UUID give each run a fresh address, so the shared server
        // never sees the same address twice.
        String email = "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        core().createJalmeVioUser(email, "secret1", "Ann", 1);
        assertEquals(0, await("ARUC").getIntExtra("result", 2));
        // The code is read from the last "user" mail to the address, and confirming it logs the
        // account in, which shows up as a successful ARLI.
        core().confirmJalmeVioUser(ServerFixture.mailCode(email, "user"), 2);
        assertEquals(0, await("ARLI").getIntExtra("result", 2));
        return email;
    }

    /**
     * The network info captured when going offline, restored when going online again.
     */
    private NetworkInfo network;

    /**
     * Going online before ever going offline would set null, because network is still null, and
     * leave the device offline.
     */
    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!online) {
            network = cm.getActiveNetworkInfo();
        }
        shadowOf(cm).setActiveNetworkInfo(online ? network : null);
    }

    @Test
    public void unconfirmedAccountIsRefusedThenConfirmationLogsInAndBootstraps() throws Exception {
        String email = "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        core().createJalmeVioUser(email, "secret1", "Ann", 1);
        assertEquals(0, await("ARUC").getIntExtra("result", 2));

        // The unconfirmed account is refused with result 2 and LOGIN_ERROR_INVALID.
        core().logIn(email, "secret1", 7);
        Intent refused = await("ARLI");
        assertEquals(2, refused.getIntExtra("result", 0));
        assertEquals(JalmeVioEvents.LOGIN_ERROR_INVALID, refused.getIntExtra("errorType", -1));
        assertFalse(core().isLoggedIn());

        core().confirmJalmeVioUser(ServerFixture.mailCode(email, "user"), 8);
        Intent ok = await("ARLI");
        // The request id given to confirmJalmeVioUser, here 8, comes back in the login broadcast.
        assertEquals(8, ok.getIntExtra("requestId", 0));
        assertEquals(0, ok.getIntExtra("result", 2));
        await("ALSC");
        assertTrue(core().isLoggedIn());
        assertEquals(email, core().getCurrentUser().getEmail());
        List<Dashboard> boards = core().getActiveDashboards();
        assertEquals(1, boards.size());
        // After the bootstrap there is exactly one board, its id is not "default", and that id is
        // registered as a push tag; logging out reverses all of this.
        assertNotEquals("default", boards.get(0).getId());
        assertTrue(PushManager.shared().getTags().contains(boards.get(0).getId()));

        core().logOut();
        await("ALSC");
        assertFalse(core().isLoggedIn());
        // Once logged out, the current user has an empty e-mail, the only board is "default", and
        // no push tags remain.
        assertEquals("", core().getCurrentUser().getEmail());
        assertEquals("default", core().getActiveDashboards().get(0).getId());
        assertTrue(PushManager.shared().getTags().isEmpty());
    }

    @Test
    public void offlineUploadIsRetriedOnceOnline() throws Exception {
        newLoggedInUser();
        String board = core().getActiveDashboards().get(0).getId();
        // The login fetches each board's picture; a new board gets the default one.
        await("ARUDI");
        byte[] foreground = PictureStorage.getForegroundFileData(context, board);
        assertNotNull(foreground);

        setOnline(false);
        // While offline, the upload fails with result 2 and a pending foreground upload is stored
        // in DAO for that board.
        core().updateAndUploadDashboardImage(board, null, foreground, false, true);
        assertEquals(2, await("ARUPDI").getIntExtra("result", 0));
        assertEquals(ImageInfoUpdate.FOREGROUND, DAO.getInstance().getPendingUpload(board).getType());

        setOnline(true);
        core().onInternetConnectionStateChanged();
        // The core starts RetryUploadService once it sees the connection return; Robolectric only
        // records started services, so the test builds the service and runs startCommand itself.
        Intent retry = shadowOf((Application) context).getNextStartedService();
        assertEquals(RetryUploadService.class.getName(), retry.getComponent().getClassName());
        Robolectric.buildService(RetryUploadService.class, retry).create().startCommand(0, 1);
        assertEquals(0, await("ARUPDI").getIntExtra("result", 2));
        assertFalse(DAO.getInstance().getPendingUpload(board).isPending());
        // After the first successful upload, the board's foreground version is 1.
        assertEquals(1, core().getDashboardImageInfo(board).foregroundVersion);
    }

    @Test
    public void partnerJoinsByGroupLinkAndReceivesTheBoardsPicture() throws Exception {
        String inviter = newLoggedInUser();
        String board = core().getActiveDashboards().get(0).getId();
        await("ARUDI");
        // A copy is taken, so the later comparison uses the bytes that were uploaded even if the
        // stored file changes.
        byte[] drawn = PictureStorage.getForegroundFileData(context, board).clone();
        core().updateAndUploadDashboardImage(board, null, drawn, false, true);
        assertEquals(0, await("ARUPDI").getIntExtra("result", 2));
        boolean pushed = false;
        // Looks for a push tagged with the board, excluding the uploader, whose extras carry topic
        // "iu".
        for (Map<String, Object> push : server.pushes()) {
            pushed |= board.equals(push.get("tag")) && inviter.equals(push.get("exclude"))
                    && "iu".equals(((Map<?, ?>) push.get("extras")).get("topic"));
        }
        assertTrue(pushed);

        final List<String> referral = new ArrayList<String>();
        JalmeVioApiRequester.INSTANCE.inviteFriendLocally("partner", board, new TellFriendListener() {
            @Override
            public void onObtainedReferral(List<String> urls) {
                referral.addAll(urls);
            }

            @Override
            public void onErrorGettingReferral() {
            }
        });
        // Polls up to 500 times at 10 ms, draining the main looper each pass, until the listener
        // has received the referral URLs.
        for (int i = 0; i < 500 && referral.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        core().logOut();

        newLoggedInUser();
        await("ARUDI");
        // Clearing drops the broadcasts from the second user's login, so the awaits below match
        // only the acceptance.
        received.clear();
        core().acceptReferral(referral.get(0), 231, false);
        Intent accepted = await("ARAR");
        assertEquals(0, accepted.getIntExtra("result", 2));
        // The joined board's member info names the inviter's address, and its picture arrives at
        // version 1 with exactly the drawn bytes.
        assertEquals(inviter, ((DashboardMember) accepted.getSerializableExtra("userInfo")).getMemberId());
        assertEquals(board, await("ADIU").getStringExtra("dashboardId"));
        assertEquals(2, core().getActiveDashboards().size());
        assertEquals(1, core().getDashboardImageInfo(board).foregroundVersion);
        assertArrayEquals(drawn, PictureStorage.getForegroundFileData(context, board));
    }

    @Test
    public void serverErrorCodesReachTheScreens() throws Exception {
        String email = newLoggedInUser();
        String board = core().getActiveDashboards().get(0).getId();

        // An unknown referral comes back with result 2 and errorType 600.
        core().acceptReferral("no-such-referral", 231, true);
        Intent referral = await("ARAR");
        assertEquals(2, referral.getIntExtra("result", 0));
        assertEquals(600, referral.getIntExtra("errorType", 0));

        List<DashboardMember> members = new ArrayList<DashboardMember>();
        members.add(new DashboardMember().setMemberId(email));
        // Inviting the account's own address fails with errorType 301, and the broadcast carries
        // the EMAIL invite method.
        core().personalInviteFriend(members, board, 5);
        Intent invite = await("ARUI");
        assertEquals(2, invite.getIntExtra("result", 0));
        assertEquals(301, invite.getIntExtra("errorType", 0));
        assertEquals(JalmeVioEvents.InviteMethod.EMAIL, invite.getSerializableExtra("inviteMethod"));

        // A wrong current password is refused with PASSWORD_ERROR_INVALID.
        core().changePassword("wrong", "secret2", 5134);
        Intent password = await("ARUPC");
        assertEquals(2, password.getIntExtra("result", 0));
        assertEquals(JalmeVioEvents.PASSWORD_ERROR_INVALID, password.getIntExtra("errorType", -1));

        // A refused token (401, errorId 400) is renewed with the revalidation token and the call
        // made again.
        JalmeVioTokenResponse stale = new JalmeVioTokenResponse();
        stale.authToken = "stale";
        // The revalidation token from the real login is kept in "pairdPrefs" under
        // "revalidateToken", so only the auth token is stale.
        stale.revalidationToken = context.getSharedPreferences("pairdPrefs", 0).getString("revalidateToken", "");
        stale.user = new User(email, "Ann", "", "", null);
        JalmeVioUserTokenManager.INSTANCE.updateAuthTokens(stale);
        // Creating a board still succeeds with the stale token: the account then has two boards,
        // and the access token has been replaced.
        core().requestCreateBoard(101);
        assertEquals(0, await("ARCB").getIntExtra("result", 2));
        assertEquals(2, core().getActiveDashboards().size());
        assertNotEquals("stale", TokenManager.INSTANCE.getAccessToken());
    }
}
