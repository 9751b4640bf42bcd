/*
 * Runs an HTTP server on the loopback address whose single context passes every request to handle.
 * handle reads the body, then, holding the server's monitor, records the request, builds the reply
 * in answer and stores its status before notifyAll wakes any waiting await call. answer checks the
 * Hawk header, payload hash, MAC and clock skew, then any failure set by failNext for the path,
 * and only then routes by method and path; a RuntimeException along the way becomes a 400. All
 * recorded state sits in collections guarded by that same monitor, and the list getters hand out
 * copies. userIdFor creates a referral id the first time it sees a device id and reuses it after.
 */
package co.garlador.garlador.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Garlador sharing API server, which is not available here. It is not the real
 * server: a small in-memory server (the JDK's com.sun.net.httpserver) on 127.0.0.1 with an
 * ephemeral port, for the tests and the example. It serves exactly the calls the SDK's API client
 * makes:
 * <ul>
 * <li>POST /events[?includeNotifications=false]: keeps the events; answers the user's referral
 * id and, unless told not to, the notifications waiting for the user;</li>
 * <li>GET /apps/{app}/share-behaviors/android: the share behaviors set with
 * {@link #setShareBehaviors}, with Cache-Control max-age;</li>
 * <li>POST /shares: keeps the share, answers its full code (user id + share id);</li>
 * <li>GET /shares?ids=a,b: the current state of the known shares among the given codes;</li>
 * <li>POST /gifs?shareId=&amp;mediaId=: keeps the media;</li>
 * <li>POST /issues: keeps the debug payload.</li>
 * </ul>
 * Every request must carry a Hawk Authorization header made with the API key given to
 * {@link #start(String)} ("app:keyId:key"); the MAC is computed as the SDK's HawkSigner does
 * (port always 443, the ext being the device id). A bad id, MAC or payload hash gets 401; a
 * timestamp more than 60 s off gets 401 with {@code WWW-Authenticate: Hawk ts="<server seconds>"}.
 * A user is the device id sent in ext; each gets an 8-character referral id. A session-started
 * event whose URL carries {@code _m=<code>} opens the share of that code: its state becomes
 * "opened", the sharer's next events answer carries a "sent-share-opened" notification and the
 * opener's a "received-share-opened" one.
 */
public final class SharingApiServer {
    private static final String JSON_TYPE = "application/vnd.garlador.v2+json";
    private static final long ALLOWED_SKEW_SECONDS = 60;
    private static final String ID_ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final Pattern HAWK_FIELD = Pattern.compile("([a-z]+)=\"([^\"]*)\"");

    /** One request as the server received it, with the status it answered. */
    public static final class ReceivedRequest {
        public final String method;
        public final String path;
        public final String query;
        public final String contentType;
        public final String authorization;
        public final byte[] body;
        public int status;

        ReceivedRequest(String method, String path, String query, String contentType,
                        String authorization, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.contentType = contentType;
            this.authorization = authorization;
            this.body = body;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return method + " " + path + (query != null ? "?" + query : "") + " -> " + status;
        }
    }

    /** A media file uploaded for a share. */
    public static final class Media {
        public final String code;
        public final String mediaId;
        public final String contentType;
        public final byte[] bytes;

        Media(String code, String mediaId, String contentType, byte[] bytes) {
            this.code = code;
            this.mediaId = mediaId;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private final HttpServer server;
    private final String app;
    private final String keyId;
    private final String key;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();

    private final List<ReceivedRequest> requests = new ArrayList<>();
    private final List<JsonObject> events = new ArrayList<>();
    private final List<JsonObject> issues = new ArrayList<>();
    private final List<Media> media = new ArrayList<>();
    /** Shares by their full code. */
    private final Map<String, JsonObject> shares = new LinkedHashMap<>();
    /** Referral ids by device id. */
    private final Map<String, String> users = new HashMap<>();
    /** Notifications waiting for each referral id. */
    private final Map<String, JsonArray> notifications = new HashMap<>();
    private final Map<String, Integer> sessionsStarted = new HashMap<>();
    /** Per path: the status to answer and how many more times. */
    private final Map<String, int[]> failures = new HashMap<>();
    private final Map<String, Map<String, Integer>> behaviors = new LinkedHashMap<>();
    private Boolean simpleSharing;
    private int maxAgeSeconds = 300;

    private SharingApiServer(String apiKey) throws IOException {
        String[] parts = apiKey.split(":", -1);
        if (parts.length != 3) {
            throw new IllegalArgumentException("API key must be <app>:<keyId>:<key>");
        }
        app = parts[0];
        keyId = parts[1];
        key = parts[2];
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server that accepts requests signed with the given API key. */
    public static SharingApiServer start(String apiKey) throws IOException {
        return new SharingApiServer(apiKey);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL the SDK's API client is pointed at. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<ReceivedRequest> requests() {
        return new ArrayList<>(requests);
    }

    /** Every event received, in order. */
    public synchronized List<JsonObject> events() {
        return new ArrayList<>(events);
    }

    /** The shares as the server holds them now. */
    public synchronized List<JsonObject> shares() {
        return new ArrayList<>(shares.values());
    }

    public synchronized List<Media> media() {
        return new ArrayList<>(media);
    }

    public synchronized List<JsonObject> issues() {
        return new ArrayList<>(issues);
    }

    /** The referral id the server gave a device id, or null. */
    public synchronized String userIdOf(String deviceId) {
        return users.get(deviceId);
    }

    /**
     * Answers the next {@code count} correctly signed requests to {@code path} with
     * {@code status}, as a failing server would.
     */
    public synchronized void failNext(String path, int status, int count) {
        failures.put(path, new int[] {status, count});
    }

    /** Sets the behaviors served for a share type such as "link-image" or "media-gif". */
    public synchronized void setShareBehaviors(String type, Map<String, Integer> packageBehaviors) {
        behaviors.put(type, new LinkedHashMap<>(packageBehaviors));
    }

    public synchronized void setSimpleSharing(Boolean simpleSharing) {
        this.simpleSharing = simpleSharing;
    }

    public synchronized void setMaxAgeSeconds(int maxAgeSeconds) {
        this.maxAgeSeconds = maxAgeSeconds;
    }

    /**
     * Waits until at least {@code count} requests with this method and path were answered, and
     * returns those received so far.
     */
    public synchronized List<ReceivedRequest> await(String method, String path, int count,
                                                    long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            List<ReceivedRequest> matching = new ArrayList<>();
            for (ReceivedRequest request : requests) {
                if (request.method.equals(method) && request.path.equals(path) && request.status != 0) {
                    matching.add(request);
                }
            }
            long left = end - System.currentTimeMillis();
            if (matching.size() >= count || left <= 0) {
                return matching;
            }
            wait(left);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        byte[] body = readAll(exchange.getRequestBody());
        ReceivedRequest request = new ReceivedRequest(exchange.getRequestMethod(),
                uri.getRawPath(), uri.getRawQuery(),
                exchange.getRequestHeaders().getFirst("Content-Type"),
                exchange.getRequestHeaders().getFirst("Authorization"), body);
        int status;
        String answer;
        synchronized (this) {
            requests.add(request);
            Reply reply;
            try {
                reply = answer(exchange, request);
            } catch (RuntimeException e) {
                reply = new Reply(400, error("Unreadable body: " + e.getMessage()));
            }
            status = reply.status;
            answer = reply.body;
            request.status = status;
            notifyAll();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", JSON_TYPE);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static final class Reply {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private Reply answer(HttpExchange exchange, ReceivedRequest request) {
        Map<String, String> hawk = parseHawk(request.authorization);
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host != null && host.lastIndexOf(':') > 0) {
            host = host.substring(0, host.lastIndexOf(':'));
        }
        if (hawk == null || !keyId.equals(hawk.get("id")) || !hawk.containsKey("ts")
                || !hawk.containsKey("nonce") || !hawk.containsKey("mac") || host == null) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Hawk error=\"Missing credentials\"");
            return new Reply(401, error("Missing or unknown Hawk credentials"));
        }
        String hash = hawk.get("hash");
        if (hash != null && !hash.equals(payloadHash(request.contentType, request.body))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Hawk error=\"Bad payload hash\"");
            return new Reply(401, error("Bad payload hash"));
        }
        String resource = request.path + (request.query != null ? "?" + request.query : "");
        String expectedMac = mac(hawk.get("ts"), hawk.get("nonce"), request.method, resource,
                host, hash, hawk.get("ext"));
        if (!MessageDigest.isEqual(expectedMac.getBytes(StandardCharsets.UTF_8),
                hawk.get("mac").getBytes(StandardCharsets.UTF_8))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Hawk error=\"Bad mac\"");
            return new Reply(401, error("Bad mac"));
        }
        long now = System.currentTimeMillis() / 1000L;
        if (Math.abs(now - Long.parseLong(hawk.get("ts"))) > ALLOWED_SKEW_SECONDS) {
            exchange.getResponseHeaders().set("WWW-Authenticate",
                    "Hawk ts=\"" + now + "\", error=\"Stale timestamp\"");
            return new Reply(401, error("Stale timestamp"));
        }

        int[] failure = failures.get(request.path);
        if (failure != null) {
            if (--failure[1] <= 0) {
                failures.remove(request.path);
            }
            return new Reply(failure[0], error("Failing as asked"));
        }

        String device = hawk.get("ext") != null ? hawk.get("ext") : "";
        Map<String, String> query = parseQuery(request.query);
        String method = request.method;
        String path = request.path;
        if (method.equals("POST") && path.equals("/events")) {
            return postEvents(device, request, !"false".equals(query.get("includeNotifications")));
        } else if (method.equals("GET") && path.equals("/apps/" + app + "/share-behaviors/android")) {
            exchange.getResponseHeaders().set("Cache-Control", "max-age=" + maxAgeSeconds);
            return getShareBehaviors();
        } else if (method.equals("POST") && path.equals("/shares")) {
            return postShare(device, request);
        } else if (method.equals("GET") && path.equals("/shares")) {
            return getShares(query.get("ids"));
        } else if (method.equals("POST") && path.equals("/gifs")) {
            return postMedia(device, request, query);
        } else if (method.equals("POST") && path.equals("/issues")) {
            JsonObject issue = parseObject(request);
            issues.add(issue);
            JsonObject data = new JsonObject();
            data.addProperty("id", String.valueOf(issues.size()));
            return ok(data);
        }
        return new Reply(404, error("No such resource: " + method + " " + path));
    }

    private Reply postEvents(String device, ReceivedRequest request, boolean includeNotifications) {
        JsonArray data = parseObject(request).getAsJsonArray("data");
        String userId = userIdFor(device);
        for (JsonElement element : data) {
            JsonObject event = element.getAsJsonObject();
            events.add(event);
            if ("session-started".equals(stringOf(event, "name"))) {
                Integer started = sessionsStarted.get(device);
                sessionsStarted.put(device, started == null ? 1 : started + 1);
                JsonObject eventData = event.getAsJsonObject("data");
                String url = eventData != null ? stringOf(eventData, "url") : null;
                String code = url != null ? parseQuery(URI.create(url).getRawQuery()).get("_m") : null;
                if (code != null && code.length() >= 8) {
                    openShare(code, userId, started == null);
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("referralCode", userId);
        if (includeNotifications) {
            JsonArray waiting = notifications.remove(userId);
            answer.add("notifications", waiting != null ? waiting : new JsonArray());
        }
        return new Reply(200, answer.toString());
    }

    /** The share of this code is opened by the user; both sides get a notification. */
    private void openShare(String code, String openerId, boolean isFirstSession) {
        String sharerId = code.substring(0, 8);
        if (!users.containsValue(sharerId)) {
            return;
        }
        JsonObject share = shares.get(code);
        String now = isoNow();
        if (share != null) {
            share.addProperty("state", "opened");
            share.addProperty("updatedAt", now);
        }
        notify(sharerId, "sent-share-opened", openerId, isFirstSession, share, now);
        notify(openerId, "received-share-opened", sharerId, isFirstSession, share, now);
    }

    private void notify(String userId, String type, String otherUserId, boolean isFirstSession,
                        JsonObject share, String date) {
        JsonObject notification = new JsonObject();
        notification.addProperty("type", type);
        notification.addProperty("userId", otherUserId);
        notification.addProperty("isFirstSession", isFirstSession);
        notification.addProperty("createdAt", date);
        if (share != null) {
            notification.add("share", share.deepCopy());
        }
        JsonArray waiting = notifications.get(userId);
        if (waiting == null) {
            waiting = new JsonArray();
            notifications.put(userId, waiting);
        }
        waiting.add(notification);
    }

    private Reply getShareBehaviors() {
        JsonArray data = new JsonArray();
        for (Map.Entry<String, Map<String, Integer>> entry : behaviors.entrySet()) {
            JsonObject behavior = new JsonObject();
            behavior.addProperty("type", entry.getKey());
            behavior.add("behaviors", gson.toJsonTree(entry.getValue()));
            data.add(behavior);
        }
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        if (simpleSharing != null) {
            answer.addProperty("simpleSharing", simpleSharing);
        }
        return new Reply(200, answer.toString());
    }

    /**
     * A share sent with its full code under "id" keeps it; one sent with only "shareId" gets the
     * sending user's referral id in front.
     */
    private Reply postShare(String device, ReceivedRequest request) {
        JsonObject share = parseObject(request).getAsJsonObject("data");
        String code = stringOf(share, "id");
        if (code == null) {
            String shareId = stringOf(share, "shareId");
            if (shareId == null) {
                return new Reply(400, error("A share needs an id or a shareId"));
            }
            code = userIdFor(device) + shareId;
            share.remove("shareId");
            share.addProperty("id", code);
        }
        if (code.length() < 8) {
            return new Reply(400, error("Share id too short: " + code));
        }
        JsonObject known = shares.get(code);
        if (known != null && known.has("state")) {
            // A share sent again keeps what the server has seen of it.
            share.add("state", known.get("state"));
            share.add("updatedAt", known.get("updatedAt"));
        }
        shares.put(code, share);
        JsonObject data = new JsonObject();
        data.addProperty("id", code);
        return ok(data);
    }

    private Reply getShares(String ids) {
        JsonArray data = new JsonArray();
        if (ids != null) {
            for (String code : ids.split(",")) {
                JsonObject share = shares.get(code);
                if (share != null) {
                    data.add(share.deepCopy());
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        return new Reply(200, answer.toString());
    }

    private Reply postMedia(String device, ReceivedRequest request, Map<String, String> query) {
        String shareId = query.get("shareId");
        if (shareId == null || request.body.length == 0) {
            return new Reply(400, error("Media needs a shareId and a body"));
        }
        String code = userIdFor(device) + shareId;
        media.add(new Media(code, query.get("mediaId"), request.contentType, request.body));
        JsonObject data = new JsonObject();
        data.addProperty("id", code);
        data.addProperty("mediaId", query.get("mediaId"));
        return ok(data);
    }

    private String userIdFor(String device) {
        String userId = users.get(device);
        if (userId == null) {
            do {
                StringBuilder id = new StringBuilder(8);
                for (int i = 0; i < 8; i++) {
                    id.append(ID_ALPHABET.charAt(random.nextInt(ID_ALPHABET.length())));
                }
                userId = id.toString();
            } while (users.containsValue(userId));
            users.put(device, userId);
        }
        return userId;
    }

    /** The MAC as HawkSigner builds it: fixed field order, port 443, newline-terminated. */
    private String mac(String ts, String nonce, String method, String resource, String host,
                       String hash, String ext) {
        String normalized = "hawk.1.header\n" + ts + "\n" + nonce + "\n"
                + method.toUpperCase(Locale.ENGLISH) + "\n" + resource + "\n"
                + host.toLowerCase(Locale.ENGLISH) + "\n" + "443" + "\n"
                + (hash != null ? hash : "") + "\n" + (ext != null ? ext : "") + "\n";
        try {
            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(
                    hmac.doFinal(normalized.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String payloadHash(String contentType, byte[] body) {
        String type = contentType == null ? "" : contentType.split(";")[0].trim();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(("hawk.1.payload\n" + type + "\n").getBytes(StandardCharsets.UTF_8));
            digest.update(body);
            digest.update("\n".getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest.digest());
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseHawk(String header) {
        if (header == null || !header.startsWith("Hawk ")) {
            return null;
        }
        Map<String, String> fields = new HashMap<>();
        Matcher matcher = HAWK_FIELD.matcher(header);
        while (matcher.find()) {
            fields.put(matcher.group(1), matcher.group(2));
        }
        return fields;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> parameters = new HashMap<>();
        if (query == null) {
            return parameters;
        }
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            try {
                parameters.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return parameters;
    }

    private static JsonObject parseObject(ReceivedRequest request) {
        return JsonParser.parseString(request.bodyText()).getAsJsonObject();
    }

    private static String stringOf(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element != null && !element.isJsonNull() ? element.getAsString() : null;
    }

    private static Reply ok(JsonObject data) {
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        return new Reply(200, answer.toString());
    }

    private static String error(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", message);
        return answer.toString();
    }

    private static String isoNow() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
