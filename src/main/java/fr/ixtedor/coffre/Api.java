/*
 * Sends GET and POST requests to one fixed endpoint, with the action in the query string, and
 * turns every reply into a JSONObject or an ApiException. open() builds each connection with
 * shared headers and the optional bearer and vault credentials. query() and post() send that
 * connection and hand it to read(), which drains the body, disconnects, reports the outcome to
 * Trial and requires a JSON reply carrying success true. Fields are final, so a client keeps the
 * credentials it was built with.
 */
package fr.ixtedor.coffre;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Client HTTP minimal vers l'API du coffre. Le jeton de l'appli, s'il est
 * présent, est envoyé en Authorization: Bearer.
 */
public final class Api {

    /** Exception d'erreur applicative, avec le code HTTP et la réponse brute. */
    public static final class ApiException extends Exception {
        /**
         * code is the HTTP status, or 401 for an unauthorized reply that was not JSON; body is
         * null whenever the reply was not JSON.
         */
        public final int code;
        public final JSONObject body;

        ApiException(int code, String message, JSONObject body) {
            super(message);
            this.code = code;
            this.body = body;
        }

        /** Vraie si l'échec est propre au fichier, pas un souci passager.
         *  413 = trop gros, 415 = type refusé, 422 = refus durable du serveur. */
        public boolean permanentForFile() {
            // Every other status, including 401 and 500, returns false.
            return code == 413 || code == 415 || code == 422;
        }
    }

    /**
     * The query is appended after a literal "?", so this base address must not already hold a
     * query string.
     */
    private final String url;
    private final String token;
    /** Code d'accès au coffre, envoyé dans l'en-tête X-Ixtedor-Vault. */
    private final String vaultKey;

    public Api(String url, String token) {
        // With this constructor no X-Ixtedor-Vault header is ever sent.
        this(url, token, null);
    }

    public Api(String url, String token, String vaultKey) {
        this.url = url;
        this.token = token;
        this.vaultKey = vaultKey;
    }

    /** Client construit sur la session en cours : endpoint courant + identifiants. */
    public static Api session() {
        // Session values are read once, here, so a client built before they change keeps the old
        // credentials.
        return new Api(Prefs.API_URL, Session.token(), Session.vaultKey());
    }

    /** Avancement d'un transfert, en octets. */
    public interface Progress {
        void onBytes(long total);
    }

    /** Permet d'interrompre un transfert. */
    public interface Cancel {
        boolean cancelled();
    }

    private HttpURLConnection open(String method, String query, int readTimeout) throws IOException {
        // The query is appended unencoded, so callers must pass values through enc() first.
        HttpURLConnection c = (HttpURLConnection) new URL(url + "?" + query).openConnection();
        c.setRequestMethod(method);
        // Connect timeout is fixed at 20 s, while the read timeout comes from the caller: 45 s for
        // GET and 300 s for POST.
        c.setConnectTimeout(20000);
        c.setReadTimeout(readTimeout);
        c.setUseCaches(false);
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("Accept-Language", S.lang());
        c.setRequestProperty("User-Agent", "IxtedorCoffre-Android/1.17.0");
        c.setRequestProperty("Cache-Control", "no-store");
        // An empty token is treated like a missing one, so no Authorization header is sent for it.
        if (token != null && !token.isEmpty()) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (vaultKey != null && !vaultKey.isEmpty()) {
            c.setRequestProperty("X-Ixtedor-Vault", vaultKey);
        }
        return c;
    }

    /** Lit la réponse, parse le JSON et applique la convention {success,message}. */
    private JSONObject read(HttpURLConnection c) throws IOException, ApiException {
        int status = c.getResponseCode();
        // Statuses of 400 and above are read from the error stream, which may be null, leaving
        // text empty.
        InputStream is = status >= 400 ? c.getErrorStream() : c.getInputStream();
        String text = "";
        if (is != null) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int len;
            while ((len = is.read(chunk)) > 0) buf.write(chunk, 0, len);
            is.close();
            text = buf.toString("UTF-8");
        }
        // The connection is released once the body is in memory, before any parsing or exception.
        c.disconnect();

        JSONObject json = null;
        try {
            json = new JSONObject(text);
        } catch (Exception ignored) {
            // Réponse non-JSON (page HTML d'erreur serveur, proxy…).
        }
        // Signale la réponse au mode essai, en précisant si l'appel était authentifié.
        Trial.onResponse(status, json, token != null && !token.isEmpty());

        // A 401 with a non-JSON body gets the access-denied text; any other non-JSON reply gets
        // the generic text plus the status, e.g. 502 gives that text followed by "502)".
        if (status == 401 && json == null) {
            throw new ApiException(401, S.t(R.string.s_acces_refuse_par_le_serveur), null);
        }
        if (json == null) {
            throw new ApiException(status, S.t(R.string.s_reponse_inattendue_du_serveur_http) + status + ")", null);
        }
        // A JSON reply with status 200 still fails when success is missing or false, and the
        // exception carries that 200.
        if (status >= 400 || !json.optBoolean("success", false)) {
            // When the reply has no message, the generic HTTP error text plus the status is used
            // instead.
            String msg = json.optString("message", S.t(R.string.s_erreur_http) + status);
            throw new ApiException(status, msg, json);
        }
        // S.warn only ever receives replies that passed every check above.
        S.warn(json);
        return json;
    }

    /** Appel GET vers l'action donnée, query déjà encodée (sans params d'auth). */
    public JSONObject query(String action, String params) throws IOException, ApiException {
        // For example query("ping", "x=1") sends "action=ping&x=1", and a null or empty params
        // sends just "action=ping"; action itself is not encoded.
        String q = "action=" + action + (params == null || params.isEmpty() ? "" : "&" + params);
        return read(open("GET", q, 45000));
    }

    public JSONObject get(String action) throws IOException, ApiException {
        return query(action, null);
    }

    public JSONObject post(String action, JSONObject body) throws IOException, ApiException {
        // Only the action goes in the URL; all other data travels in the JSON body.
        HttpURLConnection c = open("POST", "action=" + action, 300000);
        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
        c.setDoOutput(true);
        // The byte count is known before writing, so the body is streamed with a fixed
        // Content-Length rather than buffered by the connection.
        c.setFixedLengthStreamingMode(data.length);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        OutputStream os = c.getOutputStream();
        os.write(data);
        os.close();
        // The body is fully written and closed before read() asks for the response code.
        return read(c);
    }

    public static String enc(String s) {
        try {
            // null is encoded as an empty value, and an encoding failure also yields an empty
            // string.
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public JSONObject ping() throws IOException, ApiException {
        return get("ping");
    }

    /** Jumelage : envoie le code de jumelage et le nom de l'appareil. */
    public JSONObject pair(String code, String device) throws IOException, ApiException {
        JSONObject body = new JSONObject();
        try {
            // A failing put is ignored, so the body may lack fields and the request is still sent.
            body.put("code", code);
            body.put("device", device);
        } catch (Exception ignored) {
        }
        return post("pair", body);
    }
}
