/*
 * STAND-IN for the vault server that the app talks to (the real one cannot be had here). Plain
 * JDK HTTP server, all state in memory: pairing codes created by the operator, device tokens,
 * the vault secret and its session keys, entries with favourites, sharing and owners, the
 * offered app version with an APK to download, an unpaid trial that ends at a given date or time,
 * and an optional warning carried by every reply. With an empty secret the vault has no master
 * secret ("legacy"): the device token alone opens it. JSON through org.json, as the app sends and
 * reads it.
 *
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *            -Dexec.mainClass=fr.ixtedor.stub.VaultServer [-Dexec.args="--port 8765 ..."]
 * Options: --port, --secret (--no-secret: none), --trial-end YYYY-MM-DD or YYYY-MM-DDTHH:MM (local),
 *          --offer VERSION, --apk FILE, --warning TEXT.
 */
package fr.ixtedor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VaultServer {
    static final String API = "/passwords/api_mobile_coffre.php";
    static final String DOWNLOAD = "/passwords/mobile_coffre.php";
    private static final String ALNUM = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom RNG = new SecureRandom();

    public final String url;
    private final HttpServer http;
    private final String user = "Alex";
    private final String secret;
    private final LocalDateTime trialEnd;
    private final String offer;
    private final String apk;
    private final String warning;
    private final Set<String> codes = ConcurrentHashMap.newKeySet();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Set<String> vaultKeys = ConcurrentHashMap.newKeySet();
    private final Map<Long, JSONObject> items = new LinkedHashMap<>();
    private long nextId = 1;

    public VaultServer(int port, String secret, LocalDateTime trialEnd, String offer, String apk, String warning) throws IOException {
        this.secret = secret;
        this.trialEnd = trialEnd;
        this.offer = offer;
        this.apk = apk;
        this.warning = warning;
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        url = "http://localhost:" + http.getAddress().getPort();
        http.createContext(API, this::api);
        http.createContext(DOWNLOAD, this::download);
        add(new JSONObject().put("title", "Banque Populaire").put("url", "https://www.banque.example")
                .put("category", "Banques").put("username", "alex.martin").put("password", "Vx7#pLq2!mZ9")
                .put("fields", new JSONArray().put(new JSONObject().put("label", "Code 2FA")
                        .put("value", "otpauth://totp/Banque?secret=JBSWY3DPEHPK3PXP"))), user);
        add(new JSONObject().put("title", "Wi-Fi maison").put("category", "Maison").put("password", "chat-lune-velo-42")
                .put("notes", "Box au salon").put("visibility", "foyer"), "Camille");
    }

    public VaultServer start() { http.start(); return this; }

    public void stop() { http.stop(0); }

    /** Nouveau code d'appairage, comme l'opérateur en crée sur le site. */
    public String newCode() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 8; i++) b.append(ALNUM.charAt(RNG.nextInt(ALNUM.length())));
        codes.add(b.toString());
        return b.substring(0, 4) + "-" + b.substring(4);
    }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        RNG.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private synchronized JSONObject add(JSONObject in, String owner) {
        long id = nextId++;
        JSONObject it = new JSONObject().put("id", id).put("owner", owner).put("is_favorite", false)
                .put("created_at", LocalDate.now().toString());
        copy(in, it);
        items.put(id, it);
        return it;
    }

    private static void copy(JSONObject in, JSONObject it) {
        for (String k : new String[]{"title", "url", "category", "username", "password", "notes"}) it.put(k, in.optString(k, ""));
        it.put("fields", in.optJSONArray("fields") == null ? new JSONArray() : in.getJSONArray("fields"));
        String v = in.optString("visibility", "private");
        it.put("visibility", v.equals("couple") || v.equals("foyer") ? v : "private");
        if (it.getString("category").isEmpty()) it.put("category", "Général");
    }

    private JSONObject app() {
        return new JSONObject().put("version", offer).put("url", url + DOWNLOAD + "?download=apk");
    }

    private static final class Fail extends Exception {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    private void api(HttpExchange x) throws IOException {
        int status = 200;
        JSONObject out;
        try {
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            if (LocalDateTime.now().isAfter(trialEnd)) {
                status = 403;
                out = new JSONObject().put("success", false).put("code", "trial_expired")
                        .put("message", "Période d'essai terminée le " + trialEnd.toLocalDate() + ".")
                        .put("upgrade_url", url + "/subscriptions.php");
            } else {
                out = handle(q.getOrDefault("action", ""), q, in, x);
                out.put("success", true);
                if (warning != null && !warning.isEmpty()) out.put("warning", warning);
            }
        } catch (Fail f) {
            status = f.status;
            out = new JSONObject().put("success", false).put("message", f.getMessage());
        } catch (Exception e) {
            status = 400;
            out = new JSONObject().put("success", false).put("message", "Requête invalide : " + e.getMessage());
        }
        byte[] data = out.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(status, data.length);
        try (OutputStream os = x.getResponseBody()) { os.write(data); }
    }

    private synchronized JSONObject handle(String action, Map<String, String> q, JSONObject in, HttpExchange x) throws Fail {
        if (action.equals("version")) return new JSONObject().put("app", app());
        if (action.equals("pair")) {
            if (!codes.remove(in.optString("code").replace("-", ""))) throw new Fail(400, "Code d'appairage inconnu ou déjà utilisé.");
            String token = "pbf_" + random(24);
            tokens.put(token, in.optString("device"));
            return new JSONObject().put("token", token);
        }
        String auth = x.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        if (!tokens.containsKey(token)) throw new Fail(401, "Appareil non reconnu : reconnectez l'application.");
        switch (action) {
            case "ping":
                return new JSONObject().put("user", user).put("vault_state", secret.isEmpty() ? "legacy" : "locked")
                        .put("share_options", new JSONArray().put("private").put("couple").put("foyer")).put("app", app());
            case "revoke_self":
                tokens.remove(token);
                return new JSONObject();
            case "unlock":
                if (!secret.equals(in.optString("secret"))) throw new Fail(401, "Secret maître incorrect.");
                String key = random(16);
                vaultKeys.add(key);
                return new JSONObject().put("vault_key", key);
            default:
        }
        String key = x.getRequestHeaders().getFirst("X-Ixtedor-Vault");
        if (!secret.isEmpty() && (key == null || !vaultKeys.contains(key))) throw new Fail(423, "Coffre verrouillé.");
        switch (action) {
            case "lock":
                vaultKeys.remove(key);
                return new JSONObject();
            case "list_items": {
                JSONArray list = new JSONArray();
                Set<String> cats = new TreeSet<>();
                for (JSONObject it : items.values()) {
                    boolean mine = it.getString("owner").equals(user);
                    if (!mine && it.getString("visibility").equals("private")) continue;
                    JSONArray labels = new JSONArray();
                    JSONArray f = it.getJSONArray("fields");
                    for (int i = 0; i < f.length(); i++) labels.put(f.getJSONObject(i).optString("label"));
                    cats.add(it.getString("category"));
                    list.put(new JSONObject().put("id", it.getLong("id")).put("title", it.getString("title"))
                            .put("url", it.getString("url")).put("category", it.getString("category"))
                            .put("username", it.getString("username")).put("visibility", it.getString("visibility"))
                            .put("owner_name", it.getString("owner")).put("created_at", it.getString("created_at"))
                            .put("is_favorite", it.getBoolean("is_favorite")).put("mine", mine).put("readable", true)
                            .put("has_notes", !it.getString("notes").isEmpty()).put("field_labels", labels));
                }
                return new JSONObject().put("items", list).put("categories", new JSONArray(cats))
                        .put("can_share", new JSONArray().put("private").put("couple").put("foyer"))
                        .put("unreadable", 0).put("vault_state", secret.isEmpty() ? "legacy" : "unlocked");
            }
            case "get_item": {
                JSONObject it = item(Long.parseLong(q.getOrDefault("id", "0")), false);
                return new JSONObject().put("item", new JSONObject().put("username", it.getString("username"))
                        .put("password", it.getString("password")).put("notes", it.getString("notes"))
                        .put("fields", it.getJSONArray("fields")));
            }
            case "set_favorite":
                item(in.optLong("id"), true).put("is_favorite", in.optBoolean("favorite"));
                return new JSONObject();
            case "save_item": {
                if (in.optString("title").trim().isEmpty()) throw new Fail(422, "Titre manquant.");
                if (in.optString("password").isEmpty()) throw new Fail(422, "Mot de passe manquant.");
                JSONObject it = in.has("id") ? item(in.getLong("id"), true) : null;
                if (it == null) it = add(in, user); else copy(in, it);
                return new JSONObject().put("id", it.getLong("id"));
            }
            case "delete_item":
                items.remove(item(in.optLong("id"), true).getLong("id"));
                return new JSONObject();
            default:
                throw new Fail(400, "Action inconnue : " + action);
        }
    }

    /** Entrée visible par l'utilisateur ; mine exige qu'il en soit l'auteur. */
    private JSONObject item(long id, boolean mine) throws Fail {
        JSONObject it = items.get(id);
        boolean own = it != null && it.getString("owner").equals(user);
        if (it == null || (!own && it.getString("visibility").equals("private"))) throw new Fail(404, "Entrée introuvable.");
        if (mine && !own) throw new Fail(403, "Entrée en lecture seule.");
        return it;
    }

    private void download(HttpExchange x) throws IOException {
        byte[] data = Files.readAllBytes(Paths.get(apk));
        x.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        x.sendResponseHeaders(200, data.length);
        try (OutputStream os = x.getResponseBody()) { os.write(data); }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) m.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> o = new HashMap<>();
        for (int i = 0; i < args.length; i++)
            if (args[i].equals("--no-secret")) o.put("secret", "");
            else if (i + 1 < args.length) o.put(args[i].replaceFirst("^--", ""), args[++i]);
        String end = o.getOrDefault("trial-end", LocalDate.now().plusDays(30).toString());
        VaultServer s = new VaultServer(Integer.parseInt(o.getOrDefault("port", "8765")), o.getOrDefault("secret", "sesame"),
                end.length() == 10 ? LocalDate.parse(end).atTime(LocalTime.MAX) : LocalDateTime.parse(end),
                o.getOrDefault("offer", "1.18.0"), o.getOrDefault("apk", "target/coffre-res.apk"), o.get("warning")).start();
        System.out.println("Vault server: " + s.url + "  (app: -Dcoffre.server=" + s.url + ")");
        System.out.println("Pairing code: " + s.newCode() + "   secret: " + o.getOrDefault("secret", "sesame"));
    }
}
