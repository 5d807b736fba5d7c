/*
 * Stand-in for Giphy's API server (api.giphy.com, which can't be reached here), served by the
 * backend stand-in under {base}giphy/. It answers the Giphy core client's calls that the app makes
 * (search, trending, GIF by id) from the "gifs" of data.json, a search matching their tags, and
 * serves each GIF's image: a small solid-colour GIF drawn here. Backend.start points the app's
 * Giphy setting (brinetia.giphyUrl) at it.
 */
package stubs.backend;

import static stubs.backend.Backend.o;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

final class GiphyServer {
    private final List<JSONObject> gifs;
    private final String base;

    GiphyServer(JSONObject data, String base) {
        gifs = Backend.list(data.optJSONArray("gifs"));
        this.base = base;
    }

    /** Answers a request for path, the part after giphy/: v1/{gifs|stickers}/{search|trending|<id>} or media/<id>.gif. */
    void handle(HttpExchange ex, String path) throws IOException, JSONException {
        Map<String, String> q = new HashMap<>();
        Backend.parseForm(ex.getRequestURI().getRawQuery(), q);
        String[] parts = path.split("/");
        JSONObject shown = parts.length == 2 && parts[0].equals("media") ? byId(parts[1].replaceFirst("\\.gif$", "")) : null;
        if (shown != null) {
            Backend.reply(ex, 200, "image/gif", image(shown), null);
            return;
        }
        if (parts.length == 3 && parts[0].equals("v1") && (parts[1].equals("gifs") || parts[1].equals("stickers"))) {
            boolean stickers = parts[1].equals("stickers");
            if (parts[2].equals("search") || parts[2].equals("trending")) {
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject gif : gifs) {
                    if (gif.optBoolean("sticker") == stickers && (parts[2].equals("trending") || matches(gif, q.get("q")))) found.add(gif);
                }
                int offset = number(q.get("offset"), 0);
                JSONArray data = new JSONArray();
                for (JSONObject gif : Backend.slice(found, offset, number(q.get("limit"), 25))) data.put(media(gif));
                json(ex, 200, o("data", data, "pagination", o("total_count", found.size(), "count", data.length(), "offset", offset),
                        "meta", o("status", 200, "msg", "OK")));
                return;
            }
            JSONObject gif = byId(parts[2]);
            if (gif != null) {
                json(ex, 200, o("data", media(gif), "meta", o("status", 200, "msg", "OK")));
                return;
            }
        }
        json(ex, 404, o("meta", o("status", 404, "msg", "Not Found")));
    }

    private JSONObject byId(String id) {
        for (JSONObject gif : gifs) if (gif.optString("id").equals(id)) return gif;
        return null;
    }

    /** True when every word of the search term begins one of the GIF's tags. */
    private static boolean matches(JSONObject gif, String term) {
        if (term == null || term.isBlank()) return false;
        JSONArray tags = gif.optJSONArray("tags");
        for (String word : term.toLowerCase(Locale.US).trim().split("\\s+")) {
            boolean found = false;
            for (int i = 0; tags != null && i < tags.length(); i++) found |= tags.optString(i).toLowerCase(Locale.US).startsWith(word);
            if (!found) return false;
        }
        return true;
    }

    private JSONObject media(JSONObject gif) throws JSONException {
        String id = gif.getString("id");
        JSONObject image = o("url", base + "media/" + id + ".gif", "width", gif.optInt("width"), "height", gif.optInt("height"));
        return o("type", gif.optBoolean("sticker") ? "sticker" : "gif", "id", id, "title", gif.optString("title"),
                "tags", gif.optJSONArray("tags"), "rating", "g", "is_sticker", gif.optBoolean("sticker"),
                "images", o("fixed_width", image, "original", image));
    }

    /** The GIF's image at its seeded size, one solid colour that follows its id. */
    private static byte[] image(JSONObject gif) throws IOException {
        BufferedImage img = new BufferedImage(gif.optInt("width"), gif.optInt("height"), BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(Math.floorMod(gif.optString("id").hashCode(), 360) / 360f, 0.6f, 0.9f);
        for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "gif", out);
        return out.toByteArray();
    }

    private static int number(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static void json(HttpExchange ex, int status, JSONObject body) throws IOException {
        Backend.reply(ex, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8), null);
    }
}
