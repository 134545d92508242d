// Stands in for the app's own backend (api.example): the endpoints of JalmeVioApiService under
// <base>api/ and the dashboard images under <base>images/ (served without auth). Users and tokens,
// Google-type logins (unsigned JWT with `email`), dashboards, invitations, referrals, friends, image
// layers; pushes and e-mails go to the server's outboxes.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Api {

    static final String LINK_HOST = "http://link.example/";
    /** Most boards a user may be an accepted member of (errorId 602). */
    static final int MAX_ACTIVE_BOARDS = 3;
    /** Most members (pending or accepted) in one board (errorId 300). */
    static final int MAX_MEMBERS = 20;
    /** A member counts as drawing this long after the last onlineUsers call. */
    static final long ONLINE_MS = 30L * 60 * 1000;

    static final class UserRec {
        String email;
        String password;
        boolean confirmed;
        String name = "";
        String avatar = "";
        String phoneNumber = "";
        String facebookId;
        final Set<String> friends = new LinkedHashSet<String>();
        final List<Map<String, Object>> endpoints = new ArrayList<Map<String, Object>>();
    }

    /** JSON shape of DashboardMember. */
    static final class Member {
        String memberId;
        String status;
        boolean isOnline;
        String name = "";
        String avatar = "";
        long lastModified = -1;
        long seen = -1;
        transient long onlineAt;
    }

    /** JSON shape of ImageInfo. */
    static final class Info {
        long foregroundVersion;
        long backgroundVersion;
        long lastModified;
    }

    /** JSON shape of Dashboard, with the stored layers kept out of the JSON. */
    static final class Board {
        String _id;
        List<Member> members = new ArrayList<Member>();
        Info imageInfo = new Info();
        transient byte[] foreground;
        transient String foregroundType;
        transient byte[] background;
        transient String backgroundType;

        Member member(String email) {
            for (Member m : members) if (m.memberId.equals(email)) return m;
            return null;
        }
    }

    static final class Referral {
        String id;
        String inviter;
        String dashboardId;
    }

    private final ReplacementServer server;
    private final Map<String, UserRec> users = new LinkedHashMap<String, UserRec>();
    private final Map<String, String> authTokens = new HashMap<String, String>();
    private final Map<String, String> revalidationTokens = new HashMap<String, String>();
    private final Map<String, String> confirmCodes = new HashMap<String, String>();
    private final Map<String, String> resetCodes = new HashMap<String, String>();
    private final Map<String, Board> boards = new LinkedHashMap<String, Board>();
    private final Map<String, Referral> referrals = new HashMap<String, Referral>();
    private final Map<String, String> verificationCodes = new HashMap<String, String>();

    Api(ReplacementServer server) {
        this.server = server;
    }

    void handle(Call call) {
        String[] s = call.segments;
        String m = call.method;
        if (s[0].equals("images")) {
            image(call);
            return;
        }
        String p = join(s, 1);
        // public endpoints
        if (p.equals("users/createJalmeVioUser") && m.equals("POST")) createUser(call);
        else if (p.equals("users/loginJalmeVioUser") && m.equals("POST")) loginUser(call);
        else if (p.equals("users/isEmailAvailable") && m.equals("POST")) call.reply(!users.containsKey(lower(call.jsonString())));
        else if (s.length == 4 && p.startsWith("users/confirmJalmeVioUser/") && m.equals("POST")) confirmUser(call, s[3]);
        else if (s.length == 4 && p.startsWith("users/revalidateJalmeVioToken/") && m.equals("POST")) revalidate(call, s[3]);
        else if (p.equals("users/recoverPassword") && m.equals("POST")) recoverPassword(call);
        else if (p.equals("users/changePasswordLink") && m.equals("POST")) changePasswordLink(call);
        else authenticated(call, caller(call), s, p, m);
    }

    private void authenticated(Call call, UserRec me, String[] s, String p, String m) {
        if (p.equals("login") && m.equals("POST")) bootstrap(call, me);
        else if (p.equals("users") && m.equals("POST")) {
            updateProfile(me, call.json());
            Map<String, Object> r = new LinkedHashMap<String, Object>();
            r.put("status", "OK");
            r.put("facebookId", me.facebookId);
            call.reply(r);
        } else if (p.equals("users/changePassword") && m.equals("POST")) changePassword(call, me);
        else if (p.equals("users/registerEndpoint") && m.equals("POST")) {
            JsonElement e = call.json();
            Map<String, Object> ep = new LinkedHashMap<String, Object>();
            if (e.isJsonObject()) {
                for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) {
                    ep.put(x.getKey(), x.getValue().isJsonNull() ? null : x.getValue().getAsString());
                }
            }
            me.endpoints.add(ep);
            ok(call);
        } else if (p.equals("users/linkFacebook") && m.equals("POST")) {
            JsonObject o = object(call.json());
            String fb = string(o, "facebookId");
            if (fb == null || fb.isEmpty()) throw Call.fail(400, 1, "facebookId missing");
            me.facebookId = fb;
            server.pushToAlias(me.email, extras("fbl", "Facebook account linked", null, me.email));
            ok(call);
        } else if (p.equals("users/unlinkFacebook") && m.equals("POST")) {
            me.facebookId = null;
            server.pushToAlias(me.email, extras("fbu", "Facebook account unlinked", null, me.email));
            ok(call);
        } else if (s.length == 4 && p.startsWith("users/getFacebookFriends/") && m.equals("GET")) facebookFriends(call, me, s[3]);
        else if (p.equals("users/getPhoneFriends") && m.equals("POST")) phoneFriends(call, me);
        else if (p.equals("users/notifyJalmeVioFriends") && m.equals("POST")) notifyFriends(call, me);
        else if (p.equals("users/linkPhoneNumber") && m.equals("POST")) {
            String number = call.jsonString();
            if (number.isEmpty()) throw Call.fail(400, 1, "phone number missing");
            me.phoneNumber = number;
            server.pushToAlias(me.email, extras("pnu", "Phone number updated", null, me.email));
            ok(call);
        } else if (p.equals("users/unlinkPhoneNumber") && m.equals("POST")) {
            me.phoneNumber = "";
            server.pushToAlias(me.email, extras("pnu", "Phone number updated", null, me.email));
            ok(call);
        } else if (p.equals("users/getPhoneNumber") && m.equals("POST")) call.reply(me.phoneNumber);
        else if (p.equals("users/generateVerificationCode") && m.equals("POST")) {
            JsonObject o = object(call.json());
            String number = string(o, "phoneNumber");
            if (number == null || number.isEmpty()) throw Call.fail(400, 500, "phone number missing");
            String code = String.valueOf(1000 + (int) (Math.random() * 9000));
            verificationCodes.put(me.email, number + "|" + code);
            call.reply(number);
        } else if (p.equals("users/getVerificationNumber") && m.equals("GET")) {
            String v = verificationCodes.get(me.email);
            call.reply(v == null ? "" : v.substring(0, v.indexOf('|')));
        } else if (p.equals("users/submitVerificationCode") && m.equals("POST")) {
            JsonObject o = object(call.json());
            String v = verificationCodes.get(me.email);
            JsonElement code = o.get("code");
            if (v == null || code == null || !v.substring(v.indexOf('|') + 1).equals(code.getAsString())) {
                throw Call.fail(400, 501, "code not valid");
            }
            verificationCodes.remove(me.email);
            me.phoneNumber = v.substring(0, v.indexOf('|'));
            call.reply(me.phoneNumber);
        } else if ((p.equals("dashboards") || p.equals("dashboards/active")) && m.equals("GET")) call.reply(boardsOf(me, "accepted"));
        else if (p.equals("dashboards/invitationsV2") && m.equals("GET")) call.reply(boardsOf(me, "pending"));
        else if (p.equals("dashboards/create") && m.equals("POST")) call.reply(createBoard(me, true));
        else if (p.equals("dashboards/createUnlimited") && m.equals("POST")) call.reply(createBoard(me, false));
        else if (s.length == 3 && s[1].equals("dashboards") && m.equals("GET")) {
            Board b = board(s[2]);
            if (b.member(me.email) == null) throw Call.fail(404, 200, "dashboard not found");
            call.reply(fresh(b));
        } else if (s.length >= 4 && s[1].equals("dashboards")) dashboardAction(call, me, board(s[2]), join(s, 3), m);
        else if (s.length == 5 && s[1].equals("v2") && s[2].equals("dashboards") && s[4].equals("image") && m.equals("POST")) upload(call, me, member(me, s[3]));
        else if (s.length == 5 && s[1].equals("v2") && s[2].equals("dashboards") && s[4].equals("getimage") && m.equals("POST")) getImage(call, member(me, s[3]));
        else if (s.length == 4 && s[1].equals("friends") && s[3].equals("invitation") && m.equals("POST")) {
            call.reply(addMembers(me, member(me, s[2]), memberIds(call.json()), false));
        } else if (s.length == 4 && s[1].equals("friends") && s[3].equals("localInvitation") && m.equals("POST")) {
            Board b = member(me, s[2]);
            String invitee = call.jsonString();
            Referral r = referral(me, b._id);
            call.reply(friendResponse(r, "INVITEFRIENDLOCALLY", invitee, null));
        } else if (p.equals("friends/tellFriend") && m.equals("POST")) {
            call.reply(friendResponse(referral(me, null), "TELLFRIEND", null, null));
        } else if (p.equals("friends/referralAccept") && m.equals("POST")) referralAccept(call, me);
        else if (p.equals("friends/sendNudge") && m.equals("POST")) {
            for (String id : memberIds(call.json())) {
                if (!users.containsKey(id)) continue;
                Map<String, String> x = extras("nf", display(me) + " nudged you", null, me.email);
                x.put("name", display(me));
                x.put("avatar", me.avatar);
                x.put("email", me.email);
                server.pushToAlias(id, x);
            }
            ok(call);
        } else if (p.equals("invites") && m.equals("POST")) ok(call);
        else throw Call.fail(404, 1, "no such endpoint: " + m + " /api/" + p);
    }

    // ---- users and tokens ----

    private void createUser(Call call) {
        JsonObject o = object(call.json());
        String email = lower(string(o, "email"));
        String password = string(o, "password");
        if (email.isEmpty() || password == null || password.isEmpty()) throw Call.fail(400, 1, "email and password required");
        UserRec u = users.get(email);
        if (u != null && (u.confirmed || u.password == null)) throw Call.fail(409, 1, "user already exists");
        if (u == null) {
            u = new UserRec();
            u.email = email;
            users.put(email, u);
        }
        u.password = password;
        String name = string(o, "displayName");
        if (name != null && !name.isEmpty()) u.name = name;
        String code = ReplacementServer.randomId(12);
        confirmCodes.put(code, email);
        server.mail(email, "Confirm your JalmeVio account", LINK_HOST + "user?code=" + code, code);
        ok(call);
    }

    private void loginUser(Call call) {
        JsonObject o = object(call.json());
        UserRec u = users.get(lower(string(o, "email")));
        String password = string(o, "password");
        if (u == null || u.password == null || !u.password.equals(password)) throw Call.fail(401, 401, "invalid login");
        if (!u.confirmed) throw Call.fail(401, 401, "e-mail not validated");
        call.reply(tokens(u));
    }

    private void confirmUser(Call call, String code) {
        String email = confirmCodes.remove(code);
        if (email == null) throw Call.fail(400, 501, "code not valid");
        UserRec u = users.get(email);
        u.confirmed = true;
        call.reply(tokens(u));
    }

    private void revalidate(Call call, String token) {
        String email = revalidationTokens.get(token);
        if (email == null) throw Call.fail(401, 401, "revalidation token not valid");
        UserRec u = users.get(email);
        String auth = ReplacementServer.randomId(16);
        authTokens.put(auth, email);
        call.reply(tokenResponse(u, auth, token));
    }

    private void recoverPassword(Call call) {
        UserRec u = users.get(lower(string(object(call.json()), "email")));
        if (u != null) {
            String code = ReplacementServer.randomId(12);
            resetCodes.put(code, u.email);
            server.mail(u.email, "Reset your JalmeVio password", LINK_HOST + "password?code=" + code, code);
        }
        ok(call);
    }

    private void changePasswordLink(Call call) {
        JsonObject o = object(call.json());
        String code = string(o, "code");
        String password = string(o, "aux");
        String email = code == null ? null : resetCodes.get(code);
        if (email == null) throw Call.fail(400, 501, "code not valid");
        if (password == null || password.isEmpty()) throw Call.fail(400, 1, "new password missing");
        resetCodes.remove(code);
        UserRec u = users.get(email);
        u.password = password;
        u.confirmed = true;
        call.reply(email);
    }

    private void changePassword(Call call, UserRec me) {
        JsonObject o = object(call.json());
        String old = string(o, "oldPassword");
        String neu = string(o, "newPassword");
        if (me.password == null || !me.password.equals(old)) throw Call.fail(401, 401, "old password not valid");
        if (neu == null || neu.isEmpty()) throw Call.fail(400, 1, "new password missing");
        me.password = neu;
        call.reply(tokens(me));
    }

    private Map<String, Object> tokens(UserRec u) {
        String auth = ReplacementServer.randomId(16);
        String revalidation = ReplacementServer.randomId(16);
        authTokens.put(auth, u.email);
        revalidationTokens.put(revalidation, u.email);
        return tokenResponse(u, auth, revalidation);
    }

    private Map<String, Object> tokenResponse(UserRec u, String auth, String revalidation) {
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        r.put("authToken", auth);
        r.put("revalidationToken", revalidation);
        r.put("user", userJson(u));
        return r;
    }

    /** The user the request's token names; 401 + errorId 400 otherwise. */
    private UserRec caller(Call call) {
        String token = call.header("Authorization");
        String type = call.header("X-AUTH-TYPE");
        if (token == null || token.isEmpty() || token.equals("null")) throw Call.fail(401, 400, "token not valid");
        if ("JalmeVioUser".equals(type)) {
            String email = authTokens.get(token);
            if (email == null) throw Call.fail(401, 400, "token not valid");
            return users.get(email);
        }
        // Google: an ID token whose payload (not verified here) holds the e-mail
        String email = googleEmail(token);
        if (email == null) throw Call.fail(401, 400, "token not valid");
        UserRec u = users.get(email);
        if (u == null) {
            u = new UserRec();
            u.email = email;
            u.confirmed = true;
            users.put(email, u);
        }
        return u;
    }

    /**
     * Google's GET oauth2/v1/userinfo?access_token=T for the stand-in's token: the profile of its
     * e-mail, named as the server knows the user (else by the address's local part), no picture.
     */
    void googleUserinfo(Call call) {
        String token = call.query.get("access_token");
        // The access token is read as a JWT here, whereas Google's access tokens are opaque
        // strings that only Google can resolve.
        String email = token == null ? null : googleEmail(token);
        if (email == null) throw Call.fail(401, 400, "token not valid");
        UserRec u = users.get(email);
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        // The id is the e-mail itself, unlike Google's userinfo, which gives the account's numeric
        // id.
        r.put("id", email);
        r.put("email", email);
        r.put("name", u != null && !u.name.isEmpty() ? u.name : email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@')));
        r.put("picture", "");
        call.reply(r);
    }

    /**
     * Only the payload part is read; unlike Google's ID-token checks, the issuer, audience and
     * expiry are never looked at.
     */
    private static String googleEmail(String jwt) {
        String[] parts = jwt.split("\\.");
        if (parts.length < 2) return null;
        try {
            String payload = new String(Base64.getUrlDecoder().decode(parts[1].replace('+', '-').replace('/', '_').replace("=", "")), Call.UTF8);
            JsonObject o = object(com.google.gson.JsonParser.parseString(payload));
            String email = string(o, "email");
            return email == null || email.isEmpty() ? null : lower(email);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void updateProfile(UserRec me, JsonElement body) {
        if (!body.isJsonObject()) return;
        JsonObject o = body.getAsJsonObject();
        String name = string(o, "name");
        String avatar = string(o, "avatar");
        if (name != null && !name.isEmpty()) me.name = name;
        if (avatar != null && !avatar.isEmpty()) me.avatar = avatar;
        for (Board b : boards.values()) {
            Member m = b.member(me.email);
            if (m != null) {
                m.name = me.name;
                m.avatar = me.avatar;
            }
        }
    }

    /** POST /api/login: upsert the user, make sure there is an active board, return the session data. */
    private void bootstrap(Call call, UserRec me) {
        updateProfile(me, call.json());
        if (boardsOf(me, "accepted").isEmpty()) createBoard(me, false);
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        r.put("activeDasboards", boardsOf(me, "accepted"));
        r.put("pendingInvitations", boardsOf(me, "pending"));
        r.put("phoneNumber", me.phoneNumber);
        call.reply(r);
    }

    /** An official message (topic lom) to one user, as the service's operators would send it. */
    void officialMessage(Call call) {
        JsonObject o = object(call.json());
        UserRec u = users.get(lower(string(o, "email")));
        String message = string(o, "message");
        if (u == null) throw Call.fail(404, 100, "user does not exist");
        if (message == null || message.isEmpty()) throw Call.fail(400, 1, "message missing");
        Map<String, String> x = extras("lom", message, null, "");
        x.put("message", message);
        server.pushToAlias(u.email, x);
        ok(call);
    }

    // ---- friends ----

    private void facebookFriends(Call call, UserRec me, String token) {
        Facebook.FbUser fb = server.facebook.userOfToken(token);
        if (fb == null) throw Call.fail(400, 1, "Facebook token not valid");
        List<Map<String, Object>> friends = new ArrayList<Map<String, Object>>();
        for (UserRec u : users.values()) {
            if (u != me && u.facebookId != null && fb.friends.contains(u.facebookId)) {
                Map<String, Object> f = new LinkedHashMap<String, Object>();
                f.put("email", u.email);
                f.put("facebookId", u.facebookId);
                friends.add(f);
            }
        }
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        r.put("friends", friends);
        call.reply(r);
    }

    private void phoneFriends(Call call, UserRec me) {
        JsonElement body = call.json();
        Set<String> numbers = new LinkedHashSet<String>();
        if (body.isJsonArray()) for (JsonElement e : body.getAsJsonArray()) if (!e.isJsonNull()) numbers.add(e.getAsString());
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (UserRec u : users.values()) {
            if (u != me && !u.phoneNumber.isEmpty() && numbers.contains(u.phoneNumber)) found.add(userJson(u));
        }
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        r.put("users", found);
        call.reply(r);
    }

    private void notifyFriends(Call call, UserRec me) {
        JsonObject o = object(call.json());
        JsonArray ids = o.has("friendIds") && o.get("friendIds").isJsonArray() ? o.getAsJsonArray("friendIds") : new JsonArray();
        for (JsonElement e : ids) {
            UserRec f = users.get(lower(e.getAsString()));
            if (f == null || f == me) continue;
            me.friends.add(f.email);
            f.friends.add(me.email);
            Map<String, String> x = extras("fa", display(me) + " added you as a friend", null, me.email);
            x.put("name", display(me));
            x.put("email", me.email);
            x.put("avatar", me.avatar);
            server.pushToAlias(f.email, x);
        }
        ok(call);
    }

    private Referral referral(UserRec me, String dashboardId) {
        Referral r = new Referral();
        r.id = ReplacementServer.randomId(8);
        r.inviter = me.email;
        r.dashboardId = dashboardId;
        referrals.put(r.id, r);
        return r;
    }

    private Map<String, Object> friendResponse(Referral r, String type, String invitee, Board board) {
        UserRec inviter = users.get(r.inviter);
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        List<String> list = new ArrayList<String>();
        list.add(r.id);
        m.put("referralList", list);
        if (invitee != null) {
            List<String> invitees = new ArrayList<String>();
            invitees.add(invitee);
            m.put("inviteeList", invitees);
        }
        m.put("inviterName", display(inviter));
        m.put("type", type);
        m.put("dashboardId", r.dashboardId);
        m.put("inviterId", inviter.email);
        if (board != null) m.put("dashboard", fresh(board));
        m.put("inviterAvatar", inviter.avatar);
        return m;
    }

    private void referralAccept(Call call, UserRec me) {
        Referral r = referrals.get(call.jsonString());
        if (r == null || (r.dashboardId != null && !boards.containsKey(r.dashboardId))) throw Call.fail(400, 600, "invalid referral");
        UserRec inviter = users.get(r.inviter);
        if (r.dashboardId == null) {
            if (inviter == me) throw Call.fail(400, 600, "invalid referral");
            me.friends.add(inviter.email);
            inviter.friends.add(me.email);
            Map<String, String> x = extras("taf", display(me) + " accepted your invitation", null, me.email);
            x.put("name", display(me));
            x.put("avatar", me.avatar);
            x.put("email", me.email);
            server.pushToAlias(inviter.email, x);
            call.reply(friendResponse(r, "TELLFRIEND", null, null));
            return;
        }
        Board b = boards.get(r.dashboardId);
        Member m = b.member(me.email);
        if (m == null || !"accepted".equals(m.status)) {
            if (boardsOf(me, "accepted").size() >= MAX_ACTIVE_BOARDS) throw Call.fail(400, 602, "too many groups");
            if (m == null) m = addMember(b, me.email, "accepted");
            m.status = "accepted";
            server.pushToTag(b._id, me.email, boardExtras("mua", display(me) + " joined the group", b, me));
        }
        call.reply(friendResponse(r, "INVITEFRIENDLOCALLY", null, b));
    }

    // ---- dashboards ----

    private void dashboardAction(Call call, UserRec me, Board b, String action, String m) {
        Member self = b.member(me.email);
        if (self == null) throw Call.fail(404, 200, "dashboard not found");
        if ((action.equals("invitation/acceptV2") || action.equals("invitation/accept")) && m.equals("POST")) {
            if (!"accepted".equals(self.status)) {
                if (boardsOf(me, "accepted").size() >= MAX_ACTIVE_BOARDS) throw Call.fail(400, 602, "too many groups");
                self.status = "accepted";
                server.pushToTag(b._id, me.email, boardExtras("mua", display(me) + " accepted the invitation", b, me));
            }
            ok(call);
        } else if (action.equals("invitation/reject") && m.equals("POST")) {
            self.status = "rejected";
            server.pushToTag(b._id, me.email, boardExtras("mur", display(me) + " declined the invitation", b, me));
            ok(call);
        } else if (action.equals("exit") && m.equals("POST")) {
            b.members.remove(self);
            server.pushToTag(b._id, me.email, boardExtras("mue", display(me) + " left the group", b, me));
            server.pushToAlias(me.email, boardExtras("mse", display(me) + " left the group", b, me));
            call.reply(fresh(b));
        } else if (action.equals("members/remove") && m.equals("POST")) {
            for (String id : memberIds(call.json())) {
                Member gone = b.member(id);
                if (gone == null) continue;
                b.members.remove(gone);
                Map<String, String> x = boardExtras("me", display(me) + " removed you from a group", b, me);
                server.pushToAlias(id, x);
                server.pushToTag(b._id, me.email, boardExtras("mu", display(users.get(id), id) + " was removed from the group", b, me));
            }
            call.reply(fresh(b));
        } else if ((action.equals("members/addV2") || action.equals("members/add")) && m.equals("POST")) {
            call.reply(addMembers(me, b, memberIds(call.json()), false));
        } else if ((action.equals("members/addFacebookIdV2") || action.equals("members/addFacebookId")) && m.equals("POST")) {
            call.reply(addMembers(me, b, memberIds(call.json()), true));
        } else if (action.equals("seen") && m.equals("POST")) {
            self.seen = Math.max(System.currentTimeMillis(), b.imageInfo.lastModified);
            server.pushToTag(b._id, me.email, boardExtras("msu", display(me) + " saw the drawing", b, me));
            ok(call);
        } else if (action.equals("onlineUsers") && (m.equals("POST") || m.equals("DELETE"))) {
            boolean online = m.equals("POST");
            self.isOnline = online;
            self.onlineAt = online ? System.currentTimeMillis() : 0;
            server.pushToTag(b._id, me.email, boardExtras("mou", display(me) + (online ? " is drawing" : " stopped drawing"), b, me));
            ok(call);
        } else if (action.equals("openBoardUsers") && m.equals("POST")) {
            ok(call);
        } else {
            throw Call.fail(404, 1, "no such endpoint: " + m + " " + action);
        }
    }

    private Board createBoard(UserRec me, boolean limited) {
        if (limited && boardsOf(me, "accepted").size() >= MAX_ACTIVE_BOARDS) throw Call.fail(400, 602, "too many groups");
        Board b = new Board();
        b._id = ReplacementServer.randomId(12);
        b.imageInfo.lastModified = System.currentTimeMillis();
        addMember(b, me.email, "accepted");
        boards.put(b._id, b);
        server.pushToTag(b._id, me.email, boardExtras("cd", "New group", b, me));
        server.pushToAlias(me.email, boardExtras("cd", "New group", b, me));
        return fresh(b);
    }

    private Member addMember(Board b, String email, String status) {
        Member m = new Member();
        m.memberId = email;
        m.status = status;
        UserRec u = users.get(email);
        if (u != null) {
            m.name = u.name;
            m.avatar = u.avatar;
        }
        b.members.add(m);
        return m;
    }

    /** addV2 / addFacebookIdV2 / friends invitation: the ids become pending members. */
    private Map<String, Object> addMembers(UserRec me, Board b, List<String> ids, boolean byFacebookId) {
        List<String> emails = new ArrayList<String>();
        for (String id : ids) {
            String email = id;
            if (byFacebookId) {
                email = null;
                for (UserRec u : users.values()) if (id.equals(u.facebookId)) email = u.email;
                if (email == null) throw Call.fail(400, 100, "user does not exist");
            }
            Member m = b.member(email);
            if (m != null && !"rejected".equals(m.status)) throw Call.fail(400, 301, "user already in dashboard");
            if (!emails.contains(email)) emails.add(email);
        }
        int count = 0;
        for (Member m : b.members) if (!"rejected".equals(m.status)) count++;
        if (count + emails.size() > MAX_MEMBERS) throw Call.fail(400, 300, "max invites reached");
        for (String email : emails) {
            Member m = b.member(email);
            if (m == null) m = addMember(b, email, "pending");
            m.status = "pending";
            if (!users.containsKey(email)) {
                Referral r = referral(me, b._id);
                server.mail(email, display(me) + " invites you to draw together", LINK_HOST + "group?id=" + r.id, r.id);
            } else {
                Map<String, String> x = boardExtras("di", display(me) + " invited you to a group", b, me);
                server.pushToAlias(email, x);
            }
            server.pushToTag(b._id, me.email, boardExtras("mui", display(me) + " invited " + display(users.get(email), email), b, me));
        }
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        r.put("dasboard", fresh(b));
        r.put("remainingInvites", MAX_MEMBERS - count - emails.size());
        return r;
    }

    private List<Board> boardsOf(UserRec me, String status) {
        List<Board> list = new ArrayList<Board>();
        for (Board b : boards.values()) {
            Member m = b.member(me.email);
            if (m != null && status.equals(m.status)) list.add(fresh(b));
        }
        return list;
    }

    /** The board with the drawing state of its members brought up to date. */
    private Board fresh(Board b) {
        long now = System.currentTimeMillis();
        for (Member m : b.members) {
            if (m.isOnline && now - m.onlineAt > ONLINE_MS) m.isOnline = false;
        }
        return b;
    }

    private Board board(String id) {
        Board b = boards.get(id);
        if (b == null) throw Call.fail(404, 200, "dashboard not found");
        return b;
    }

    /** A board the caller is an accepted member of. */
    private Board member(UserRec me, String id) {
        Board b = board(id);
        Member m = b.member(me.email);
        if (m == null || !"accepted".equals(m.status)) throw Call.fail(404, 200, "dashboard not found");
        return b;
    }

    // ---- images ----

    private void upload(Call call, UserRec me, Board b) {
        Map<String, Multipart.Part> parts = Multipart.parse(call.header("Content-Type"), call.body);
        Multipart.Part fg = parts.get("foreground");
        Multipart.Part bg = parts.get("background");
        if (fg == null && bg == null) throw Call.fail(400, 1, "no foreground or background part");
        long now = System.currentTimeMillis();
        if (fg != null) {
            b.foreground = fg.data;
            b.foregroundType = fg.contentType == null ? "image/png" : fg.contentType;
            b.imageInfo.foregroundVersion++;
        }
        if (bg != null) {
            b.background = bg.data;
            b.backgroundType = bg.contentType == null ? "image/jpeg" : bg.contentType;
            b.imageInfo.backgroundVersion++;
        }
        b.imageInfo.lastModified = now;
        b.member(me.email).lastModified = now;
        Map<String, String> x = boardExtras("iu", "New drawing from " + display(me), b, me);
        x.put("timestamp", String.valueOf(now));
        server.pushToTag(b._id, me.email, x);
        call.reply(b.imageInfo);
    }

    private void getImage(Call call, Board b) {
        JsonElement body = call.json();
        long fgHave = -1, bgHave = -1;
        if (body.isJsonObject()) {
            JsonObject o = body.getAsJsonObject();
            if (o.has("foregroundVersion") && !o.get("foregroundVersion").isJsonNull()) fgHave = o.get("foregroundVersion").getAsLong();
            if (o.has("backgroundVersion") && !o.get("backgroundVersion").isJsonNull()) bgHave = o.get("backgroundVersion").getAsLong();
        }
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        String fgUrl = b.foreground == null ? null : imageUrl(b, "fg", b.imageInfo.foregroundVersion);
        String bgUrl = b.background == null ? null : imageUrl(b, "bg", b.imageInfo.backgroundVersion);
        r.put("fallback", bgUrl != null ? bgUrl : fgUrl);
        if (fgUrl != null && b.imageInfo.foregroundVersion > fgHave) r.put("foreground", fgUrl);
        if (bgUrl != null && b.imageInfo.backgroundVersion > bgHave) r.put("background", bgUrl);
        r.put("imageInfo", b.imageInfo);
        call.reply(r);
    }

    private String imageUrl(Board b, String layer, long version) {
        return server.baseUrl() + "images/" + b._id + "/" + layer + "/" + version;
    }

    /** GET images/{dashboardId}/{fg|bg}/{version}: no auth. */
    private void image(Call call) {
        String[] s = call.segments;
        Board b = s.length == 4 ? boards.get(s[1]) : null;
        if (b == null || !(call.method.equals("GET") || call.method.equals("HEAD"))) throw Call.fail(404, 1, "no such image");
        boolean fg = s[2].equals("fg");
        byte[] data = fg ? b.foreground : s[2].equals("bg") ? b.background : null;
        long current = fg ? b.imageInfo.foregroundVersion : b.imageInfo.backgroundVersion;
        long version;
        try {
            version = Long.parseLong(s[3]);
        } catch (NumberFormatException e) {
            version = -1;
        }
        if (data == null || version < 1 || version > current) throw Call.fail(404, 1, "no such image");
        call.replyBytes(200, fg ? b.foregroundType : b.backgroundType, data);
    }

    // ---- helpers ----

    private Map<String, String> extras(String topic, String alert, String dashboardId, String sender) {
        Map<String, String> x = new LinkedHashMap<String, String>();
        x.put("topic", topic);
        x.put("alert", alert);
        if (dashboardId != null) x.put("dashboardId", dashboardId);
        x.put("sender", sender);
        x.put("timestamp", String.valueOf(System.currentTimeMillis()));
        return x;
    }

    private Map<String, String> boardExtras(String topic, String alert, Board b, UserRec sender) {
        Map<String, String> x = extras(topic, alert, b._id, sender.email);
        x.put("name", display(sender));
        x.put("avatar", sender.avatar);
        return x;
    }

    private static List<String> memberIds(JsonElement body) {
        JsonElement list = body;
        if (body.isJsonObject()) list = body.getAsJsonObject().get("members");
        List<String> ids = new ArrayList<String>();
        if (list == null || !list.isJsonArray()) throw Call.fail(400, 1, "members missing");
        for (JsonElement e : list.getAsJsonArray()) {
            String id = e.isJsonObject() ? string(e.getAsJsonObject(), "memberId") : e.isJsonPrimitive() ? e.getAsString() : null;
            if (id != null && !id.isEmpty()) ids.add(id.contains("@") ? lower(id) : id);
        }
        return ids;
    }

    private static Map<String, Object> userJson(UserRec u) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("email", u.email);
        m.put("name", u.name);
        m.put("avatar", u.avatar);
        m.put("phoneNumber", u.phoneNumber);
        if (u.facebookId != null) m.put("facebookId", u.facebookId);
        return m;
    }

    private static String display(UserRec u) {
        return display(u, u == null ? "" : u.email);
    }

    private static String display(UserRec u, String fallback) {
        return u != null && !u.name.isEmpty() ? u.name : fallback;
    }

    private static void ok(Call call) {
        call.reply(new LinkedHashMap<String, Object>());
    }

    private static JsonObject object(JsonElement e) {
        if (e == null || !e.isJsonObject()) throw Call.fail(400, 1, "body must be a JSON object");
        return e.getAsJsonObject();
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String lower(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.US);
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
