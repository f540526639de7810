/*
 * Wraps one private SharedPreferences file, opened through the application context, with typed
 * getters and setters. Readers validate on the way out, so an out-of-range choice falls back to a
 * default instead of reaching callers. Setters store what they get and write with apply().
 */
package fr.ixtedor.coffre;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/** Préférences locales du coffre : jetons, sécurité et UX. */
public final class Prefs {

    private final SharedPreferences sp;

    public Prefs(Context c) {
        this.sp = c.getApplicationContext().getSharedPreferences("ixtedor_coffre", Context.MODE_PRIVATE);
    }

    /* ---- Jeton (blob) ---- */
    public String tokenBlob() { return sp.getString("token_blob", null); }
    /**
     * forgetToken below also removes the secret blob and the account name, so all three are
     * cleared together.
     */
    public void setTokenBlob(String b64) { sp.edit().putString("token_blob", b64).apply(); }
    public boolean hasToken() { return tokenBlob() != null; }
    public void forgetToken() {
        sp.edit().remove("token_blob").remove("secret_blob").remove("account").apply();
    }

    /* ---- Secret du coffre (blob) ; null le supprime. ---- */
    public String secretBlob() { return sp.getString("secret_blob", null); }
    /**
     * Passing null deletes the key rather than storing a null.
     */
    public void setSecretBlob(String b64) {
        if (b64 == null) sp.edit().remove("secret_blob").apply(); else sp.edit().putString("secret_blob", b64).apply();
    }

    /** Désactivation de la protection biométrique. */
    public boolean bioOptOut() { return sp.getBoolean("bio_optout", false); }
    public void setBioOptOut(boolean v) { sp.edit().putBoolean("bio_optout", v).apply(); }

    public String accountName() { return sp.getString("account", ""); }
    public void setAccountName(String s) { sp.edit().putString("account", s).apply(); }

    /* ---- Sécurité / UX ---- */
    public int autoLock() {
        // Only 30, 60, 120 and 300 are accepted; any other stored value, e.g. 45, reads as 60.
        int v = sp.getInt("auto_lock", 60);
        return (v == 30 || v == 120 || v == 300) ? v : 60;
    }
    public void setAutoLock(int s) { sp.edit().putInt("auto_lock", s).apply(); }

    public int clipSeconds() {
        // Allowed values are 15, 30 and 60; anything else reads as 30.
        int v = sp.getInt("clip_seconds", 30);
        return (v == 15 || v == 60) ? v : 30;
    }
    public void setClipSeconds(int s) { sp.edit().putInt("clip_seconds", s).apply(); }

    public boolean hideLegacyTip() { return sp.getBoolean("hide_legacy_tip", false); }
    public void setHideLegacyTip(boolean v) { sp.edit().putBoolean("hide_legacy_tip", v).apply(); }

    /* ---- Partage par défaut ---- */
    public static final String SHARE_PRIVATE = "private";
    public static final String SHARE_COUPLE = "couple";
    public static final String SHARE_FOYER = "foyer";

    public String share() {
        // Unknown stored values read back as SHARE_PRIVATE.
        String v = sp.getString("share", SHARE_PRIVATE);
        return (SHARE_COUPLE.equals(v) || SHARE_FOYER.equals(v)) ? v : SHARE_PRIVATE;
    }
    public void setShare(String v) { sp.edit().putString("share", v).apply(); }

    /* ---- Options de partage proposées à la création ---- */
    public Set<String> shareOptions() {
        // The default set already holds SHARE_PRIVATE. The result is a fresh copy because the set
        // returned by SharedPreferences must not be modified.
        Set<String> d = new HashSet<>();
        d.add(SHARE_PRIVATE);                 // l'option privée est toujours disponible
        return new HashSet<>(sp.getStringSet("share_options", d));
    }
    public void setShareOptions(Set<String> opts) {
        // Forces SHARE_PRIVATE into the stored options; this also adds it to the set the caller
        // passed in.
        opts.add(SHARE_PRIVATE);
        sp.edit().putStringSet("share_options", new HashSet<>(opts)).apply();
    }

    /* ---- Générateur par défaut ---- */
    public int genLength() { return Math.max(8, Math.min(64, sp.getInt("gen_len", 20))); }
    public boolean genSymbols() { return sp.getBoolean("gen_sym", true); }
    public boolean genAmbiguous() { return sp.getBoolean("gen_amb", true); }
    /**
     * The length is stored as given; genLength clamps it on read to 8..64, so 5 reads as 8 and 100
     * as 64.
     */
    public void setGen(int len, boolean sym, boolean amb) {
        sp.edit().putInt("gen_len", len).putBoolean("gen_sym", sym).putBoolean("gen_amb", amb).apply();
    }

    /* ---- Endpoints ---- */
    /** Serveur du coffre ; la propriété système coffre.server le remplace (essais, tests). */
    public static final String SERVER_URL = System.getProperty("coffre.server", "https://vault-service.example");
    public static final String HOST_PROD = SERVER_URL.replaceFirst("^https?://", "");
    public static final String API_URL = SERVER_URL + "/passwords/api_mobile_coffre.php";

    /**
     * Builds its value from SERVER_URL plus the API path rather than reading API_URL.
     */
    public String apiUrl() {
        return SERVER_URL + "/passwords/api_mobile_coffre.php";
    }
}
