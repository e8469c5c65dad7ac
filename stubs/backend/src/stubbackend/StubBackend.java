// Stand-in for the app's REST backend (the DgaApp/ and SignUp/ routes DGARestService calls), which can't be had
// here: an HTTPS server on loopback with its own certificate, keeping its state in memory (Store, from seed.json).
// Codes the real backend would send by e-mail or SMS are written to the log instead.
package stubbackend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubBackend {
    static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final String STORE_PASSWORD = "stubpass";
    private static Path keyStore, trustStore;

    final Store store;
    final SecureRandom random = new SecureRandom();
    /** Login and V-Code codes waiting to be typed, by "userId:purpose". */
    final Map<String, String> pendingCodes = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<String[]> sent = new ArrayList<>();
    private final List<Route> routes = new ArrayList<>();
    private final long tokenMillis = Long.getLong("stub.tokenSeconds", 3600) * 1000;
    private final HttpsServer server;
    private final ExecutorService pool;

    static final class Session {
        final Store.User user;
        long expires;
        String lastCsNo;
        Session(Store.User user, long expires) { this.user = user; this.expires = expires; }
    }

    interface Handler { Object handle(Call c) throws Exception; }

    private static final class Route {
        final String method; final String[] segs; final boolean auth; final Handler handler;
        Route(String method, String path, boolean auth, Handler handler) {
            this.method = method; this.segs = path.split("/"); this.auth = auth; this.handler = handler;
        }
    }

    /** A non-200 answer: body is a String (sent as text) or anything else (sent as JSON). */
    static final class Reply extends RuntimeException {
        final int status; final Object body;
        Reply(int status, Object body) { super(null, null, false, false); this.status = status; this.body = body; }
    }

    /** One request: its path parameters, headers, JSON body and, on token routes, the signed-in user. */
    static final class Call {
        final StubBackend b; final List<String> params; final Headers headers; final JsonObject body;
        Handler handler; Session session; Store.User user; String newToken;
        Call(StubBackend b, List<String> params, Headers headers, JsonObject body) {
            this.b = b; this.params = params; this.headers = headers; this.body = body;
        }
        String param(int i) { return params.get(i); }
        String header(String name) { return headers.getFirst(name); }
        String str(String key) { return str(body, key); }
        static String str(JsonObject o, String key) {
            JsonElement e = o == null ? null : o.get(key);
            return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }
        /** The signed-in user's account whose cs_no, or one of whose systems' cs_no, is csNo; else 404. */
        Store.Account account(String csNo) {
            Store.Account a = b.findAccount(user, csNo);
            if (a == null) throw new Reply(404, map("error", "Unknown account " + csNo));
            session.lastCsNo = a.cs_no;
            return a;
        }
        /** Refuses the request unless the vcode header holds the user's V-Code. */
        void requireVcode(Object refusal) {
            if (!user.vcode.equals(header("vcode"))) throw new Reply(401, refusal);
        }
    }

    private StubBackend(int port) throws IOException, GeneralSecurityException {
        store = Store.load(GSON);
        makeKeys();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) { ks.load(in, STORE_PASSWORD.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-backend"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::serve);
        SecurityRoutes.register(this);
        AccountRoutes.register(this);
        ContactRoutes.register(this);
    }

    /** Starts a backend on 127.0.0.1 at the given port (0 picks a free one), with the state fresh from the seed. */
    public static StubBackend start(int port) throws IOException {
        try {
            StubBackend b = new StubBackend(port);
            b.server.start();
            return b;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** A PKCS12 trust store holding this server's certificate, for javax.net.ssl.trustStore. */
    public String trustStorePath() { return trustStore.toString(); }

    public String trustStorePassword() { return STORE_PASSWORD; }

    /** The in-memory state, as the routes left it. */
    public Store data() { return store; }

    /** The last code or temporary password "sent" to this e-mail address or phone number, or null. */
    public synchronized String lastCodeSentTo(String address) {
        for (int i = sent.size() - 1; i >= 0; i--) {
            String to = sent.get(i)[0];
            if (to.equalsIgnoreCase(address) || Store.samePhone(to, address)) return sent.get(i)[1];
        }
        return null;
    }

    /** Makes every token issued so far expired, so the next call with one gets 401. */
    public void expireTokens() {
        synchronized (store) { for (Session s : sessions.values()) s.expires = 0; }
    }

    void route(String method, String path, boolean auth, Handler handler) {
        routes.add(new Route(method, path, auth, handler));
    }

    String issueToken(Store.User user) {
        String token = newCode(32, "0123456789abcdef");
        sessions.put(token, new Session(user, System.currentTimeMillis() + tokenMillis));
        return token;
    }

    Session session(String token) { return token == null ? null : sessions.get(token); }

    void dropSession(String token) { sessions.remove(token); }

    String newCode(int length, String alphabet) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return sb.toString();
    }

    /** Stands in for mail and SMS delivery: the code goes to the log and to the list tests read. */
    synchronized void send(String address, String what, String code) {
        sent.add(new String[]{address, code});
        System.out.println("[" + (address.contains("@") ? "mail" : "sms") + "] to " + address + ": " + what + " " + code);
    }

    Store.Account findAccount(Store.User user, String csNo) {
        for (String cs : user.accounts.keySet()) {
            Store.Account a = store.account(cs);
            if (a == null) continue;
            if (a.cs_no.equalsIgnoreCase(csNo)) return a;
            for (Store.Sys s : a.systems) if (s.cs_no.equalsIgnoreCase(csNo)) return a;
        }
        return null;
    }

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        Object out;
        Call call = null;
        try {
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JsonObject body = null;
            if (!text.isEmpty()) {
                try {
                    JsonElement e = GSON.fromJson(text, JsonElement.class);
                    body = e.isJsonObject() ? e.getAsJsonObject() : null;
                } catch (RuntimeException e) {
                    throw new Reply(400, map("error", "Malformed JSON"));
                }
            }
            String path = ex.getRequestURI().getRawPath().replaceAll("^/+|/+$", "");
            synchronized (store) {
                call = dispatch(ex.getRequestMethod(), path.split("/"), ex.getRequestHeaders(), body);
                out = call.handler.handle(call);
            }
        } catch (Reply r) {
            status = r.status;
            out = r.body;
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = map("error", String.valueOf(e));
        }
        System.out.println("[stub] " + ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + " -> " + status);
        boolean text = out instanceof String;
        byte[] bytes = (text ? (String) out : GSON.toJson(out)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", text ? "text/plain; charset=utf-8" : "application/json; charset=utf-8");
        if (call != null && call.newToken != null) ex.getResponseHeaders().set("token", call.newToken);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    /** Picks the route for method and path, and checks the token where the route needs one. */
    private Call dispatch(String method, String[] segs, Headers headers, JsonObject body) {
        for (Route r : routes) {
            if (!r.method.equals(method) || r.segs.length != segs.length) continue;
            List<String> params = new ArrayList<>();
            boolean ok = true;
            for (int i = 0; i < segs.length && ok; i++) {
                if (r.segs[i].equals("*")) params.add(URLDecoder.decode(segs[i], StandardCharsets.UTF_8));
                else ok = r.segs[i].equalsIgnoreCase(segs[i]);
            }
            if (!ok) continue;
            Call c = new Call(this, params, headers, body);
            if (r.auth) {
                Session s = session(headers.getFirst("token"));
                if (s == null || s.expires < System.currentTimeMillis()) {
                    throw new Reply(401, map("error", "Invalid or expired token"));
                }
                s.expires = System.currentTimeMillis() + tokenMillis;
                c.session = s;
                c.user = s.user;
            }
            c.handler = r.handler;
            return c;
        }
        throw new Reply(404, map("error", "No such route"));
    }

    /** Builds a JSON object from key, value pairs, keeping their order. */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Makes the server's key pair once per JVM with keytool, and a trust store holding its certificate. */
    private static synchronized void makeKeys() throws IOException, GeneralSecurityException {
        if (keyStore != null) return;
        Path dir = Files.createTempDirectory("stub-backend");
        dir.toFile().deleteOnExit();
        Path ks = dir.resolve("server.p12"), ts = dir.resolve("trust.p12");
        ks.toFile().deleteOnExit();
        ts.toFile().deleteOnExit();
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                "-keystore", ks.toString(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                .redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + log);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        KeyStore server = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ks)) { server.load(in, STORE_PASSWORD.toCharArray()); }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("stub", server.getCertificate("stub"));
        try (OutputStream out = Files.newOutputStream(ts)) { trust.store(out, STORE_PASSWORD.toCharArray()); }
        keyStore = ks;
        trustStore = ts;
    }

    /** Runs the backend on its own: port from the first argument or -Dstub.port (default 8443). */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", 8443);
        StubBackend b = start(port);
        System.out.println("Stub backend on https://127.0.0.1:" + b.port() + "/ (set DGAAppState.serviceURLProd to \"127.0.0.1:" + b.port() + "\")");
        System.out.println("Trust store: " + b.trustStorePath() + " (password " + b.trustStorePassword() + ")");
        new CountDownLatch(1).await();
    }
}
