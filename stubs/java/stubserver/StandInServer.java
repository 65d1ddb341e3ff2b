// Stand-in for the config server and the video API: a small local HTTP server that answers the
// app's requests from the data in stubserver/data.json.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers by path only (the app's hosts are pointed here with path and query kept): the signed
 * config request, the promote list, the digest handshake and access tokens of POST /oauth/token,
 * video info and lists (token needed), player metadata, the embed page, and the media and images
 * it hands out. Every URL it hands out is built from the request's Host header.
 */
public class StandInServer {
    private static final String DATA = "/stubserver/data.json";
    private static final String TOKEN_URI = "/oauth/token";
    private static final String DEFAULT_FIELDS = "id,title,channel,owner";
    private static final List<String> CONFIG_FIELDS = Arrays.asList("admob", "facebook", "ad_active",
            "random_start", "random_finish", "random_selected", "username", "client_version", "dmkey");
    private static final Pattern DIGEST_PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");
    private static final Pattern MEDIA = Pattern.compile("/media/(\\w+)_(\\d+)\\.(mp4|m3u8)");
    private static final Pattern IMAGE = Pattern.compile("/img/(thumb|avatar|filmstrip|icon)-([\\w-]+)\\.png");

    private final HttpServer server;
    private final ExecutorService executor;
    private final JSONObject data;
    private final JSONObject settings;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, JSONObject> videos = new LinkedHashMap<>();
    // Issued challenges, nonce -> opaque; a nonce is used up by the token it gets.
    private final Map<String, String> nonces = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private StandInServer(int port) throws IOException, JSONException {
        data = new JSONObject(readData());
        settings = data.getJSONObject("settings");
        JSONArray userList = data.getJSONArray("users");
        for (int i = 0; i < userList.length(); i++) {
            users.put(userList.getJSONObject(i).getString("id"), userList.getJSONObject(i));
        }
        JSONArray videoList = data.getJSONArray("videos");
        for (int i = 0; i < videoList.length(); i++) {
            videos.put(videoList.getJSONObject(i).getString("id"), videoList.getJSONObject(i));
        }

        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        });
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /**
     * Starts the server on 127.0.0.1 at port (0 = any free port).
     */
    public static StandInServer start(int port) {
        try {
            return new StandInServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("bad " + DATA, e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        StandInServer standInServer = start(port);
        System.out.println(standInServer.url());
    }

    private static String readData() throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream(DATA)) {
            if (in == null) throw new IOException(DATA + " is not on the classpath");
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = decodeForm(exchange.getRequestURI().getRawQuery());
            String method = TOKEN_URI.equals(path) ? "POST" : "GET";
            if (!method.equals(exchange.getRequestMethod())) {
                sendJson(exchange, 405, error(405, "method not allowed", "method_not_allowed"));
            } else if (path.endsWith("/api.php")) {
                config(exchange, query);
            } else if (path.equals("/promote.php")) {
                promote(exchange);
            } else if (path.equals(TOKEN_URI)) {
                token(exchange);
            } else if (path.startsWith("/video/") || path.equals("/videos") || (path.startsWith("/user/") && path.endsWith("/videos"))) {
                if (!authorized(exchange)) {
                    sendJson(exchange, 401, error(401, "invalid or missing access token", "invalid_token"));
                } else {
                    api(exchange, path, query);
                }
            } else if (path.startsWith("/player/metadata/video/")) {
                metadata(exchange, path.substring("/player/metadata/video/".length()));
            } else if (path.startsWith("/embed/video/")) {
                embed(exchange, path.substring("/embed/video/".length()));
            } else if (path.startsWith("/media/")) {
                media(exchange, path);
            } else if (path.startsWith("/img/")) {
                image(exchange, path);
            } else {
                sendJson(exchange, 404, error(404, "no such path", "not_found"));
            }
        } catch (JSONException | GeneralSecurityException | RuntimeException e) {
            e.printStackTrace();
            if (exchange.getResponseCode() == -1) send(exchange, 500, null, null);
        } finally {
            exchange.close();
        }
    }

    // --- config server ---

    private void config(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException, GeneralSecurityException {
        if (!validSignature(query.get("signature"), query.get("time"))) {
            send(exchange, 403, null, null);
            return;
        }
        JSONObject config = new JSONObject();
        for (String name : CONFIG_FIELDS) {
            config.put(name, settings.get(name));
        }
        sendJson(exchange, 200, config);
    }

    // The signature is hex HMAC-SHA256 of the time under keysakti, and the time must be recent.
    private boolean validSignature(String signature, String time) throws JSONException, GeneralSecurityException {
        if (signature == null || time == null) return false;
        long seconds;
        try {
            seconds = Long.parseLong(time);
        } catch (NumberFormatException e) {
            return false;
        }
        if (Math.abs(System.currentTimeMillis() / 1000 - seconds) > settings.getLong("time_window")) return false;

        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(settings.getString("keysakti").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String expected = hex(mac.doFinal(time.getBytes(StandardCharsets.UTF_8)));
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8));
    }

    private void promote(HttpExchange exchange) throws IOException, JSONException {
        JSONArray promote = data.getJSONArray("promote");
        JSONArray list = new JSONArray();
        for (int i = 0; i < promote.length(); i++) {
            JSONObject app = new JSONObject(promote.getJSONObject(i).toString());
            app.put("icon", base(exchange) + "/img/" + app.getString("icon") + ".png");
            list.put(app);
        }
        send(exchange, 200, "application/json; charset=utf-8", list.toString().getBytes(StandardCharsets.UTF_8));
    }

    // --- digest handshake and access token ---

    private void token(HttpExchange exchange) throws IOException, JSONException, GeneralSecurityException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Map<String, String> form = decodeForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));

        // No digest answer yet: a fresh challenge, its parameters after ", " as servers send
        // them, with a base64 nonce (its padding '=' kept).
        if (authorization == null || !authorization.trim().startsWith("Digest ")) {
            byte[] nonceBytes = new byte[16];
            random.nextBytes(nonceBytes);
            String nonce = Base64.getEncoder().encodeToString(nonceBytes);
            String opaque = randomHex(16);
            nonces.put(nonce, opaque);
            exchange.getResponseHeaders().set("WWW-Authenticate",
                    "Digest realm=\"" + settings.getString("realm") + "\", qop=\"auth\", nonce=\"" + nonce + "\", opaque=\"" + opaque + "\"");
            sendJson(exchange, 401, oauthError("invalid_client", "digest authentication required"));
            return;
        }

        Map<String, String> digest = new LinkedHashMap<>();
        Matcher matcher = DIGEST_PARAM.matcher(authorization.trim().substring("Digest ".length()));
        while (matcher.find()) {
            digest.put(matcher.group(1), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
        }
        if (!validDigest(digest)) {
            sendJson(exchange, 401, oauthError("invalid_client", "digest authentication failed"));
        } else if (!"client_credentials".equals(form.get("grant_type"))) {
            sendJson(exchange, 401, oauthError("unsupported_grant_type", "grant_type must be client_credentials"));
        } else {
            nonces.remove(digest.get("nonce"));
            String token = randomHex(16);
            tokens.add(token);
            JSONObject json = new JSONObject();
            json.put("access_token", token);
            json.put("token_type", "Bearer");
            // The reply gives a lifetime of 36000 seconds, yet in this stub a token is never
            // removed from tokens, so it stays valid until the server stops, unlike an OAuth 2.0
            // server, which rejects a token once that lifetime has passed.
            json.put("expires_in", 36000);
            json.put("scope", "");
            sendJson(exchange, 200, json);
        }
    }

    // RFC 2617 with qop=auth, against the served username and dmkey and a nonce issued here.
    private boolean validDigest(Map<String, String> digest) throws JSONException, GeneralSecurityException {
        String nonce = digest.get("nonce");
        String opaque = nonce == null ? null : nonces.get(nonce);
        String username = settings.getString("username");
        String realm = settings.getString("realm");
        String nc = digest.get("nc");
        String cnonce = digest.get("cnonce");
        String response = digest.get("response");
        if (opaque == null || !opaque.equals(digest.get("opaque"))) return false;
        if (!username.equals(digest.get("username")) || !realm.equals(digest.get("realm"))) return false;
        if (!TOKEN_URI.equals(digest.get("uri")) || !"auth".equals(digest.get("qop"))) return false;
        if (nc == null || cnonce == null || cnonce.isEmpty() || response == null) return false;

        String ha1 = md5Hex(username + ":" + realm + ":" + settings.getString("dmkey"));
        String ha2 = md5Hex("POST:" + TOKEN_URI);
        String expected = md5Hex(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2);
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), response.getBytes(StandardCharsets.UTF_8));
    }

    private boolean authorized(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.startsWith("OAuth2 ") && tokens.contains(authorization.substring(7).trim());
    }

    // --- video API: /video/<id>, /video/<id>/related, /videos, /user/<id>/videos ---

    private void api(HttpExchange exchange, String path, Map<String, String> query) throws IOException, JSONException {
        List<String> fields = new ArrayList<>();
        for (String field : query.getOrDefault("fields", DEFAULT_FIELDS).split(",")) {
            if (!field.trim().isEmpty()) fields.add(field.trim());
        }
        for (String field : fields) {
            if (!knownField(field)) {
                sendJson(exchange, 400, error(400, "unknown field " + field, "invalid_parameter"));
                return;
            }
        }

        String[] parts = path.split("/");
        List<JSONObject> found = new ArrayList<>();
        if (path.equals("/videos")) {
            String channel = query.get("channel");
            if (channel != null && !contains(data.getJSONArray("channels"), channel)) {
                sendJson(exchange, 400, error(400, "unknown channel " + channel, "invalid_parameter"));
                return;
            }
            for (JSONObject video : videos.values()) {
                if (channel == null || channel.equals(video.getString("channel"))) found.add(video);
            }
        } else if (parts[1].equals("user")) {
            // /user/<id>/videos
            if (parts.length != 4 || !users.containsKey(parts[2])) {
                sendJson(exchange, 404, error(404, "user not found", "not_found"));
                return;
            }
            for (JSONObject video : videos.values()) {
                if (parts[2].equals(video.getString("owner"))) found.add(video);
            }
        } else {
            // /video/<id> or /video/<id>/related
            JSONObject video = parts.length > 2 ? videos.get(parts[2]) : null;
            if (video == null || parts.length > 4 || (parts.length == 4 && !parts[3].equals("related"))) {
                sendJson(exchange, 404, error(404, "video not found", "not_found"));
                return;
            }
            if (parts.length == 3) {
                sendJson(exchange, 200, pick(exchange, video, fields));
                return;
            }
            // Related: the other videos of its channel.
            for (JSONObject other : videos.values()) {
                if (other != video && other.getString("channel").equals(video.getString("channel")) && found.size() < 10) {
                    found.add(other);
                }
            }
        }

        int page, limit;
        try {
            page = Integer.parseInt(query.getOrDefault("page", "1"));
            limit = Integer.parseInt(query.getOrDefault("limit", "10"));
        } catch (NumberFormatException e) {
            page = 0;
            limit = 0;
        }
        if (page < 1 || limit < 1 || limit > 100) {
            sendJson(exchange, 400, error(400, "bad page or limit", "invalid_parameter"));
            return;
        }
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * limit; i < found.size() && i < page * limit; i++) {
            list.put(pick(exchange, found.get(i), fields));
        }
        JSONObject json = new JSONObject();
        json.put("page", page);
        json.put("limit", limit);
        json.put("has_more", found.size() > page * limit);
        json.put("list", list);
        sendJson(exchange, 200, json);
    }

    private static boolean knownField(String field) {
        return Arrays.asList("id", "title", "channel", "owner", "duration", "created_time", "views_total", "width", "height",
                "owner.screenname", "owner.avatar_240_url", "thumbnail_240_url", "thumbnail_360_url", "thumbnail_480_url").contains(field);
    }

    // The asked fields of a video, dotted names as flat keys.
    private JSONObject pick(HttpExchange exchange, JSONObject video, List<String> fields) throws JSONException {
        String id = video.getString("id");
        String owner = video.getString("owner");
        JSONObject json = new JSONObject();
        for (String field : fields) {
            if (field.equals("owner.screenname")) {
                json.put(field, users.get(owner).getString("screenname"));
            } else if (field.equals("owner.avatar_240_url")) {
                json.put(field, base(exchange) + "/img/avatar-" + owner + ".png");
            } else if (field.startsWith("thumbnail_")) {
                // thumbnail_240_url -> /img/thumb-<id>-240.png
                json.put(field, base(exchange) + "/img/thumb-" + id + "-" + field.substring(10, 13) + ".png");
            } else {
                json.put(field, video.get(field));
            }
        }
        return json;
    }

    // --- streams: player metadata, embed page, media ---

    private JSONObject streams(JSONObject video) throws JSONException {
        return video.has("streams") ? video.getJSONObject("streams") : data.getJSONObject("default_streams");
    }

    // {"240":[{"type":"video/mp4","url":...}],...} of one source, or null when it has none.
    private JSONObject qualities(HttpExchange exchange, JSONObject video, String source) throws JSONException {
        JSONObject streams = streams(video).optJSONObject(source);
        if (streams == null) return null;
        JSONObject qualities = new JSONObject();
        Iterator<String> keys = streams.keys();
        while (keys.hasNext()) {
            String quality = keys.next();
            JSONArray types = streams.getJSONArray(quality);
            JSONArray list = new JSONArray();
            for (int i = 0; i < types.length(); i++) {
                boolean mp4 = types.getString(i).equals("mp4");
                JSONObject stream = new JSONObject();
                stream.put("type", mp4 ? "video/mp4" : "application/x-mpegURL");
                stream.put("url", base(exchange) + "/media/" + video.getString("id") + "_" + quality + (mp4 ? ".mp4" : ".m3u8"));
                list.put(stream);
            }
            qualities.put(quality, list);
        }
        return qualities;
    }

    private void metadata(HttpExchange exchange, String id) throws IOException, JSONException {
        JSONObject video = videos.get(id);
        JSONObject qualities = video == null ? null : qualities(exchange, video, "metadata");
        if (qualities == null) {
            sendJson(exchange, 404, error(404, video == null ? "video not found" : "no stream for this video", "not_found"));
            return;
        }
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("title", video.getString("title"));
        json.put("qualities", qualities);
        json.put("filmstrip_url", base(exchange) + "/img/filmstrip-" + id + ".png");
        sendJson(exchange, 200, json);
    }

    // The player page. Its config is one line ending in "}}};" with metadata last, so that
    // ViewVideo's non-greedy "var config = (.*?)}};" plus the re-added "}}" gives the whole object.
    private void embed(HttpExchange exchange, String id) throws IOException, JSONException {
        JSONObject video = videos.get(id);
        JSONObject qualities = video == null ? null : qualities(exchange, video, "embed");
        String script = "";
        if (qualities != null) {
            JSONObject metadata = new JSONObject();
            metadata.put("id", id);
            metadata.put("title", video.getString("title"));
            metadata.put("qualities", qualities);
            JSONObject config = new JSONObject();
            config.put("context", new JSONObject().put("embedder", "stand-in"));
            config.put("metadata", metadata);
            script = "<script>var config = " + config + ";</script>\n";
        }
        String message = video == null ? "Video not found." : qualities == null ? "This video cannot be played here." : "";
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Player</title></head>\n"
                + "<body><div id=\"player\">" + message + "</div>\n" + script + "</body></html>\n";
        send(exchange, video == null ? 404 : 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // /media/<id>_<quality>.mp4: deterministic bytes of the size the data gives that quality;
    // /media/<id>_<quality>.m3u8: a one-entry playlist.
    private void media(HttpExchange exchange, String path) throws IOException, JSONException {
        Matcher matcher = MEDIA.matcher(path);
        JSONObject video = matcher.matches() ? videos.get(matcher.group(1)) : null;
        String quality = video == null ? null : matcher.group(2);
        String type = video == null ? null : matcher.group(3).equals("mp4") ? "mp4" : "hls";
        boolean served = false;
        if (video != null) {
            Iterator<String> sources = streams(video).keys();
            while (sources.hasNext()) {
                JSONArray types = streams(video).getJSONObject(sources.next()).optJSONArray(quality);
                if (types != null && contains(types, type)) served = true;
            }
        }
        if (!served) {
            sendJson(exchange, 404, error(404, "no such media", "not_found"));
            return;
        }

        String id = video.getString("id");
        if (type.equals("hls")) {
            String playlist = "#EXTM3U\n#EXT-X-TARGETDURATION:" + video.getLong("duration") + "\n#EXTINF:" + video.getLong("duration") + ",\n"
                    + base(exchange) + "/media/" + id + "_" + quality + ".mp4\n#EXT-X-ENDLIST\n";
            send(exchange, 200, "application/x-mpegURL", playlist.getBytes(StandardCharsets.UTF_8));
            return;
        }
        // The mp4 body is one text line repeated up to the size set in media_sizes, not encoded
        // video as a real media host sends, so a player can download it but has nothing to decode.
        long size = data.getJSONObject("media_sizes").getLong(quality);
        byte[] pattern = ("stand-in media " + id + " " + quality + "p\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "video/mp4");
        exchange.sendResponseHeaders(200, size);
        byte[] buffer = new byte[8192];
        try (OutputStream out = exchange.getResponseBody()) {
            for (long written = 0; written < size; ) {
                int count = (int) Math.min(buffer.length, size - written);
                for (int i = 0; i < count; i++) {
                    buffer[i] = pattern[(int) ((written + i) % pattern.length)];
                }
                out.write(buffer, 0, count);
                written += count;
            }
        }
    }

    // /img/<kind>-<name>.png: a small image of one colour made from its name.
    private void image(HttpExchange exchange, String path) throws IOException, JSONException {
        Matcher matcher = IMAGE.matcher(path);
        if (!matcher.matches()) {
            sendJson(exchange, 404, error(404, "no such image", "not_found"));
            return;
        }
        byte[] png = images.get(path);
        if (png == null) {
            String kind = matcher.group(1);
            int width = kind.equals("thumb") ? 160 : kind.equals("filmstrip") ? 480 : 64;
            int height = kind.equals("thumb") ? 90 : kind.equals("filmstrip") ? 54 : 64;
            int[] pixels = new int[width * height];
            // Every image in this stub is one flat colour taken from the path's hash, with a fixed
            // size per kind, rather than a real thumbnail, avatar, filmstrip or icon.
            Arrays.fill(pixels, (path.hashCode() & 0xffffff) | 0x303030);
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            image.setRGB(0, 0, width, height, pixels, 0, width);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            png = out.toByteArray();
            images.put(path, png);
        }
        send(exchange, 200, "image/png", png);
    }

    // --- helpers ---

    // "http://" + the request's Host, so handed-out URLs point at this server.
    private String base(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return host == null || host.isEmpty() ? url() : "http://" + host;
    }

    private static Map<String, String> decodeForm(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static boolean contains(JSONArray array, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.getString(i))) return true;
        }
        return false;
    }

    private static JSONObject error(int code, String message, String type) throws JSONException {
        JSONObject error = new JSONObject();
        error.put("code", code);
        error.put("message", message);
        error.put("type", type);
        return new JSONObject().put("error", error);
    }

    private static JSONObject oauthError(String error, String description) throws JSONException {
        return new JSONObject().put("error", error).put("error_description", description);
    }

    private static void sendJson(HttpExchange exchange, int code, JSONObject json) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    // A null or empty body sends no body at all.
    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        if (body == null || body.length == 0) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String md5Hex(String text) throws GeneralSecurityException {
        return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return hex(data);
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
