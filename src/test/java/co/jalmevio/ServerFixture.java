package co.jalmevio;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import backend.ReplacementServer;
import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.core.auth.google.GoogleTokenManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests that run the app against the replacement server share. JalmeVioApiHelper reads
 * the endpoint setting once a run (surefire sets it to a reserved port), so each test class starts
 * its server on that port in @BeforeClass and stops it in @AfterClass.
 */
public final class ServerFixture {

    public static ReplacementServer server;

    private ServerFixture() {
    }

    public static ReplacementServer start() throws Exception {
        String endpoint = System.getProperty("jalmevio.api.endpoint");
        server = ReplacementServer.start(endpoint == null ? 0 : new URL(endpoint).getPort());
        System.setProperty("jalmevio.api.endpoint", server.baseUrl());
        // Google's userinfo, which GoogleTokenManager asks for the profile, is answered by the server too.
        System.setProperty("jalmevio.google.endpoint", server.baseUrl());
        return server;
    }

    public static void stop() {
        server.stop();
    }

    /** The code of the last mail to the address whose link has the path, e.g. "user" or "password". */
    public static String mailCode(String email, String path) {
        String code = null;
        for (Map<String, Object> mail : server.mails()) {
            String link = String.valueOf(mail.get("link"));
            if (email.equals(mail.get("to")) && link.contains("/" + path + "?code=")) {
                code = link.substring(link.indexOf("code=") + 5);
            }
        }
        if (code == null) throw new AssertionError("no " + path + " mail to " + email);
        return code;
    }

    /** The extras of the server's push of the topic to the alias or tag (by) named target. */
    public static Map<?, ?> push(String by, String target, String topic) {
        for (Map<String, Object> push : server.pushes()) {
            Map<?, ?> extras = (Map<?, ?>) push.get("extras");
            if (target.equals(push.get(by)) && topic.equals(extras.get("topic"))) {
                return extras;
            }
        }
        throw new AssertionError("no " + topic + " push to " + target);
    }

    /** Hands a push's extras to the app's push receiver, as the push service does. */
    public static void deliver(Context context, Map<?, ?> extras) {
        Intent push = new Intent("com.urbanairship.push.RECEIVED").setPackage(context.getPackageName());
        for (Map.Entry<?, ?> e : extras.entrySet()) {
            push.putExtra((String) e.getKey(), (String) e.getValue());
        }
        context.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Puts Google accounts on the device (Robolectric's AccountManager). GoogleTokenManager keeps
     * the first application it is given, and each test has its own, so it is handed this one.
     */
    public static void addGoogleAccounts(Context context, String... names) throws Exception {
        for (String name : names) {
            shadowOf(AccountManager.get(context)).addAccount(new Account(name, "com.google"));
        }
        releaseGoogleAccounts();
        GoogleTokenManager.INSTANCE.init(context);
    }

    /** For @After: forgets the chosen Google account and lets the next test's application in. */
    public static void releaseGoogleAccounts() throws Exception {
        Field kept = GoogleTokenManager.class.getDeclaredField("mContext");
        kept.setAccessible(true);
        if (kept.get(GoogleTokenManager.INSTANCE) != null) {
            GoogleTokenManager.INSTANCE.logoutGoogle();
        }
        kept.set(GoogleTokenManager.INSTANCE, null);
    }

    /** A call of another user's own device, signed in with Google (an unsigned ID token naming the e-mail). */
    public static String callAs(String email, String path, String json) throws Exception {
        return callAs(email, path, "application/json", json.getBytes("UTF-8"));
    }

    public static String callAs(String email, String path, String type, byte[] body) throws Exception {
        String token = "e30." + Base64.encodeToString(("{\"email\":\"" + email + "\"}").getBytes("UTF-8"),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".";
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", token);
        c.setRequestProperty("X-AUTH-TYPE", "Google");
        c.setRequestProperty("Content-Type", type);
        OutputStream out = c.getOutputStream();
        out.write(body);
        out.close();
        assertEquals(200, c.getResponseCode());
        Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
        return in.hasNext() ? in.next() : "";
    }

    /** A drawing (its foreground layer) sent to the board from another member's own device. */
    public static void uploadAs(String email, String board, byte[] foreground) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"foreground\"; filename=\"fg.png\"\r\n"
                + "Content-Type: image/png\r\n\r\n").getBytes("UTF-8"));
        body.write(foreground);
        body.write("\r\n--XyZ--\r\n".getBytes("UTF-8"));
        callAs(email, "api/v2/dashboards/" + board + "/image", "multipart/form-data; boundary=XyZ", body.toByteArray());
    }

    public static String newEmail() {
        return "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /** Creates a JalmeVio account through JalmeVioCore and confirms it from its mail, which logs it in. */
    public static String newLoggedInUser(Context context, String name) throws InterruptedException {
        Broadcasts results = listen(context, "ARUC", "ARLI");
        String email = newEmail();
        JalmeVioCore.getInstance().createJalmeVioUser(email, "secret1", name, 1);
        assertEquals(0, results.await("ARUC").getIntExtra("result", 2));
        JalmeVioCore.getInstance().confirmJalmeVioUser(mailCode(email, "user"), 2);
        assertEquals(0, results.await("ARLI").getIntExtra("result", 2));
        results.close();
        return email;
    }

    /** Registers a Facebook user on the server's Facebook part; friendship is made both ways. */
    public static void facebookUser(String id, String name, String email, String... friendIds) throws Exception {
        java.net.HttpURLConnection post = (java.net.HttpURLConnection) new URL(server.baseUrl() + "graph/_users").openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/json");
        com.google.gson.JsonObject user = new com.google.gson.JsonObject();
        user.addProperty("id", id);
        user.addProperty("name", name);
        user.addProperty("email", email);
        user.add("friends", new com.google.gson.Gson().toJsonTree(friendIds));
        post.getOutputStream().write(user.toString().getBytes("UTF-8"));
        assertEquals(200, post.getResponseCode());
    }

    /** Waits, delivering the main looper's messages, for the server's push of the topic (see push). */
    public static Map<?, ?> awaitPush(String by, String target, String topic) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                return push(by, target, topic);
            } catch (AssertionError notYet) {
                Thread.sleep(10);
            }
        }
        return push(by, target, topic);
    }

    /** A user of the server who linked the number (logged in until the next user is made). */
    public static String userWithNumber(Context context, String number) throws InterruptedException {
        String email = newLoggedInUser(context, "Phone Friend");
        Broadcasts updated = listen(context, "APNU");
        JalmeVioCore.getInstance().linkPhoneNumber(number);
        updated.await("APNU");
        updated.close();
        return email;
    }

    /** Stores the phone book's numbers for the lookups, as the walkthrough and main screen do on start. */
    public static void readPhoneBook(Context context) throws InterruptedException {
        Broadcasts finished = listen(context, "ACTF");
        JalmeVioCore.getInstance().refreshPhoneNumberHelper();
        finished.await("ACTF");
        finished.close();
    }

    /** A user of the server who linked a Facebook account, of id facebookId(email) (logged in until the next user is made). */
    public static String facebookLinkedUser(Context context) throws Exception {
        String email = newLoggedInUser(context, "Fb Friend");
        facebookUser(facebookId(email), "Fb Friend", email);
        JalmeVioCore.getInstance().linkFacebookAccount(facebookId(email));
        awaitPush("alias", email, "fbl");
        return email;
    }

    public static String facebookId(String email) {
        return "fb" + email.substring(1, 9);
    }

    public static Broadcasts listen(Context context, String... actions) {
        return new Broadcasts(context, actions);
    }

    /** Records the app's local broadcasts of some actions. */
    public static final class Broadcasts extends BroadcastReceiver {
        private final Context context;
        private final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());

        Broadcasts(Context context, String... actions) {
            this.context = context;
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
        }

        /** Waits for the next broadcast of the action, delivering the main looper's messages meanwhile. */
        public Intent await(String action) throws InterruptedException {
            for (int i = 0; i < 1000; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                synchronized (received) {
                    for (Intent intent : received) {
                        if (action.equals(intent.getAction())) {
                            received.remove(intent);
                            return intent;
                        }
                    }
                }
                Thread.sleep(10);
            }
            throw new AssertionError("no broadcast " + action);
        }

        public void clear() {
            received.clear();
        }

        public void close() {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }
    }
}
