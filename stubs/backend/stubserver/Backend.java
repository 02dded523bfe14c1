package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

/**
 * Stands in for the app's backend (server/PRestService.java, server/utils/RestService.java,
 * crypto/EncryptionUtil.java), which cannot be reached here. One HTTP server on 127.0.0.1 serves:
 * the API under /api/ (vbox_api_base_url "VIRTUAL_BOX_URL/api/"), the card store under /cardstore/,
 * the log upload under /logs/, the PayPal page under /paypal/{token}, the operator's text pages
 * under /pages/, a few calls for tests (/agent/publish, /agent/terms, /gate/scan), and the PubNub
 * HTTP calls that arrive through the JVM's http.proxyHost (see PubNub). State lives in memory
 * while it runs; seed.json and private_key.pem are read from the folder given by -Dbackend.dir
 * (default stubs/backend) and the app's texts from -Dbackend.res (default src/main/res/values).
 */
public class Backend {
    private final HttpServer server;
    private final ExecutorService pool;
    private final RSAPrivateKey key;
    private final PubNub pubnub;
    private final Api api;

    private Backend(int port) throws Exception {
        Path dir = Paths.get(System.getProperty("backend.dir", "stubs/backend"));
        String pem = Files.readString(dir.resolve("private_key.pem")).replaceAll("-----[A-Z ]+-----|\\s", "");
        key = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        pubnub = new PubNub(this::decryptOrNull);
        api = new Api(Files.readString(dir.resolve("seed.json")).replace("{base}", baseUrl()),
                Paths.get(System.getProperty("backend.res", "src/main/res/values")), pubnub);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    public static Backend start(int port) {
        try {
            return new Backend(port);
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in did not start", e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The value for the app's AppData VIRTUAL_BOX_URL (SERVER_MODE 3). */
    public String address() {
        return "127.0.0.1:" + port();
    }

    /** The last code sent to a contact ("+13125550100" or an e-mail), as the SMS or e-mail would carry it. */
    public String verificationCode(String contact) {
        return api.sentCode("verify:" + contact);
    }

    /** The invite code of the last family invite sent to a contact ("3125550100" or an e-mail). */
    public String inviteCode(String contact) {
        return api.sentCode("invite:" + contact);
    }

    public void stop() {
        pubnub.close();
        server.stop(0);
        pool.shutdownNow();
    }

    /**
     * Runs the stand-in on 127.0.0.1 at the port given as the first argument or -Dbackend.port
     * (a free port if neither), prints the address and keeps running.
     */
    public static void main(String[] args) {
        Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("backend.port", 0));
        System.out.println("Backend stand-in listening on " + backend.baseUrl()
                + " (app setting VIRTUAL_BOX_URL=" + backend.address() + ", PubNub: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + backend.port() + ")");
        Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
        try {
            Thread.currentThread().join();
        } catch (InterruptedException ignored) {
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> params = form(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(form(body));
            }
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (path.startsWith("/api/") || path.startsWith("/cardstore/")) {
                if (ex.getRequestMethod().equals("GET")) {
                    send(ex, 200, "text/html", api.page(name, params));
                    return;
                }
                if (params.containsKey("chloe")) {
                    params = decrypt(params.get("chloe"));
                }
                send(ex, 200, "application/json", api.call(name, params).toString());
            } else if (path.startsWith("/logs/")) {
                System.out.println("[backend] log upload from parker " + params.get("parker_id") + " (" + params.get("app_name") + " " + params.get("app_version")
                        + "), " + params.getOrDefault("log", "").length() + " log characters, report:\n" + params.get("message"));
                send(ex, 200, "application/json", "{\"status\":200,\"message\":\"Logs received\"}");
            } else if (path.startsWith("/pages/") || path.startsWith("/paypal/")) {
                if (path.startsWith("/paypal/") && !name.isEmpty() && !name.equals("done")) {
                    params.put("token", name);
                }
                String page = api.page(path.startsWith("/paypal/") ? "paypal" : name, params);
                if (page.startsWith("redirect:")) {
                    ex.getResponseHeaders().set("Location", baseUrl() + page.substring(9));
                    send(ex, 302, "text/html", "");
                } else {
                    send(ex, 200, "text/html", page);
                }
            } else if (path.equals("/agent/publish")) {
                JsonElement message = JsonParser.parseString(body);
                send(ex, 200, "application/json", "{\"status\":200,\"timetoken\":\"" + pubnub.publish(params.get("channel"), message) + "\"}");
            } else if (path.equals("/agent/terms")) {
                send(ex, 200, "application/json", api.newTerms().toString());
            } else if (path.equals("/gate/scan")) {
                send(ex, 200, "application/json", api.gateScan(params).toString());
            } else {
                String reply = pubnub.handle(path, params);
                if (reply == null) {
                    send(ex, 404, "text/plain", "not found: " + path);
                } else {
                    send(ex, 200, "application/json", reply);
                }
            }
        } catch (IOException gone) {
            ex.close();
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 200, "application/json", "{\"status\":500,\"errorcode\":500,\"reasonclient\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    /**
     * Undoes EncryptionUtil.encryptParams: the RSA part (NO_WRAP Base64, as long as the key) holds
     * the 21-character RC4 key; the rest is Base64 of the RC4 output chars written as UTF-8, and
     * that output is the Base64 (with line breaks) of the JSON object of string parameters.
     */
    private Map<String, String> decrypt(String chloe) throws Exception {
        int rsaLength = 4 * ((key.getModulus().bitLength() / 8 + 2) / 3);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, (PrivateKey) key);
        byte[] rc4Key = rsa.doFinal(Base64.getDecoder().decode(chloe.substring(0, rsaLength)));
        String text = new String(Base64.getMimeDecoder().decode(chloe.substring(rsaLength)), StandardCharsets.UTF_8);
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (rc4Key[i % rc4Key.length] & 0xff)) % 256;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
        }
        StringBuilder plain = new StringBuilder();
        for (int n = 0, i = 0, j = 0; n < text.length(); n++) {
            i = (i + 1) % 256;
            j = (j + s[i]) % 256;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
            plain.append((char) (text.charAt(n) ^ s[(s[i] + s[j]) % 256]));
        }
        String json = new String(Base64.getMimeDecoder().decode(plain.toString()), StandardCharsets.UTF_8);
        Map<String, String> params = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : JsonParser.parseString(json).getAsJsonObject().entrySet()) {
            params.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
        }
        return params;
    }

    private Map<String, String> decryptOrNull(String chloe) {
        try {
            return decrypt(chloe);
        } catch (Exception e) {
            return null;
        }
    }
}
