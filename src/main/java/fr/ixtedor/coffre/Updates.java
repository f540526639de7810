/*
 * Records the latest app version announced by the server and tells whether it is newer than the
 * version string built into newerVersion. checkIfDue limits fetches to one every six hours using
 * the "checked" time that store writes; store hands the block to AutoUpdate, then keeps the
 * version and link only when both pass validation.
 */
package fr.ixtedor.coffre;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** Bloc « app » de la réponse serveur : dernière version publiée de l'appli. */
final class Updates {
  private static SharedPreferences sp(Context c) {
    return c.getApplicationContext().getSharedPreferences("ixtedor_coffre_updates", Context.MODE_PRIVATE);
  }

  /** Compare deux versions numériques : -1, 0 ou 1 ("1.10.0" > "1.9.0"). */
  static int compare(String a, String b) {
    String[] pa = (a == null ? "0" : a).split("\\.");
    String[] pb = (b == null ? "0" : b).split("\\.");
    int n = Math.max(pa.length, pb.length);
    for (int i = 0; i < n; i++) {
      // Missing segments count as 0, so "1.2" equals "1.2.0".
      int x = i < pa.length ? parse(pa[i]) : 0;
      int y = i < pb.length ? parse(pb[i]) : 0;
      if (x != y) return x < y ? -1 : 1;
    }
    return 0;
  }

  private static int parse(String seg) {
    // Non-digits are stripped, so "3-beta" reads 3; an empty or oversized segment reads 0.
    try { return Integer.parseInt(seg.replaceAll("[^0-9]", "")); } catch (NumberFormatException e) { return 0; }
  }

  /** N'accepte que des URL https du site de l'éditeur. */
  static boolean safeUrl(String u) {
    return u != null && (u.startsWith(Prefs.SERVER_URL + "/") || u.startsWith(Prefs.SERVER_URL.replace("://", "://www.") + "/"));
  }

  private static final long CHECK_EVERY_MS = 6L * 3600_000L;

  /** Mémorise la dernière version annoncée et son lien de téléchargement. */
  static void store(Context c, JSONObject app) {
    if (app == null) return;
    AutoUpdate.remember(c, app);
    String v = app.optString("version", "");
    String u = app.optString("url", "");
    // Needs exactly three numeric parts and an approved https prefix; otherwise nothing is saved,
    // "checked" included, so the next checkIfDue asks again.
    if (v.matches("\\d+\\.\\d+\\.\\d+") && safeUrl(u)) {
      sp(c).edit().putString("version", v).putString("url", u)
          .putLong("checked", System.currentTimeMillis()).apply();
    }
  }

  /** La version serveur plus récente que celle-ci, sinon null. */
  static String newerVersion(Context c) {
    String v = sp(c).getString("version", null);
    // Returns the stored version only when it is strictly greater than the built-in one.
    return v != null && compare("1.17.0", v) < 0 ? v : null;
  }

  static String downloadUrl(Context c) {
    String u = sp(c).getString("url", null);
    return safeUrl(u) ? u : Prefs.SERVER_URL + "/passwords/mobile_coffre.php?download=apk";
  }

  /** Interroge le serveur au plus une fois toutes les CHECK_EVERY_MS.
   * Retourne true si le serveur a bien répondu. */
  static boolean checkIfDue(Context c) {
    // Never checked reads 0 and is due; a check 5 hours ago is skipped and returns false.
    if (System.currentTimeMillis() - sp(c).getLong("checked", 0) < CHECK_EVERY_MS) return false;
    try {
      JSONObject me = new Api(new Prefs(c).apiUrl(), null).get("version");
      // A reply without an "app" block passes null, which store ignores, yet the call still
      // returns true.
      store(c, me.optJSONObject("app"));
      return true;
    } catch (Exception e) {
      return false; // hors-ligne ou erreur
    }
  }
}
