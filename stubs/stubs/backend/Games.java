/*
 * Backend stand-in (see Backend.java): the game catalogue and the player's progress. Play time
 * (install/addtime) adds time, GXP, game and player levels, units, daily play, badges (a game's
 * first play unlocks its badges) and, in loyalty games, gems; the lists, searches, leaderboards and histories are read from that state.
 * Game objects use the field names of the app's common/game/BaseGame.java as keys.
 */
package stubs.backend;

import static stubs.backend.Backend.o;

import stubs.backend.Backend.Fail;
import stubs.backend.Backend.Req;
import stubs.backend.Backend.Route;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class Games {
    static final String[] TIERS = {"bronze", "silver", "gold", "platinum"};

    private final Store s;
    /** uid to pid to progress: gameLevel, gxp (in the level), gxpTotal, totalTime, fpts, lastPlayed, lpl, carry, pxp. */
    private final Map<String, Map<String, JSONObject>> installs = new HashMap<>();
    /** uid to play sessions {pid, ts, ms, gxp, date}. */
    private final Map<String, List<JSONObject>> plays = new HashMap<>();
    private final Map<String, Set<String>> favourites = new HashMap<>();
    /** uid to gems entries (the gems ledger). */
    private final Map<String, List<JSONObject>> gems = new HashMap<>();
    /** "uid|bgid" to {state, ts}; "uid|pid|event" to a count. */
    private final Map<String, JSONObject> badgeState = new HashMap<>();
    private final Map<String, Integer> events = new HashMap<>();
    /** uid to daily play: day, t_played, dir, maxStreak, lastComplete, prevStreak, bbDeadline. */
    private final Map<String, JSONObject> daily = new HashMap<>();

    Games(Store s) throws JSONException {
        this.s = s;
        s.games = this;
        for (JSONObject p : Backend.list(s.data.optJSONArray("players"))) {
            // a player who first played some days ago (else the first seeded play sets it)
            if (p.has("first_played_days")) s.user(p.getString("uid")).put("firstPlayed", s.now() + p.getLong("first_played_days") * 86400000L);
            for (JSONObject i : Backend.list(p.optJSONArray("installs"))) {
                addTime(p.getString("uid"), i.getString("pid"), i.getLong("minutes") * 60000L);
                // money spent in a loyalty game, as its network reports it: gems by the game's multiplier
                if (i.has("spent")) {
                    JSONObject g = game(i.getString("pid"));
                    double perDollar = s.data.getJSONObject("features").getJSONObject("loyalty_gems").getJSONObject("params")
                            .getJSONObject("gems").getJSONObject(String.valueOf(g.getInt("unitMultiplier"))).getDouble("gemsPerDollar");
                    addGems(p.getString("uid"), (int) Math.round(i.getDouble("spent") * perDollar), o("type", "iap", "pid", g.getString("packageNumber"),
                            "game_name", g.getString("title"), "amount", i.getDouble("spent"), "currency", "USD"));
                }
            }
            // a daily play streak that ended some days ago (its buy-back is offered today)
            JSONObject broken = p.optJSONObject("broken_streak");
            if (broken != null) {
                daily.put(p.getString("uid"), o("day", "", "t_played", 0, "dir", broken.getInt("days"), "maxStreak", broken.getInt("days"),
                        "lastComplete", LocalDate.now().plusDays(broken.getLong("ended_days")).toString(), "prevStreak", 0, "bbDeadline", 0, "lastUpdated", 0));
            }
        }
    }

    void routes(Map<String, Route> r) {
        r.put("PUT fetchgames", this::fetchGames);
        r.put("GET fetchgames/moreinstalls", q -> o("games", new JSONArray()));
        r.put("GET loyaltyinstalls", q -> {
            JSONArray out = new JSONArray();
            for (JSONObject g : catalogue()) if (g.optBoolean("isLoyalty")) out.put(gameOut(q.me(), g));
            return o("games", out);
        });
        r.put("PUT install/oneinstall", q -> gameOut(q.me(), game(q.p("pid"))));
        r.put("POST install/addtime", q -> {
            if (q.l("time") <= 0) throw new Fail("Time", "No play time to add.", 590);
            return addTime(q.me(), q.p("pid"), Math.min(q.l("time"), 6 * 3600000L));
        });
        r.put("POST badges/game/launch", q -> {
            game(q.p("pid"));
            install(q.me(), q.p("pid")).put("lpl", s.now());
            return null;
        });
        r.put("PUT user/apps/batchadd", q -> {
            markInstalled(q.me(), q.p("apps"));
            return null;
        });
        r.put("GET badges/userBadges", q -> dailyPlay(q.me()));
        r.put("POST badges/restoredailyplay", this::restoreDailyPlay);
        r.put("GET badges/game", q -> o("badgeStatuses", badges(q.me(), q.p("pid"))));
        r.put("POST badges/update/event", q -> {
            String key = q.me() + "|" + game(q.p("pid")).getString("packageNumber") + "|" + q.p("eventType");
            events.merge(key, 1, Integer::sum);
            return o("badgeStatuses", badges(q.me(), q.p("pid")));
        });
        r.put("POST badges/redeem", this::redeemBadge);
        r.put("POST badges/user/recount", q -> {
            int[] c = badgeCounts(q.me());
            return o("user", o("b_count", c[0], "c_count", c[1]));
        });
        r.put("GET badges/badgeinstalls", this::badgeInstalls);
        r.put("GET loyaltystatus", this::loyaltyStatus);
        r.put("GET loyaltyunits", q -> o("loyaltyUnits", Backend.arr(Backend.page(gemsOf(q.me(), q.p("pid")), "ts", q.l("start"), 20))));
        r.put("GET loyaltyunits/allgames", this::allLoyaltyUnits);
        r.put("GET gxphistory", this::gxpHistory);
        r.put("GET user/leaderboard", q -> leaderboard(q.me(), null));
        r.put("GET install/leaderboard", q -> leaderboard(q.me(), game(q.p("pid")).getString("packageNumber")));
        r.put("GET search/games/suggestions", this::suggestions);
        r.put("POST search/games", this::searchGames);
        r.put("POST search/games/category", q -> {
            JSONArray out = new JSONArray();
            for (JSONObject g : catalogue()) {
                if (g.optString("category").equals(q.p("tag"))) out.put(gameOut(q.me(), g).put("search", "regular"));
            }
            return o("bestMatch", out.length() > 0 ? "regular" : "none", "games", out);
        });
        r.put("POST recommendedgame", q -> {
            markInstalled(q.me(), q.p("ins"));
            for (JSONObject g : catalogue()) {
                if (!installsOf(q.me(), false).containsKey(g.getString("packageNumber"))) return o("candidate", gameOut(q.me(), g));
            }
            return null;
        });
        r.put("POST details", s::record);
        r.put("POST click", s::record);
        r.put("POST dwclick", s::record);
        r.put("PUT clickfail", s::record);
    }

    // ---- catalogue ----

    List<JSONObject> catalogue() {
        return Backend.list(s.data.optJSONArray("games"));
    }

    JSONObject game(String pid) {
        for (JSONObject g : catalogue()) if (g.optString("packageNumber").equals(pid)) return g;
        throw new Fail("Game", "This game is not available.", 404);
    }

    Set<String> favourites(String uid) {
        return favourites.getOrDefault(uid, Set.of());
    }

    private Map<String, JSONObject> installsOf(String uid, boolean create) {
        return create ? installs.computeIfAbsent(uid, k -> new LinkedHashMap<>()) : installs.getOrDefault(uid, Map.of());
    }

    private JSONObject install(String uid, String pid) throws JSONException {
        Map<String, JSONObject> mine = installsOf(uid, true);
        JSONObject i = mine.get(pid);
        if (i == null) {
            long now = s.now();
            i = o("gameLevel", 1, "gxp", 0, "gxpTotal", 0, "totalTime", 0, "fpts", now, "lastPlayed", 0, "lpl", 0, "carry", 0, "pxp", 0);
            mine.put(pid, i);
            JSONObject u = s.user(uid);
            u.put("totalGames", mine.size()).put("highestLevel", Math.max(1, u.optInt("highestLevel")));
            if (u.optLong("firstPlayed") == 0) u.put("firstPlayed", now);
        }
        return i;
    }

    /** Every catalogue game named in a device's list of installed apps becomes an install. */
    private void markInstalled(String uid, String apps) throws JSONException {
        for (JSONObject g : catalogue()) if (apps.contains(g.getString("packageNumber"))) install(uid, g.getString("packageNumber"));
    }

    private int gxpForLevel(int level) {
        return level * s.economy("gxp_level_base");
    }

    /** The game as the user sees it: the catalogue entry, its images and the user's progress. */
    JSONObject gameOut(String uid, JSONObject g) throws JSONException {
        JSONObject out = Backend.copy(g);
        String pid = g.getString("packageNumber");
        String img = s.base + "img/game/" + pid;
        for (String key : new String[]{"imgURL", "fullImg", "mixHigh", "portraitImg", "largePortraitImg", "loadImg", "detailsHigh", "pinUrl", "pinUrlWide"}) {
            if (!out.has(key)) out.put(key, img + "_" + key + ".png");
        }
        if (!out.has("imgList")) out.put("imgList", Backend.arr(List.of(img + "_shot1.png", img + "_shot2.png")));
        if (!out.has("categoryEnglish")) out.put("categoryEnglish", g.optString("category"));
        if (!out.has("appURL")) out.put("appURL", "market://details?id=" + pid);
        JSONObject i = installsOf(uid, false).get(pid);
        int level = i == null ? 1 : i.getInt("gameLevel");
        out.put("isInstall", i != null).put("gameLevel", level).put("gxp", i == null ? 0 : i.getInt("gxp"))
                .put("gxpForLevel", gxpForLevel(level)).put("economyVersion", 1)
                .put("unitsForLevel", levelUnits(g, level + 1))
                .put("pxp", i == null ? 0 : i.getInt("pxp"));
        if (i != null) {
            out.put("fpts", i.getLong("fpts")).put("lastPlayed", i.getLong("lastPlayed")).put("lpl", Math.max(i.getLong("lpl"), i.getLong("lastPlayed")));
        }
        List<JSONObject> badges = badges(uid, pid);
        int done = 0;
        long updated = i == null ? 0 : i.getLong("fpts");
        for (JSONObject b : badges) {
            if (b.getInt("state") >= 1) done++;
            updated = Math.max(updated, b.optLong("lastUpdated"));
        }
        out.put("numBadges", badges.size()).put("numCompleted", done).put("badgesStatus", badges.isEmpty() ? 0 : 1)
                .put("badgeUpdated", String.valueOf(updated));
        return out;
    }

    private int levelUnits(JSONObject g, int level) {
        return (int) Math.round(s.economy("units_per_game_level") * level * g.optDouble("unitMultiplier", 1));
    }

    /** The user's installs as game objects, last played first. */
    JSONArray installsOf(String uid) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (String pid : installsOf(uid, false).keySet()) rows.add(gameOut(uid, game(pid)));
        rows.sort((a, b) -> Long.compare(b.optLong("lastPlayed"), a.optLong("lastPlayed")));
        return Backend.arr(rows);
    }

    private JSONObject fetchGames(Req q) throws JSONException {
        String me = q.me();
        markInstalled(me, q.p("ins"));
        if (q.p("fav_games").startsWith("[")) {
            JSONArray picks = new JSONArray(q.p("fav_games"));
            Set<String> fav = favourites.computeIfAbsent(me, k -> new LinkedHashSet<>());
            for (int i = 0; i < picks.length(); i++) fav.add(picks.getString(i));
        }
        List<JSONObject> games = new ArrayList<>();
        for (JSONObject g : catalogue()) games.add(gameOut(me, g));
        Set<String> fav = favourites(me);
        games.sort((a, b) -> Boolean.compare(fav.contains(b.optString("packageNumber")), fav.contains(a.optString("packageNumber"))));
        JSONArray lists = new JSONArray();
        JSONObject titles = s.data.getJSONObject("titles");
        List<String> kp = new ArrayList<>(installsOf(me, false).keySet());
        if (!kp.isEmpty()) {
            lists.put(o("title", titles.getJSONObject("kp_title").getString("text"), "emoji", titles.getJSONObject("kp_title").getString("emoji"), "type", "kp", "pids", Backend.arr(kp)));
        }
        for (JSONObject c : Backend.list(s.data.getJSONArray("categories"))) {
            List<String> pids = new ArrayList<>();
            for (JSONObject g : catalogue()) if (g.optString("category").equals(c.getString("tag"))) pids.add(g.getString("packageNumber"));
            lists.put(o("title", c.getString("text"), "emoji", c.getString("emoji"), "type", "cat", "tag", c.getString("tag"), "pids", Backend.arr(pids)));
        }
        long midnight = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        JSONObject d = o("countries", Backend.arr(List.of(s.data.optString("country"))), "npl", midnight - System.currentTimeMillis(),
                "games", Backend.arr(games), "searchCategories", s.data.getJSONArray("categories"), "game_lists", lists);
        Store.merge(d, titles);
        return d;
    }

    // ---- play time ----

    /** Adds play time in a game and answers the stats the app shows (timeplay/StatsBundle keys). */
    JSONObject addTime(String uid, String pid, long ms) throws JSONException {
        JSONObject g = game(pid);
        JSONObject u = s.user(uid);
        JSONObject i = install(uid, pid);
        long now = s.now();
        boolean firstPlay = i.getLong("totalTime") == 0;
        i.put("totalTime", i.getLong("totalTime") + ms).put("lastPlayed", now);
        u.put("totalTime", u.optLong("totalTime") + ms).put("lpgn", g.getString("title")).put("lsng", now);
        long gxpMs = i.getLong("carry") + ms * s.economy("gxp_per_min");
        int added = (int) (gxpMs / 60000);
        i.put("carry", gxpMs % 60000).put("gxpTotal", i.getInt("gxpTotal") + added);
        int level = i.getInt("gameLevel"), gxp = i.getInt("gxp") + added, base = 0;
        int max = g.optInt("maxGameLevel", 20);
        List<Integer> levels = new ArrayList<>();
        while (level < max && gxp >= gxpForLevel(level)) {
            gxp -= gxpForLevel(level);
            level++;
            levels.add(level);
            base += levelUnits(g, level);
        }
        i.put("gameLevel", level).put("gxp", gxp);
        u.put("totalGXP", u.optInt("totalGXP") + added).put("highestLevel", Math.max(u.optInt("highestLevel"), level));
        int bonus = (int) Math.round(base * (tierMultiplier(uid) - 1));
        if (base > 0) {
            s.credit(uid, base + bonus, o("type", "gl_up", "img", gameOut(uid, g).getString("imgURL"), "camp", false,
                    "title", g.getString("title"), "levels", Backend.arr(levels), "base_amount", base, "bonus_units", bonus, "tier", ledgerTier(uid)));
        }
        int pxp = (int) Math.round(added * g.optDouble("pxpMultiplier", 1));
        i.put("pxp", i.getInt("pxp") + pxp);
        int playerUnits = s.addPxp(uid, pxp);
        int[] dp = addDaily(uid, ms);
        plays.computeIfAbsent(uid, k -> new ArrayList<>()).add(o("pid", pid, "ts", now, "ms", ms, "gxp", added, "date", LocalDate.now().toString()));
        JSONArray completed = new JSONArray();
        for (JSONObject b : badges(uid, pid)) if (b.getInt("state") == 1 && b.optLong("lastUpdated") >= now) completed.put(b);
        return o("e_ver", 1, "glv", level, "gxp", gxp, "gxpfl", gxpForLevel(level), "pxp", u.getInt("pxp"),
                "plv", u.getInt("playerLevel"), "units", u.getInt("credits"), "pxpfl", u.getInt("pxpForLevel"), "uts", 0,
                "utgxp", u.getInt("totalGXP"), "hgl", u.getInt("highestLevel"), "tpxp", u.getInt("totalPXP"),
                "tgp", u.getInt("totalGames"), "ttime", u.getLong("totalTime"), "tue", u.getInt("totalUnits"), "mglv", max,
                "added_gxp", added, "added_pxp", pxp, "added_gl_units", base + bonus, "added_pl_units", playerUnits,
                "dpNewStreak", dp[0], "dpReward", dp[1], "badges", completed,
                "badgesUnlocked", firstPlay && !badges(uid, pid).isEmpty());
    }

    /** Minutes played in pid (any game when pid is empty) since a time. */
    long minutesSince(String uid, String pid, long since) {
        long ms = 0;
        for (JSONObject p : plays.getOrDefault(uid, List.of())) {
            if (p.optLong("ts") >= since && (pid.isEmpty() || p.optString("pid").equals(pid))) ms += p.optLong("ms");
        }
        return ms / 60000;
    }

    /** Distinct days with play since a time. */
    int daysSince(String uid, long since) {
        Set<String> days = new LinkedHashSet<>();
        for (JSONObject p : plays.getOrDefault(uid, List.of())) if (p.optLong("ts") >= since) days.add(p.optString("date"));
        return days.size();
    }

    int gameLevel(String uid, String pid) {
        JSONObject i = installsOf(uid, false).get(pid);
        return i == null ? 0 : i.optInt("gameLevel");
    }

    private JSONObject gxpHistory(Req q) throws JSONException {
        Map<String, Integer> byDay = new TreeMap<>(java.util.Collections.reverseOrder());
        for (JSONObject p : plays.getOrDefault(q.me(), List.of())) {
            if (p.getString("pid").equals(q.p("pid"))) byDay.merge(p.getString("date"), p.getInt("gxp"), Integer::sum);
        }
        JSONArray out = new JSONArray();
        byDay.forEach((day, gxp) -> out.put(o("date", day, "gxp", gxp)));
        return o("gxpHistory", out);
    }

    // ---- daily play ----

    private JSONObject dailyOf(String uid) throws JSONException {
        JSONObject d = daily.computeIfAbsent(uid, k -> o("day", "", "t_played", 0, "dir", 0, "maxStreak", 0, "lastComplete", "", "prevStreak", 0, "bbDeadline", 0, "lastUpdated", 0));
        String today = LocalDate.now().toString();
        if (!d.getString("day").equals(today)) {
            String last = d.getString("lastComplete");
            if (d.getInt("dir") > 0 && !last.equals(today) && !last.equals(LocalDate.now().minusDays(1).toString())) {
                long endOfDay = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - 1;
                d.put("prevStreak", d.getInt("dir")).put("bbDeadline", endOfDay).put("dir", 0);
            }
            d.put("day", today).put("t_played", 0);
        }
        return d;
    }

    private int[] addDaily(String uid, long ms) throws JSONException {
        JSONObject d = dailyOf(uid);
        JSONObject p = s.data.getJSONObject("daily_play");
        int tpd = p.getInt("tpd");
        boolean done = d.getString("lastComplete").equals(d.getString("day"));
        d.put("t_played", (int) Math.min(tpd, d.getInt("t_played") + ms)).put("lastUpdated", s.now());
        if (done || d.getInt("t_played") < tpd) return new int[]{0, 0};
        int streak = d.getInt("dir") + 1;
        int reward = dayReward(streak);
        d.put("dir", streak).put("maxStreak", Math.max(streak, d.getInt("maxStreak"))).put("lastComplete", d.getString("day"));
        s.credit(uid, reward, o("type", "daily_play", "streak", streak, "base_amount", reward, "bonus_units", 0, "tier", ledgerTier(uid)));
        return new int[]{streak, reward};
    }

    private int dayReward(int streak) throws JSONException {
        JSONArray rewards = s.data.getJSONObject("daily_play").getJSONArray("reward");
        return rewards.getInt((Math.max(streak, 1) - 1) % rewards.length());
    }

    /** badges/userBadges: the daily play badge, its params and a buy-back offer while one holds. */
    private JSONObject dailyPlay(String uid) throws JSONException {
        JSONObject d = dailyOf(uid);
        JSONObject out = o("userBadges", new JSONArray().put(dailyBadge(uid, d)), "dailyPlayParams", dailyParams());
        if (d.getInt("prevStreak") > 0 && System.currentTimeMillis() <= d.getLong("bbDeadline")) {
            out.put("bbDeadline", d.getLong("bbDeadline")).put("prevStreak", d.getInt("prevStreak"))
                    .put("buyBackCost", s.data.getJSONObject("daily_play").getInt("buyback_cost"));
        }
        return out;
    }

    private JSONObject dailyParams() throws JSONException {
        JSONObject p = s.data.getJSONObject("daily_play");
        return o("tpd", p.getInt("tpd"), "type", p.getString("type"), "no_dw", p.getInt("no_dw"), "reward", p.getJSONArray("reward"));
    }

    private JSONObject dailyBadge(String uid, JSONObject d) throws JSONException {
        JSONObject p = s.data.getJSONObject("daily_play");
        boolean done = d.getString("lastComplete").equals(d.getString("day"));
        return o("type", 5, "name", p.getString("name"), "fdec", p.getString("fdec"), "sdec", p.getString("sdec"), "tier", 0,
                "state", done ? 1 : 0, "reward", dayReward(done ? d.getInt("dir") : d.getInt("dir") + 1), "bgid", "m001",
                "pid", "", "uid", uid, "pbgid", uid + "_m001", "imgUrl", s.base + "img/badge_daily.png",
                "status", o("t_played", d.getInt("t_played"), "dir", d.getInt("dir"), "maxStreak", d.getInt("maxStreak")),
                "goal", o("t_played", p.getInt("tpd")), "lastUpdated", d.getLong("lastUpdated"));
    }

    private JSONObject restoreDailyPlay(Req q) throws JSONException {
        String me = q.me();
        JSONObject d = dailyOf(me);
        int streak = d.getInt("prevStreak");
        if (streak <= 0 || System.currentTimeMillis() > d.getLong("bbDeadline")) throw new Fail("DailyPlay", "There is no streak to restore.", 591);
        s.spend(me, s.data.getJSONObject("daily_play").getInt("buyback_cost"), false, o("type", "daily_play_restore", "streak", streak));
        int restored = streak + d.getInt("dir");
        d.put("dir", restored).put("maxStreak", Math.max(d.getInt("maxStreak"), restored)).put("prevStreak", 0).put("bbDeadline", 0);
        return o("dailyPlayBadge", dailyBadge(me, d), "updatedUser", s.userOut(me, me), "dailyPlayParams", dailyParams());
    }

    // ---- badges ----

    /** The game's badges with the user's progress; state 0 active, 1 completed, 2 redeemed. */
    List<JSONObject> badges(String uid, String pid) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONObject i = installsOf(uid, false).get(pid);
        for (JSONObject def : Backend.list(s.data.optJSONArray("badges"))) {
            if (!def.getString("pid").equals(pid)) continue;
            JSONObject b = Backend.copy(def);
            JSONObject goal = def.getJSONObject("goal");
            JSONObject status = def.getInt("type") == 4
                    ? o("chat", events.getOrDefault(uid + "|" + pid + "|chat", 0))
                    : o("t_played", i == null ? 0 : i.getLong("totalTime"));
            boolean complete = true;
            for (java.util.Iterator<String> it = goal.keys(); it.hasNext(); ) {
                String k = it.next();
                complete &= status.optLong(k) >= goal.getLong(k);
            }
            JSONObject st = badgeState.get(uid + "|" + def.getString("bgid"));
            if (complete && st == null) {
                st = o("state", 1, "ts", s.now());
                badgeState.put(uid + "|" + def.getString("bgid"), st);
            }
            b.put("status", status).put("state", st == null ? 0 : st.getInt("state")).put("uid", uid)
                    .put("pbgid", uid + "_" + def.getString("bgid")).put("imgUrl", s.base + "img/badge_" + def.getString("bgid") + ".png")
                    .put("lastUpdated", st == null ? 0 : st.getLong("ts"));
            out.add(b);
        }
        return out;
    }

    int[] badgeCounts(String uid) throws JSONException {
        int all = 0, done = 0;
        for (String pid : installsOf(uid, false).keySet()) {
            for (JSONObject b : badges(uid, pid)) {
                all++;
                if (b.getInt("state") >= 1) done++;
            }
        }
        return new int[]{all, done};
    }

    private JSONObject redeemBadge(Req q) throws JSONException {
        String me = q.me();
        String bgid = q.p("pbgid").startsWith(me + "_") ? q.p("pbgid").substring(me.length() + 1) : "";
        JSONObject st = badgeState.get(me + "|" + bgid);
        if (st == null || st.getInt("state") != 1) throw new Fail("Badge", "This badge can't be collected.", 592);
        for (JSONObject def : Backend.list(s.data.optJSONArray("badges"))) {
            if (!def.getString("bgid").equals(bgid)) continue;
            st.put("state", 2).put("ts", s.now());
            s.credit(me, def.getInt("reward"), o("type", "badge", "img", s.base + "img/badge_" + bgid + ".png", "badge_title", def.getString("name"),
                    "game_title", game(def.getString("pid")).getString("title"), "base_amount", def.getInt("reward"), "bonus_units", 0, "tier", ledgerTier(me)));
        }
        return o("user", s.userOut(me, me));
    }

    private JSONObject badgeInstalls(Req q) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (String pid : installsOf(q.me(), false).keySet()) {
            JSONObject g = gameOut(q.me(), game(pid));
            if (g.getInt("numBadges") > 0) rows.add(g.put("b", Long.parseLong(g.getString("badgeUpdated"))));
        }
        long start = q.has("startKey") ? q.l("startKey") : 0;
        List<JSONObject> page = Backend.page(rows, "b", start, 10);
        JSONObject out = o("installs", Backend.arr(page));
        if (page.size() == 10) out.put("lastKey", o("b_updated", page.get(9).getString("badgeUpdated")));
        return out;
    }

    // ---- loyalty: gems and status ----

    void addGems(String uid, int amount, JSONObject entry) throws JSONException {
        JSONObject u = s.user(uid);
        u.put("gems", u.optInt("gems") + amount);
        if (amount > 0) u.put("totalEarnedGems", u.optInt("totalEarnedGems") + amount);
        entry.put("ts", s.now()).put("gems", amount).put("bonus_gems", 0).put("tier", ledgerTier(uid));
        if (!entry.has("amount")) entry.put("amount", 0.0).put("currency", "USD");
        if (!entry.has("imgUrl") && entry.has("pid")) entry.put("imgUrl", s.base + "img/game/" + entry.getString("pid") + "_imgURL.png");
        gems.computeIfAbsent(uid, k -> new ArrayList<>()).add(entry.put("units_earned", 0));
    }

    private List<JSONObject> gemsOf(String uid, String pid) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : gems.getOrDefault(uid, List.of())) if (pid.isEmpty() || e.optString("pid").equals(pid)) out.add(e);
        return out;
    }

    private int monthGems(String uid, YearMonth month) {
        int sum = 0;
        for (JSONObject e : gems.getOrDefault(uid, List.of())) {
            if (e.optInt("gems") > 0 && YearMonth.from(LocalDateTime.ofInstant(Instant.ofEpochMilli(e.optLong("ts")), ZoneId.systemDefault())).equals(month)) {
                sum += e.optInt("gems");
            }
        }
        return sum;
    }

    private int tierIndex(int gemsEarned) throws JSONException {
        JSONObject tiers = s.data.getJSONObject("loyalty").getJSONObject("tiers");
        int t = 0;
        for (int i = 1; i < TIERS.length; i++) if (gemsEarned >= tiers.getInt(TIERS[i])) t = i;
        return t;
    }

    /** This month's status: the better of what this month's and last month's gems reach. */
    String tier(String uid) throws JSONException {
        YearMonth now = YearMonth.now();
        return TIERS[Math.max(tierIndex(monthGems(uid, now)), tierIndex(monthGems(uid, now.minusMonths(1))))];
    }

    /** The tier as ledger entries name it: "" for bronze. */
    String ledgerTier(String uid) throws JSONException {
        String t = tier(uid);
        return t.equals(TIERS[0]) ? "" : t;
    }

    double tierMultiplier(String uid) throws JSONException {
        JSONObject b = s.data.getJSONObject("loyalty").getJSONObject("benefits").optJSONObject(tier(uid));
        JSONObject mult = b == null ? null : b.optJSONObject("unitmult");
        return mult == null ? 1 : mult.optDouble("um", 1);
    }

    private JSONObject loyaltyStatus(Req q) throws JSONException {
        String me = q.me();
        int thisMonth = monthGems(me, YearMonth.now());
        String level = tier(me);
        int reached = tierIndex(thisMonth);
        JSONObject loyalty = s.data.getJSONObject("loyalty");
        return o("lsLevel", level, "lsFallbackLevel", TIERS[reached],
                "lsNextMonth", reached >= java.util.Arrays.asList(TIERS).indexOf(level),
                "status", o("gems", thisMonth), "loyaltyStatusParams", o("tiers", loyalty.getJSONObject("tiers")),
                "loyaltyBenefits", loyalty.getJSONObject("benefits"));
    }

    private JSONObject allLoyaltyUnits(Req q) throws JSONException {
        String me = q.me();
        JSONObject out = o("loyaltyUnits", Backend.arr(Backend.page(gemsOf(me, ""), "ts", q.l("start"), 20)));
        JSONArray statuses = new JSONArray();
        if (q.l("start") == 0) {
            Set<YearMonth> months = new java.util.TreeSet<>(java.util.Collections.reverseOrder());
            for (JSONObject e : gemsOf(me, "")) months.add(YearMonth.from(LocalDateTime.ofInstant(Instant.ofEpochMilli(e.optLong("ts")), ZoneId.systemDefault())));
            for (YearMonth m : months) statuses.put(o("level", TIERS[tierIndex(monthGems(me, m))], "month", m.toString()));
        }
        return out.put("loyaltyStatuses", statuses);
    }

    // ---- leaderboards and search ----

    /** Players best first: by PXP over all games, or by GXP in one game. */
    private JSONObject leaderboard(String viewer, String pid) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject u : s.users.values()) {
            String uid = u.getString("uid");
            if (u.optString("privacy").equals("onlyMe") && !uid.equals(viewer)) continue;
            JSONObject i = pid == null ? null : installsOf(uid, false).get(pid);
            if (pid != null && i == null) continue;
            rows.add(o("uid", uid, "score", pid == null ? u.optInt("totalPXP") : i.getInt("gxpTotal"),
                    "level", pid == null ? u.optInt("playerLevel") : i.getInt("gameLevel")));
        }
        rows.sort((a, b) -> Long.compare(b.optLong("score"), a.optLong("score")));
        JSONArray out = new JSONArray();
        for (JSONObject row : Backend.slice(rows, 0, 50)) {
            JSONObject e = s.userOut(row.getString("uid"), viewer);
            out.put(e.put("rank", out.length() + 1).put("level", row.getInt("level")).put("score", row.getLong("score")));
        }
        return o("leaderboard", out);
    }

    private JSONObject suggestions(Req q) throws JSONException {
        String needle = q.p("suggestionQuery").toLowerCase(Locale.US);
        JSONArray out = new JSONArray();
        if (needle.isEmpty()) return o("suggestions", out);
        for (JSONObject c : Backend.list(s.data.getJSONArray("categories"))) {
            if (c.getString("text").toLowerCase(Locale.US).startsWith(needle)) out.put(o("suggestion", c.getString("text"), "tag", c.getString("tag")));
        }
        for (JSONObject g : catalogue()) {
            if (out.length() < 8 && g.getString("title").toLowerCase(Locale.US).contains(needle)) out.put(o("suggestion", g.getString("title")));
        }
        return o("suggestions", out);
    }

    /** Titles equal to the query, then containing it; else games whose category or text match. */
    private JSONObject searchGames(Req q) throws JSONException {
        String needle = q.p("searchQuery").toLowerCase(Locale.US);
        Map<String, List<JSONObject>> found = new LinkedHashMap<>();
        for (String kind : new String[]{"exact", "regular", "similar"}) found.put(kind, new ArrayList<>());
        for (JSONObject g : catalogue()) {
            String title = g.getString("title").toLowerCase(Locale.US);
            if (needle.isEmpty()) continue;
            if (title.equals(needle)) found.get("exact").add(g);
            else if (title.contains(needle)) found.get("regular").add(g);
            else if (g.optString("category").contains(needle) || g.optString("desc").toLowerCase(Locale.US).contains(needle)) found.get("similar").add(g);
        }
        String best = "none";
        JSONArray out = new JSONArray();
        for (Map.Entry<String, List<JSONObject>> e : found.entrySet()) {
            if (!e.getValue().isEmpty() && best.equals("none")) best = e.getKey();
            for (JSONObject g : e.getValue()) out.put(gameOut(q.me(), g).put("search", e.getKey()));
        }
        return o("bestMatch", best, "games", out);
    }
}
