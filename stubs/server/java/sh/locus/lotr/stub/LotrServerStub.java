// Stand-in for the SDK's backend HTTP server, which can't be had here. It does that server's
// work for the four calls the SDK makes (user init, user status, updates, task file upload): every
// answer is computed from what callers registered (users, clients, configs) and what was received.
package sh.locus.lotr.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves a local HTTP API on a free loopback port under /v1/, answering each request from
 * in-memory maps that callers fill through addUser, addClient and setConfig and read back through
 * userStatus, deviceInfo, updates, file and lastHeader. handle reads the body and records the last
 * value of each request header; if failNext was armed, it answers once with that status instead of
 * routing. route accepts POST init and updates and PUT status under client/{c}/user/{u}, with
 * Basic credentials of that user or of its client, and POST task/{id}/file/{name}, which stores
 * the multipart part named file. Any exception thrown while routing becomes a 500 response that
 * carries the exception text.
 */
public final class LotrServerStub {
    private static final ObjectMapper JSON = new ObjectMapper();

    private final Map<String, String> userPasswords = new ConcurrentHashMap<>();   // "c/u" -> password
    private final Map<String, String> clientPasswords = new ConcurrentHashMap<>(); // c -> password
    private final Map<String, JsonNode> configs = new ConcurrentHashMap<>();       // c -> config
    private final Map<String, String> statuses = new ConcurrentHashMap<>();        // "c/u" -> status
    private final Map<String, JsonNode> devices = new ConcurrentHashMap<>();       // "c/u" -> deviceInfo
    private final List<JsonNode> updates = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();           // "taskId/filename" -> bytes
    private final Map<String, String> headers = new ConcurrentHashMap<>();         // lower-case name -> last value
    private final AtomicInteger failNext = new AtomicInteger();
    private final HttpServer server;
    private final ExecutorService executor;

    private LotrServerStub(HttpServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    public static LotrServerStub start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "lotr-server-stub");
            t.setDaemon(true);
            return t;
        });
        LotrServerStub stub = new LotrServerStub(server, executor);
        server.createContext("/", stub::handle);
        server.setExecutor(executor);
        server.start();
        return stub;
    }

    public void stop() { server.stop(0); executor.shutdownNow(); }
    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/"; }

    public void addUser(String clientId, String userId, String password) { userPasswords.put(clientId + "/" + userId, password); }
    public void addClient(String clientId, String password) { clientPasswords.put(clientId, password); }
    public void setConfig(String clientId, String configJson) {
        if (configJson == null) { configs.remove(clientId); return; }
        try { configs.put(clientId, JSON.readTree(configJson)); }
        catch (IOException e) { throw new IllegalArgumentException("config is not JSON: " + configJson, e); }
    }

    public String userStatus(String clientId, String userId) { return statuses.get(clientId + "/" + userId); }
    public JsonNode deviceInfo(String clientId, String userId) { return devices.get(clientId + "/" + userId); }
    public List<JsonNode> updates() { return List.copyOf(updates); }
    public byte[] file(String taskId, String filename) { byte[] b = files.get(taskId + "/" + filename); return b == null ? null : b.clone(); }
    public String lastHeader(String name) { return headers.get(name.toLowerCase(Locale.ROOT)); }
    public void failNext(int status) { failNext.set(status); }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            byte[] body;
            try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
            ex.getRequestHeaders().forEach((k, v) -> { if (!v.isEmpty()) headers.put(k.toLowerCase(Locale.ROOT), v.get(v.size() - 1)); });
            int fail = failNext.getAndSet(0);
            if (fail != 0) { send(ex, fail, "{\"error\":\"simulated failure\"}"); return; }
            try {
                route(ex, body);
            } catch (Exception e) {
                try { send(ex, 500, "{\"error\":" + JSON.writeValueAsString(String.valueOf(e)) + "}"); }
                catch (IOException | RuntimeException alreadySent) { /* response already started: just close */ }
            }
        }
    }

    private void route(HttpExchange ex, byte[] body) throws IOException {
        String[] raw = ex.getRequestURI().getRawPath().split("/");
        List<String> p = new ArrayList<>();
        for (String s : raw) if (!s.isEmpty()) p.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
        String method = ex.getRequestMethod();
        if (p.size() < 5 || !p.get(0).equals("v1") || !p.get(1).equals("client")) { send(ex, 404, "{\"error\":\"no such path\"}"); return; }
        String c = p.get(2);
        if (p.size() == 6 && p.get(3).equals("user")) {
            String u = p.get(4), op = p.get(5), key = c + "/" + u, want = op.equals("status") ? "PUT" : "POST";
            if (!Arrays.asList("init", "status", "updates").contains(op)) { send(ex, 404, "{\"error\":\"no such path\"}"); return; }
            if (!method.equals(want)) { send(ex, 405, "{\"error\":\"method not allowed\"}"); return; }
            String who = credential(ex);
            boolean ok = who != null && (checks(who, key, userPasswords.get(key)) || checks(who, c, clientPasswords.get(c)));
            if (!ok) { send(ex, 401, "{\"error\":\"unauthorized\"}"); return; }
            if (!userPasswords.containsKey(key)) { send(ex, 404, "{\"error\":\"unknown user\"}"); return; }
            JsonNode req = JSON.readTree(body);
            switch (op) {
                case "init" -> {
                    JsonNode d = req == null ? null : req.get("deviceInfo");
                    if (d != null && !d.isNull()) devices.put(key, d);
                    ObjectNode res = JSON.createObjectNode();
                    JsonNode cfg = configs.get(c);
                    if (cfg != null) res.set("config", cfg);
                    res.set("user", userJson(c, u));
                    send(ex, 200, JSON.writeValueAsString(res));
                }
                case "status" -> {
                    JsonNode s = req == null ? null : req.get("status");
                    if (s == null || !s.isTextual()) { send(ex, 400, "{\"error\":\"status missing\"}"); return; }
                    statuses.put(key, s.asText());
                    send(ex, 200, JSON.writeValueAsString(userJson(c, u)));
                }
                default -> {
                    JsonNode list = req == null ? null : req.get("updates");
                    if (list == null || !list.isArray()) { send(ex, 400, "{\"error\":\"updates missing\"}"); return; }
                    list.forEach(updates::add);
                    send(ex, 204, "");
                }
            }
            return;
        }
        if (p.size() == 7 && p.get(3).equals("task") && p.get(5).equals("file")) {
            if (!method.equals("POST")) { send(ex, 405, "{\"error\":\"method not allowed\"}"); return; }
            String who = credential(ex), id = who == null ? null : who.substring(0, who.indexOf(':'));
            boolean ok = who != null && (checks(who, c, clientPasswords.get(c))
                    || (id.startsWith(c + "/") && checks(who, id, userPasswords.get(id))));
            if (!ok) { send(ex, 401, "{\"error\":\"unauthorized\"}"); return; }
            byte[] part = filePart(ex.getRequestHeaders().getFirst("Content-Type"), body);
            if (part == null) { send(ex, 400, "{\"error\":\"no multipart part named file\"}"); return; }
            files.put(p.get(4) + "/" + p.get(6), part);
            send(ex, 200, "{\"status\":\"SUCCESS\"}");
            return;
        }
        send(ex, 404, "{\"error\":\"no such path\"}");
    }

    private ObjectNode userJson(String c, String u) {
        ObjectNode user = JSON.createObjectNode().put("clientId", c).put("userId", u);
        String s = statuses.get(c + "/" + u);
        if (s != null) user.putObject("status").put("status", s);
        return user;
    }

    /** Decoded "id:password" of a Basic Authorization header, or null. */
    private static String credential(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.regionMatches(true, 0, "Basic ", 0, 6)) return null;
        try {
            String s = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
            return s.indexOf(':') < 0 ? null : s;
        } catch (IllegalArgumentException e) { return null; }
    }

    private static boolean checks(String credential, String id, String password) {
        return password != null && credential.equals(id + ":" + password);
    }

    /** Raw bytes of the multipart part named "file", or null. */
    private static byte[] filePart(String contentType, byte[] body) {
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/")) return null;
        String boundary = null;
        for (String param : contentType.split(";")) {
            String t = param.trim();
            if (t.toLowerCase(Locale.ROOT).startsWith("boundary=")) boundary = t.substring(9).replaceAll("^\"|\"$", "");
        }
        if (boundary == null || boundary.isEmpty()) return null;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int after = pos + delim.length;
            if (after + 1 < body.length && body[after] == '-' && body[after + 1] == '-') return null; // closing delimiter
            int hEnd = indexOf(body, headEnd, after);
            if (hEnd < 0) return null;
            String head = new String(body, after, hEnd - after, StandardCharsets.ISO_8859_1);
            int start = hEnd + headEnd.length, end = indexOf(body, next, start);
            if (end < 0) return null;
            for (String line : head.split("\r\n")) {
                String l = line.toLowerCase(Locale.ROOT);
                if (l.startsWith("content-disposition:") && l.matches(".*;\\s*name=\"?file\"?(\\s*;.*|\\s*)$")) return Arrays.copyOfRange(body, start, end);
            }
            pos = end + 2;
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        if (b.length > 0) ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (status == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"lotr\"");
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
    }
}
