/*
 * Backend stand-in (see Backend.java): the reward shop, orders and purchases, the units ledger,
 * contests, promo codes and the follow-us bonus. Orders spend units or gems and are refused when
 * there are too few.
 */
package stubs.backend;

import static stubs.backend.Backend.o;

import stubs.backend.Backend.Fail;
import stubs.backend.Backend.Req;
import stubs.backend.Backend.Route;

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

final class Shop {
    private static final long DAY = 24 * 3600000L;
    private final Store s;
    private final Map<String, List<JSONObject>> purchases = new HashMap<>();
    /** contest id to uid to {join_ts, paid}. */
    private final Map<String, Map<String, JSONObject>> entrants = new LinkedHashMap<>();
    /** contest id to its dates: start, end, reveal. */
    private final Map<String, JSONObject> dates = new HashMap<>();
    private final Set<String> prizesPaid = new HashSet<>();
    private final Map<String, Long> winnerSeen = new HashMap<>();
    private final Set<String> promosUsed = new HashSet<>();

    Shop(Store s) throws JSONException {
        this.s = s;
        s.shop = this;
        long now = System.currentTimeMillis();
        for (JSONObject c : contests()) {
            long start = now + c.getLong("start_days") * DAY, end = now + c.getLong("end_days") * DAY;
            dates.put(c.getString("contest_id"), o("start", start, "end", end, "reveal", end + c.optLong("reveal_hours") * 3600000L));
            Map<String, JSONObject> in = entrants.computeIfAbsent(c.getString("contest_id"), k -> new LinkedHashMap<>());
            JSONArray seeded = c.optJSONArray("entrants");
            for (int i = 0; seeded != null && i < seeded.length(); i++) in.put(seeded.getString(i), o("join_ts", start + i + 1, "paid", false));
        }
    }

    void routes(Map<String, Route> r) {
        r.put("GET rewards", q -> {
            JSONObject out = new JSONObject();
            for (JSONObject reward : rewards()) {
                String group = reward.getString("group");
                if (!out.has(group)) out.put(group, new JSONArray());
                out.getJSONArray(group).put(rewardOut(reward));
            }
            return out;
        });
        for (String kind : new String[]{"card", "custom", "gems", "avatar"}) r.put("POST order/" + kind, q -> order(q, kind));
        r.put("GET purchases", q -> {
            List<JSONObject> mine = new ArrayList<>(purchases.getOrDefault(q.me(), List.of()));
            java.util.Collections.reverse(mine);
            return o("purchases", Backend.arr(mine));
        });
        r.put("GET ledger", q -> o("ledger", Backend.arr(Backend.page(s.ledger.getOrDefault(q.me(), List.of()), "ts", q.l("start"), 20))));
        r.put("GET contests/current", this::currentContests);
        r.put("GET contests/participants", this::participants);
        r.put("POST contests/join", q -> {
            JSONObject c = running(q.p("contest_id"));
            if (fee(c) > 0) throw new Fail("Contest", "Pay the entry fee to join.", 593);
            entrants.get(c.getString("contest_id")).putIfAbsent(q.me(), o("join_ts", s.now(), "paid", false));
            return null;
        });
        r.put("POST contests/pay", this::payContest);
        r.put("POST contests/winnerseen", q -> {
            for (JSONObject c : contests()) {
                if (dates.get(c.getString("contest_id")).getLong("start") == q.l("ts")) winnerSeen.put(q.me() + "|" + c.getString("contest_id"), s.now());
            }
            return null;
        });
        r.put("POST promo", this::promo);
        r.put("PUT bonus/social", this::socialBonus);
    }

    // ---- rewards and orders ----

    private List<JSONObject> rewards() {
        return Backend.list(s.data.optJSONArray("rewards"));
    }

    private JSONObject rewardOut(JSONObject reward) {
        JSONObject out = Backend.copy(reward);
        out.remove("group");
        out.remove("redeem_url");
        out.remove("inst");
        return out;
    }

    private JSONObject order(Req q, String kind) throws JSONException {
        String me = q.me();
        JSONObject reward = null;
        for (JSONObject r : rewards()) if (r.getString("sku").equals(q.p("sku"))) reward = r;
        if (reward == null) throw new Fail("Purchase", "This reward is no longer available.", 1436);
        boolean avatar = reward.optInt("avat") == 1, custom = reward.optBoolean("is_custom");
        String expected = avatar ? "avatar" : custom ? (reward.optBoolean("use_gems") ? "gems" : "custom") : "card";
        if (!expected.equals(kind)) throw new Fail("Purchase", "This reward is ordered another way.", 1436);
        JSONObject u = s.user(me);
        String avatarUrl = avatar ? reward.getString("avatar") : reward.optString("avatar_id");
        if (!avatarUrl.isEmpty() && s.ownedAvatars.getOrDefault(me, Set.of()).contains(avatarUrl)) {
            throw new Fail("Purchase", "You already have this avatar.", 1427);
        }
        if (kind.equals("card") && u.optString("email").isEmpty()) throw new Fail("Profile", "Add an email to get your reward.", 537);
        String title = reward.getString("title"), img = reward.optString("img");
        boolean gems = reward.optBoolean("use_gems");
        int units = reward.optInt("units");
        s.spend(me, reward.getInt("list_price"), gems, gems
                ? o("type", units > 0 ? "gtu" : "purchase", "game_name", title, "imgUrl", img)
                : o("type", "reward", "col", reward.optString("col"), "lcol", reward.optString("lcol"), "img", img,
                "state", 1, "title", title, "desc", reward.optString("description")));
        if (gems && units > 0) s.credit(me, units, o("type", "custom", "title", title, "message", reward.optString("description")));
        if (!avatarUrl.isEmpty()) s.ownedAvatars.computeIfAbsent(me, k -> new HashSet<>()).add(avatarUrl);
        String code = kind.equals("card") ? UUID.randomUUID().toString().substring(0, 13).toUpperCase(Locale.US) : "";
        JSONObject purchase = o("title", title, "rno", code, "redURL", reward.optString("redeem_url"), "inst", reward.optString("inst"),
                "leg", reward.optString("terms"), "av", avatar ? 1 : 0, "desc", reward.optString("description"), "email", u.optString("email"),
                "ts", s.now(), "appr", 1, "brand", reward.getString("brand"), "emoji", "", "col", reward.optString("col"),
                "lcol", reward.optString("lcol"), "sfx", reward.optBoolean("sfx"), "imgURL", img, "barcode", code, "is_custom", custom);
        if (custom) {
            for (java.util.Iterator<String> it = reward.keys(); it.hasNext(); ) {
                String k = it.next();
                if (k.startsWith("purchase_") || k.equals("share_message")) purchase.put(k, reward.get(k));
            }
        }
        purchases.computeIfAbsent(me, k -> new ArrayList<>()).add(purchase);
        String msg = !code.isEmpty() ? "Your " + title + " code is on its way to " + u.getString("email") + "."
                : units > 0 ? "You got " + units + " units." : title + " is yours!";
        return s.avatars(me).put("user", s.userOut(me, me)).put("msg", msg);
    }

    // ---- contests ----

    private List<JSONObject> contests() {
        return Backend.list(s.data.optJSONArray("contests"));
    }

    private JSONObject contest(String id) {
        for (JSONObject c : contests()) if (c.optString("contest_id").equals(id)) return c;
        throw new Fail("Contest", "This contest does not exist.", 404);
    }

    private JSONObject running(String id) throws JSONException {
        JSONObject c = contest(id);
        JSONObject d = dates.get(id);
        long now = System.currentTimeMillis();
        if (now < d.getLong("start") || now >= d.getLong("end")) throw new Fail("Contest", "This contest is not running.", 594);
        return c;
    }

    private int fee(JSONObject c) throws JSONException {
        for (JSONObject crit : Backend.list(c.getJSONArray("criteria"))) if (crit.getString("type").equals("x_units")) return crit.getInt("units");
        return 0;
    }

    /** The user's progress on a criterion since the contest started. */
    private int progress(JSONObject crit, String uid, JSONObject d, JSONObject entry) throws JSONException {
        long since = d.getLong("start");
        switch (crit.getString("type")) {
            case "x_mins": return (int) s.games.minutesSince(uid, crit.optString("pid"), since);
            case "x_days": return s.games.daysSince(uid, since);
            case "x_level": return crit.optString("pid").isEmpty() ? s.user(uid).optInt("playerLevel") : s.games.gameLevel(uid, crit.getString("pid"));
            case "x_follows":
                int n = 0;
                for (long t : s.follows.getOrDefault(uid, Map.of()).values()) if (t >= since) n++;
                return n;
            case "x_units": return entry != null && entry.optBoolean("paid") ? 1 : 0;
            default: return 0;
        }
    }

    private static String goalKey(String type) {
        switch (type) {
            case "x_mins": return "mins";
            case "x_days": return "days";
            case "x_level": return "level";
            case "x_follows": return "follows";
            case "x_invites": return "invites";
            default: return "";
        }
    }

    /** Joined and every criterion met (a fee counts once paid). */
    private boolean entered(JSONObject c, String uid) throws JSONException {
        JSONObject entry = entrants.get(c.getString("contest_id")).get(uid);
        if (entry == null) return false;
        if (c.has("entrants") && c.getJSONArray("entrants").toString().contains("\"" + uid + "\"")) return true;
        JSONObject d = dates.get(c.getString("contest_id"));
        for (JSONObject crit : Backend.list(c.getJSONArray("criteria"))) {
            int have = progress(crit, uid, d, entry);
            if (crit.getString("type").equals("x_units") ? have < 1 : have < crit.optInt(goalKey(crit.getString("type")))) return false;
        }
        return true;
    }

    /** After the reveal: the first entrant to have entered wins; the prize is paid once. */
    private String winner(JSONObject c) throws JSONException {
        String id = c.getString("contest_id");
        if (System.currentTimeMillis() < dates.get(id).getLong("reveal")) return "";
        String best = "";
        long bestTs = Long.MAX_VALUE;
        for (Map.Entry<String, JSONObject> e : entrants.get(id).entrySet()) {
            if (entered(c, e.getKey()) && e.getValue().getLong("join_ts") < bestTs) {
                best = e.getKey();
                bestTs = e.getValue().getLong("join_ts");
            }
        }
        if (!best.isEmpty() && prizesPaid.add(id)) s.credit(best, c.optInt("prize_units"), o("type", "contest_winner"));
        return best;
    }

    private JSONObject contestOut(JSONObject c, String uid) throws JSONException {
        String id = c.getString("contest_id");
        JSONObject d = dates.get(id);
        JSONObject entry = entrants.get(id).get(uid);
        JSONArray criteria = new JSONArray();
        for (JSONObject crit : Backend.list(c.getJSONArray("criteria"))) {
            criteria.put(Backend.copy(crit).put("current", progress(crit, uid, d, entry)));
        }
        String winner = winner(c);
        JSONObject w = winner.isEmpty() ? null : s.user(winner);
        return o("contest_id", id, "ts", d.getLong("start"), "title", c.getString("title"), "explanation", c.optString("explanation"),
                "start", d.getLong("start"), "end", d.getLong("end"), "reveal", d.getLong("reveal"),
                "join", entry != null, "join_ts", entry == null ? 0 : entry.getLong("join_ts"), "entered", entered(c, uid),
                "prize", c.optString("prize"), "prize_type", c.optString("prize_type"), "prize_image", c.optString("prize_image"),
                "prize_enter", c.optString("prize_enter"), "winner_uid", winner, "winner_name", w == null ? "" : w.optString("username"),
                "winner_av", w == null ? "" : w.optString("avatarUrl"), "winner_seen_ts", winnerSeen.getOrDefault(uid + "|" + id, 0L),
                "criteria", criteria);
    }

    /** The running contest (the first one) and the contest that ended last. */
    private JSONObject currentContests(Req q) throws JSONException {
        String me = q.me();
        long now = System.currentTimeMillis();
        JSONObject out = new JSONObject();
        JSONObject last = null;
        for (JSONObject c : contests()) {
            JSONObject d = dates.get(c.getString("contest_id"));
            if (!out.has("contest") && d.getLong("start") <= now && now < d.getLong("end")) out.put("contest", contestOut(c, me));
            if (d.getLong("end") <= now && (last == null || d.getLong("end") > dates.get(last.getString("contest_id")).getLong("end"))) last = c;
        }
        if (last != null) out.put("last_contest", contestOut(last, me));
        return out;
    }

    private JSONObject participants(Req q) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (Map.Entry<String, JSONObject> e : entrants.get(contest(q.p("contest_id")).getString("contest_id")).entrySet()) {
            rows.add(o("uid", e.getKey(), "t", e.getValue().getLong("join_ts")));
        }
        JSONArray out = new JSONArray();
        for (JSONObject row : Backend.page(rows, "t", q.l("ts"), 30)) out.put(s.listUser(row.getString("uid"), q.uid, row.getLong("t")));
        return o("participants", out);
    }

    private JSONObject payContest(Req q) throws JSONException {
        String me = q.me();
        JSONObject c = running(q.p("contest_id"));
        int fee = fee(c);
        Map<String, JSONObject> in = entrants.get(c.getString("contest_id"));
        if (fee == 0 || (in.containsKey(me) && in.get(me).optBoolean("paid"))) throw new Fail("Contest", "There is nothing to pay.", 595);
        s.spend(me, fee, false, o("type", "contest_entry"));
        in.computeIfAbsent(me, k -> o("join_ts", s.now())).put("paid", true);
        JSONObject benefits = s.data.getJSONObject("loyalty").getJSONObject("benefits").optJSONObject(s.games.tier(me));
        int bonus = benefits == null || benefits.optJSONObject("bonus") == null ? 0 : benefits.getJSONObject("bonus").optInt("bonus");
        if (bonus > 0) s.credit(me, bonus, o("type", "loyalty_contest_bonus", "tier", s.games.tier(me)));
        return null;
    }

    // ---- promo codes and bonuses ----

    private JSONObject promo(Req q) throws JSONException {
        String me = q.me();
        String code = q.p("code").toUpperCase(Locale.US);
        JSONObject promo = null;
        for (JSONObject p : Backend.list(s.data.optJSONArray("promos"))) if (p.getString("code").equals(code)) promo = p;
        if (promo == null) throw new Fail("Promo", "That code is not valid.", 596);
        if (!promosUsed.add(me + "|" + code)) throw new Fail("Promo", "You already used this code.", 597);
        JSONObject out;
        if (promo.has("avatar")) {
            s.ownedAvatars.computeIfAbsent(me, k -> new HashSet<>()).add(promo.getString("avatar"));
            out = s.avatars(me);
            String name = "";
            for (JSONObject av : Backend.list(s.data.getJSONObject("avatars").getJSONArray("hidden"))) {
                if (av.getString("url").equals(promo.getString("avatar"))) name = av.getString("name");
            }
            out.put("avatarName", name).put("avatarUrl", out.getString("pfx") + promo.getString("avatar")).put("msg", "You unlocked the " + name + " avatar!");
        } else {
            s.credit(me, promo.getInt("units"), o("type", "promo", "code", code));
            out = s.avatars(me).put("msg", "You got " + promo.getInt("units") + " units!");
        }
        return out.put("user", s.userOut(me, me));
    }

    private JSONObject socialBonus(Req q) throws JSONException {
        String me = q.me(), social = q.p("social");
        JSONObject feature = s.data.getJSONObject("features").optJSONObject("social_bonus");
        int reward = feature == null || !feature.optBoolean("is_enabled") ? 0 : feature.getJSONObject("params").optInt(social);
        if (reward <= 0) throw new Fail("Bonus", "There is no bonus for this.", 598);
        JSONArray done = s.user(me).getJSONArray("socialBonuses");
        if (done.toString().contains("\"" + social + "\"")) throw new Fail("Bonus", "You already got this bonus.", 599);
        done.put(social);
        s.credit(me, reward, o("type", "social", "social", social));
        return o("user", s.userOut(me, me));
    }
}
