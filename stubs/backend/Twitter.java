// Stands in for the parts of Twitter the app calls through twitter4j 4.0.7, under <base>twitter/:
// OAuth 1.0a request token, authorize/authenticate (redirects to the oauth_callback with oauth_token
// and oauth_verifier), access token; REST 1.1 account/verify_credentials, users/show,
// statuses/update, statuses/update_with_media; upload 1.1 media/upload. Signatures are not checked.
// The user who authorizes is the query parameter screen_name, else the system property
// jalmevio.twitter.user, else "twitter_user".
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class Twitter {

    static final class TwUser {
        long id;
        String screenName;
        long createdAt;
    }

    static final class RequestToken {
        String token;
        String secret;
        String callback;
        String verifier;
        TwUser user;
    }

    private final ReplacementServer server;
    private final Map<String, TwUser> usersByName = new LinkedHashMap<String, TwUser>();
    private final Map<Long, TwUser> usersById = new HashMap<Long, TwUser>();
    private final Map<String, RequestToken> requestTokens = new HashMap<String, RequestToken>();
    /** access token -> user */
    private final Map<String, TwUser> accessTokens = new HashMap<String, TwUser>();
    private final Map<Long, Integer> mediaSizes = new HashMap<Long, Integer>();
    private final List<Map<String, Object>> tweets = new ArrayList<Map<String, Object>>();
    private long nextId = 1000;

    Twitter(ReplacementServer server) {
        this.server = server;
    }

    List<Map<String, Object>> tweets() {
        return new ArrayList<Map<String, Object>>(tweets);
    }

    void handle(Call call) {
        StringBuilder b = new StringBuilder();
        for (int i = 1; i < call.segments.length; i++) {
            if (b.length() > 0) b.append('/');
            b.append(call.segments[i]);
        }
        String path = b.toString();
        Map<String, String> oauth = oauthParams(call.header("Authorization"));
        if (path.equals("oauth/request_token")) {
            RequestToken rt = new RequestToken();
            rt.token = ReplacementServer.randomId(12);
            rt.secret = ReplacementServer.randomId(16);
            Map<String, String> form = Call.form(call.text());
            rt.callback = oauth.containsKey("oauth_callback") ? oauth.get("oauth_callback")
                    : form.containsKey("oauth_callback") ? form.get("oauth_callback") : call.query.get("oauth_callback");
            requestTokens.put(rt.token, rt);
            text(call, 200, "oauth_token=" + rt.token + "&oauth_token_secret=" + rt.secret + "&oauth_callback_confirmed=true");
        } else if (path.equals("oauth/authorize") || path.equals("oauth/authenticate")) {
            RequestToken rt = requestTokens.get(call.query.get("oauth_token"));
            if (rt == null) {
                text(call, 401, "Invalid request token.");
                return;
            }
            String name = call.query.get("screen_name");
            if (name == null) name = System.getProperty("jalmevio.twitter.user", "twitter_user");
            rt.user = user(name);
            rt.verifier = ReplacementServer.randomId(8);
            if (rt.callback == null || rt.callback.equals("oob")) {
                call.replyBytes(200, "text/html; charset=UTF-8",
                        ("<html><body><code>" + rt.verifier + "</code></body></html>").getBytes(Call.UTF8));
            } else {
                String sep = rt.callback.contains("?") ? "&" : "?";
                call.outHeaders.put("Location", rt.callback + sep + "oauth_token=" + rt.token + "&oauth_verifier=" + rt.verifier);
                call.replyBytes(302, "text/html; charset=UTF-8", new byte[0]);
            }
        } else if (path.equals("oauth/access_token")) {
            RequestToken rt = requestTokens.get(oauth.get("oauth_token"));
            Map<String, String> form = Call.form(call.text());
            String verifier = oauth.containsKey("oauth_verifier") ? oauth.get("oauth_verifier")
                    : form.containsKey("oauth_verifier") ? form.get("oauth_verifier") : call.query.get("oauth_verifier");
            if (rt == null || rt.user == null || rt.verifier == null || !rt.verifier.equals(verifier)) {
                text(call, 401, "Invalid request token.");
                return;
            }
            requestTokens.remove(rt.token);
            String token = rt.user.id + "-" + ReplacementServer.randomId(16);
            accessTokens.put(token, rt.user);
            text(call, 200, "oauth_token=" + token + "&oauth_token_secret=" + ReplacementServer.randomId(16)
                    + "&user_id=" + rt.user.id + "&screen_name=" + rt.user.screenName);
        } else if (path.equals("1.1/account/verify_credentials.json")) {
            call.reply(userJson(caller(call, oauth)));
        } else if (path.equals("1.1/users/show.json")) {
            caller(call, oauth);
            TwUser u = null;
            if (call.query.containsKey("user_id")) {
                try {
                    u = usersById.get(Long.parseLong(call.query.get("user_id")));
                } catch (NumberFormatException e) {
                    u = null;
                }
            } else if (call.query.containsKey("screen_name")) {
                u = usersByName.get(call.query.get("screen_name"));
            }
            if (u == null) throw new Call.Failure(404, error(50, "User not found."));
            call.reply(userJson(u));
        } else if (path.equals("1.1/statuses/update.json") && call.method.equals("POST")) {
            TwUser me = caller(call, oauth);
            Map<String, String> form = Call.form(call.text());
            if (!form.containsKey("status")) throw new Call.Failure(400, error(170, "Missing required parameter: status."));
            List<Long> media = new ArrayList<Long>();
            if (form.containsKey("media_ids")) {
                for (String id : form.get("media_ids").split(",")) {
                    try {
                        media.add(Long.parseLong(id.trim()));
                    } catch (NumberFormatException e) {
                        throw new Call.Failure(400, error(44, "media_ids parameter is invalid."));
                    }
                }
            }
            call.reply(tweet(me, form.get("status"), media));
        } else if (path.equals("1.1/statuses/update_with_media.json") && call.method.equals("POST")) {
            TwUser me = caller(call, oauth);
            Map<String, Multipart.Part> parts = Multipart.parse(call.header("Content-Type"), call.body);
            Multipart.Part media = parts.containsKey("media[]") ? parts.get("media[]") : parts.get("media");
            if (media == null) throw new Call.Failure(400, error(195, "Missing or invalid url parameter."));
            Multipart.Part status = parts.get("status");
            long mediaId = nextId++;
            mediaSizes.put(mediaId, media.data.length);
            List<Long> ids = new ArrayList<Long>();
            ids.add(mediaId);
            call.reply(tweet(me, status == null ? "" : status.text(), ids));
        } else if (path.equals("upload/1.1/media/upload.json") && call.method.equals("POST")) {
            caller(call, oauth);
            Map<String, Multipart.Part> parts = Multipart.parse(call.header("Content-Type"), call.body);
            Multipart.Part media = parts.get("media");
            if (media == null) throw new Call.Failure(400, error(38, "media parameter is missing."));
            long mediaId = nextId++;
            mediaSizes.put(mediaId, media.data.length);
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("media_id", mediaId);
            m.put("media_id_string", String.valueOf(mediaId));
            m.put("size", media.data.length);
            Map<String, Object> image = new LinkedHashMap<String, Object>();
            image.put("image_type", media.contentType == null ? "image/png" : media.contentType);
            image.put("w", 0);
            image.put("h", 0);
            m.put("image", image);
            call.reply(m);
        } else {
            throw new Call.Failure(404, error(34, "Sorry, that page does not exist."));
        }
    }

    private TwUser user(String screenName) {
        TwUser u = usersByName.get(screenName);
        if (u == null) {
            u = new TwUser();
            u.id = nextId++;
            u.screenName = screenName;
            u.createdAt = System.currentTimeMillis();
            usersByName.put(screenName, u);
            usersById.put(u.id, u);
        }
        return u;
    }

    private TwUser caller(Call call, Map<String, String> oauth) {
        TwUser u = accessTokens.get(oauth.get("oauth_token"));
        if (u == null) throw new Call.Failure(401, error(89, "Invalid or expired token."));
        return u;
    }

    private Map<String, Object> tweet(TwUser me, String text, List<Long> media) {
        long id = nextId++;
        Map<String, Object> t = new LinkedHashMap<String, Object>();
        t.put("created_at", date(System.currentTimeMillis()));
        t.put("id", id);
        t.put("id_str", String.valueOf(id));
        t.put("text", text);
        t.put("source", "web");
        t.put("truncated", false);
        t.put("favorited", false);
        t.put("retweeted", false);
        t.put("retweet_count", 0);
        t.put("favorite_count", 0);
        t.put("lang", "en");
        List<Map<String, Object>> mediaEntities = new ArrayList<Map<String, Object>>();
        for (Long m : media) {
            Integer size = mediaSizes.get(m);
            if (size == null) throw new Call.Failure(400, error(324, "media_ids parameter is invalid."));
            Map<String, Object> e = new LinkedHashMap<String, Object>();
            e.put("id", m);
            e.put("id_str", String.valueOf(m));
            e.put("type", "photo");
            e.put("bytes", size);
            mediaEntities.add(e);
        }
        Map<String, Object> entities = new LinkedHashMap<String, Object>();
        entities.put("hashtags", new ArrayList<Object>());
        entities.put("urls", new ArrayList<Object>());
        entities.put("user_mentions", new ArrayList<Object>());
        t.put("entities", entities);
        t.put("user", userJson(me));
        Map<String, Object> record = new LinkedHashMap<String, Object>(t);
        record.put("media", mediaEntities);
        tweets.add(record);
        return t;
    }

    private Map<String, Object> userJson(TwUser u) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("id", u.id);
        m.put("id_str", String.valueOf(u.id));
        m.put("name", u.screenName);
        m.put("screen_name", u.screenName);
        m.put("location", "");
        m.put("description", "");
        m.put("protected", false);
        m.put("followers_count", 0);
        m.put("friends_count", 0);
        m.put("listed_count", 0);
        m.put("favourites_count", 0);
        m.put("statuses_count", 0);
        m.put("created_at", date(u.createdAt));
        m.put("verified", false);
        m.put("lang", "en");
        String picture = server.baseUrl() + "twitter/profile_images/" + u.id + "_normal.png";
        m.put("profile_image_url", picture);
        m.put("profile_image_url_https", picture);
        return m;
    }

    private static String date(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    private static Map<String, Object> error(int code, String message) {
        Map<String, Object> e = new LinkedHashMap<String, Object>();
        e.put("code", code);
        e.put("message", message);
        List<Object> errors = new ArrayList<Object>();
        errors.add(e);
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("errors", errors);
        return m;
    }

    private static void text(Call call, int status, String body) {
        call.replyBytes(status, "text/plain; charset=UTF-8", body.getBytes(Call.UTF8));
    }

    /** The oauth_* parameters of an "Authorization: OAuth k="v", ..." header, decoded. */
    static Map<String, String> oauthParams(String header) {
        Map<String, String> m = new HashMap<String, String>();
        if (header == null || !header.startsWith("OAuth ")) return m;
        for (String piece : header.substring(6).split(",")) {
            String p = piece.trim();
            int eq = p.indexOf('=');
            if (eq < 0) continue;
            String v = p.substring(eq + 1).trim();
            if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
            m.put(p.substring(0, eq).trim(), Call.decode(v.replace("+", "%2B")));
        }
        return m;
    }
}
