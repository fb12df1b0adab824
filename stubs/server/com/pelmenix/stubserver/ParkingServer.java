// Stand-in for the parking backend (parking.example, api.parking.example): HTTPS on 127.0.0.1:443 with the certificate
// the build makes (target/stub-server.p12), which the test JVM trusts. Keeps what it is sent (users, face images,
// files) and answers from it.
package com.pelmenix.stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves JSON over HTTPS on local port 443 as one shared instance from start(); reset() clears its
 * state and stop() discards it. Every request goes through handle, which first records the
 * headers, body and count under the path without its leading slash, so header, body and requests
 * can read them back. A stored file under files/ is sent as raw bytes. Otherwise a failure set for
 * the path wins, then answer picks a reply by path, and an unknown path gets 404. Tests shape the
 * replies beforehand with the set methods, tokenFor and setFace, and an accessToken header is
 * matched to the phone its token was issued for.
 */
public class ParkingServer {
    public static final String BASE = "https://parking.example/";
    private static final String PASS = "changeit";
    private static ParkingServer running;

    private final HttpsServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>(), bodies = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> users = new ConcurrentHashMap<>(); // by phone
    private final Map<String, String> tokens = new ConcurrentHashMap<>(), failures = new ConcurrentHashMap<>();
    private final Map<String, Headers> headers = new ConcurrentHashMap<>();
    private final Map<String, Integer> counts = new ConcurrentHashMap<>();
    private volatile JsonArray ads = new JsonArray(), ocr = new JsonArray();
    private volatile Map<String, Object> version;

    /** Starts once, then returns the running one. */
    public static synchronized ParkingServer start() {
        try {
            return running != null ? running : (running = new ParkingServer());
        } catch (Exception e) {
            throw new IllegalStateException("parking server did not start", e);
        }
    }

    /** Its state goes with it. */
    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    private ParkingServer() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore(), PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The key pair the build made (pom.xml: stub-server-cert), which the test JVM trusts from its start (argLine). */
    private static KeyStore keyStore() throws Exception {
        // Robolectric puts Conscrypt first, which breaks the JDK's TLS set-up (EC groups): do that without it
        Provider[] all = Security.getProviders();
        int at = Arrays.asList(all).indexOf(Security.getProvider("Conscrypt"));
        if (at >= 0) Security.removeProvider("Conscrypt");
        try {
            SSLContext jdk = SSLContext.getInstance("TLS", "SunJSSE");
            jdk.init(null, null, null);
            jdk.createSSLEngine();
        } finally {
            if (at >= 0) Security.insertProviderAt(all[at], at + 1);
        }
        String p12 = System.getProperty("javax.net.ssl.trustStore", "target/stub-server.p12");
        return KeyStore.getInstance(new File(p12), PASS.toCharArray());
    }

    /** By hand (README): serves until the process is stopped. */
    public static void main(String[] args) {
        start();
        System.out.println("parking server on https://127.0.0.1:443");
    }

    public void reset() {
        for (Map<?, ?> m : Arrays.asList(files, bodies, users, tokens, failures, headers, counts)) m.clear();
        ads = new JsonArray();
        ocr = new JsonArray();
        version = null;
    }

    /** Ads of `park/ad/list`, each a JSON object text ({"picUrl":…,"gotoUrl":…}); none: an empty list. */
    public void setAds(String... adJson) {
        JsonArray a = new JsonArray();
        for (String s : adJson) a.add(JsonParser.parseString(s));
        ads = a;
    }

    /** The answer of `getLatestInsideNum`; apk (may be null) is served at its downloadLink. */
    public void setLatestVersion(int insideNumber, String versionNumber, String versionDescribe, byte[] apk) throws Exception {
        Map<String, Object> v = obj("insideNumber", insideNumber, "versionNumber", versionNumber,
                "versionDescribe", versionDescribe, "updatedForm", 0);
        if (apk != null) {
            String name = "app-" + insideNumber + ".apk";
            v.putAll(obj("fileName", name, "downloadLink", putFile(name, apk), "fileLength", apk.length,
                    "packageMd5", String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)))));
        }
        version = v;
    }

    /** OCR answer: one result with plateNo and eventType; plateNo null: an empty result list. */
    public void setOcr(String plateNo, String eventType) {
        ocr = new Gson().toJsonTree(plateNo == null ? List.of()
                : List.of(obj("event_type", eventType, "attr_data", obj("plate_no", plateNo)))).getAsJsonArray();
    }

    /** Makes path (e.g. "park/file/normalUpload") answer success false with message; null clears it. */
    public void setFailure(String path, String message) {
        failures.compute(key(path), (k, v) -> message);
    }

    public String putFile(String name, byte[] bytes) {
        files.put(name, bytes);
        return BASE + "files/" + name;
    }

    public byte[] file(String url) {
        return url != null && url.startsWith(BASE + "files/") ? files.get(url.substring(BASE.length() + 6)) : null;
    }

    /** URL of a small PNG for ads. */
    public String adImageUrl() throws IOException {
        BufferedImage img = new BufferedImage(72, 128, BufferedImage.TYPE_INT_RGB);
        img.createGraphics().fillRect(8, 8, 56, 112);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return putFile("ad.png", png.toByteArray());
    }

    /** Signs phone in (a new user if unknown): a new access token. */
    public String tokenFor(String phone) {
        user(phone);
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, phone);
        return token;
    }

    public void setFace(String phone, String url) {
        user(phone).addProperty("faceImage", url);
    }

    public String face(String phone) {
        JsonElement f = users.getOrDefault(phone, new JsonObject()).get("faceImage");
        return f == null || f.isJsonNull() || f.getAsString().isEmpty() ? null : f.getAsString();
    }

    /** Of the last request to path (e.g. "park/ad/list"), or null. */
    public String header(String path, String name) {
        Headers h = headers.get(key(path));
        return h == null ? null : h.getFirst(name);
    }

    public String body(String path) {
        byte[] b = bodies.get(key(path));
        return b == null ? null : new String(b, UTF_8);
    }

    public int requests(String path) {
        return counts.getOrDefault(key(path), 0);
    }

    private static String key(String path) {
        return path.startsWith("/") ? path.substring(1) : path;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> ok(Object data) {
        return obj("success", true, "code", "200", "message", "success", "data", data);
    }

    private static Map<String, Object> fail(String code, String message) {
        return obj("success", false, "code", code, "message", message);
    }

    private JsonObject user(String phone) {
        return users.computeIfAbsent(phone, p -> new Gson().toJsonTree(obj("phoneNo", p, "status", 1,
                "authenticated", 0, "createTime", System.currentTimeMillis())).getAsJsonObject());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = key(ex.getRequestURI().getPath());
            byte[] body = ex.getRequestBody().readAllBytes();
            headers.put(path, ex.getRequestHeaders());
            bodies.put(path, body);
            counts.merge(path, 1, Integer::sum);
            byte[] f = path.startsWith("files/") ? files.get(path.substring(6)) : null;
            if (f != null) {
                send(ex, 200, f, "application/octet-stream");
                return;
            }
            Object r = failures.containsKey(path) ? fail("500", failures.get(path)) : answer(ex, path, body);
            send(ex, r == null ? 404 : 200, new Gson().toJson(r == null ? fail("404", "not found") : r).getBytes(UTF_8),
                    "application/json;charset=utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, new byte[0], "");
        } finally {
            ex.close();
        }
    }

    private Object answer(HttpExchange ex, String path, byte[] body) {
        if (path.equals("park/file/normalUpload")) return upload(ex.getRequestHeaders().getFirst("Content-Type"), body);
        JsonObject req = body.length > 0 ? JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject() : new JsonObject();
        String phone = req.has("phoneNo") ? req.get("phoneNo").getAsString() : null;
        String signedIn = tokens.get(String.valueOf(ex.getRequestHeaders().getFirst("accessToken")));
        switch (path) {
            case "park/ad/list":
                return ok(obj("data", ads));
            case "park/login/quick/login":
                if (phone == null || face(phone) == null) return fail("500", "未绑定人脸");
                if (file(req.has("loginToken") ? req.get("loginToken").getAsString() : null) == null)
                    return fail("500", "人脸比对失败");
                return ok(obj("accessToken", tokenFor(phone)));
            case "park/user/isBindFaceImage":
                return ok(obj("status", phone != null && face(phone) != null ? 1 : 0));
            case "park/user/getUserInfo":
                return signedIn == null ? fail("401", "登录已失效") : ok(users.get(signedIn));
            case "park/user/update":
                if (signedIn == null) return fail("401", "登录已失效");
                for (Map.Entry<String, JsonElement> e : req.entrySet()) user(signedIn).add(e.getKey(), e.getValue());
                return ok(null);
            case "park/application/client/getLatestInsideNum":
                return ok(version);
            case "distinguish/v1/imageanalyze/task":
                return obj("success", true, "result", ocr);
            default:
                return null;
        }
    }

    /** Stores the one part of a multipart body and answers with its URL. */
    private Object upload(String contentType, byte[] body) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        String boundary = b < 0 ? "\n\n\n" : "--" + contentType.substring(b + 9).replace("\"", "");
        String s = new String(body, ISO_8859_1);
        int start = s.indexOf(boundary), head = start < 0 ? -1 : s.indexOf("\r\n\r\n", start);
        int end = head < 0 ? -1 : s.indexOf("\r\n" + boundary, head + 4);
        Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(end < 0 ? "" : s.substring(start, head));
        if (!m.find()) return fail("500", "no file");
        String name = new String(m.group(1).getBytes(ISO_8859_1), UTF_8), id = UUID.randomUUID().toString().replace("-", "");
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
        String url = putFile(ext.isEmpty() ? id : id + "." + ext, Arrays.copyOfRange(body, head + 4, end));
        return ok(obj("fileId", id, "fileName", name, "fileExtName", ext, "fileUrl", url));
    }

    private static void send(HttpExchange ex, int status, byte[] out, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
    }
}
