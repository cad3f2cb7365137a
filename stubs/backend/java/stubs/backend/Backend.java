// Stand-in, for the tests and the start command, for the app's servers: the accounts server
// (accounts.pelmevex.cloud), the billing servers (billing.pelmevex.cloud, billing.service.example), each business's
// own server (<code>.pelmevex.cloud), and the business socket.io service (accounts.service.example and api.example,
// path /biz/socket.io, namespace /bizz) that reports create/start/stop/delete progress.
// State lives in memory: loaded from the seed file, then changed by the requests.
// Usage: java stubs.backend.Backend <seed.json> <dir> [net]; <dir> holds server.p12 and gets the hosts file and
// backend.log; the servers listen on port 443 of <net>.2 (HTTPS) and <net>.3 (socket.io), net 127.0.0 by default.
package stubs.backend;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
    static final ObjectMapper JSON = new ObjectMapper();
    static final SecureRandom RANDOM = new SecureRandom();
    static final char[] PASSWORD = "stand-in".toCharArray();
    static final String DOMAIN = ".pelmevex.cloud";

    static class User {
        String email, password, name, mobile, smsCode;
        Integer isdCode;
        boolean emailVerified, mobileVerified;
        Map<String, String> oauth = new HashMap<>();
        Set<String> authTokens = new HashSet<>();
    }

    static class Biz {
        String code, name, description;
        boolean running, ready = true;
        int lockReason;
        Set<String> admins = new LinkedHashSet<>(), members = new LinkedHashSet<>();
        List<Object> fixes = new ArrayList<>();
    }

    /** An error reply: status code and a plain-text body. */
    static class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    /** An HTML page reply. */
    record Html(String text) {}

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Biz> bizz = new LinkedHashMap<>();
    final Set<String> usedCodes = new HashSet<>();
    final List<JsonNode> invoices = new ArrayList<>();
    final List<JsonNode> apps = new ArrayList<>();
    final Map<String, String> sessions = new HashMap<>();                 // auth cookie value -> email
    final Map<String, JsonNode> devices = new HashMap<>();
    final Map<String, Map<String, Set<String>>> pushTokens = new HashMap<>(); // server -> email -> tokens
    final Path hosts;
    SocketIONamespace bizzSocket;

    Backend(Path seed, Path dir) throws Exception {
        hosts = dir.resolve("hosts");
        JsonNode root = JSON.readTree(seed.toFile());
        for (JsonNode n : root.path("users")) {
            User u = new User();
            u.email = n.path("email").asText();
            u.password = n.path("password").asText();
            u.name = n.path("name").asText();
            u.emailVerified = n.path("email_verified").asBoolean();
            u.mobileVerified = n.path("mobile_verified").asBoolean();
            if (n.hasNonNull("mobile")) {
                u.mobile = n.path("mobile").asText();
                u.isdCode = n.path("isd_code").asInt();
            }
            n.path("oauth").fields().forEachRemaining(e -> u.oauth.put(e.getKey(), e.getValue().asText()));
            users.put(u.email, u);
        }
        for (JsonNode n : root.path("businesses")) {
            Biz b = new Biz();
            b.code = n.path("code").asText();
            b.name = n.path("name").asText();
            b.description = n.path("description").asText();
            b.running = n.path("running").asBoolean();
            b.lockReason = n.path("lock_reason").asInt();
            n.path("admins").forEach(e -> b.admins.add(e.asText()));
            n.path("members").forEach(e -> b.members.add(e.asText()));
            bizz.put(b.code, b);
            usedCodes.add(b.code);
        }
        root.path("invoices").forEach(invoices::add);
        root.path("apps").forEach(apps::add);

        StringBuilder h = new StringBuilder();
        for (String name : List.of("accounts.pelmevex.cloud", "billing.pelmevex.cloud", "billing.service.example"))
            h.append(httpsAddr + " ").append(name).append('\n');
        for (String name : List.of("accounts.service.example", "api.example"))
            h.append(socketAddr + " ").append(name).append('\n');
        for (String code : bizz.keySet()) h.append(httpsAddr + " ").append(code).append(DOMAIN).append('\n');
        Files.writeString(hosts, h);
    }

    /** The loopback addresses of the two servers: 127.0.0.2 and .3 unless a third argument names another net. */
    static String httpsAddr = "127.0.0.2", socketAddr = "127.0.0.3";

    public static void main(String[] args) throws Exception {
        if (args.length > 2) {
            httpsAddr = args[2] + ".2";
            socketAddr = args[2] + ".3";
        }
        Path dir = Path.of(args[1]);
        System.setOut(new java.io.PrintStream(new FileOutputStream(dir.resolve("backend.log").toFile()), true, "UTF-8"));
        Backend backend = new Backend(Path.of(args[0]), dir);
        backend.startSocketIO(dir.resolve("server.p12"));
        backend.startHttps(dir.resolve("server.p12"));
        log("READY");
    }

    static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    // ---- servers -------------------------------------------------------------------------------------------------

    void startHttps(Path keyStore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) { ks.load(in, PASSWORD); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(httpsAddr, 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        log("HTTPS listening on " + httpsAddr + ":443");
    }

    void startSocketIO(Path keyStore) throws Exception {
        Configuration config = new Configuration();
        config.setHostname(socketAddr);
        config.setPort(443);
        config.setContext("/biz/socket.io");
        config.setKeyStoreFormat("PKCS12");
        config.setKeyStore(new FileInputStream(keyStore.toFile()));
        config.setKeyStorePassword("stand-in");
        config.setSSLProtocol("TLSv1.2");
        config.getSocketConfig().setReuseAddress(true);
        SocketIOServer server = new SocketIOServer(config);
        bizzSocket = server.addNamespace("/bizz");
        bizzSocket.addConnectListener(c -> log("socket.io /bizz connected " + c.getSessionId()));
        bizzSocket.addDisconnectListener(c -> log("socket.io /bizz disconnected " + c.getSessionId()));
        server.start();
        log("socket.io listening on " + socketAddr + ":443, path /biz/socket.io, namespace /bizz");
    }

    /** Sends an event to every client of /bizz. */
    void emit(String event, Object... keyValues) {
        Map<String, Object> data = map(keyValues);
        log("emit " + event + " " + data);
        bizzSocket.getBroadcastOperations().sendEvent(event, data);
    }

    /** Runs each step on a background thread, ~300 ms apart, so that the HTTP reply goes first. */
    void later(Runnable... steps) {
        Thread t = new Thread(() -> {
            for (Runnable step : steps) {
                try { Thread.sleep(300); } catch (InterruptedException e) { return; }
                synchronized (this) { step.run(); }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    // ---- HTTP dispatch -------------------------------------------------------------------------------------------

    /** One request: its exchange, method, path, query parameters and (lazily) its JSON body. */
    class Req {
        final HttpExchange ex;
        final String method, path;
        final Map<String, String> query = new HashMap<>();
        JsonNode body;

        Req(HttpExchange ex) {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }

        boolean is(String method, String path) { return this.method.equals(method) && this.path.equals(path); }

        JsonNode body() {
            if (body == null) {
                try {
                    byte[] in = ex.getRequestBody().readAllBytes();
                    body = in.length == 0 ? JSON.createObjectNode() : JSON.readTree(in);
                } catch (Exception e) {
                    throw new Fail(400, "Invalid JSON");
                }
            }
            return body;
        }

        /** A text field of the body, or null when missing or empty. */
        String text(String field) {
            JsonNode n = body().get(field);
            return n == null || n.isNull() || n.asText().isEmpty() ? null : n.asText();
        }

        /** The user whose live session the auth cookie names; 401 otherwise. */
        User user() {
            for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
                for (String c : header.split("[;,]")) {
                    String[] kv = c.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals("auth")) {
                        String email = sessions.get(kv[1].replace("\"", ""));
                        if (email != null && users.containsKey(email)) return users.get(email);
                    }
                }
            throw new Fail(401, "Not logged in");
        }
    }

    void handle(HttpExchange ex) {
        int status = 200;
        byte[] out = new byte[0];
        String type = "text/plain; charset=utf-8";
        String host = ex.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase();
        try {
            Object reply;
            synchronized (this) { reply = route(host, new Req(ex)); }
            if (reply instanceof Html html) {
                type = "text/html; charset=utf-8";
                out = html.text().getBytes(StandardCharsets.UTF_8);
            } else if (reply != null) {
                type = "application/json; charset=utf-8";
                out = JSON.writeValueAsBytes(reply);
            }
        } catch (Fail f) {
            status = f.status;
            out = f.getMessage().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace(System.out);
            status = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        log(ex.getRequestMethod() + " https://" + host + ex.getRequestURI().getPath() + " -> " + status);
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, out.length == 0 ? -1 : 0); // a body goes chunked, as many servers send it
            if (out.length > 0) ex.getResponseBody().write(out);
        } catch (Exception e) {
            log("reply failed: " + e);
        } finally {
            ex.close();
        }
    }

    Object route(String host, Req r) throws Exception {
        switch (host) {
            case "accounts.pelmevex.cloud": return accounts(r);
            case "billing.pelmevex.cloud":
                if (r.is("GET", "/pelmevex/billing/resource/outstanding_invoices")) return invoices(r.user());
                if (r.is("PUT", "/user/self/pushtoken")) return pushToken("billing", r.user(), r);
                break;
            case "billing.service.example":
                if (r.is("GET", "/pelmevex/billing/h/payments"))
                    return page("Payments", "Outstanding invoices and payments of your businesses.");
                break;
            default:
                if (host.endsWith(DOMAIN)) return business(host.substring(0, host.length() - DOMAIN.length()), r);
        }
        throw new Fail(404, "Not found");
    }

    // ---- accounts.pelmevex.cloud ---------------------------------------------------------------------------------

    Object accounts(Req r) throws Exception {
        if (r.is("POST", "/login")) {
            User u = users.get(r.text("email_id"));
            if (u == null) throw new Fail(404, "Account not found");
            String token = r.text("device_token");
            if (!u.password.equals(r.text("passcode")) && !(token != null && u.authTokens.contains(token)))
                throw new Fail(401, "Email/Password does not match");
            return login(r, u);
        }
        if (r.method.equals("GET") && r.path.matches("/oauth/(google|facebook)")) {
            String provider = r.path.substring("/oauth/".length()), token = r.query.get("access_token");
            for (User u : users.values())
                if (token != null && !token.isEmpty() && token.equals(u.oauth.get(provider))) return login(r, u);
            throw new Fail(401, "Unknown " + provider + " access token");
        }
        if (r.is("PUT", "/mobile/device/cmVnaXN0ZXIK")) {
            String id = r.text("id");
            if (id == null) throw new Fail(400, "Device id is mandatory");
            // The device body is kept as sent; only the id is checked, and a repeated id replaces
            // the earlier entry.
            devices.put(id, r.body());
            log("device registered " + r.body());
            return null;
        }
        if (r.is("POST", "/user/register")) {
            String email = r.text("email"), password = r.text("password"), name = r.text("name");
            if (email == null || password == null || name == null)
                throw new Fail(400, "Email, password and name are mandatory");
            if (users.containsKey(email)) throw new Fail(409, "Account already exists");
            User u = new User();
            u.email = email;
            u.password = password;
            u.name = name;
            users.put(email, u);
            log("registered " + email);
            return map("auth_token", newAuthToken(u));
        }

        User u = r.user();
        if (r.is("GET", "/user/self")) return self(u);
        if (r.is("PUT", "/user/self/mobile")) {
            String mobile = r.text("mobile");
            int isd = r.body().path("isd_code").asInt(0);
            if (mobile == null || !mobile.matches("\\d{4,15}") || isd <= 0) throw new Fail(400, "Invalid mobile number");
            u.isdCode = isd;
            u.mobile = mobile;
            u.mobileVerified = false;
            sendSmsCode(u);
            return null;
        }
        if (r.is("POST", "/user/self/mobile/verify")) {
            if (u.smsCode == null || !u.smsCode.equals(r.text("code"))) throw new Fail(400, "Invalid verification code");
            u.mobileVerified = true;
            u.smsCode = null;
            log("mobile verified for " + u.email);
            return null;
        }
        if (r.is("POST", "/user/self/mobile/resend")) {
            if (u.mobile == null) throw new Fail(400, "No mobile number");
            sendSmsCode(u);
            return null;
        }
        if (r.is("PUT", "/user/self/pushtoken")) return pushToken("accounts", u, r);
        if (r.method.equals("DELETE") && r.path.matches("/user/[^/]+/pushtoken/[^/]+"))
            return deletePushToken("accounts", r.path.split("/"));
        if (r.is("POST", "/biz")) return createBiz(u, r.text("name"), r.text("description"));

        String[] p = r.path.split("/"); // "", "biz", code[, action]
        if (p.length >= 3 && p.length <= 4 && p[1].equals("biz")) {
            Biz b = bizz.get(p[2]);
            if (b == null) throw new Fail(404, "No such business");
            String action = r.method + (p.length == 4 ? " " + p[3] : "");
            switch (action) {
                case "POST start": case "POST stop": return startStop(u, b, p[3].equals("start"));
                case "DELETE": return deleteBiz(u, b);
                case "POST unjoin":
                    if (b.admins.contains(u.email)) throw new Fail(400, "Admins cannot leave");
                    if (!b.members.remove(u.email)) throw new Fail(400, "Not a member of " + b.code);
                    log(u.email + " left " + b.code);
                    return null;
            }
        }
        throw new Fail(404, "Not found");
    }

    /** Starts a session: the auth cookie names it, the reply gives a new auth token. */
    Object login(Req r, User u) {
        String session = u.email + "#" + randomHex();
        sessions.put(session, u.email);
        r.ex.getResponseHeaders().add("Set-Cookie", "auth=" + session + "; Domain=" + DOMAIN + "; Path=/");
        log("login " + u.email);
        return map("auth_token", newAuthToken(u));
    }

    String newAuthToken(User u) {
        String token = randomHex();
        u.authTokens.add(token);
        return token;
    }

    void sendSmsCode(User u) {
        u.smsCode = String.format("%06d", RANDOM.nextInt(1_000_000));
        // The verification code is only written to backend.log, where TestSupport.backendLog can
        // read it; no SMS is sent.
        log("SMS to +" + u.isdCode + u.mobile + ": your verification code is " + u.smsCode);
    }

    Object self(User u) {
        Map<String, Object> o = map("name", u.name, "email", u.email);
        if (u.mobile != null) {
            o.put("isd_code", u.isdCode);
            o.put("mobile", u.mobile);
        }
        o.put("email_verified", u.emailVerified);
        o.put("mobile_verified", u.mobileVerified);
        List<Object> list = new ArrayList<>();
        for (Biz b : bizz.values())
            if (b.admins.contains(u.email) || b.members.contains(u.email))
                list.add(map("name", b.name, "code", b.code, "host_name", b.code + DOMAIN, "description", b.description,
                        "is_admin", b.admins.contains(u.email), "is_running", b.running, "is_default", false,
                        "lock_reason", b.lockReason));
        o.put("bizz", list);
        return o;
    }

    Object createBiz(User u, String name, String description) throws Exception {
        if (name == null || description == null) throw new Fail(400, "Name and description are mandatory");
        String base = name.toLowerCase().replaceAll("[^a-z0-9]", "");
        if (base.isEmpty()) base = "biz";
        base = base.substring(0, Math.min(20, base.length()));
        String code = base;
        for (int i = 2; usedCodes.contains(code); i++) code = base + i;
        Biz b = new Biz();
        b.code = code;
        b.name = name;
        b.description = description;
        b.running = true;
        b.ready = false;
        b.admins.add(u.email);
        bizz.put(code, b);
        usedCodes.add(code);
        Files.writeString(hosts, httpsAddr + " " + code + DOMAIN + "\n", StandardOpenOption.APPEND);
        log(u.email + " creates " + code);
        later(() -> emit("create", "info", "Setting up " + name, "code", b.code, "progress", 10),
              () -> emit("create", "info", "Creating the database", "code", b.code, "progress", 40),
              () -> emit("create", "info", "Installing apps", "code", b.code, "progress", 70),
              () -> { b.ready = true; emit("create", "info", "Your business is ready", "code", b.code, "progress", 100); });
        return map("code", code);
    }

    Object startStop(User u, Biz b, boolean start) {
        if (!b.admins.contains(u.email)) throw new Fail(403, "Only an admin can start or stop");
        later(() -> {
            boolean changed = bizz.get(b.code) == b && b.running != start;
            if (changed) b.running = start;
            log(b.code + (changed ? (start ? " started" : " stopped") : " unchanged"));
            emit(start ? "started" : "stopped", "code", b.code, "status", changed ? 0 : 1);
        });
        return null;
    }

    Object deleteBiz(User u, Biz b) {
        if (!b.admins.contains(u.email)) throw new Fail(403, "Only an admin can delete");
        later(() -> emit("delete", "info", "Removing " + b.name, "progress", 50, "code", b.code),
              () -> { bizz.remove(b.code); emit("delete", "info", "Deleted " + b.name, "progress", 100, "code", b.code); });
        return null;
    }

    // ---- billing -------------------------------------------------------------------------------------------------

    Object invoices(User u) {
        List<Object> list = new ArrayList<>();
        for (JsonNode i : invoices)
            if (u.email.equals(i.path("email").asText()))
                list.add(map("name", i.get("name"), "code", i.get("code"), "bill_id", i.get("bill_id"),
                        "bill_number", i.get("bill_number"), "amount", i.get("amount")));
        return list;
    }

    // ---- push tokens (kept per server and user) ------------------------------------------------------------------

    Set<String> tokens(String server, String email) {
        return pushTokens.computeIfAbsent(server, k -> new HashMap<>()).computeIfAbsent(email, k -> new LinkedHashSet<>());
    }

    Object pushToken(String server, User u, Req r) {
        String token = r.text("token"), old = r.text("old_token"), oldUser = r.text("old_user");
        if (token == null) throw new Fail(400, "Token is mandatory");
        if (oldUser != null) tokens(server, oldUser).remove(old != null ? old : token);
        if (old != null) tokens(server, u.email).remove(old);
        tokens(server, u.email).add(token);
        log("push token on " + server + " for " + u.email + ": " + token);
        return null;
    }

    /** DELETE .../user/{user}/pushtoken/{token}: the path's last four parts. */
    Object deletePushToken(String server, String[] p) {
        String user = p[p.length - 3], token = p[p.length - 1];
        tokens(server, user).remove(token);
        log("push token removed on " + server + " for " + user + ": " + token);
        return null;
    }

    // ---- <code>.pelmevex.cloud -----------------------------------------------------------------------------------

    Object business(String code, Req r) {
        Biz b = bizz.get(code);
        if (b == null) throw new Fail(404, "No such business");
        if (!b.ready) throw new Fail(503, "Business is not ready yet");
        if (r.method.equals("DELETE") && r.path.matches("/pelmevex/base/user/[^/]+/pushtoken/[^/]+")) {
            r.user();
            return deletePushToken(code, r.path.split("/"));
        }
        boolean api = r.path.equals("/pelmevex/base/r/s/apps_palette") || r.path.equals("/pelmevex/base/user/self/pushtoken")
                || r.path.equals("/pelmevex/base/r/s/location");
        if (!api) {
            // Any GET path other than the three API paths gets the same plain page with the
            // business's name and description, with no login check and no script. A WebView opened
            // by BizHomeView therefore shows only that text.
            if (r.method.equals("GET")) return page(b.name, b.description);
            throw new Fail(404, "Not found");
        }
        User u = r.user();
        if (!b.admins.contains(u.email) && !b.members.contains(u.email))
            throw new Fail(403, "Not a member of " + code);
        if (r.is("GET", "/pelmevex/base/r/s/apps_palette")) return apps;
        if (r.is("PUT", "/pelmevex/base/user/self/pushtoken")) return pushToken(code, u, r);
        if (r.is("GET", "/pelmevex/base/user/self/pushtoken")) return map("tokens", tokens(code, u.email));
        if (r.is("POST", "/pelmevex/base/r/s/location")) {
            Map<String, Object> fix = map("user", u.email);
            for (String k : List.of("lat", "lng", "accuracy", "time")) fix.put(k, r.body().get(k));
            b.fixes.add(fix);
            log("location for " + code + ": " + fix);
            return null;
        }
        if (r.is("GET", "/pelmevex/base/r/s/location")) return b.fixes;
        throw new Fail(405, "Method not allowed");
    }

    // ---- helpers -------------------------------------------------------------------------------------------------

    static Html page(String title, String text) {
        title = title.replace("&", "&amp;").replace("<", "&lt;");
        text = text.replace("&", "&amp;").replace("<", "&lt;");
        return new Html("<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title
                + "</h1><p>" + text + "</p></body></html>");
    }

    static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    static String randomHex() {
        byte[] b = new byte[12];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }
}
