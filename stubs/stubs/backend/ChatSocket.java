/*
 * Backend stand-in (see Backend.java): the chat web socket, protocol of /work/coord/socket.md.
 * Paths chat/conversation?room=<cid>, chat/game?room=<pid>, chat/gameroom?room=<cid>&pid=<pid>;
 * the sender is the session cookie's user (else the uid param). Messages are stored (Chat),
 * acknowledged to the sender with its local id and broadcast to the room's other sockets.
 */
package stubs.backend;

import static stubs.backend.Backend.o;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class ChatSocket extends WebSocketServer {
    private final Store s;
    private final CountDownLatch started = new CountDownLatch(1);

    /** What a socket is attached to: its channel and user. */
    private static final class Seat {
        final String channel, uid;

        Seat(String channel, String uid) {
            this.channel = channel;
            this.uid = uid;
        }
    }

    ChatSocket(Store s, InetSocketAddress address) {
        super(address);
        this.s = s;
        setDaemon(true);
        setReuseAddr(true);
    }

    void startAndWait() {
        start();
        try {
            started.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String[] parts = handshake.getResourceDescriptor().split("\\?", 2);
        Map<String, String> query = new HashMap<>();
        Backend.parseForm(parts.length > 1 ? parts[1] : "", query);
        synchronized (s) {
            String uid = s.sessionUser(Backend.cookieValue(handshake.hasFieldValue("Cookie") ? List.of(handshake.getFieldValue("Cookie")) : null));
            if (uid == null && s.users.containsKey(query.get("uid"))) uid = query.get("uid");
            String channel = uid == null ? null : s.chat.channel(parts[0], query.getOrDefault("room", ""), uid);
            if (channel == null) {
                conn.close(1008, "no such room");
                return;
            }
            conn.setAttachment(new Seat(channel, uid));
            s.seen(uid);
            conn.send(o("event", "connect", "mlv", s.chat.minLevel(channel)).toString());
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        Seat seat = conn.getAttachment();
        if (seat == null) return;
        synchronized (s) {
            JSONObject in;
            try {
                in = new JSONObject(text);
            } catch (JSONException e) {
                return;
            }
            s.seen(seat.uid);
            String event = in.optString("event");
            long lid = in.optLong("lid");
            try {
                if (event.equals("message")) {
                    Chat.Msg m = s.chat.post(seat.channel, seat.uid, in.optString("msg"), lid, in.optInt("type"));
                    conn.send(o("event", "ack", "lid", lid, "tag", m.tag).toString());
                    for (WebSocket other : others(conn, seat)) {
                        other.send(s.chat.msgOut(m, ((Seat) other.getAttachment()).uid).put("event", "message").toString());
                    }
                } else if (event.equals("on_add_reaction") || event.equals("on_remove_reaction")) {
                    String puid = in.optString("puid"), emoji = in.optString("emoji");
                    long ts = in.optLong("ts");
                    Chat.Msg m = s.chat.find(seat.channel, puid, ts);
                    if (m == null) throw new Backend.Fail("Chat", "That message is gone.", 404);
                    if (event.equals("on_add_reaction")) m.rx.computeIfAbsent(emoji, k -> new LinkedHashSet<>()).add(seat.uid);
                    else if (m.rx.containsKey(emoji)) m.rx.get(emoji).remove(seat.uid);
                    JSONObject out = o("event", event, "emoji", emoji, "puid", puid, "ts", ts);
                    for (WebSocket other : others(conn, seat)) other.send(out.toString());
                    conn.send(o("event", "reaction_ack", "name", event, "emoji", emoji, "puid", puid, "ts", ts).toString());
                }
            } catch (Backend.Fail f) {
                conn.send(o("event", "error", "msg", f.getMessage(), "lid", lid).toString());
            } catch (JSONException e) {
                conn.send(o("event", "error", "msg", "The message could not be read.", "lid", lid).toString());
            }
        }
    }

    private List<WebSocket> others(WebSocket sender, Seat seat) {
        List<WebSocket> out = new java.util.ArrayList<>();
        for (WebSocket c : getConnections()) {
            Seat other = c.getAttachment();
            if (c != sender && other != null && other.channel.equals(seat.channel) && c.isOpen()) out.add(c);
        }
        return out;
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) ex.printStackTrace();
    }
}
