/*
 * Backend stand-in (see Backend.java): private conversations and chat requests, game rooms
 * (create, join, requests, members, edit, delete, kick) and the messages of every chat, which
 * ChatSocket receives and broadcasts. Room objects use the keys the app's gamerooms/Room.java
 * reads; conversations those of chatfeed/Conversation.kt; messages those of chat/ChatMessage.kt.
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
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Chat {
    private static final long ONLINE_MS = 90000;
    private static final Pattern MENTION = Pattern.compile("@([0-9a-zA-Z_]{5,20})");

    /** A private conversation of two users; state per user: 1 approved, 0 none, -1 declined, -2 asked. */
    static final class Conv {
        String cid, a, b;
        long crts, gts;
        final Map<String, Integer> state = new HashMap<>();
        final Map<String, Long> uts = new HashMap<>();
    }

    static final class Room {
        JSONObject info;
        long gts;
        final Map<String, Long> members = new LinkedHashMap<>();
        final Map<String, JSONObject> requests = new LinkedHashMap<>();
        final Map<String, Long> uts = new HashMap<>();
    }

    /** One message: author u, time d (the sender's local id), text or GIF, reactions by emoji. */
    static final class Msg {
        String u, msg, gif = "", del = "";
        long d;
        int type;
        JSONObject tag = new JSONObject();
        final Map<String, Set<String>> rx = new LinkedHashMap<>();
    }

    private final Store s;
    private final Map<String, Conv> convs = new LinkedHashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    /** "c:cid", "g:pid" or "r:cid" to its messages, oldest first. */
    final Map<String, List<Msg>> messages = new HashMap<>();

    Chat(Store s) throws JSONException {
        this.s = s;
        s.chat = this;
        for (JSONObject r : Backend.list(s.data.optJSONArray("rooms"))) {
            Room room = new Room();
            room.info = Backend.copy(r);
            JSONArray members = (JSONArray) room.info.remove("members");
            room.gts = s.now();
            room.members.put(r.getString("uid"), room.gts);
            for (int i = 0; i < members.length(); i++) room.members.put(members.getString(i), s.now());
            rooms.put(r.getString("cid"), room);
        }
    }

    void routes(Map<String, Route> r) {
        r.put("GET endpoint/chat", q -> o("endpoint", s.base.replaceFirst("^http", "ws")));
        r.put("GET conversation/feed", this::feed);
        r.put("GET conversation/recent", q -> o("conversations", convPage(q, false)));
        r.put("GET conversation/recent/request", q -> o("requests", convPage(q, true)));
        r.put("POST conversation/request", q -> {
            Conv c = conversation(q.me(), q.p("to_uid"));
            if (s.eitherBlocked(c.a, c.b)) throw new Fail("Chat", "You can't message this user.", 563);
            c.state.put(q.me(), 1);
            if (c.state.getOrDefault(q.p("to_uid"), 0) != 1) c.state.put(q.p("to_uid"), -2);
            return o("conversation", convOut(c, q.me()));
        });
        r.put("POST conversation/request/approve", q -> answer(q, 1));
        r.put("POST conversation/request/deny", q -> answer(q, -1));
        r.put("POST conversation/ping", q -> {
            // game room screens ping with the room's id: both mark the chat as read
            Room room = rooms.get(q.p("cid"));
            if (room != null) room.uts.put(q.me(), s.now());
            else if (convs.containsKey(q.p("cid"))) party(q.p("cid"), q.me()).uts.put(q.me(), s.now());
            return null;
        });
        r.put("GET conversation/history", q -> {
            party(q.p("room"), q.me());
            List<Msg> older = new ArrayList<>();
            for (Msg m : messages.getOrDefault("c:" + q.p("room"), List.of())) if (q.l("start") <= 0 || m.d < q.l("start")) older.add(m);
            return o("hist", hist(older.subList(Math.max(0, older.size() - 30), older.size()), q.me()));
        });
        r.put("POST conversation/godchat", q -> {
            if (!s.user(q.me()).optBoolean("isDev")) throw new Fail("Chat", "Only developers can do this.", 403);
            Conv c = conversation(q.me(), q.p("gid"));
            c.state.put(c.a, 1);
            c.state.put(c.b, 1);
            return o("conversation", convOut(c, q.me()));
        });
        r.put("GET chat/history", q -> o("hist", byIndex("g:" + s.games.game(q.p("room")).getString("packageNumber"), q)));
        r.put("GET gameroom/history", q -> {
            Room room = room(q.p("cid").isEmpty() ? q.p("room") : q.p("cid"));
            if (room.info.optInt("privacy") == 1 && !room.members.containsKey(q.me())) throw new Fail("GameRoom", "Join the room to read it.", 572);
            room.uts.put(q.me(), s.now());
            return o("hist", byIndex("r:" + room.info.getString("cid"), q));
        });
        r.put("POST chat/game/deletemessage", this::deleteMessage);
        r.put("GET chat/reactions", this::reactions);
        r.put("POST chat/game/ping", q -> null);
        r.put("POST gameroom/ping", q -> null);
        r.put("GET gameroom/fetchrooms", this::fetchRooms);
        r.put("GET gameroom/feed", q -> {
            List<JSONObject> mine = new ArrayList<>();
            for (Room room : rooms.values()) if (room.members.containsKey(q.me())) mine.add(roomOut(room, q.me()));
            return o("rooms", Backend.arr(Backend.page(mine, "gts", q.l("start_rooms"), 20)));
        });
        r.put("GET gameroom/search", q -> {
            List<JSONObject> found = new ArrayList<>();
            for (Room room : findRooms(q.p("pid"), q.p("query"), false)) found.add(roomOut(room, q.me()));
            return o("rooms", Backend.arr(Backend.slice(found, q.l("start"), 20)));
        });
        r.put("GET gameroom/suggest", q -> {
            List<String> titles = new ArrayList<>();
            for (Room room : findRooms(q.p("pid"), q.p("query"), true)) if (titles.size() < 5) titles.add(room.info.getString("title"));
            return o("suggest", Backend.arr(titles));
        });
        r.put("GET gameroom/details", q -> o("room", q.p("cid").equals(q.p("pid")) ? generalRoom(q.p("pid"), q.me()) : roomOut(room(q.p("cid")), q.me())));
        r.put("POST gameroom/create", this::createRoom);
        r.put("POST gameroom/edit", q -> {
            Room room = own(q);
            for (String k : new String[]{"title", "emoji", "short_desc", "long_desc"}) if (q.has(k)) room.info.put(k, q.p(k));
            if (q.has("color")) room.info.put("color", q.l("color"));
            return o("room", roomOut(room, q.me()));
        });
        r.put("POST gameroom/delete", q -> {
            Room room = own(q);
            rooms.remove(room.info.getString("cid"));
            messages.remove("r:" + room.info.getString("cid"));
            return null;
        });
        r.put("POST gameroom/join", q -> {
            Room room = room(q.p("cid"));
            if (room.info.optInt("privacy") == 1) throw new Fail("GameRoom", "This room is private: ask to join it.", 572);
            checkLevel(room, q.me());
            room.members.putIfAbsent(q.me(), s.now());
            return o("room", roomOut(room, q.me()));
        });
        r.put("POST gameroom/request/join", q -> {
            Room room = room(q.p("cid"));
            if (room.members.containsKey(q.me())) throw new Fail("GameRoom", "You are already in this room.", 575);
            checkLevel(room, q.me());
            room.requests.put(q.me(), o("msg", q.p("msg"), "ts", s.now()));
            return o("room", roomOut(room, q.me()));
        });
        r.put("POST gameroom/request/cancel", q -> {
            room(q.p("cid")).requests.remove(q.me());
            return null;
        });
        r.put("GET gameroom/request/fetch", q -> {
            Room room = own(q);
            List<JSONObject> rows = new ArrayList<>();
            room.requests.forEach((uid, req) -> rows.add(o("uid", uid, "t", req.optLong("ts"), "m", req.optString("msg"))));
            JSONArray out = new JSONArray();
            for (JSONObject row : Backend.page(rows, "t", q.l("ts"), 30)) {
                JSONObject u = member(room, row.getString("uid"), q.me(), row.getLong("t"));
                u.remove("state");
                out.put(u.put("req_msg", row.getString("m")));
            }
            return o("requests", out);
        });
        r.put("POST gameroom/request/approve", q -> approve(own(q), q.p("puid")));
        r.put("POST gameroom/request/approveall", q -> {
            Room room = own(q);
            for (String uid : new ArrayList<>(room.requests.keySet())) approve(room, uid);
            return null;
        });
        r.put("POST gameroom/request/decline", q -> {
            own(q).requests.remove(q.p("puid"));
            return null;
        });
        r.put("GET gameroom/members", this::members);
        r.put("POST gameroom/leave", q -> {
            Room room = room(q.p("cid"));
            if (room.info.getString("uid").equals(q.me())) throw new Fail("GameRoom", "Delete the room instead.", 574);
            room.members.remove(q.me());
            return null;
        });
        r.put("POST gameroom/kickout", q -> {
            Room room = own(q);
            if (q.p("puid").equals(q.me())) throw new Fail("GameRoom", "You can't remove yourself.", 576);
            room.members.remove(q.p("puid"));
            return null;
        });
    }

    // ---- conversations ----

    static String cidOf(String a, String b) {
        return a.compareTo(b) < 0 ? "c_" + a + "_" + b : "c_" + b + "_" + a;
    }

    Conv existing(String a, String b) {
        return convs.get(cidOf(a, b));
    }

    /** The conversation of two users, made on first use. */
    Conv conversation(String a, String b) {
        s.user(a);
        s.user(b);
        return convs.computeIfAbsent(cidOf(a, b), cid -> {
            Conv c = new Conv();
            c.cid = cid;
            c.a = a;
            c.b = b;
            c.crts = c.gts = s.now();
            return c;
        });
    }

    private Conv party(String cid, String uid) {
        Conv c = convs.get(cid);
        if (c == null || !(c.a.equals(uid) || c.b.equals(uid))) throw new Fail("Chat", "This conversation does not exist.", 404);
        return c;
    }

    JSONObject convOut(Conv c, String viewer) throws JSONException {
        String other = c.a.equals(viewer) ? c.b : c.a;
        JSONObject u = s.user(other);
        List<Msg> msgs = messages.getOrDefault("c:" + c.cid, List.of());
        Msg last = msgs.isEmpty() ? null : msgs.get(msgs.size() - 1);
        boolean blocked = s.blocked(viewer, other);
        return o("cid", c.cid, "pname", u.optString("username"), "pav", u.optString("avatarUrl"), "plv", u.optInt("playerLevel"),
                "puid", other, "gts", c.gts, "crts", c.crts, "isdev", u.optBoolean("isDev"), "loyalty", s.games.tier(other),
                "lpgn", u.optString("lpgn"), "lsng", u.optLong("lsng"), "lsn", s.lastSeen.getOrDefault(other, 0L),
                "msg", last == null ? o("msg", "", "u", "") : o("msg", last.type == 1 ? "GIF" : last.msg, "u", last.u),
                "uts", c.uts.getOrDefault(viewer, c.crts), "state", c.state.getOrDefault(viewer, 0), "blocked", blocked,
                "active", !s.eitherBlocked(viewer, other) && (s.follows(viewer, other) || s.follows(other, viewer) || c.state.getOrDefault(viewer, 0) != 0),
                "privacy", u.optString("privacy"));
    }

    /** The user's conversations (asked = the requests waiting for an answer), newest first. */
    private List<JSONObject> convsOf(String uid, boolean asked) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (Conv c : convs.values()) {
            if (!c.a.equals(uid) && !c.b.equals(uid)) continue;
            boolean isAsk = c.state.getOrDefault(uid, 0) == -2;
            if (isAsk != asked || (!asked && messages.getOrDefault("c:" + c.cid, List.of()).isEmpty() && !convOut(c, uid).getBoolean("active"))) continue;
            out.add(convOut(c, uid));
        }
        return out;
    }

    private JSONObject feed(Req q) throws JSONException {
        List<JSONObject> requests = convsOf(q.me(), true);
        return o("conversations", Backend.arr(Backend.page(convsOf(q.me(), false), "gts", 0, 20)),
                "requests", Backend.arr(Backend.page(requests, "gts", 0, 20)), "more_requests", requests.size() > 20);
    }

    private JSONArray convPage(Req q, boolean asked) throws JSONException {
        return Backend.arr(Backend.page(convsOf(q.me(), asked), "gts", q.l("end"), 20));
    }

    private JSONObject answer(Req q, int state) throws JSONException {
        Conv c = party(q.p("cid"), q.me());
        c.state.put(q.me(), state);
        return o("conversation", convOut(c, q.me()));
    }

    // ---- rooms ----

    private Room room(String cid) {
        Room room = rooms.get(cid);
        if (room == null) throw new Fail("GameRoom", "This room no longer exists.", 404);
        return room;
    }

    /** The room of the request's cid, which the user must have created. */
    private Room own(Req q) {
        Room room = room(q.p("cid"));
        if (!room.info.optString("uid").equals(q.me())) throw new Fail("GameRoom", "Only the room's creator can do this.", 403);
        return room;
    }

    private void checkLevel(Room room, String uid) {
        int min = room.info.optInt("min_level");
        if (s.games.gameLevel(uid, room.info.optString("pid")) < min && !s.user(uid).optBoolean("isDev")) {
            throw new Fail("GameRoom", "Reach level " + min + " in this game to join.", 573);
        }
    }

    private int online(Iterable<String> uids) {
        int n = 0;
        for (String uid : uids) if (System.currentTimeMillis() - s.lastSeen.getOrDefault(uid, 0L) < ONLINE_MS) n++;
        return n;
    }

    JSONObject roomOut(Room room, String viewer) throws JSONException {
        JSONObject out = Backend.copy(room.info);
        String cid = out.getString("cid");
        boolean creator = out.getString("uid").equals(viewer), member = room.members.containsKey(viewer);
        int unread = 0;
        long seen = room.uts.getOrDefault(viewer, room.members.getOrDefault(viewer, 0L));
        for (Msg m : messages.getOrDefault("r:" + cid, List.of())) if (member && m.d > seen && !m.u.equals(viewer)) unread++;
        int eligibility = member ? 4 : room.requests.containsKey(viewer) ? 2 : out.optInt("privacy") == 1 ? 1 : 3;
        return out.put("state", creator ? 3 : member ? 2 : 1).put("eligibility", eligibility)
                .put("members", room.members.size()).put("online", online(room.members.keySet())).put("unread", unread)
                .put("gts", room.gts).put("uts", seen).put("request", creator && !room.requests.isEmpty())
                .put("image", s.games.gameOut(viewer, s.games.game(out.getString("pid"))).getString("imgURL"));
    }

    /** The game's room for everyone (pid = uid, socket chat/game). */
    JSONObject generalRoom(String pid, String viewer) throws JSONException {
        JSONObject g = s.games.gameOut(viewer, s.games.game(pid));
        List<Msg> msgs = messages.getOrDefault("g:" + pid, List.of());
        return o("cid", pid, "pid", pid, "uid", pid, "title", g.getString("title"), "emoji", "🎮", "color", 0,
                "short_desc", "Everyone playing " + g.getString("title"), "long_desc", "", "privacy", 0, "state", 2,
                "eligibility", 4, "members", s.users.size(), "online", online(s.users.keySet()), "unread", 0,
                "gts", msgs.isEmpty() ? 0 : msgs.get(msgs.size() - 1).d, "min_level", 0, "image", g.getString("imgURL"));
    }

    private List<Room> findRooms(String pid, String query, boolean prefix) {
        String needle = query.toLowerCase(Locale.US);
        List<Room> out = new ArrayList<>();
        for (Room room : rooms.values()) {
            String title = room.info.optString("title").toLowerCase(Locale.US);
            String text = title + " " + room.info.optString("short_desc").toLowerCase(Locale.US);
            if ((pid.isEmpty() || room.info.optString("pid").equals(pid)) && (prefix ? title.startsWith(needle) : text.contains(needle))) out.add(room);
        }
        return out;
    }

    private JSONObject fetchRooms(Req q) throws JSONException {
        String me = q.me(), pid = s.games.game(q.p("pid")).getString("packageNumber");
        List<JSONObject> created = new ArrayList<>(), joined = new ArrayList<>(), popular = new ArrayList<>();
        List<Room> others = new ArrayList<>();
        for (Room room : rooms.values()) {
            if (!room.info.getString("pid").equals(pid)) continue;
            if (room.info.getString("uid").equals(me)) created.add(roomOut(room, me));
            else if (room.members.containsKey(me)) joined.add(roomOut(room, me));
            else others.add(room);
        }
        others.sort((a, b) -> b.members.size() - a.members.size());
        popular.add(generalRoom(pid, me));
        for (Room room : others) popular.add(roomOut(room, me));
        boolean first = q.l("start_join") == 0 && q.l("start_trend") == 0;
        int createLevel = s.economy("room_create_level");
        return o("created", Backend.arr(first ? created : List.of()), "joined", Backend.arr(Backend.page(joined, "gts", q.l("start_join"), 10)),
                "popular", Backend.arr(Backend.slice(popular, q.l("start_trend"), 9)), "min_level", createLevel,
                "eligibility", s.games.gameLevel(me, pid) >= createLevel || s.user(me).optBoolean("isDev") ? 4 : 0);
    }

    private JSONObject createRoom(Req q) throws JSONException {
        String me = q.me(), pid = s.games.game(q.p("pid")).getString("packageNumber");
        if (q.p("title").isEmpty()) throw new Fail("GameRoom", "Give the room a name.", 577);
        int level = s.economy("room_create_level");
        if (s.games.gameLevel(me, pid) < level && !s.user(me).optBoolean("isDev")) {
            throw new Fail("GameRoom", "Reach level " + level + " in this game to create a room.", 571);
        }
        Room room = new Room();
        room.info = o("cid", "r_" + UUID.randomUUID().toString().substring(0, 8), "pid", pid, "uid", me, "title", q.p("title"),
                "emoji", q.p("emoji"), "color", q.l("color"), "short_desc", q.p("short_desc"), "long_desc", q.p("long_desc"),
                "privacy", q.l("privacy") == 1 ? 1 : 0, "min_level", 0);
        room.gts = s.now();
        room.members.put(me, room.gts);
        rooms.put(room.info.getString("cid"), room);
        return o("room", roomOut(room, me));
    }

    private JSONObject approve(Room room, String uid) {
        if (room.requests.remove(uid) == null) throw new Fail("GameRoom", "There is no such request.", 578);
        room.members.put(uid, s.now());
        return null;
    }

    private JSONObject member(Room room, String uid, String viewer, long stamp) throws JSONException {
        return s.listUser(uid, viewer, stamp).put("cid", room.info.getString("cid"))
                .put("glv", s.games.gameLevel(uid, room.info.getString("pid")))
                .put("state", room.info.getString("uid").equals(uid) ? 3 : 2);
    }

    private JSONObject members(Req q) throws JSONException {
        JSONArray out = new JSONArray();
        if (q.p("cid").equals(q.p("pid"))) return o("members", out);
        Room room = room(q.p("cid"));
        List<JSONObject> rows = new ArrayList<>();
        room.members.forEach((uid, t) -> rows.add(o("uid", uid, "t", t)));
        for (JSONObject row : Backend.page(rows, "t", q.l("ts"), 30)) out.put(member(room, row.getString("uid"), q.me(), row.getLong("t")));
        return o("members", out);
    }

    // ---- messages ----

    /** Where a socket of this path and room may post, or null: "c:cid", "g:pid" or "r:cid". */
    String channel(String path, String room, String uid) {
        try {
            if (path.endsWith("chat/conversation")) return "c:" + party(room, uid).cid;
            if (path.endsWith("chat/game")) return "g:" + s.games.game(room).optString("packageNumber");
            if (path.endsWith("chat/gameroom")) return "r:" + room(room).info.optString("cid");
        } catch (Fail ignored) {
        }
        return null;
    }

    /** The game level a socket's chat asks for: at least level 1 in a game's chat and its rooms. */
    int minLevel(String channel) {
        if (channel.startsWith("g:")) return 1;
        return channel.startsWith("r:") ? Math.max(1, room(channel.substring(2)).info.optInt("min_level")) : 0;
    }

    /** Stores a message sent on a socket; refused (Fail) when the sender may not post there. */
    Msg post(String channel, String uid, String text, long lid, int type) throws JSONException {
        JSONObject u = s.user(uid);
        if (u.optLong("socialBan") > System.currentTimeMillis() || u.optBoolean("blocked")) throw new Fail("Chat", "You can't send messages right now.", 1461);
        if (text.trim().isEmpty()) throw new Fail("Chat", "The message is empty.", 579);
        String id = channel.substring(2);
        if (channel.startsWith("c:")) {
            Conv c = party(id, uid);
            if (s.eitherBlocked(c.a, c.b)) throw new Fail("Chat", "You can't message this user.", 563);
            c.gts = s.now();
        } else if (channel.startsWith("r:")) {
            Room room = room(id);
            if (!room.members.containsKey(uid)) throw new Fail("Chat", "Join the room to post in it.", 572);
            checkLevel(room, uid);
            room.gts = s.now();
            room.uts.put(uid, room.gts);
        }
        List<Msg> list = messages.computeIfAbsent(channel, k -> new ArrayList<>());
        for (Msg m : list) if (m.u.equals(uid) && m.d == lid) return m;
        Msg m = new Msg();
        m.u = uid;
        m.d = lid;
        m.type = type;
        if (type == 1) m.gif = text;
        m.msg = type == 1 ? "" : text;
        Matcher at = MENTION.matcher(m.msg);
        while (at.find()) {
            String mentioned = s.logins.get("name:" + at.group(1).toLowerCase(Locale.US));
            if (mentioned != null) m.tag.put(s.user(mentioned).getString("username"), mentioned);
        }
        list.add(m);
        return m;
    }

    Msg find(String channel, String puid, long ts) {
        for (Msg m : messages.getOrDefault(channel, List.of())) if (m.u.equals(puid) && m.d == ts) return m;
        return null;
    }

    /** A message as viewer sees it (its history entry). */
    JSONObject msgOut(Msg m, String viewer) throws JSONException {
        JSONObject u = s.user(m.u);
        JSONObject rxns = new JSONObject();
        JSONArray mine = new JSONArray();
        for (Map.Entry<String, Set<String>> e : m.rx.entrySet()) {
            if (e.getValue().isEmpty()) continue;
            rxns.put(e.getKey(), e.getValue().size());
            if (e.getValue().contains(viewer)) mine.put(e.getKey());
        }
        return o("n", u.optString("username"), "d", m.d, "msg", m.msg, "av", u.optString("avatarUrl"), "u", m.u,
                "isdev", u.optBoolean("isDev"), "tag", m.tag, "o", s.lastSeen.getOrDefault(m.u, 0L), "del", m.del,
                "rxns", rxns, "urxns", mine, "ls", s.games.tier(m.u), "type", m.type, "gif", m.gif);
    }

    /** History entries as JSON strings (the app parses each string), oldest first. */
    private JSONArray hist(List<Msg> msgs, String viewer) throws JSONException {
        JSONArray out = new JSONArray();
        for (Msg m : msgs) out.put(msgOut(m, viewer).toString());
        return out;
    }

    /** 30 messages, skipping the newest start ones. */
    private JSONArray byIndex(String channel, Req q) throws JSONException {
        List<Msg> all = messages.getOrDefault(channel, List.of());
        int end = (int) Math.max(0, all.size() - Math.max(0, q.l("start")));
        return hist(all.subList(Math.max(0, end - 30), end), q.me());
    }

    private JSONObject deleteMessage(Req q) throws JSONException {
        JSONObject me = s.user(q.me());
        if (!me.optBoolean("isDev")) throw new Fail("Chat", "Only developers can do this.", 403);
        for (String channel : new String[]{"g:" + q.p("cid"), "r:" + q.p("cid")}) {
            Msg m = find(channel, q.p("puid"), q.l("ts"));
            if (m != null) m.del = m.del.isEmpty() ? me.optString("username") : "";
        }
        return null;
    }

    private JSONObject reactions(Req q) throws JSONException {
        Msg m = null;
        if (q.has("cid")) m = find("c:" + party(q.p("cid"), q.me()).cid, q.p("puid"), q.l("messageTs"));
        for (String channel : messages.keySet()) if (m == null && !channel.startsWith("c:")) m = find(channel, q.p("puid"), q.l("messageTs"));
        List<String> who = m == null ? List.of() : new ArrayList<>(m.rx.getOrDefault(q.p("emoji"), new LinkedHashSet<>()));
        int start = (int) q.l("startKey");
        JSONArray users = new JSONArray();
        for (String uid : Backend.slice(who, start, 30)) {
            JSONObject u = s.user(uid);
            users.put(o("uid", uid, "name", u.optString("username"), "av", u.optString("avatarUrl")));
        }
        return o("users", users, "lastKey", start + 30 < who.size() ? String.valueOf(start + 30) : "");
    }
}
