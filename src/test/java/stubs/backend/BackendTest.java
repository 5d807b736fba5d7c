/*
 * Checks Backend's own behaviour over real HTTP and WebSocket connections. The server is started
 * once per class, and call() sends form-encoded requests to it, putting the form in the query for
 * GET and in the body otherwise. Each HttpClient carries its own cookie jar, so a signup or login
 * makes the later calls on that client act as that user. One test follows the units economy
 * through an order, play time and the ledger; the other sends a chat message between two sockets
 * in one room and then reads the room history.
 */
package stubs.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The backend stand-in's own rules: the units economy, and chat delivery over the socket. */
public class BackendTest {
    private static String base;

    @BeforeClass
    public static void start() {
        base = Backend.start();
    }

    private static JSONObject call(HttpClient http, String method, String route, String form) throws Exception {
        // Routes are appended straight to base, so base has to end with the path separator for the
        // URLs to form.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + route + (method.equals("GET") ? "?" + form : "")));
        b.method(method, method.equals("GET") ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form));
        b.header("Content-Type", "application/x-www-form-urlencoded");
        // Every response body is parsed as a JSON object; a non-JSON body throws and fails the
        // test.
        return new JSONObject(http.send(b.build(), HttpResponse.BodyHandlers.ofString()).body());
    }

    @Test
    public void unitsAreEarnedByPlayAndSpentOnlyWhenThereAreEnough() throws Exception {
        // The CookieManager keeps the session from signup, so the profile, order and play-time
        // calls belong to economy_1.
        HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        call(http, "POST", "signup/guest", "uname=economy_1&gn=1&uc=true");
        call(http, "PUT", "user/profile/update", "email=economy_1%40example.com");
        int credits = call(http, "GET", "user/profile", "tz=0").getJSONObject("data").getJSONObject("user").getInt("credits");

        // Before any play the user has too few units, so the order is refused with error code
        // 1425.
        JSONObject refused = call(http, "POST", "order/card", "sku=shopmart_5&brand=Shopmart");
        assertEquals(1425, refused.getJSONObject("error").getInt("code"));
        JSONObject stats = call(http, "POST", "install/addtime", "pid=com.example.castlewars&time=1800000").getJSONObject("data");
        assertTrue(stats.getInt("added_gxp") > 0 && stats.getInt("glv") > 1);
        // The new balance must equal the starting credits plus every reward this call added; with
        // 0 credits and 300, 200 and 50 added it must read 550.
        assertEquals(credits + stats.getInt("added_gl_units") + stats.getInt("added_pl_units") + stats.getInt("dpReward"), stats.getInt("units"));

        JSONObject order = call(http, "POST", "order/card", "sku=shopmart_5&brand=Shopmart").getJSONObject("data");
        // The same order now succeeds and takes 500 units, e.g. 550 becomes 50.
        assertEquals(stats.getInt("units") - 500, order.getJSONObject("user").getInt("credits"));
        // Ledger entry 0 at start=0 is the newest one, the order just made, recorded as a reward
        // entry of -500.
        JSONObject last = call(http, "GET", "ledger", "start=0").getJSONObject("data").getJSONArray("ledger").getJSONObject(0);
        assertEquals("reward", last.getString("type"));
        assertEquals(-500, last.getInt("amount"));
    }

    private static WebSocketClient socket(String path, LinkedBlockingQueue<JSONObject> frames) throws Exception {
        // Replacing "http" with "ws" turns the HTTP base into the socket base, and "https"
        // likewise becomes "wss".
        WebSocketClient c = new WebSocketClient(URI.create(base.replace("http", "ws") + path)) {
            @Override public void onOpen(ServerHandshake h) { }
            @Override public void onMessage(String m) {
                try {
                    // Frames arrive on the client's own thread and are queued for the test thread;
                    // a non-JSON frame throws there instead of being queued.
                    frames.add(new JSONObject(m));
                } catch (org.json.JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            @Override public void onClose(int code, String reason, boolean remote) { }
            @Override public void onError(Exception e) { }
        };
        assertTrue(c.connectBlocking(5, TimeUnit.SECONDS));
        // The server's first frame must be a "connect" event; polling it here leaves only later
        // frames in the queue.
        assertEquals("connect", frames.poll(5, TimeUnit.SECONDS).getString("event"));
        return c;
    }

    @Test
    public void aMessageIsAcknowledgedStoredAndSentToTheRoomsOtherSockets() throws Exception {
        LinkedBlockingQueue<JSONObject> ava = new LinkedBlockingQueue<>(), ben = new LinkedBlockingQueue<>();
        WebSocketClient sender = socket("chat/gameroom?room=r_gem_tips&uid=p_ava&pid=com.example.gemcascade", ava);
        socket("chat/gameroom?room=r_gem_tips&uid=p_ben&pid=com.example.gemcascade", ben);
        sender.send("{\"event\":\"message\",\"msg\":\"hi @ben_builds\",\"lid\":777,\"type\":0}");

        // The sender receives an ack that echoes its local id 777, and its tag maps the mentioned
        // username to ben's uid p_ben.
        JSONObject ack = ava.poll(5, TimeUnit.SECONDS);
        assertEquals("ack", ack.getString("event"));
        assertEquals(777, ack.getLong("lid"));
        assertEquals("p_ben", ack.getJSONObject("tag").getString("ben_builds"));
        // Ben receives the message with the sender's uid in u and the same local id in d.
        JSONObject got = ben.poll(5, TimeUnit.SECONDS);
        assertEquals(List.of("message", "p_ava", "hi @ben_builds", 777L),
                List.of(got.getString("event"), got.getString("u"), got.getString("msg"), got.getLong("d")));
        // No further frame reaches the sender within 300 ms, so its own message is not echoed back
        // to it.
        assertFalse(ava.poll(300, TimeUnit.MILLISECONDS) != null);

        HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        call(http, "POST", "login", "uname=ben_builds&pwd=benpass1");
        // History entries are JSON strings, so the first one is parsed again to check that the
        // stored message kept d = 777.
        String hist = call(http, "GET", "gameroom/history", "room=r_gem_tips&cid=r_gem_tips&start=0")
                .getJSONObject("data").getJSONArray("hist").getString(0);
        assertEquals(777, new JSONObject(hist).getLong("d"));
    }
}
