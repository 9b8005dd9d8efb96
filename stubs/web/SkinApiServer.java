// Stand-in for the Mojang and MineSkin web APIs the plug-in fetches skins from. A small HTTPS
// server on 127.0.0.1:443 answers the three kinds of request CallManager makes, from the profile
// store profiles.yml beside this file:
//   api.mojang.com/users/profiles/minecraft/NAME       a name's profile id
//   sessionserver.mojang.com/session/minecraft/profile/ID?unsigned=false
//                                                      the profile with its signed textures
//   api.mineskin.org/get/uuid/UUID, /get/id/ID         a MineSkin skin's texture
// The textures are signed with the stand-in's own RSA key. The run's hosts file (hosts beside
// this file, given as -Djdk.net.hosts.file) sends those host names here, and the stand-in makes
// the JVM trust its own certificate, which keytool makes at start.
package web;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.yaml.snakeyaml.Yaml;

/**
 * Reads the mojang and mineskin sections of the YAML store and the signing key, so the first
 * construction runs keytool; start builds one TLS context from that key store for both serving and
 * trusting and makes it the default for new HttpsURLConnections, so it must run before the
 * plug-in's calls. handle logs and records each URL, then answers JSON with 200, or 404 with no
 * body when no host and path branch matches.
 */
public class SkinApiServer {

    private static final char[] PASSWORD = "stand-in".toCharArray();
    private static KeyStore keyStore;

    private final Map<String, Map<String, Object>> mojang;
    private final List<Map<String, Object>> mineskin;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final Consumer<String> log;
    private final PrivateKey key;
    private HttpsServer server;

    @SuppressWarnings("unchecked")
    public SkinApiServer(File profiles, Consumer<String> log) throws Exception {
        Map<String, Object> store;
        try (FileReader reader = new FileReader(profiles, StandardCharsets.UTF_8)) {
            store = new Yaml().load(reader);
        }
        this.mojang = (Map<String, Map<String, Object>>) store.get("mojang");
        this.mineskin = (List<Map<String, Object>>) store.get("mineskin");
        this.log = log;
        this.key = (PrivateKey) keyStore().getKey("stand-in", PASSWORD);
    }

    /**
     * A key pair with a certificate for the three host names, made once per JVM with keytool.
     */
    private static synchronized KeyStore keyStore() throws Exception {
        if (keyStore != null) return keyStore;
        File file = File.createTempFile("skin-api", ".p12");
        file.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "stand-in",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=api.mojang.com",
                "-ext", "SAN=dns:api.mojang.com,dns:sessionserver.mojang.com,dns:api.mineskin.org",
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", new String(PASSWORD)).redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes());
        if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + output);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, PASSWORD);
        }
        file.delete();
        return keyStore = store;
    }

    public void start() throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore(), PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /**
     * The URLs requested so far.
     */
    public List<String> getRequests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replace(":443", "");
        String path = exchange.getRequestURI().getPath();
        String url = "https://" + host + exchange.getRequestURI();
        requests.add(url);
        log.accept("[web] GET " + url);
        JsonObject body = answer(host, path);
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject answer(String host, String path) {
        String last = path.substring(path.lastIndexOf('/') + 1);
        if (host.equals("api.mojang.com") && path.startsWith("/users/profiles/minecraft/")) {
            for (Map.Entry<String, Map<String, Object>> profile : mojang.entrySet()) {
                if (profile.getKey().equalsIgnoreCase(last)) {
                    JsonObject json = new JsonObject();
                    json.addProperty("id", (String) profile.getValue().get("id"));
                    json.addProperty("name", profile.getKey());
                    return json;
                }
            }
        } else if (host.equals("sessionserver.mojang.com") && path.startsWith("/session/minecraft/profile/")) {
            for (Map.Entry<String, Map<String, Object>> profile : mojang.entrySet()) {
                if (profile.getValue().get("id").equals(last)) {
                    JsonObject json = new JsonObject();
                    json.addProperty("id", last);
                    json.addProperty("name", profile.getKey());
                    JsonArray properties = new JsonArray();
                    // Unlike the Mojang session server, which adds a signature only when
                    // unsigned=false is asked for, this stub ignores the query and always signs.
                    properties.add(textures((String) profile.getValue().get("skin")));
                    properties.get(0).getAsJsonObject().addProperty("name", "textures");
                    json.add("properties", properties);
                    return json;
                }
            }
        } else if (host.equals("api.mineskin.org") && path.startsWith("/get/")) {
            String field = path.startsWith("/get/uuid/") ? "uuid" : "id";
            for (Map<String, Object> skin : mineskin) {
                if (String.valueOf(skin.get(field)).equalsIgnoreCase(last)) {
                    JsonObject data = new JsonObject();
                    data.add("texture", textures((String) skin.get("skin")));
                    JsonObject json = new JsonObject();
                    json.add("data", data);
                    return json;
                }
            }
            JsonObject error = new JsonObject();
            error.addProperty("error", "Skin not found");
            return error;
        }
        return null;
    }

    /**
     * The signed "textures" value of a skin URL, as the stand-in serves it.
     */
    public JsonObject textures(String skinUrl) {
        // Mojang's textures value also carries a timestamp, profileId and profileName; this stub
        // encodes only the skin URL.
        String value = Base64.getEncoder().encodeToString(("{\"textures\":{\"SKIN\":{\"url\":\"" + skinUrl + "\"}}}").getBytes(StandardCharsets.UTF_8));
        JsonObject texture = new JsonObject();
        texture.addProperty("value", value);
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(key);
            signature.update(value.getBytes(StandardCharsets.UTF_8));
            texture.addProperty("signature", Base64.getEncoder().encodeToString(signature.sign()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return texture;
    }
}
