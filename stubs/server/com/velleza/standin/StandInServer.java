// Stands in for the streaming server (player_api.php and the stream paths), the control panel (/api/app-config, /api/heartbeat) and the update host (versao.json, the APK), which can't be reached here.
package com.velleza.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One small HTTP server on 127.0.0.1 that answers from the data in standin-data.json, computing
 * each reply: credentials are checked, category filters applied, times laid out around now.
 * Tests change the data at run time through {@link #data()} / {@link #user(String)}; every
 * request is handled while holding the data object's lock, so a test may synchronize on it too.
 * Only the org.json calls that Android's org.json and the org.json library share are used.
 */
public final class StandInServer {
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final String[] LIST_ACTIONS = {"get_live_categories", "get_vod_categories",
            "get_series_categories", "get_live_streams", "get_vod_streams", "get_series"};

    private final HttpServer http;
    private final ExecutorService pool;
    private final JSONObject data;
    /** Epoch seconds at start; expiry and "added" stamps are computed from it, so they stay put. */
    private final long startedAt = System.currentTimeMillis() / 1000L;
    private final List<JSONObject> heartbeats = new CopyOnWriteArrayList<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile byte[] apkBytes;

    private StandInServer(int port, JSONObject data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on the given port (0 = a free one) with standin-data.json from the class path. */
    public static StandInServer start(int port) throws Exception {
        try (InputStream in = StandInServer.class.getResourceAsStream("standin-data.json")) {
            if (in == null) throw new IOException("standin-data.json not on the class path");
            return new StandInServer(port, new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    /** Starts on the given port with the data file at dataFile. */
    public static StandInServer start(int port, Path dataFile) throws Exception {
        return new StandInServer(port, new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)));
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Points the app's four host settings at this server. */
    public void pointAppHere() {
        for (String key : new String[] {"velleza.server", "velleza.iptv", "velleza.panel", "velleza.app"}) {
            System.setProperty(key, baseUrl());
        }
    }

    /** The live data object; changes apply to the next request. */
    public JSONObject data() { return data; }

    /** The live object of one user (with its "panel" object), or null. */
    public JSONObject user(String username) {
        JSONArray users = data.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject u = users.optJSONObject(i);
            if (u != null && u.optString("username").equals(username)) return u;
        }
        return null;
    }

    /** The bodies of the heartbeats received, oldest first (a test may clear the list). */
    public List<JSONObject> heartbeats() { return heartbeats; }

    /** Every request received as "METHOD path?query", oldest first (a test may clear the list). */
    public List<String> requests() { return requests; }

    /** Serves these bytes as the APK and offers them in versao.json with this version. */
    public void setUpdateApk(byte[] bytes, int versionCode, String versionName) throws Exception {
        synchronized (data) {
            apkBytes = bytes;
            data.optJSONObject("update").put("versionCode", versionCode).put("versionName", versionName);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StandInServer server = args.length > 1 ? start(port, Paths.get(args[1])) : start(port);
        System.out.println(server.baseUrl());
        new CountDownLatch(1).await();
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String raw = ex.getRequestURI().getRawQuery();
            requests.add(ex.getRequestMethod() + " " + path + (raw == null ? "" : "?" + raw));
            Map<String, String> q = query(raw);
            byte[] body = "POST".equals(ex.getRequestMethod()) ? ex.getRequestBody().readAllBytes() : null;
            synchronized (data) {
                JSONObject update = data.optJSONObject("update");
                String apkPath = "/" + (update == null ? "" : update.optString("apkPath"));
                if (path.equals("/player_api.php")) {
                    json(ex, 200, playerApi(q));
                } else if (path.equals("/api/app-config")) {
                    json(ex, 200, panelReply(q.getOrDefault("user", "")).toString());
                } else if (path.equals("/api/heartbeat") && body != null) {
                    JSONObject beat = new JSONObject(new String(body, StandardCharsets.UTF_8));
                    heartbeats.add(beat);
                    json(ex, 200, panelReply(beat.optString("user")).toString());
                } else if (path.equals("/versao.json") && update != null) {
                    json(ex, 200, new JSONObject().put("versionCode", update.optInt("versionCode"))
                            .put("versionName", update.optString("versionName"))
                            .put("apkUrl", baseUrl() + apkPath).put("notes", update.optString("notes")).toString());
                } else if (path.startsWith("/img/") && path.endsWith(".png")
                        && path.substring(5).matches("[A-Za-z0-9_.-]+")) {
                    send(ex, 200, "image/png", png(path.substring(5, path.length() - 4)));
                } else if (path.matches("/(live|movie|series)/[^/]+/[^/]+/[^/]+\\.[A-Za-z0-9]+")) {
                    stream(ex, path.substring(1).split("/"));
                } else if (update != null && path.equals(apkPath) && apk(update) != null) {
                    send(ex, 200, "application/vnd.android.package-archive", apk(update));
                } else {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException alreadySent) {
                // The reply had started; closing the exchange below is all that is left.
            }
        } finally {
            ex.close();
        }
    }

    private byte[] apk(JSONObject update) throws IOException {
        if (apkBytes != null) return apkBytes;
        String file = update.optString("apkFile");
        return file.isEmpty() || !Files.isRegularFile(Paths.get(file)) ? null : Files.readAllBytes(Paths.get(file));
    }

    // ---- player_api.php ----

    private JSONObject account(Map<String, String> q) {
        JSONObject u = user(q.getOrDefault("username", ""));
        return u != null && u.optString("password").equals(q.get("password")) ? u : null;
    }

    private String playerApi(Map<String, String> q) throws Exception {
        JSONObject u = account(q);
        String action = q.getOrDefault("action", "");
        if (action.isEmpty()) return login(u).toString();
        // Bad credentials with an action: an empty reply of the action's shape.
        if (u == null) return java.util.Arrays.asList(LIST_ACTIONS).contains(action) ? "[]" : "{}";
        String cat = q.getOrDefault("category_id", "");
        switch (action) {
            case "get_live_categories": return categories(data.optJSONObject("live")).toString();
            case "get_vod_categories": return categories(data.optJSONObject("movies")).toString();
            case "get_series_categories": return categories(data.optJSONObject("series")).toString();
            case "get_live_streams": return liveStreams(cat).toString();
            case "get_vod_streams": return movies(cat).toString();
            case "get_series": return seriesList(cat).toString();
            case "get_series_info": return seriesInfo(q.getOrDefault("series_id", "")).toString();
            case "get_short_epg": return shortEpg(q.getOrDefault("stream_id", ""), q.getOrDefault("limit", "4")).toString();
            default: return "[]";
        }
    }

    private JSONObject login(JSONObject u) throws Exception {
        if (u == null) return new JSONObject().put("user_info", new JSONObject().put("auth", 0));
        long now = System.currentTimeMillis() / 1000L;
        JSONObject info = new JSONObject().put("auth", 1).put("username", u.optString("username"))
                .put("password", u.optString("password")).put("message", "")
                .put("status", u.optString("status", "Active"))
                .put("exp_date", String.valueOf(startedAt + u.optLong("expDays") * 86400L))
                .put("is_trial", u.optBoolean("trial") ? "1" : "0")
                .put("active_cons", String.valueOf(u.optInt("activeCons")))
                .put("created_at", String.valueOf(startedAt - 200L * 86400L))
                .put("max_connections", String.valueOf(u.optInt("maxConnections", 1)))
                .put("allowed_output_formats", new JSONArray().put("m3u8").put("ts"));
        JSONObject server = new JSONObject().put("url", "127.0.0.1").put("port", String.valueOf(port()))
                .put("server_protocol", "http").put("timezone", "UTC")
                .put("timestamp_now", now).put("time_now", TIME.format(Instant.ofEpochSecond(now)));
        return new JSONObject().put("user_info", info).put("server_info", server);
    }

    private static JSONArray categories(JSONObject section) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray cats = section.optJSONArray("categories");
        for (int i = 0; cats != null && i < cats.length(); i++) {
            JSONObject c = cats.getJSONObject(i);
            out.put(new JSONObject().put("category_id", c.optString("id"))
                    .put("category_name", c.optString("name")).put("parent_id", 0));
        }
        return out;
    }

    /** The entries of one section's array that match the category filter ("" = all). */
    private static List<JSONObject> entries(JSONObject section, String key, String cat) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = section.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && (cat.isEmpty() || cat.equals(o.optString("cat")))) out.add(o);
        }
        return out;
    }

    private String icon(String name) { return name.isEmpty() ? "" : baseUrl() + "/img/" + name + ".png"; }

    private String daysAgo(JSONObject o, String key, int fallback) {
        return String.valueOf(startedAt - o.optLong(key, fallback) * 86400L);
    }

    private JSONArray liveStreams(String cat) throws Exception {
        JSONArray out = new JSONArray();
        List<JSONObject> all = entries(data.optJSONObject("live"), "streams", "");
        for (int i = 0; i < all.size(); i++) {
            JSONObject s = all.get(i);
            if (!cat.isEmpty() && !cat.equals(s.optString("cat"))) continue;
            out.put(new JSONObject().put("num", i + 1).put("name", s.optString("name")).put("stream_type", "live")
                    .put("stream_id", Long.parseLong(s.optString("id"))).put("stream_icon", icon(s.optString("icon")))
                    .put("epg_channel_id", s.optString("epgId")).put("added", daysAgo(s, "addedDaysAgo", 90))
                    .put("category_id", s.optString("cat")).put("tv_archive", 0));
        }
        return out;
    }

    private JSONArray movies(String cat) throws Exception {
        JSONArray out = new JSONArray();
        List<JSONObject> all = entries(data.optJSONObject("movies"), "streams", "");
        for (int i = 0; i < all.size(); i++) {
            JSONObject m = all.get(i);
            if (!cat.isEmpty() && !cat.equals(m.optString("cat"))) continue;
            out.put(new JSONObject().put("num", i + 1).put("name", m.optString("name")).put("stream_type", "movie")
                    .put("stream_id", Long.parseLong(m.optString("id"))).put("stream_icon", icon(m.optString("icon")))
                    .put("added", daysAgo(m, "addedDaysAgo", 60)).put("category_id", m.optString("cat"))
                    .put("container_extension", m.optString("ext", "mp4")).put("rating", "7"));
        }
        return out;
    }

    private JSONArray seriesList(String cat) throws Exception {
        JSONArray out = new JSONArray();
        List<JSONObject> all = entries(data.optJSONObject("series"), "list", "");
        for (int i = 0; i < all.size(); i++) {
            JSONObject s = all.get(i);
            if (!cat.isEmpty() && !cat.equals(s.optString("cat"))) continue;
            out.put(new JSONObject().put("num", i + 1).put("name", s.optString("name"))
                    .put("series_id", Long.parseLong(s.optString("id"))).put("cover", icon(s.optString("icon")))
                    .put("plot", s.optString("plot")).put("category_id", s.optString("cat"))
                    .put("last_modified", daysAgo(s, "modifiedDaysAgo", 30)).put("rating", "8"));
        }
        return out;
    }

    private JSONObject seriesInfo(String id) throws Exception {
        for (JSONObject s : entries(data.optJSONObject("series"), "list", "")) {
            if (!s.optString("id").equals(id)) continue;
            JSONObject episodes = new JSONObject();
            JSONObject seasons = s.optJSONObject("seasons");
            for (Iterator<String> it = seasons == null ? new ArrayList<String>().iterator() : seasons.keys(); it.hasNext(); ) {
                String season = it.next();
                JSONArray list = seasons.optJSONArray(season), eps = new JSONArray();
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject e = list.getJSONObject(i);
                    eps.put(new JSONObject().put("id", e.optString("id")).put("episode_num", i + 1)
                            .put("title", e.optString("title")).put("season", Integer.parseInt(season))
                            .put("container_extension", e.optString("ext", s.optString("ext", "mp4")))
                            .put("info", new JSONObject().put("duration_secs", e.optInt("secs"))
                                    .put("movie_image", icon(s.optString("icon") + "-s" + season + "e" + (i + 1)))));
                }
                episodes.put(season, eps);
            }
            JSONObject info = new JSONObject().put("name", s.optString("name")).put("plot", s.optString("plot"))
                    .put("cover", icon(s.optString("icon"))).put("category_id", s.optString("cat"));
            return new JSONObject().put("info", info).put("episodes", episodes);
        }
        return new JSONObject();
    }

    /**
     * The channel's epg titles repeat in fixed slots of slotMin minutes counted from the epoch, so
     * one programme airs now; the listing starts one slot before it (when limit > 1).
     */
    private JSONObject shortEpg(String streamId, String limitText) throws Exception {
        JSONArray listings = new JSONArray();
        int limit = Math.max(1, parseInt(limitText, 4));
        for (JSONObject ch : entries(data.optJSONObject("live"), "streams", "")) {
            JSONArray titles = ch.optJSONArray("epg");
            if (!ch.optString("id").equals(streamId) || titles == null || titles.length() == 0) continue;
            long slot = Math.max(1, ch.optInt("slotMin", 30)) * 60L;
            long first = System.currentTimeMillis() / 1000L / slot - (limit > 1 ? 1 : 0);
            for (long n = first; n < first + limit; n++) {
                String title = titles.optString(Math.floorMod(n, titles.length()));
                long start = n * slot, stop = start + slot;
                listings.put(new JSONObject().put("id", streamId + "-" + n).put("epg_id", ch.optString("epgId"))
                        .put("channel_id", ch.optString("epgId")).put("lang", "pt")
                        .put("title", b64(title)).put("description", b64(title + " no " + ch.optString("name")))
                        .put("start", TIME.format(Instant.ofEpochSecond(start)))
                        .put("end", TIME.format(Instant.ofEpochSecond(stop)))
                        .put("start_timestamp", String.valueOf(start)).put("stop_timestamp", String.valueOf(stop)));
            }
        }
        return new JSONObject().put("epg_listings", listings);
    }

    // ---- streams, images, panel ----

    /** parts: kind, user, password, id.ext; 200 with a few bytes for a known id, 404 else. */
    private void stream(HttpExchange ex, String[] parts) throws Exception {
        Map<String, String> cred = new HashMap<>();
        cred.put("username", parts[1]);
        cred.put("password", parts[2]);
        String id = parts[3].substring(0, parts[3].lastIndexOf('.'));
        boolean known = false;
        if (account(cred) != null) {
            if (parts[0].equals("live")) {
                for (JSONObject s : entries(data.optJSONObject("live"), "streams", "")) known |= s.optString("id").equals(id);
            } else if (parts[0].equals("movie")) {
                for (JSONObject m : entries(data.optJSONObject("movies"), "streams", "")) known |= m.optString("id").equals(id);
            } else {
                for (JSONObject s : entries(data.optJSONObject("series"), "list", "")) {
                    JSONObject seasons = s.optJSONObject("seasons");
                    for (Iterator<String> it = seasons == null ? new ArrayList<String>().iterator() : seasons.keys(); it.hasNext(); ) {
                        JSONArray eps = seasons.optJSONArray(it.next());
                        for (int i = 0; eps != null && i < eps.length(); i++) known |= eps.getJSONObject(i).optString("id").equals(id);
                    }
                }
            }
        }
        if (!known) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Two MPEG-TS sized packets, each starting with the sync byte, the rest filled from the id.
        byte[] bytes = new byte[376];
        // Every known id gets these same 376 bytes whatever its extension, not the media a real
        // stream server sends.
        for (int i = 0; i < bytes.length; i++) bytes[i] = i % 188 == 0 ? 0x47 : (byte) id.charAt(i % id.length());
        send(ex, 200, parts[0].equals("live") ? "video/mp2t" : "video/mp4", bytes);
    }

    /** The panel's answer for a user: server ("" = none), blocked, notice; defaults for unknown users. */
    private JSONObject panelReply(String username) throws Exception {
        JSONObject u = user(username);
        JSONObject p = u == null ? null : u.optJSONObject("panel");
        if (p == null) p = new JSONObject();
        return new JSONObject().put("server", p.optString("server", "")).put("blocked", p.optBoolean("blocked", false))
                .put("notice", p.optString("notice", ""));
    }

    /** A 16x16 PNG of one colour taken from the name's hash. */
    static byte[] png(String name) throws IOException {
        int rgb = name.hashCode() | 0x404040, size = 16;
        byte[] raw = new byte[size * (1 + size * 3)];
        for (int y = 0, p = 0; y < size; y++) {
            raw[p++] = 0;
            for (int x = 0; x < size; x++) {
                raw[p++] = (byte) (rgb >> 16);
                raw[p++] = (byte) (rgb >> 8);
                raw[p++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buf = new byte[4096];
        int len = deflater.deflate(buf);
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", java.util.Arrays.copyOf(buf, len));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(body);
        out.write(ByteBuffer.allocate(4).putInt(body.length).array());
        out.write(typeBytes);
        out.write(body);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---- helpers ----

    private static String b64(String s) { return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)); }

    private static int parseInt(String s, int fallback) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return fallback; }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void json(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
