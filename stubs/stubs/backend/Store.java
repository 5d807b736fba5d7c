/*
 * Backend stand-in (see Backend.java): the state every part shares, in memory. Users are kept as
 * the JSON objects the app reads (keys = the fields of the app's user/User.java); passwords,
 * sign-in links and sessions are kept apart and never sent.
 */
package stubs.backend;

import static stubs.backend.Backend.o;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

final class Store {
    static final Pattern USERNAME = Pattern.compile("[0-9a-zA-Z_]{5,20}");
    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    final JSONObject data;
    final JSONObject eco;
    final String base;
    Accounts accounts;
    Games games;
    Shop shop;
    Chat chat;

    final Map<String, JSONObject> users = new LinkedHashMap<>();
    final Map<String, String> passwords = new HashMap<>();
    /** "name:x", "email:x", "facebook:id", "google:id" to uid. */
    final Map<String, String> logins = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    final Map<String, Long> lastSeen = new HashMap<>();
    /** follower to (followed to when). */
    final Map<String, Map<String, Long>> follows = new HashMap<>();
    /** "blocker>blocked". */
    final Set<String> blocks = new HashSet<>();
    final Map<String, List<JSONObject>> ledger = new HashMap<>();
    final Map<String, Set<String>> ownedAvatars = new HashMap<>();
    /** Mailed link tokens: token to {kind, uid, used}. */
    final Map<String, JSONObject> mailTokens = new HashMap<>();
    final List<JSONObject> events = new ArrayList<>();
    private long clock;
    private int ids;

    Store(String seed, String base) throws JSONException {
        this.base = base;
        data = new JSONObject(seed);
        eco = data.getJSONObject("economy");
        for (JSONObject p : Backend.list(data.optJSONArray("players"))) {
            JSONObject u = newUser(p.getString("uid"));
            for (String key : new String[]{"username", "email", "avatarUrl", "desc", "bday", "gender", "isDev"}) {
                if (p.has(key)) u.put(key, p.get(key));
            }
            u.put("lpgn", "");
            logins.put("name:" + u.getString("username").toLowerCase(Locale.US), u.getString("uid"));
            logins.put("email:" + u.getString("email").toLowerCase(Locale.US), u.getString("uid"));
            passwords.put(u.getString("uid"), p.optString("password"));
        }
        JSONArray f = data.optJSONArray("follows");
        for (int i = 0; f != null && i < f.length(); i++) {
            follow(f.getJSONArray(i).getString(0), f.getJSONArray(i).getString(1));
        }
    }

    /** Unique, increasing times, so that times can be used as paging cursors. */
    long now() {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    int economy(String key) {
        return eco.optInt(key);
    }

    // ---- users and sessions ----

    JSONObject newUser(String uid) throws JSONException {
        if (uid == null || uid.isEmpty() || users.containsKey(uid)) uid = "u" + (++ids) + UUID.randomUUID().toString().substring(0, 6);
        JSONObject u = o("uid", uid, "username", "", "email", "", "desc", "", "avatarUrl", "",
                "gender", 0, "lctr", data.optString("country", "US"), "privacy", "public",
                "credits", 0, "gems", 0, "totalUnits", 0, "totalEarnedGems", 0, "totalGXP", 0,
                "totalPXP", 0, "totalGames", 0, "totalTime", 0, "highestLevel", 0, "playerLevel", 1,
                "pxp", 0, "pxpForLevel", economy("pxp_level_base"), "unitsForLevel", economy("units_per_player_level"),
                "economyVersion", 1, "firstPlayed", 0, "socialBonuses", new JSONArray(), "abGroup", uid.hashCode() & 1);
        users.put(uid, u);
        return u;
    }

    JSONObject user(String uid) {
        JSONObject u = uid == null ? null : users.get(uid);
        if (u == null) throw new Backend.Fail("User", "This user does not exist.", 404);
        return u;
    }

    String newSession(String uid) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, uid);
        seen(uid);
        return token;
    }

    String sessionUser(String token) {
        String uid = token == null ? null : sessions.get(token);
        return uid != null && users.containsKey(uid) ? uid : null;
    }

    void endSession(String token) {
        if (token != null) sessions.remove(token);
    }

    void seen(String uid) {
        lastSeen.put(uid, System.currentTimeMillis());
    }

    /** The user as viewer sees it: stored fields plus counts and the follow relation. */
    JSONObject userOut(String uid, String viewer) throws JSONException {
        JSONObject u = Backend.copy(user(uid));
        u.put("nfg", follows.getOrDefault(uid, Map.of()).size());
        u.put("nfr", followers(uid).size());
        u.put("lsn", lastSeen.getOrDefault(uid, 0L));
        u.put("localFollowsUser", follows(viewer, uid));
        u.put("userFollowsLocal", follows(uid, viewer));
        u.put("loyaltyLevel", games.tier(uid));
        int[] badges = games.badgeCounts(uid);
        u.put("numBadges", badges[0]);
        u.put("numCompleted", badges[1]);
        if (!uid.equals(viewer)) {
            for (String key : new String[]{"email", "fcm", "did", "timezone", "socialBonuses"}) u.remove(key);
        }
        return u;
    }

    /** A short form for lists: the user plus its follow stamp in the list. */
    JSONObject listUser(String uid, String viewer, long stamp) throws JSONException {
        return userOut(uid, viewer).put("followStamp", stamp).put("ts", stamp);
    }

    boolean taken(String kind, String value, String except) {
        String uid = logins.get(kind + ":" + value.toLowerCase(Locale.US));
        return uid != null && !uid.equals(except) && users.containsKey(uid);
    }

    void setLogin(String uid, String kind, String oldValue, String value) {
        if (oldValue != null && !oldValue.isEmpty()) logins.remove(kind + ":" + oldValue.toLowerCase(Locale.US));
        if (value != null && !value.isEmpty()) logins.put(kind + ":" + value.toLowerCase(Locale.US), uid);
    }

    // ---- follows and blocks ----

    boolean follows(String a, String b) {
        return a != null && follows.getOrDefault(a, Map.of()).containsKey(b);
    }

    void follow(String a, String b) {
        follows.computeIfAbsent(a, k -> new LinkedHashMap<>()).put(b, now());
    }

    /** follower uid to when, for uid. */
    Map<String, Long> followers(String uid) {
        Map<String, Long> out = new LinkedHashMap<>();
        follows.forEach((a, m) -> {
            if (m.containsKey(uid)) out.put(a, m.get(uid));
        });
        return out;
    }

    boolean blocked(String blocker, String blocked) {
        return blocks.contains(blocker + ">" + blocked);
    }

    boolean eitherBlocked(String a, String b) {
        return blocked(a, b) || blocked(b, a);
    }

    // ---- units, levels and the ledger (shape: /work/coord/ledger.md) ----

    /** Adds (or with a negative amount spends) units and writes the ledger entry. */
    void credit(String uid, int amount, JSONObject entry) throws JSONException {
        JSONObject u = user(uid);
        u.put("credits", u.optInt("credits") + amount);
        if (amount > 0) u.put("totalUnits", u.optInt("totalUnits") + amount);
        entry.put("ts", now()).put("amount", amount);
        ledger.computeIfAbsent(uid, k -> new ArrayList<>()).add(entry);
    }

    /**
     * Spends units (writing the ledger entry) or gems (writing the gems entry), refused when
     * there are too few.
     */
    void spend(String uid, int price, boolean gems, JSONObject entry) throws JSONException {
        JSONObject u = user(uid);
        if (u.optInt(gems ? "gems" : "credits") < price) {
            throw new Backend.Fail("Purchase", gems ? "You don't have enough gems." : "You don't have enough units.", gems ? 1426 : 1425);
        }
        if (gems) games.addGems(uid, -price, entry);
        else credit(uid, -price, entry);
    }

    /** Keeps a record of a request that only reports something (analytics, reports, clicks). */
    JSONObject record(Backend.Req r) throws JSONException {
        events.add(o("route", r.path, "uid", r.uid, "ts", now(), "params", new JSONObject(r.params)));
        return new JSONObject();
    }

    /** Adds player XP; each player level reached pays units. Answers the units paid. */
    int addPxp(String uid, int pxp) throws JSONException {
        JSONObject u = user(uid);
        u.put("totalPXP", u.optInt("totalPXP") + pxp);
        int have = u.optInt("pxp") + pxp;
        int level = u.optInt("playerLevel", 1);
        int paid = 0;
        List<Integer> levels = new ArrayList<>();
        while (have >= level * economy("pxp_level_base")) {
            have -= level * economy("pxp_level_base");
            level++;
            levels.add(level);
            paid += economy("units_per_player_level") * level;
        }
        u.put("pxp", have).put("playerLevel", level).put("pxpForLevel", level * economy("pxp_level_base"))
                .put("unitsForLevel", economy("units_per_player_level") * level);
        if (paid > 0) credit(uid, paid, o("type", "pl_up", "levels", Backend.arr(levels)));
        return paid;
    }

    // ---- avatars ----

    /** pfx, sfx (free) and lck (by level, bought; hidden ones only once owned) for the user. */
    JSONObject avatars(String uid) throws JSONException {
        JSONObject a = data.getJSONObject("avatars");
        Set<String> owned = ownedAvatars.getOrDefault(uid, Set.of());
        JSONArray sfx = new JSONArray();
        JSONArray free = a.getJSONArray("free");
        for (int i = 0; i < free.length(); i++) sfx.put(o("url", free.getString(i)));
        JSONArray lck = new JSONArray();
        for (JSONObject av : Backend.list(a.getJSONArray("locked"))) {
            lck.put(Backend.copy(av).put("paid", owned.contains(av.getString("url")) ? 1 : 0));
        }
        for (JSONObject av : Backend.list(a.getJSONArray("hidden"))) {
            if (owned.contains(av.getString("url"))) lck.put(Backend.copy(av).put("paid", 1));
        }
        return o("pfx", a.getString("pfx"), "sfx", sfx, "lck", lck);
    }

    /** Whether the user may wear the avatar url (free, reached by level, or owned). */
    boolean mayWear(String uid, String url) throws JSONException {
        JSONObject a = avatars(uid);
        String pfx = a.getString("pfx");
        for (String key : new String[]{"sfx", "lck"}) {
            for (JSONObject av : Backend.list(a.getJSONArray(key))) {
                if (!(pfx + av.getString("url")).equals(url)) continue;
                int unl = av.optInt("unl");
                return unl == 0 || (unl > 0 && user(uid).optInt("playerLevel") >= unl) || av.optInt("paid") == 1;
            }
        }
        return false;
    }

    static void merge(JSONObject into, JSONObject from) throws JSONException {
        for (java.util.Iterator<String> it = from.keys(); it.hasNext(); ) {
            String k = it.next();
            into.put(k, from.get(k));
        }
    }

    // ---- mail ----

    /** "Sends" a link: keeps its token and prints it, as a mail sink would. */
    String mail(String uid, String kind, String email) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        mailTokens.put(token, o("kind", kind, "uid", uid, "used", false));
        System.out.println("[backend] mail to " + email + ": " + base + kind + "?token=" + token);
        return token;
    }
}
