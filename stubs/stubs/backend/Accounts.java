/*
 * Backend stand-in (see Backend.java): sign-up, sign-in and sessions, the profile, follows and
 * blocks, email links, settings, and the device and fraud checks.
 */
package stubs.backend;

import static stubs.backend.Backend.o;

import stubs.backend.Backend.Fail;
import stubs.backend.Backend.Req;
import stubs.backend.Backend.Route;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class Accounts {
    private final Store s;
    private final Map<String, Integer> failedLogins = new HashMap<>();
    /** uid to {fac, sac} auto-clickers reported. */
    private final Map<String, JSONObject> clickers = new HashMap<>();
    /** uid to the attestation nonce handed out and whether a result came back. */
    private final Map<String, JSONObject> attest = new HashMap<>();

    Accounts(Store s) {
        this.s = s;
        s.accounts = this;
    }

    void routes(Map<String, Route> r) {
        r.put("POST signup", this::signupUsername);
        r.put("POST signup/guest", this::signupGuest);
        r.put("POST signup/facebook", q -> signupProvider(q, "facebook"));
        r.put("POST signup/google", q -> signupProvider(q, "google"));
        r.put("POST signup/guest/", this::convertGuest);
        r.put("POST login/verify", q -> o("cap", failedLogins.getOrDefault(q.p("uname").toLowerCase(Locale.US), 0) >= s.economy("captcha_after_failures")));
        r.put("POST login", this::login);
        r.put("POST login/facebook", q -> loginProvider(q, "facebook"));
        r.put("POST login/google", q -> loginProvider(q, "google"));
        r.put("POST login/google/link", this::linkGoogle);
        r.put("GET logout", q -> {
            q.endSession = true;
            return null;
        });
        r.put("GET checkavailability", this::checkAvailability);
        r.put("GET signup/features", q -> o("features", s.data.getJSONObject("signup_features")));
        r.put("GET geo", q -> {
            JSONArray blocked = s.data.optJSONArray("blocked_countries");
            if (blocked != null && blocked.toString().contains("\"" + s.data.optString("country") + "\"")) {
                throw new Fail("Fraud", "The app is not available in your country.", 564);
            }
            return o("country", s.data.optString("country"));
        });
        r.put("GET version/android", q -> o("ver", s.data.optDouble("android_version"), "_top", o("ver", s.data.optDouble("android_version"))));
        r.put("GET user/profile", q -> {
            if (q.has("tz")) s.user(q.me()).put("timezone", q.l("tz"));
            return profilePayload(q.me());
        });
        r.put("PUT user/profile", this::putProfile);
        r.put("PUT user/profile/update", this::updateProfile);
        r.put("GET user/profile/public", this::publicProfile);
        r.put("GET user/status", q -> o("lsn", s.lastSeen.getOrDefault(q.p("puid"), 0L), "lpgn", s.user(q.p("puid")).optString("lpgn")));
        r.put("PUT privacy", this::privacy);
        r.put("POST user/anon", q -> {
            s.user(q.me()).put("anon", q.b("anon"));
            return o("anon", q.b("anon"));
        });
        r.put("POST user/hideloyaltyframe", q -> o("hideLoyaltyStatus", s.user(q.me()).put("hideLoyaltyStatus", q.b("hideLoyaltyFrames")).getBoolean("hideLoyaltyStatus")));
        r.put("POST fcm", q -> {
            s.user(q.me()).put("fcm", q.p("fcm"));
            return null;
        });
        r.put("PUT user/addfollower", this::addFollower);
        r.put("PUT user/removefollower", q -> {
            s.follows.getOrDefault(q.me(), new HashMap<>()).remove(q.p("fuid"));
            return null;
        });
        r.put("GET followers", q -> o("followers", userPage(q, s.followers(q.p("puid")))));
        r.put("GET following", q -> o("following", userPage(q, s.follows.getOrDefault(q.p("puid"), Map.of()))));
        r.put("GET search/users", this::searchUsers);
        r.put("GET suggest", q -> {
            List<String> names = new ArrayList<>();
            for (JSONObject u : findUsers(q.p("query"), q.uid)) if (names.size() < 5) names.add(u.getString("username"));
            return o("suggest", Backend.arr(names));
        });
        r.put("POST user/block", q -> {
            String me = q.me(), other = q.p("buid");
            s.user(other);
            s.blocks.add(me + ">" + other);
            s.follows.getOrDefault(me, new HashMap<>()).remove(other);
            s.follows.getOrDefault(other, new HashMap<>()).remove(me);
            return null;
        });
        r.put("POST user/unblock", q -> {
            s.blocks.remove(q.me() + ">" + q.p("buid"));
            Chat.Conv c = s.chat.existing(q.me(), q.p("buid"));
            return c == null ? null : o("conversation", s.chat.convOut(c, q.me()));
        });
        r.put("PUT validate/resend", q -> {
            JSONObject u = s.user(q.me());
            if (u.optString("email").isEmpty()) throw new Fail("Profile", "Add an email first.", 537);
            s.mail(q.me(), "validate", u.getString("email"));
            return o("user", s.userOut(q.me(), q.me()));
        });
        r.put("PUT validate/update", q -> {
            setEmail(q.me(), q.p("email"), "Profile", 537);
            return o("user", s.userOut(q.me(), q.me()));
        });
        r.put("GET validate", q -> o("redirect", useToken(q.p("token"), "validate")));
        r.put("PUT validate/newsletter", q -> {
            String me = q.me();
            if (q.has("email")) setEmail(me, q.p("email"), "Profile", 537);
            String email = s.user(me).optString("email");
            if (email.isEmpty()) throw new Fail("Profile", "Add an email first.", 537);
            s.mail(me, "validate/newsletter", email);
            return o("user", s.userOut(me, me));
        });
        r.put("GET validate/newsletter", q -> o("redirect", useToken(q.p("token"), "validate/newsletter")));
        r.put("GET user/cs", q -> {
            List<String> hashes = new ArrayList<>();
            JSONArray names = s.eco.optJSONArray("auto_clickers");
            for (int i = 0; names != null && i < names.length(); i++) hashes.add(sha1(names.getString(i) + s.eco.optString("auto_clicker_salt")));
            return Backend.copy(clickers(q.me())).put("cs", Backend.arr(hashes));
        });
        r.put("POST user/cs", q -> {
            JSONObject c = clickers(q.me());
            String ac = q.p("ac");
            if (c.optString("fac").isEmpty()) c.put("fac", ac);
            else if (!c.optString("fac").equals(ac) && c.optString("sac").isEmpty()) c.put("sac", ac);
            if (!c.optString("sac").isEmpty()) s.user(q.me()).put("blocked", true);
            return Backend.copy(c);
        });
        r.put("GET compatibility", q -> {
            JSONObject a = attest.computeIfAbsent(q.me(), k -> o("valid", 0));
            a.put("token", UUID.randomUUID().toString());
            return o("valid", a.optInt("valid"), "stale", 0, "token", a.getString("token"));
        });
        r.put("PUT compatibility", q -> {
            JSONObject a = attest.get(q.me());
            if (a == null || !q.has("result")) throw new Fail("Compatibility", "Ask for a nonce first.", 580);
            a.put("valid", 1);
            return null;
        });
        r.put("PUT compatibility/quota", s::record);
        r.put("GET analytics/id", q -> o("ntoken", UUID.randomUUID().toString()));
        r.put("POST analytics", s::record);
        r.put("PUT mars", s::record);
        r.put("POST attribution/appsflyer", s::record);
        r.put("PUT user/attribution", s::record);
        r.put("PUT fcm/activatenoti", s::record);
        r.put("POST impressions", s::record);
        // the analytics recorder's stand-in (KinesisFirehoseRecorder) delivers {stream, records[]}
        r.put("POST firehose", q -> {
            JSONObject batch = new JSONObject(q.params.getOrDefault("json", "{}"));
            s.events.add(o("route", "firehose", "ts", s.now(), "stream", batch.optString("stream"), "records", batch.optJSONArray("records")));
            return null;
        });
        r.put("POST feedback", s::record);
        r.put("POST user/report/social", s::record);
        r.put("POST user/report/gameroom", s::record);
        r.put("POST user/report/profile", s::record);
    }

    // ---- sign-up and sign-in ----

    /** What every sign-in answers: the user, features, game picks and avatars. */
    private JSONObject signedIn(Req q, String uid) throws JSONException {
        q.signIn(uid);
        JSONObject d = profilePayload(uid);
        JSONArray picks = new JSONArray();
        if (s.games.favourites(uid).isEmpty()) for (JSONObject g : s.games.catalogue()) picks.put(s.games.gameOut(uid, g));
        d.put("game_picks", o("games", picks, "min_picks", s.data.optInt("game_picks_min")));
        return d;
    }

    private JSONObject profilePayload(String uid) throws JSONException {
        JSONObject d = s.avatars(uid);
        d.put("user", s.userOut(uid, uid));
        d.put("features", s.data.getJSONObject("features"));
        return d;
    }

    /** A new account from the sign-up params (username, birthday, gender, consents). */
    private String create(Req q, boolean guest) throws JSONException {
        String name = q.p("uname");
        if (!name.isEmpty()) checkUsername(name, null, "User", 565, "Signup", 523);
        JSONObject u = s.newUser(guest ? q.p("uid") : null);
        String uid = u.getString("uid");
        u.put("isGuest", guest).put("username", name);
        s.setLogin(uid, "name", null, name);
        setBasics(q, u);
        if (q.has("av") && s.mayWear(uid, q.p("av"))) u.put("avatarUrl", q.p("av"));
        s.credit(uid, s.economy("welcome_bonus"), o("type", "welcome"));
        return uid;
    }

    private void setBasics(Req q, JSONObject u) throws JSONException {
        if (q.has("bd") && q.p("bd").startsWith("{")) u.put("bday", new JSONObject(q.p("bd")));
        if (q.has("gn")) {
            int gn = (int) q.l("gn");
            if (gn >= 0 && gn <= 2) u.put("gender", gn + 1);
        }
        // consent once given stays given
        if (q.b("pc")) u.put("parentalConsent", true);
        if (q.b("uc")) u.put("consentToTerms", true);
    }

    private JSONObject signupUsername(Req q) throws JSONException {
        if (q.p("uname").isEmpty()) throw new Fail("Signup", "Pick a username.", 523);
        checkUsername(q.p("uname"), null, "User", 565, "Signup", 523);
        String pwd = q.p("pwd");
        if (pwd.length() < 5 || pwd.length() > 50) throw new Fail("Signup", "Passwords are 5 to 50 characters.", 525);
        checkEmail(q.p("email"), null, "Signup", 524);
        String uid = create(q, false);
        s.passwords.put(uid, pwd);
        setEmail(uid, q.p("email"), "Signup", 524);
        return signedIn(q, uid);
    }

    private JSONObject signupGuest(Req q) throws JSONException {
        String old = q.p("uid");
        JSONObject known = s.users.get(old);
        if (known != null && known.optBoolean("isGuest")) return signedIn(q, old);
        return signedIn(q, create(q, true));
    }

    private JSONObject signupProvider(Req q, String provider) throws JSONException {
        String[] id = identity(provider, q.p("token"));
        String uid = s.logins.get(provider + ":" + id[0]);
        if (uid == null) {
            uid = create(q, false);
            s.logins.put(provider + ":" + id[0], uid);
            if (!id[1].isEmpty() && !s.taken("email", id[1], uid)) setEmail(uid, id[1], "Signup", 524);
        }
        return signedIn(q, uid);
    }

    /** signup/guest/{facebook|google}: the signed-in guest keeps its account and gains a sign-in. */
    private JSONObject convertGuest(Req q) throws JSONException {
        String provider = q.path.substring("signup/guest/".length());
        String[] id = identity(provider, q.p("token"));
        String me = q.me();
        String other = s.logins.get(provider + ":" + id[0]);
        if (other != null && !other.equals(me)) throw new Fail("Signup", "That account is already in use.", 526);
        s.logins.put(provider + ":" + id[0], me);
        JSONObject u = s.user(me).put("isGuest", false);
        if (!id[1].isEmpty() && u.optString("email").isEmpty() && !s.taken("email", id[1], me)) setEmail(me, id[1], "Signup", 524);
        return signedIn(q, me);
    }

    private JSONObject login(Req q) throws JSONException {
        String key = q.p("uname").toLowerCase(Locale.US);
        String uid = s.logins.getOrDefault("name:" + key, s.logins.get("email:" + key));
        int failures = failedLogins.getOrDefault(key, 0);
        if (failures >= s.economy("captcha_after_failures") && !q.has("cap")) {
            throw new Fail("Login", "Please confirm you are not a robot.", 522);
        }
        if (uid == null || !q.p("pwd").equals(s.passwords.get(uid))) {
            failedLogins.put(key, failures + 1);
            throw new Fail("Login", "Wrong username or password.", 521);
        }
        failedLogins.remove(key);
        return signedIn(q, uid);
    }

    private JSONObject loginProvider(Req q, String provider) throws JSONException {
        String[] id = identity(provider, q.p("token"));
        String uid = s.logins.get(provider + ":" + id[0]);
        if (uid != null) return signedIn(q, uid);
        String country = s.data.optString("country");
        if (provider.equals("google") && s.taken("email", id[1], null)) {
            return o("allowLink", true, "email", id[1], "country", country);
        }
        return o("signupRequired", true, "email", id[1], "country", country);
    }

    private JSONObject linkGoogle(Req q) throws JSONException {
        String[] id = identity("google", q.p("token"));
        String uid = s.logins.get("email:" + q.p("email").toLowerCase(Locale.US));
        if (uid == null || !q.p("pwd").equals(s.passwords.get(uid))) throw new Fail("Login", "Wrong email or password.", 521);
        s.logins.put("google:" + id[0], uid);
        return signedIn(q, uid);
    }

    /**
     * The account id and email in a sign-in token: a Google ID token is a JWT whose payload has
     * sub and email; any other token is itself the id.
     */
    private static String[] identity(String provider, String token) throws JSONException {
        if (token.isEmpty()) throw new Fail(provider.equals("google") ? "Google" : "Facebook", "The sign-in failed.", provider.equals("google") ? 1516 : 1416);
        String[] parts = token.split("\\.");
        if (provider.equals("google") && parts.length >= 2) {
            // Only the middle, payload part of the token is decoded. Its signature, issuer,
            // audience and expiry are not checked, which Google ID token verification requires
            // before sub and email are trusted.
            JSONObject p = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            return new String[]{p.optString("sub", token), p.optString("email")};
        }
        return new String[]{token, ""};
    }

    private JSONObject checkAvailability(Req q) throws JSONException {
        if (q.has("uname")) checkUsername(q.p("uname"), q.uid, "User", 565, "Signup", 523);
        if (q.has("email")) checkEmail(q.p("email"), q.uid, "Signup", 524);
        return s.avatars(q.uid).put("country", s.data.optString("country"));
    }

    private void checkUsername(String name, String uid, String badDomain, int badCode, String takenDomain, int takenCode) {
        if (!Store.USERNAME.matcher(name).matches()) throw new Fail(badDomain, "Usernames are 5 to 20 letters, digits or _.", badCode);
        if (s.taken("name", name, uid)) throw new Fail(takenDomain, "That username is taken.", takenCode);
    }

    private void checkEmail(String email, String uid, String domain, int code) {
        if (email.isEmpty()) return;
        if (!Store.EMAIL.matcher(email).matches()) throw new Fail(domain, "That email doesn't look right.", code);
        if (s.taken("email", email, uid)) throw new Fail(domain, "That email is already in use.", code);
    }

    /** Sets a new email; it needs validating (a link is mailed) when email_validation is on. */
    private void setEmail(String uid, String email, String domain, int code) throws JSONException {
        if (email.isEmpty()) return;
        checkEmail(email, uid, domain, code);
        JSONObject u = s.user(uid);
        if (email.equalsIgnoreCase(u.optString("email"))) return;
        s.setLogin(uid, "email", u.optString("email"), email);
        u.put("email", email).put("invalidEmail", false);
        boolean validate = s.data.getJSONObject("features").optJSONObject("email_validation") != null
                && s.data.getJSONObject("features").getJSONObject("email_validation").optBoolean("is_enabled");
        u.put("needsEmailValidation", validate);
        if (validate) s.mail(uid, "validate", email);
    }

    /** A mailed link opened: "success" the first time, "previous" after, "error" if unknown. */
    private String useToken(String token, String kind) throws JSONException {
        JSONObject t = s.mailTokens.get(token);
        if (t == null || !t.getString("kind").equals(kind)) return "error";
        if (t.getBoolean("used")) return "previous";
        t.put("used", true);
        JSONObject u = s.user(t.getString("uid"));
        u.put("needsEmailValidation", false);
        if (kind.equals("validate/newsletter") && !u.optBoolean("newsletterBonus")) {
            u.put("newsletterBonus", true);
            s.credit(u.getString("uid"), s.economy("newsletter_bonus"), o("type", "newsletter"));
        }
        return "success";
    }

    // ---- profile ----

    private JSONObject putProfile(Req q) throws JSONException {
        String me = q.me();
        JSONObject u = s.user(me);
        if (q.has("uname") && !q.p("uname").equals(u.optString("username"))) {
            checkUsername(q.p("uname"), me, "User", 565, "Signup", 523);
            s.setLogin(me, "name", u.optString("username"), q.p("uname"));
            u.put("username", q.p("uname"));
        }
        if (q.has("av")) {
            if (!s.mayWear(me, q.p("av"))) throw new Fail("Avatar", "That avatar is still locked.", 560);
            u.put("avatarUrl", q.p("av"));
        }
        setBasics(q, u);
        return o("user", s.userOut(me, me));
    }

    private JSONObject updateProfile(Req q) throws JSONException {
        String me = q.me();
        JSONObject u = s.user(me);
        try {
            if (q.has("firebaseid")) u.put("fcm", q.p("firebaseid"));
            if (q.has("uname") && !q.p("uname").equals(u.optString("username"))) {
                checkUsername(q.p("uname"), me, "Profile", 535, "User", 552);
            }
            if (q.has("desc") && q.p("desc").length() > 150) throw new Fail("User", "Your bio can be 150 characters at most.", 548);
            if (q.has("email")) checkEmail(q.p("email"), me, "Profile", 537);
        } catch (Fail f) {
            throw new Fail(f.domain, f.getMessage(), f.code, o("user", s.userOut(me, me)));
        }
        if (q.has("uname")) {
            s.setLogin(me, "name", u.optString("username"), q.p("uname"));
            u.put("username", q.p("uname"));
        }
        if (q.has("desc")) u.put("desc", q.p("desc"));
        if (q.has("email")) setEmail(me, q.p("email"), "Profile", 537);
        return o("user", s.userOut(me, me));
    }

    private JSONObject privacy(Req q) throws JSONException {
        String value = q.p("privacy");
        if (!value.equals("public") && !value.equals("onlyMe")) throw new Fail("User", "Unknown privacy setting.", 568);
        JSONObject u = s.user(q.me());
        if (value.equals("onlyMe") && u.optString("username").isEmpty()) throw new Fail("User", "Pick a username first.", 567);
        u.put("privacy", value);
        return o("user", s.userOut(q.me(), q.me()));
    }

    private JSONObject publicProfile(Req q) throws JSONException {
        String me = q.me(), puid = q.p("puid");
        JSONObject d = o("user", s.userOut(puid, me), "puid_follows_uid", s.follows(puid, me),
                "uid_follows_puid", s.follows(me, puid), "blocked", s.blocked(me, puid),
                "installs", s.games.installsOf(puid));
        Chat.Conv c = s.chat.existing(me, puid);
        if (c != null) d.put("conversation", s.chat.convOut(c, me));
        return d;
    }

    private JSONObject addFollower(Req q) throws JSONException {
        String me = q.me(), other = q.p("fuid");
        s.user(other);
        if (me.equals(other)) throw new Fail("User", "You can't follow yourself.", 569);
        if (s.eitherBlocked(me, other)) throw new Fail("Chat", "You can't follow this user.", 563);
        if (!s.follows(me, other)) s.follow(me, other);
        return o("conversation", s.chat.convOut(s.chat.conversation(me, other), me));
    }

    /** A page of 30 users from uid to stamp, those below the ts cursor, newest first. */
    private JSONArray userPage(Req q, Map<String, Long> stamps) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (Map.Entry<String, Long> e : stamps.entrySet()) {
            if (s.users.containsKey(e.getKey())) rows.add(o("uid", e.getKey(), "t", e.getValue()));
        }
        JSONArray out = new JSONArray();
        for (JSONObject row : Backend.page(rows, "t", q.l("ts"), 30)) {
            out.put(s.listUser(row.getString("uid"), q.uid, row.getLong("t")));
        }
        return out;
    }

    private JSONObject searchUsers(Req q) throws JSONException {
        JSONArray hit = new JSONArray();
        int size = q.has("userSize") ? (int) q.l("userSize") : 12;
        for (JSONObject u : Backend.slice(findUsers(q.p("query"), q.uid), q.l("userStartIndex"), size)) {
            hit.put(o("fields", s.userOut(u.getString("uid"), q.uid)));
        }
        return o("users", o("hit", hit));
    }

    /** Public users with a username containing the query, those starting with it first. */
    private List<JSONObject> findUsers(String query, String viewer) {
        String needle = query.toLowerCase(Locale.US);
        List<JSONObject> starts = new ArrayList<>(), contains = new ArrayList<>();
        for (JSONObject u : s.users.values()) {
            String name = u.optString("username").toLowerCase(Locale.US);
            if (name.isEmpty() || needle.isEmpty() || u.optString("uid").equals(viewer)) continue;
            if (u.optString("privacy").equals("onlyMe") || (viewer != null && s.eitherBlocked(viewer, u.optString("uid")))) continue;
            if (name.startsWith(needle)) starts.add(u);
            else if (name.contains(needle)) contains.add(u);
        }
        starts.addAll(contains);
        return starts;
    }

    private JSONObject clickers(String uid) {
        return clickers.computeIfAbsent(uid, k -> o("fac", "", "sac", ""));
    }

    static String sha1(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.ISO_8859_1))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
