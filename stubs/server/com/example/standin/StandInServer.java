/*
 * Stand-in for the platform's servers (update.example, api.gameservice.example, sdk-server.example,
 * ads.example): HTTPS on 127.0.0.1:443 (key store from -Dstandin.keystore / -Dstandin.password,
 * PKCS12) and HTTP on 127.0.0.1:80 for the URLs it hands out itself (/img/, /game/, /apk/). The
 * fixed host names reach it through -Djdk.net.hosts.file=stubs/hosts. Answers are built from the
 * settings file stubs/standin.json and from each request; every request is recorded.
 *
 * API for tests and the launcher:
 *   StandInServer s = StandInServer.start();   // loads stubs/standin.json; runs until the JVM ends
 *   s.settings()                                 // live settings; change values before a request
 *   s.requests() / s.take() / s.find("aube")     // all / next unread (waits 15 s) / latest match
 *   Req: method, host, path, query (raw), headers (lower-case names), body, status, answer (the
 *        body sent back), params() (query and form fields, decoded)
 * Encoded answers are {"data": Base64(Blowfish/ECB/NoPadding(json padded with NUL bytes))} with
 * com.ixrevo.sdk.utils.EncryptionUtils.KEY; the ads API's encrypted form is the hex of that Base64.
 */
package com.example.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    /** One recorded request. */
    public static final class Req {
        public String method, host, path, query, body, answer;
        public int status;
        private boolean recorded;
        public final Map<String, String> headers = new LinkedHashMap<String, String>();

        /** Query fields, then form fields of a url-encoded body, decoded. */
        public Map<String, String> params() {
            Map<String, String> m = new LinkedHashMap<String, String>();
            decodeInto(m, query);
            String type = headers.get("content-type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                decodeInto(m, body);
            }
            return m;
        }
    }

    private static final String API = "api.gameservice.example";
    private static final String SDK = "sdk-server.example";
    private static final String ADS = "ads.example";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final JsonObject settings;
    private final List<Req> requests = new ArrayList<Req>();
    private int unread;
    private final Set<String> knownAccounts = new HashSet<String>();

    /** Binds 127.0.0.1:443 and 127.0.0.1:80 and loads stubs/standin.json. */
    public static StandInServer start() throws Exception {
        return new StandInServer();
    }

    private StandInServer() throws Exception {
        Reader in = new FileReader(new File("stubs/standin.json"), StandardCharsets.UTF_8);
        try {
            settings = JsonParser.parseReader(in).getAsJsonObject();
        } finally {
            in.close();
        }
        ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "standin-server");
                t.setDaemon(true);
                return t;
            }
        });
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        https.createContext("/", handler());
        http.createContext("/", handler());
        https.setExecutor(pool);
        http.setExecutor(pool);
        https.start();
        http.start();
    }

    public JsonObject settings() {
        return settings;
    }

    public synchronized List<Req> requests() {
        return new ArrayList<Req>(requests);
    }

    /** Forgets the recorded requests (each test starts with none). */
    public synchronized void clear() {
        requests.clear();
        unread = 0;
    }

    /** The next request not yet taken, waiting up to 15 seconds; null when none came. */
    public synchronized Req take() throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (unread >= requests.size() && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return unread < requests.size() ? requests.get(unread++) : null;
    }

    /** The latest request whose host + path contains pathPart, or null. */
    public synchronized Req find(String pathPart) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            Req r = requests.get(i);
            if ((r.host + r.path).contains(pathPart)) {
                return r;
            }
        }
        return null;
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("standin.password", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(System.getProperty("standin.keystore"));
        try {
            keyStore.load(in, password);
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private HttpHandler handler() {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    serve(ex);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    ex.close();
                }
            }
        };
    }

    private void serve(HttpExchange ex) throws Exception {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getRawPath();
        r.query = ex.getRequestURI().getRawQuery();
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            r.headers.put(h.getKey().toLowerCase(), String.join(", ", h.getValue()));
        }
        String host = r.headers.get("host");
        r.host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        byte[] raw = ex.getRequestBody().readAllBytes();
        String type = r.headers.get("content-type");
        // multipart bodies carry image bytes: ISO-8859-1 keeps one char per byte
        r.body = new String(raw, type != null && type.startsWith("multipart/")
                ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
        try {
            route(r, ex);
        } finally {
            record(r);
        }
    }

    /** Keeps the request once, before its answer goes out, so a client never outruns the record; clear() does not bring it back. */
    private synchronized void record(Req r) {
        if (!r.recorded) {
            r.recorded = true;
            requests.add(r);
            notifyAll();
        }
    }

    private void route(Req r, HttpExchange ex) throws Exception {
        JsonObject fail = settings.getAsJsonObject("fail");
        if (fail != null && fail.has(r.host + r.path)) {
            send(r, ex, fail.get(r.host + r.path).getAsInt(), "text/plain", "failure set in settings");
            return;
        }
        Map<String, String> p = r.params();
        String page = r.path.startsWith("/plf/ixrevo/") ? r.path.substring("/plf/ixrevo/".length()) : r.path;
        if (r.path.startsWith("/img/") && r.path.endsWith(".png")) {
            send(r, ex, 200, "image/png", png(r.path));
        } else if (r.host.equals("127.0.0.1") || r.host.equals("localhost")) {
            if (r.path.startsWith("/game/")) {
                send(r, ex, 200, "text/html; charset=utf-8", html(r.path, "", null, null));
            } else if (r.path.startsWith("/apk/")) {
                apk(r, ex);
            } else {
                send(r, ex, 404, "text/plain", "not found: " + r.path);
            }
        } else if (r.host.equals("update.example") && r.path.equals("/version.php")) {
            json(r, ex, settings.get("version"));
        } else if (r.host.equals(API)) {
            api(r, ex, p, page);
        } else if (r.host.equals(SDK) && r.path.startsWith("/plf/")) {
            sdkPage(r, ex, p, page);
        } else if (r.host.equals(ADS) && r.path.equals("/api/EndgPop")) {
            ad(r, ex);
        } else if (r.host.equals(ADS) && r.method.equals("POST")
                && (r.path.equals("/api/EndgShow") || r.path.equals("/api/EndgBack"))) {
            JsonObject o = echo(r, p);
            o.addProperty("status", 1);
            json(r, ex, o);
        } else {
            send(r, ex, 404, "text/plain", "not found: " + r.host + r.path);
        }
    }

    /** api.gameservice.example: RestfulApi's endpoints. */
    private void api(Req r, HttpExchange ex, Map<String, String> p, String page) throws Exception {
        boolean post = r.method.equals("POST");
        String token = r.headers.get("end-toke");
        if (!post && page.equals("aube.json")) {
            encoded(r, ex, settings.get("game"));
        } else if (post && page.equals("auaf.json")) {
            JsonObject o;
            if (token == null || token.isEmpty()) {
                o = new JsonObject();
                o.addProperty("error", "not logged in");
            } else {
                o = settings.getAsJsonObject("afterAuth").deepCopy();
                JsonObject userInfo = new JsonObject();
                userInfo.add("user", settings.get("user").deepCopy());
                o.add("userInfo", userInfo);
            }
            encoded(r, ex, o);
        } else if (!post && page.equals("alla.json")) {
            encoded(r, ex, settings.get("payItems"));
        } else if (!post && r.path.equals("/plf/games/push_ms.json")) {
            encoded(r, ex, settings.get("notices"));
        } else if (post && page.equals("client.json")) {
            JsonObject o = echo(r, p);
            o.add("data", parseOrString(p.get("data")));
            json(r, ex, o);
        } else if (post && (page.equals("fcm.json") || page.equals("saveChardfgd.json"))) {
            json(r, ex, echo(r, p));
        } else if (post && page.equals("ggiabgg.json")) {
            json(r, ex, verifyReceipt(r, p));
        } else if (post && page.equals("upFa")) {
            JsonObject o = new JsonObject();
            boolean ok = p.get("token") != null && !p.get("token").isEmpty();
            o.addProperty("error", ok ? 0 : 1);
            o.addProperty("message", ok ? "facebook linked" : "token missing");
            if (ok) {
                o.addProperty("maccess_token", token("fb", p.get("token")));
                o.add("token_expire", settings.getAsJsonObject("login").get("expire"));
            }
            json(r, ex, o);
        } else if (post && page.equals("actk.json")) {
            JsonObject o = new JsonObject();
            String code = p.get("zl_oauthCode");
            o.add("data", code == null || code.isEmpty() ? null : settings.getAsJsonObject("user").get("userId"));
            json(r, ex, o);
        } else {
            send(r, ex, 404, "text/plain", "not found: " + r.host + r.path);
        }
    }

    /**
     * The Play receipt (form field transaction_receipt) turned into the verify answer CmdPayment
     * reads: refused (status "2") unless its originalJson carries a signature of the game
     * config's public key (game.googleIAB.hashkey) and names an order and a product.
     */
    private JsonObject verifyReceipt(Req r, Map<String, String> p) {
        JsonElement receipt = parseOrString(p.get("transaction_receipt"));
        String orderId = findString(receipt, "orderId");
        String productId = findString(receipt, "productId");
        String time = findString(receipt, "purchaseTime");
        String hashkey = settings.getAsJsonObject("game").getAsJsonObject("googleIAB").get("hashkey").getAsString();
        boolean signed = signedBy(hashkey, findString(receipt, "originalJson"), findString(receipt, "signature"));
        JsonObject pay = settings.getAsJsonObject("payment");
        JsonObject o = new JsonObject();
        o.addProperty("status", signed && orderId != null && productId != null ? pay.get("status").getAsString() : "2");
        o.add("user_id", settings.getAsJsonObject("user").get("userId"));
        o.addProperty("order_id", orderId);
        o.addProperty("order_product", productId);
        o.addProperty("details", productId);
        o.addProperty("time", time != null ? time : String.valueOf(System.currentTimeMillis() / 1000));
        o.add("platform_price", pay.get("platform_price"));
        o.add("game_price", pay.get("game_price"));
        o.addProperty("state", p.get("state"));
        o.addProperty("game_role_id", r.headers.get("end-roled"));
        o.addProperty("game_area_id", r.headers.get("end-aread"));
        o.add("is_sandbox", pay.get("is_sandbox"));
        return o;
    }

    /** Whether signature (Base64) is data's SHA1withRSA signature by publicKey (Base64 X.509). */
    private static boolean signedBy(String publicKey, String data, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
            verifier.update(data.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }

    /** sdk-server.example: the pages the SDK shows and the posts it makes (PostTask, UploadBitmapTask). */
    private void sdkPage(Req r, HttpExchange ex, Map<String, String> p, String page) throws Exception {
        boolean post = r.method.equals("POST");
        if (!post && page.equals("bloc")) {
            // the IP check page answers gamBlocIp with the address the request came from
            send(r, ex, 200, "text/html; charset=utf-8",
                    html(r.path, "", "gamBlocIp", ex.getRemoteAddress().getAddress().getHostAddress()));
        } else if (!post) {
            send(r, ex, 200, "text/html; charset=utf-8", html(r.path, r.query == null ? "" : r.query, null, null));
        } else if (page.equals("mainta") || page.equals("loginFa") || page.equals("lepa")) {
            login(r, ex, p, page);
        } else if (page.startsWith("rpup.json")) {
            JsonObject o = echo(r, p);
            o.addProperty("bytes", r.body.length());
            o.addProperty("image", r.body.contains("\u0089PNG"));
            json(r, ex, o);
        } else if (p.containsKey("sign")) {
            encoded(r, ex, echo(r, p));
        } else if (page.equals("upFa")) {
            send(r, ex, 200, "text/html; charset=utf-8", html(r.path, "facebook linked: " + p.containsKey("token"), null, null));
        } else {
            json(r, ex, echo(r, p));
        }
    }

    /**
     * The login posts (play now: mac_address, Facebook: access_token, Google: id_token) answer the
     * page that calls gamLogScss with the account's token; is_register is 1 for a first login.
     */
    private void login(Req r, HttpExchange ex, Map<String, String> p, String page) throws Exception {
        String credential = page.equals("mainta") ? p.get("mac_address")
                : page.equals("loginFa") ? p.get("access_token") : p.get("id_token");
        if (credential == null || credential.isEmpty()) {
            send(r, ex, 400, "text/html; charset=utf-8", html(r.path, "login refused: credential missing", null, null));
            return;
        }
        JsonObject user = new JsonObject();
        user.addProperty("is_register", knownAccounts.add(page + credential) ? 1 : 0);
        user.addProperty("register_name", page.equals("mainta") ? "play_now" : page.equals("loginFa") ? "by_facebook" : "by_google");
        JsonObject login = settings.getAsJsonObject("login");
        JsonObject params = new JsonObject();
        params.addProperty("User", user.toString());
        params.addProperty("maccess_token", token(page, credential));
        params.add("token_expire", login.get("expire"));
        send(r, ex, 200, "text/html; charset=utf-8", html(r.path, "logged in", "gamLogScss", params.toString()));
    }

    /** ads.example GET /api/EndgPop: the ad of settings "ad" with the URLs this server hands out. */
    private void ad(Req r, HttpExchange ex) throws Exception {
        JsonObject ad = settings.getAsJsonObject("ad").deepCopy();
        boolean encrypted = ad.has("encrypted") && ad.remove("encrypted").getAsBoolean();
        StringBuilder ids = new StringBuilder();
        for (JsonElement e : ad.getAsJsonArray("items")) {
            JsonObject item = e.getAsJsonObject();
            String id = item.get("hide_id").getAsString();
            ids.append(ids.length() == 0 ? "" : ",").append(id);
            if (!item.has("banner_url")) {
                item.addProperty("banner_url", "http://127.0.0.1/img/ad-" + id + ".png");
            }
            // the dialogs post the click back to open_url; its id= names the app to launch
            if (!item.has("open_url")) {
                JsonElement pkg = item.remove("package");
                item.addProperty("open_url", "https://" + ADS + "/api/EndgBack?"
                        + (pkg != null ? "id=" + pkg.getAsString() : "ad=" + id));
            }
        }
        ad.addProperty("show_ads_url", "https://" + ADS + "/api/EndgShow?ids=" + ids);
        String body = ad.toString();
        r.answer = body;
        if (encrypted) {
            StringBuilder hex = new StringBuilder();
            for (byte b : encode(body).getBytes(StandardCharsets.US_ASCII)) {
                hex.append(String.format("%02x", b));
            }
            body = hex.toString();
        }
        send(r, ex, 200, encrypted ? "text/plain" : "application/json; charset=utf-8", body);
    }

    /** GET /apk/...: the bytes of settings "apkFile", honouring Range (206, or 416 past the end). */
    private void apk(Req r, HttpExchange ex) throws Exception {
        File file = new File(settings.get("apkFile").getAsString());
        if (!file.isFile()) {
            send(r, ex, 404, "text/plain", "no apk at " + file);
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = r.headers.get("range");
        int from = 0;
        int to = data.length - 1;
        int code = 200;
        if (range != null) {
            Matcher m = RANGE.matcher(range.trim());
            if (!m.matches() || Long.parseLong(m.group(1)) >= data.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                r.status = 416;
                r.answer = "";
                record(r);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            from = Integer.parseInt(m.group(1));
            if (!m.group(2).isEmpty()) {
                to = (int) Math.min(Long.parseLong(m.group(2)), data.length - 1);
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        byte[] part = new byte[to - from + 1];
        System.arraycopy(data, from, part, 0, part.length);
        r.answer = part.length + " bytes";
        send(r, ex, code, "application/vnd.android.package-archive", part);
    }

    // ---- answers ----

    private JsonObject echo(Req r, Map<String, String> p) {
        JsonObject o = new JsonObject();
        o.addProperty("error", 0);
        o.addProperty("path", r.path);
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!e.getKey().equals("sign")) {
                o.addProperty(e.getKey(), e.getValue());
            }
        }
        return o;
    }

    private void json(Req r, HttpExchange ex, JsonElement body) throws IOException {
        send(r, ex, 200, "application/json; charset=utf-8", new Gson().toJson(body));
    }

    private void encoded(Req r, HttpExchange ex, JsonElement body) throws Exception {
        JsonObject o = new JsonObject();
        o.addProperty("data", encode(new Gson().toJson(body)));
        r.answer = new Gson().toJson(body);
        send(r, ex, 200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Base64 of Blowfish/ECB/NoPadding over the UTF-8 bytes padded with NUL to a multiple of 8. */
    public static String encode(String json) throws Exception {
        byte[] plain = json.getBytes(StandardCharsets.UTF_8);
        byte[] padded = new byte[(plain.length + 7) / 8 * 8];
        System.arraycopy(plain, 0, padded, 0, plain.length);
        Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(
                com.ixrevo.sdk.utils.EncryptionUtils.KEY.getBytes(StandardCharsets.UTF_8), "Blowfish"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(padded));
    }

    private void send(Req r, HttpExchange ex, int code, String type, String body) throws IOException {
        if (r.answer == null) {
            r.answer = body;
        }
        send(r, ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private void send(Req r, HttpExchange ex, int code, String type, byte[] body) throws IOException {
        r.status = code;
        record(r);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * A page naming its path; with a command it calls executeFunctionP(cmd, param) on the SDK's
     * JavaScript interface "JsHandler" (MobileWebHelper) and shows param in pre#cmd for tests.
     */
    private static String html(String path, String text, String cmd, String param) {
        StringBuilder s = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(escape(path)).append("</title></head><body><h1>").append(escape(path))
                .append("</h1><p>").append(escape(text)).append("</p>");
        if (cmd != null) {
            String js = new Gson().toJson(param);
            s.append("<pre id=\"").append(cmd).append("\">").append(escape(param)).append("</pre>")
                    .append("<script>if(window.JsHandler){JsHandler.executeFunctionP('")
                    .append(cmd).append("',").append(js).append(");}</script>");
        }
        return s.append("</body></html>").toString();
    }

    /** A solid PNG (settings "imageSize" [w, h]) whose colour comes from the file name. */
    private byte[] png(String path) throws IOException {
        JsonArray size = settings.getAsJsonArray("imageSize");
        BufferedImage img = new BufferedImage(size.get(0).getAsInt(), size.get(1).getAsInt(), BufferedImage.TYPE_INT_RGB);
        int rgb = (path.hashCode() & 0x7f7f7f) | 0x404040;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- helpers ----

    private static String token(String kind, String credential) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest((kind + ":" + credential).getBytes(StandardCharsets.UTF_8));
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            s.append(String.format("%02x", hash[i]));
        }
        return s.toString();
    }

    private static JsonElement parseOrString(String s) {
        if (s == null) {
            return null;
        }
        try {
            return JsonParser.parseString(s);
        } catch (Exception e) {
            return new Gson().toJsonTree(s);
        }
    }

    /** First string value under key, searching nested objects and JSON held in strings. */
    private static String findString(JsonElement e, String key) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (e.isJsonPrimitive()) {
            String s = e.getAsString().trim();
            return s.startsWith("{") || s.startsWith("[") ? findString(parseOrString(s), key) : null;
        }
        if (e.isJsonArray()) {
            for (JsonElement c : e.getAsJsonArray()) {
                String v = findString(c, key);
                if (v != null) {
                    return v;
                }
            }
            return null;
        }
        JsonObject o = e.getAsJsonObject();
        if (o.has(key) && o.get(key).isJsonPrimitive()) {
            return o.get(key).getAsString();
        }
        for (Map.Entry<String, JsonElement> c : o.entrySet()) {
            String v = findString(c.getValue(), key);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private static void decodeInto(Map<String, String> m, String s) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
