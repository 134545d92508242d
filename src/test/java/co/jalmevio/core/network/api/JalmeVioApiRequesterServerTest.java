/*
 * Checks that JalmeVioApiRequester calls reach the local server with the TokenManager's token, and
 * that their answers reach the app. Accounts and boards are made directly on the server through
 * raw HTTP POSTs, as another device would make them; only the user under test logs in through
 * TokenManager. Requester callbacks arrive on the main looper, so waitFor idles it while polling a
 * condition. The first test checks that a pending invitation lands in JalmeVioInvitesCache with
 * both members' statuses. The second stores an unknown token and checks that the call still
 * reports success after revalidation.
 */
package co.jalmevio.core.network.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import co.jalmevio.core.JalmeVioEvents;
import co.jalmevio.core.JalmeVioInvitesCache;
import co.jalmevio.core.auth.TokenManager;
import co.jalmevio.core.models.Dashboard;
import co.jalmevio.core.models.User;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import backend.ReplacementServer;
import co.jalmevio.ServerFixture;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * JalmeVioApiRequester's calls reach the replacement server (stubs/backend) with the token and
 * auth type of the app's own TokenManager, and their answers reach JalmeVioCore.
 */
@RunWith(RobolectricTestRunner.class)
public class JalmeVioApiRequesterServerTest {

    /**
     * Set by ServerFixture.start; gives the base URL and the list of mails sent.
     */
    private static ReplacementServer server;

    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        server = ServerFixture.start();
    }

    @AfterClass
    public static void stopServer() {
        ServerFixture.stop();
    }

    @Test
    public void pendingInvitationsReachTheInvitesCache() throws Exception {
        String ann = newUser();
        String bob = newUser();
        // Ann logs in on the server, not in the app, and her token is used for the next two calls.
        String annToken = post("api/users/loginJalmeVioUser", null, credentials(ann)).getAsJsonObject().get("authToken").getAsString();
        // Ann creates a board with an empty body; its "_id" names the board.
        String board = post("api/dashboards/create", annToken, "").getAsJsonObject().get("_id").getAsString();
        post("api/dashboards/" + board + "/members/addV2", annToken, "{\"members\":[{\"memberId\":\"" + bob + "\"}]}");
        // Only Bob logs in through the app, so the requester's calls carry Bob's token.
        assertTrue(TokenManager.INSTANCE.login(bob, "secret1").isSuccess());

        JalmeVioApiRequester.INSTANCE.getPendingInvitations();

        waitFor(new Condition() {
            public boolean met() {
                return !JalmeVioInvitesCache.getInstance().getInvites().isEmpty();
            }
        });
        Dashboard invite = JalmeVioInvitesCache.getInstance().getInvite(board);
        assertEquals("accepted", invite.getMember(ann).getStatus());
        assertEquals("pending", invite.getMember(bob).getStatus());
    }

    @Test
    public void anExpiredTokenIsRevalidatedAndTheCallRetried() throws Exception {
        String eve = newUser();
        assertTrue(TokenManager.INSTANCE.login(eve, "secret1").isSuccess());
        // The server knows no token "expired": it answers 401 with errorId 400, as for an expired one.
        context.getSharedPreferences("pairdPrefs", 0).edit().putString("authToken", "expired").commit();
        // Runs init again after the write, so TokenManager starts from the stored "expired" token.
        TokenManager.INSTANCE.init(context);
        final List<Intent> results = new ArrayList<Intent>();
        // Registered before the call, so the login result broadcast is not missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter(JalmeVioEvents.ACTION_RESULT_LOGIN));

        // Request id 7 comes back in the result broadcast, which is how the next assertions match
        // it.
        JalmeVioApiRequester.INSTANCE.updateUserOnly(new User(eve, "Eve", "", "", null), 7);

        waitFor(new Condition() {
            public boolean met() {
                return !results.isEmpty();
            }
        });
        assertEquals(7, results.get(0).getIntExtra(JalmeVioEvents.EXTRA_RESULT_REQUEST_ID, -1));
        assertEquals(JalmeVioEvents.RESULT_OK, results.get(0).getIntExtra(JalmeVioEvents.EXTRA_RESULT, -1));
    }

    private interface Condition {
        boolean met();
    }

    /** Retrofit hands its callbacks to the main looper. */
    private static void waitFor(Condition condition) throws InterruptedException {
        // The deadline is ten seconds; each round idles the main looper, then sleeps 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.met() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The condition is checked once more, so a timeout fails with "timed out".
        assertTrue("timed out", condition.met());
    }

    private static String credentials(String email) {
        return "{\"email\":\"" + email + "\",\"password\":\"secret1\"}";
    }

    /** A confirmed account made on the server directly, as on another device. */
    private static String newUser() throws IOException {
        // "u", the first 8 characters of a random UUID, then "@example.com", so each call makes a
        // new account.
        String email = "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        post("api/users/createJalmeVioUser", null, credentials(email));
        List<Map<String, Object>> mails = server.mails();
        // Takes the code from the newest mail, which belongs to the account just created.
        post("api/users/confirmJalmeVioUser/" + mails.get(mails.size() - 1).get("code"), null, "");
        return email;
    }

    private static JsonElement post(String path, String token, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        if (token != null) {
            // The raw token goes in Authorization, with auth type "JalmeVioUser" in X-AUTH-TYPE.
            c.setRequestProperty("Authorization", token);
            c.setRequestProperty("X-AUTH-TYPE", "JalmeVioUser");
        }
        OutputStream out = c.getOutputStream();
        out.write(json.getBytes("UTF-8"));
        out.close();
        // Any status other than 200 fails the test, with the path as the message.
        assertEquals(path, 200, c.getResponseCode());
        return JsonParser.parseReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
    }
}
