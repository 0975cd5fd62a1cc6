/*
 * STAND-IN: the GM platform's config and API server. That server is a game's server and is not
 * rebuilt here; this small program only plays its part for local runs and tests.
 *
 * It serves the version file and the config JSON from stubs/server/data (every "{BASE}" in the
 * config becomes this server's base URL, so all the SDK's URLs point back here), answers the
 * user and pay calls of com.lanredex.sdk.GMAPI from in-memory state seeded by
 * data/gmserver.properties, and serves a plain pay page, a small token-app file and a few pages.
 * JDK only (com.sun.net.httpserver), JSON written by hand.
 *
 *   java stubs/server/gmserver/GMServer.java [port=18080] [dataDir=stubs/server/data]
 *   GMServer.ensureStarted()   (in-process, daemon threads, 127.0.0.1:18080, once per JVM)
 *
 * Test hooks: POST /test/version (Version), POST /test/config (fields merged into the config),
 * POST /test/reset (drops overrides, accounts, keys, orders; reloads the data file).
 */
package gmserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class GMServer {
    static final String GAME_ID = "1001";
    static final int DEFAULT_PORT = 18080;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String dataDir = args.length > 1 ? args[1] : "stubs/server/data";
        start(port, dataDir, false);
        System.out.println("GMServer (stand-in) on http://127.0.0.1:" + port + " data " + Paths.get(dataDir).toAbsolutePath());
    }

    /** Starts the server once per JVM (guarded by a system property, as several classloaders may call this). */
    public static synchronized void ensureStarted() {
        if (System.getProperty("gmserver.started") != null) return;
        try {
            start(DEFAULT_PORT, System.getProperty("gmserver.data", "stubs/server/data"), true);
        } catch (BindException e) {
            // the port is already served (another process or classloader): use that one
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("gmserver.started", "http://127.0.0.1:" + DEFAULT_PORT);
    }

    static HttpServer start(int port, String dataDir, boolean daemon) throws IOException {
        GMServer gm = new GMServer(Paths.get(dataDir), "http://127.0.0.1:" + port, !daemon);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", gm::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "gmserver");
            t.setDaemon(true);
            return t;
        }));
        if (!daemon) {
            server.start();   // the dispatcher thread is not a daemon: the program keeps running
            return server;
        }
        Thread starter = new Thread(server::start);   // the dispatcher inherits the daemon flag
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return server;
    }

    // ---------------------------------------------------------------- state
    static class Account { long id; String name, password, bind; long balance; }
    static class Order { String sn; Account user; String item; boolean paid; }
    static class Refuse extends RuntimeException {
        final int code;
        Refuse(int code, String msg) { super(msg); this.code = code; }
    }

    private final Path data;
    private final String base;
    private final boolean verbose;
    private final SecureRandom random = new SecureRandom();
    private Map<String, String> settings;
    private final Map<String, String> configOverrides = new LinkedHashMap<>();
    private String versionOverride = "";
    private final Map<String, Account> byName = new HashMap<>(), byKey = new HashMap<>(), byBind = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private long nextUserId, orderCount;

    GMServer(Path data, String base, boolean verbose) throws IOException {
        this.data = data;
        this.base = base;
        this.verbose = verbose;
        reset();
    }

    private synchronized void reset() throws IOException {
        settings = readProps(data.resolve("gmserver.properties"));
        configOverrides.clear();
        versionOverride = "";
        byName.clear();
        byKey.clear();
        byBind.clear();
        orders.clear();
        nextUserId = 10001;
        orderCount = 0;
        for (Map.Entry<String, String> e : settings.entrySet()) {
            if (!e.getKey().startsWith("account.")) continue;
            String name = e.getKey().substring("account.".length());
            Account a = create(name, e.getValue(), null);
            a.balance = Long.parseLong(settings.getOrDefault("balance." + name, a.balance + ""));
            byName.put(name, a);
        }
    }

    /** A new account; a null name means a guest, named "Guest" + UserId. */
    private Account create(String name, String password, String bind) {
        Account a = new Account();
        a.id = nextUserId++;
        a.name = name == null ? "Guest" + a.id : name;
        a.password = password;
        a.bind = bind;
        a.balance = Long.parseLong(settings.getOrDefault("start.balance", "0"));
        return a;
    }

    // ---------------------------------------------------------------- HTTP
    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            boolean post = ex.getRequestMethod().equals("POST");
            Map<String, String> f = parse(post ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    : ex.getRequestURI().getRawQuery());
            if (verbose) System.out.println(ex.getRequestMethod() + " " + path + " " + f);
            String[] seg = path.split("/");
            if (!post && seg.length == 5 && path.startsWith("/Android/Version/") && seg[4].endsWith(".txt")) {
                Path file = safe(seg[3], seg[4].substring(0, seg[4].length() - 4)) ? data.resolve(path.substring(1)) : null;
                if (file == null || !Files.isRegularFile(file)) { send(ex, 404, "text/plain", "not found"); return; }
                String v;
                synchronized (this) { v = versionOverride; }
                send(ex, 200, "text/plain; charset=utf-8", v.isEmpty() ? Files.readString(file).strip() : v);
            } else if (!post && seg.length == 5 && path.startsWith("/Android/Config/") && seg[4].endsWith(".json") && seg[4].contains("_")) {
                String type = seg[4].substring(0, seg[4].lastIndexOf('_'));
                Path file = data.resolve("Android/Config/" + seg[3] + "/" + type + ".properties");
                if (!safe(seg[3], type) || !Files.isRegularFile(file)) { send(ex, 404, "text/plain", "not found"); return; }
                send(ex, 200, "application/json; charset=utf-8", config(file));
            } else if (post && seg.length == 3 && (seg[1].equals("api") || seg[1].equals("payapi"))) {
                String body;
                try {
                    String d = call(seg[1], seg[2], f);
                    if (d == null) { send(ex, 404, "text/plain", "not found"); return; }
                    body = "{\"Code\":0,\"Msg\":\"ok\",\"Data\":" + d + "}";
                } catch (Refuse r) {
                    body = "{\"Code\":" + r.code + ",\"Msg\":" + q(r.getMessage()) + ",\"Data\":\"\"}";
                }
                send(ex, 200, "application/json; charset=utf-8", body);
            } else if (post && path.startsWith("/test/")) {
                synchronized (this) {
                    if (path.equals("/test/version")) versionOverride = f.getOrDefault("Version", "").strip();
                    else if (path.equals("/test/config")) configOverrides.putAll(f);
                    else if (path.equals("/test/reset")) reset();
                    else { send(ex, 404, "text/plain", "not found"); return; }
                }
                send(ex, 200, "text/plain", "ok");
            } else if (!post && path.equals("/pay")) {
                send(ex, 200, "text/html; charset=utf-8", payPage(f));
            } else if (!post && path.equals("/download/tokenapp.apk")) {
                byte[] b = new byte[4096];
                for (int i = 0; i < b.length; i++) b[i] = (byte) (i * 31 + 7);
                b[0] = 'P'; b[1] = 'K';
                ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                ex.sendResponseHeaders(200, b.length);   // sets Content-Length
                ex.getResponseBody().write(b);
            } else if (!post && (path.equals("/web") || path.equals("/user/Main") || path.equals("/service")
                    || path.equals("/update") || path.equals("/rule"))) {
                send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>GM "
                        + path + "</title></head><body><h3>GM stand-in page " + path + "</h3></body></html>");
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (IllegalArgumentException e) {
            send(ex, 400, "text/plain", "bad request: " + e.getMessage());
        } catch (Exception e) {
            send(ex, 500, "text/plain", "error: " + e);
        } finally {
            ex.close();
        }
    }

    private static boolean safe(String... names) {
        for (String n : names) if (!n.matches("[\\w-]+")) return false;
        return true;
    }

    /** The config file as a JSON object of strings, test overrides merged in, {BASE} replaced. */
    private String config(Path file) throws IOException {
        Map<String, String> c = readProps(file);
        synchronized (this) { c.putAll(configOverrides); }
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, String> e : c.entrySet()) {
            if (b.length() > 1) b.append(',');
            b.append("\n  ").append(q(e.getKey())).append(':').append(q(e.getValue().replace("{BASE}", base)));
        }
        return b.append("\n}").toString();
    }

    private String payPage(Map<String, String> f) {
        String item = f.getOrDefault("ItemCode", "").replaceAll("[^\\w.-]", "");
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>GM Pay</title></head><body><h3>GM Pay (stand-in)</h3><ul>");
        for (Map.Entry<String, String> e : f.entrySet())
            b.append("<li>").append(html(e.getKey())).append(": ").append(html(e.getValue())).append("</li>");
        return b.append("</ul>")
                .append("<button id=\"gp\" onclick=\"Android.OpenGooglePlay('").append(item).append("')\">Google Play</button>")
                .append("<button id=\"token\" onclick=\"Android.OpenTokeAppPay('").append(item).append("')\">Token App</button>")
                .append("<button id=\"paid\" onclick=\"Android.ClosePay(0,'paid')\">Paid</button>")
                .append("<button id=\"cancel\" onclick=\"Android.ClosePay(1,'cancel')\">Cancel</button>")
                .append("<button id=\"view\" onclick=\"Android.OpenView('").append(base).append("/web')\">More</button>")
                .append("</body></html>").toString();
    }

    // ---------------------------------------------------------------- API
    /** Data of a successful call as JSON text; null for an unknown call; throws Refuse. */
    private synchronized String call(String area, String name, Map<String, String> f) {
        need(GAME_ID.equals(f.get("GameId")), 1000, "invalid GameId");
        Account u = byKey.get(v(f, "UserKey"));
        if (area.equals("api")) {
            switch (name) {
                case "UserLogin": {
                    Account a = byName.get(v(f, "UserName"));
                    need(a != null && a.password.equals(v(f, "Password")), 1002, "wrong user name or password");
                    return session(a, null, false);
                }
                case "Register": {
                    String n = v(f, "UserName"), p = v(f, "Password");
                    need(!n.isEmpty() && !p.isEmpty(), 1004, "user name and password required");
                    need(!byName.containsKey(n), 1003, "user name taken");
                    Account a = create(n, p, null);
                    byName.put(n, a);
                    return session(a, 0, false);
                }
                case "GuestLogin":
                    return bound("guest:", v(f, "DeviceId"), null, false);
                case "FacebookLogin":
                    need(!v(f, "FBId").isEmpty() && !v(f, "FBToken").isEmpty(), 1005, "facebook id and token required");
                    return bound("fb:", v(f, "FBId"), "FB" + v(f, "FBId"), false);
                case "WechatLogin":   // the stand-in uses the auth code itself as the openid
                    need(!v(f, "Code").isEmpty(), 1006, "wechat code required");
                    return bound("wx:", v(f, "Code"), "WC" + v(f, "Code"), true);
                case "GMUserStatus":
                    need(u != null, 1001, "invalid user key");
                    return "{\"UserId\":" + u.id + "}";
                default:
                    return null;
            }
        }
        if (!name.matches("GMPaymentMode|GMPay_CreateOrder|GMPay_Callback|getBalance|BalancePay")) return null;
        need(u != null, 1001, "invalid user key");
        switch (name) {
            case "GMPaymentMode": {
                long vip = v(f, "VipLv").matches("-?\\d{1,9}") ? Long.parseLong(v(f, "VipLv")) : 0;
                boolean web = vip >= Long.parseLong(settings.getOrDefault("paymode.minviplv", "5"));
                return q(web ? settings.getOrDefault("paymode.mode", "0") : settings.getOrDefault("paymode.default", "99"));
            }
            case "GMPay_CreateOrder":
                price(v(f, "ItemCode"));
                return q(order(u, v(f, "ItemCode"), false).sn);
            case "GMPay_Callback": {
                Order o = orders.get(v(f, "OrderSN"));
                need(o != null, 2002, "unknown order");
                need(!v(f, "PayTypeId").equals("1") || (!v(f, "ChannelOrderSN").isEmpty() && !v(f, "VerifyJSON").isEmpty()),
                        2003, "missing purchase data");
                o.paid = true;
                return q(o.sn);
            }
            case "getBalance":
                return String.valueOf(u.balance);
            default: {   // BalancePay
                long price = price(v(f, "ItemCode"));
                need(u.balance >= price, 2004, "not enough balance");
                u.balance -= price;
                return q(order(u, v(f, "ItemCode"), true).sn);
            }
        }
    }

    /** Login of the account bound to kind+id, created when new (an empty id always makes a new one). */
    private String bound(String kind, String id, String name, boolean checkBind) {
        Account a = id.isEmpty() ? null : byBind.get(kind + id);
        boolean isNew = a == null;
        if (isNew) {
            a = create(name, "", id);
            if (!id.isEmpty()) byBind.put(kind + id, a);
        }
        return session(a, isNew ? 0 : -1, checkBind);
    }

    /** A new UserKey for the account (older keys stay valid) and the login Data object. */
    private String session(Account a, Integer isNew, boolean checkBind) {
        byte[] k = new byte[16];
        random.nextBytes(k);
        String key = hex(k);
        byKey.put(key, a);
        StringBuilder b = new StringBuilder("{\"UserId\":").append(a.id)
                .append(",\"UserSign\":").append(q(md5(a.id + key)))
                .append(",\"UserKey\":").append(q(key))
                .append(",\"UserName\":").append(q(a.name));
        if (checkBind) b.append(",\"CheckBind\":").append(q(a.bind));
        if (isNew != null) b.append(",\"IsNewUserTypeid\":").append(isNew);
        return b.append('}').toString();
    }

    private long price(String item) {
        String p = settings.get("item." + item);
        need(!item.isEmpty() && p != null, 2001, "unknown item");
        return Long.parseLong(p);
    }

    private Order order(Account u, String item, boolean paid) {
        Order o = new Order();
        o.sn = "GM" + System.currentTimeMillis() + String.format("%04d", ++orderCount);
        o.user = u;
        o.item = item;
        o.paid = paid;
        orders.put(o.sn, o);
        return o;
    }

    // ---------------------------------------------------------------- helpers
    private static void need(boolean ok, int code, String msg) {
        if (!ok) throw new Refuse(code, msg);
    }

    private static String v(Map<String, String> f, String key) {
        return f.getOrDefault(key, "");
    }

    /** "key=value" lines (split at the first '='), file order kept; blank and '#' lines skipped. */
    static Map<String, String> readProps(Path file) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            line = line.replace("\uFEFF", "").strip();
            int eq = line.indexOf('=');
            if (line.isEmpty() || line.startsWith("#") || eq <= 0) continue;
            m.put(line.substring(0, eq).strip(), line.substring(eq + 1).strip());
        }
        return m;
    }

    /** An urlencoded form or query (UTF-8); a repeated field keeps its last value. */
    static Map<String, String> parse(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), val = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(val, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** A JSON string literal. */
    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
            }
        }
        return b.append('"').toString();
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    static String md5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
    }
}
