// Stands in for the parts of Facebook's Graph API the app (through the Facebook SDK stand-in) calls,
// under <base>graph/: test users registered by a run (POST graph/_users), access tokens
// (GET graph/oauth/access_token?user_id=), me, me/friends, me/photos, me/feed.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Facebook {

    static final class FbUser {
        String id;
        String name;
        String email;
        final Set<String> friends = new LinkedHashSet<String>();
    }

    private final ReplacementServer server;
    private final Map<String, FbUser> users = new LinkedHashMap<String, FbUser>();
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final List<Map<String, Object>> posts = new ArrayList<Map<String, Object>>();
    private long nextPost = 1;

    Facebook(ReplacementServer server) {
        this.server = server;
    }

    /** The Facebook user an access token belongs to, or null. */
    FbUser userOfToken(String token) {
        String id = token == null ? null : tokens.get(token);
        return id == null ? null : users.get(id);
    }

    FbUser user(String id) {
        return users.get(id);
    }

    List<Map<String, Object>> posts() {
        return new ArrayList<Map<String, Object>>(posts);
    }

    void handle(Call call) {
        String[] s = call.segments;
        String path = join(s, 1);
        if (path.equals("_users") && call.method.equals("POST")) {
            register(call);
        } else if (path.equals("oauth/access_token")) {
            FbUser u = users.get(call.query.get("user_id"));
            if (u == null) throw new Call.Failure(404, graphError("Unknown user", 100));
            String token = "fb" + ReplacementServer.randomId(16);
            tokens.put(token, u.id);
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("access_token", token);
            m.put("token_type", "bearer");
            call.reply(m);
        } else if (path.equals("me") && call.method.equals("GET")) {
            call.reply(profile(me(call)));
        } else if (path.equals("me/friends") && call.method.equals("GET")) {
            FbUser me = me(call);
            List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
            for (String id : me.friends) {
                FbUser f = users.get(id);
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                m.put("id", f.id);
                m.put("name", f.name);
                data.add(m);
            }
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("data", data);
            call.reply(m);
        } else if (path.equals("me/photos") && call.method.equals("POST")) {
            FbUser me = me(call);
            Map<String, Multipart.Part> parts = Multipart.parse(call.header("Content-Type"), call.body);
            Multipart.Part source = parts.get("source");
            if (source == null) throw new Call.Failure(400, graphError("(#324) Requires upload file", 324));
            Multipart.Part message = parts.containsKey("message") ? parts.get("message") : parts.get("name");
            Map<String, Object> post = post(me, "photo", message == null ? null : message.text(), null);
            post.put("bytes", source.data.length);
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("id", post.get("photo_id"));
            m.put("post_id", post.get("id"));
            call.reply(m);
        } else if (path.equals("me/feed") && call.method.equals("POST")) {
            FbUser me = me(call);
            Map<String, String> form = fields(call);
            if (form.get("message") == null && form.get("link") == null) {
                throw new Call.Failure(400, graphError("(#100) Missing message or attachment", 100));
            }
            Map<String, Object> post = post(me, "feed", form.get("message"), form.get("link"));
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("id", post.get("id"));
            call.reply(m);
        } else if (path.equals("me/feed") && call.method.equals("GET")) {
            FbUser me = me(call);
            List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> p : posts) if (me.id.equals(p.get("from"))) data.add(p);
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("data", data);
            call.reply(m);
        } else if (s.length == 2 && users.containsKey(s[1]) && call.method.equals("GET")) {
            FbUser u = users.get(s[1]);
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("id", u.id);
            m.put("name", u.name);
            call.reply(m);
        } else {
            throw new Call.Failure(404, graphError("Unknown path components: /" + path, 2500));
        }
    }

    /** {"id","name","email","friends":[ids]}; friendship is made both ways. */
    private void register(Call call) {
        JsonObject o = call.json().isJsonObject() ? call.json().getAsJsonObject() : null;
        if (o == null || !o.has("id")) throw new Call.Failure(400, graphError("id required", 100));
        String id = o.get("id").getAsString();
        FbUser u = users.get(id);
        if (u == null) {
            u = new FbUser();
            u.id = id;
            users.put(id, u);
        }
        if (o.has("name")) u.name = o.get("name").getAsString();
        if (o.has("email")) u.email = o.get("email").getAsString();
        if (u.name == null) u.name = "Facebook user " + id;
        if (o.has("friends") && o.get("friends").isJsonArray()) {
            JsonArray friends = o.getAsJsonArray("friends");
            for (JsonElement f : friends) {
                String fid = f.getAsString();
                if (fid.equals(id)) continue;
                FbUser other = users.get(fid);
                if (other == null) {
                    other = new FbUser();
                    other.id = fid;
                    other.name = "Facebook user " + fid;
                    users.put(fid, other);
                }
                u.friends.add(fid);
                other.friends.add(id);
            }
        }
        call.reply(profile(u));
    }

    private Map<String, Object> post(FbUser me, String kind, String message, String link) {
        Map<String, Object> p = new LinkedHashMap<String, Object>();
        long n = nextPost++;
        p.put("id", me.id + "_" + n);
        if (kind.equals("photo")) p.put("photo_id", String.valueOf(1000000 + n));
        p.put("from", me.id);
        p.put("type", kind);
        if (message != null) p.put("message", message);
        if (link != null) p.put("link", link);
        p.put("created_time", System.currentTimeMillis());
        posts.add(p);
        return p;
    }

    private Map<String, Object> profile(FbUser u) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("id", u.id);
        m.put("name", u.name);
        if (u.email != null) m.put("email", u.email);
        int space = u.name.indexOf(' ');
        m.put("first_name", space < 0 ? u.name : u.name.substring(0, space));
        m.put("last_name", space < 0 ? "" : u.name.substring(space + 1));
        // In this stub the profile link points at this server, not at Facebook's site.
        m.put("link", server.baseUrl() + "graph/" + u.id);
        return m;
    }

    private FbUser me(Call call) {
        String token = call.query.get("access_token");
        if (token == null) token = fields(call).get("access_token");
        FbUser u = userOfToken(token);
        if (u == null) throw new Call.Failure(400, graphError("Invalid OAuth access token.", 190));
        return u;
    }

    /** Form fields of a urlencoded or multipart body. */
    private static Map<String, String> fields(Call call) {
        String type = call.header("Content-Type");
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (type != null && type.toLowerCase().startsWith("multipart/")) {
            for (Multipart.Part p : Multipart.parse(type, call.body).values()) {
                if (p.fileName == null) m.put(p.name, p.text());
            }
        } else if (call.body.length > 0) {
            m.putAll(Call.form(call.text()));
        }
        return m;
    }

    private static Map<String, Object> graphError(String message, int code) {
        Map<String, Object> e = new LinkedHashMap<String, Object>();
        e.put("message", message);
        e.put("type", "OAuthException");
        e.put("code", code);
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("error", e);
        return m;
    }

    private static String join(String[] s, int from) {
        StringBuilder b = new StringBuilder();
        for (int i = from; i < s.length; i++) {
            if (b.length() > 0) b.append('/');
            b.append(s[i]);
        }
        return b.toString();
    }
}
