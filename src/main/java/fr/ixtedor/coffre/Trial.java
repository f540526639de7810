/*
 * Keeps a local "trial expired" flag in a private SharedPreferences file and reflects it in
 * home-screen widgets and in a banner above activity content. init must run first, because
 * onResponse, changed and refreshBanner read the stored context. onResponse inspects server
 * replies and flips the flag; on each flip changed asks the package's widgets to redraw and posts
 * refreshBanner to the main thread. Widgets send their views through push, which swaps in view
 * while expired, and activities wrap their content so the banner can be shown or hidden later.
 */
package fr.ixtedor.coffre;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/** Essai expiré côté appli : le serveur répond 403 {code:"trial_expired"} une
 * fois l'essai terminé. Il ne reste alors qu'une page « essai expiré + Ouvrir »
 * (widget + bannière de l'appli) ; la bascule se propage via SharedPreferences,
 * broadcasts et bannière. */
final class Trial {
  private Trial() {}

  static final String DEFAULT_URL = Prefs.SERVER_URL + "/subscriptions.php";
  /**
   * Only the banner from the latest wrap call is tracked; the weak reference lets a finished
   * activity be collected.
   */
  private static WeakReference<LinearLayout> bannerRef;
  /**
   * Null until init, which makes onResponse and refreshBanner do nothing.
   */
  private static Context app;

  static void init(Context c) {
    // Prefers the application context so no activity is held in a static field.
    app = c.getApplicationContext() != null ? c.getApplicationContext() : c;
  }

  private static SharedPreferences sp(Context c) {
    return c.getApplicationContext().getSharedPreferences("ixtedor_trial", Context.MODE_PRIVATE);
  }

  static boolean expired(Context c) {
    return sp(c).getBoolean("trial_expired", false);
  }

  /** Lien de l'offre : celui fourni par le serveur s'il pointe bien le site
   * attendu (jamais d'hôte arbitraire ouvert depuis l'appli), sinon la page
   * des abonnements. */
  static String url(Context c) {
    String u = sp(c).getString("upgrade_url", DEFAULT_URL);
    // A stored link outside the expected https prefix, or a missing one, falls back to
    // DEFAULT_URL.
    return u != null && u.startsWith(Prefs.SERVER_URL + "/") ? u : DEFAULT_URL;
  }

  /** Traite une réponse serveur :
   *  - 403 {code:"trial_expired"} => essai expiré ;
   *  - essai expiré + réponse réussie faisant foi => l'essai a été prolongé
   *    côté serveur, on lève le drapeau local. */
  static void onResponse(int status, JSONObject json, boolean isTruth) {
    Context c = app;
    if (c == null || json == null) return;
    // Read before writing, so changed runs only when the flag actually flips.
    boolean wasExpired = expired(c);
    if (status == 403 && "trial_expired".equals(json.optString("code"))) {
      // The server's link is stored unfiltered; url() applies the prefix check when it is read.
      sp(c).edit().putBoolean("trial_expired", true)
          .putString("upgrade_url", json.optString("upgrade_url", DEFAULT_URL)).apply();
      // Repeated 403 replies while already expired trigger no redraw.
      if (!wasExpired) changed();
    } else if (isTruth && wasExpired && status < 400 && json.optBoolean("success", false)) {
      // Removing the stored link makes url() return DEFAULT_URL again.
      sp(c).edit().putBoolean("trial_expired", false).remove("upgrade_url").apply();
      changed();
    }
  }

  /** Remet les widgets à jour (leur état lit la préférence) + bannière appli. */
  private static void changed() {
    Context c = app;
    try {
      AppWidgetManager mgr = AppWidgetManager.getInstance(c);
      // For each of this package's widget providers with placed instances, sends an explicit
      // update broadcast carrying their ids so they redraw through push.
      for (AppWidgetProviderInfo info : mgr.getInstalledProvidersForPackage(c.getPackageName(), null)) {
        int[] ids = mgr.getAppWidgetIds(info.provider);
        if (ids != null && ids.length > 0) {
          c.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
              .setComponent(info.provider)
              .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        }
      }
    } catch (Exception ignored) {}
    // refreshBanner touches a View, so it is posted to the main looper whatever thread called
    // changed.
    new Handler(Looper.getMainLooper()).post(Trial::refreshBanner);
  }

  /** Pousse une vue de widget en respectant l'essai expiré. */
  static void push(Context c, AppWidgetManager mgr, int id, RemoteViews normal) {
    // Every widget update should pass here so an expired trial replaces the normal view.
    mgr.updateAppWidget(id, expired(c) ? view(c, id) : normal);
  }

  /** Widget « essai expiré » + bouton Ouvrir (vue minimale). */
  static RemoteViews view(Context c, int id) {
    RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.pbw_trial);
    v.setTextViewText(R.id.pbt_title, S.t(R.string.trial_expired));
    v.setTextViewText(R.id.pbt_sub, S.t(R.string.trial_open));
    // Request code id + 7000 gives each widget its own PendingIntent, so FLAG_UPDATE_CURRENT on
    // widget 12 (code 7012) does not overwrite another widget's; NEW_TASK is needed when starting
    // from outside an activity.
    v.setOnClickPendingIntent(R.id.pbt_root, PendingIntent.getActivity(c, id + 7000,
        new Intent(Intent.ACTION_VIEW, Uri.parse(url(c))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    return v;
  }

  private static int dp(Context c, int v) {
    // 14 dp at density 2.0 gives 28 px.
    return Math.round(v * c.getResources().getDisplayMetrics().density);
  }

  /** Enveloppe le contenu d'une activité : bannière (masquée si l'essai est
   * actif) au-dessus du contenu, dans une racine verticale ; la bannière peut
   * apparaître/disparaître à chaud via refreshBanner(). */
  static View wrap(Activity act, View content) {
    LinearLayout root = new LinearLayout(act);
    root.setOrientation(LinearLayout.VERTICAL);
    LinearLayout banner = new LinearLayout(act);
    banner.setOrientation(LinearLayout.VERTICAL);
    banner.setBackgroundColor(Color.parseColor("#FEF3C7"));
    banner.setPadding(dp(act, 14), dp(act, 10), dp(act, 14), dp(act, 10));
    TextView t = new TextView(act);
    t.setText(S.t(R.string.trial_expired));
    t.setTextColor(Color.parseColor("#78350F"));
    t.setTextSize(14);
    t.setTypeface(null, android.graphics.Typeface.BOLD);
    TextView s = new TextView(act);
    s.setText(S.t(R.string.trial_needs));
    s.setTextColor(Color.parseColor("#92400E"));
    s.setTextSize(12);
    Button open = new Button(act);
    open.setText(S.t(R.string.trial_open));
    open.setAllCaps(false);
    open.setOnClickListener(v -> {
      // If no app can open the link, the exception is swallowed and nothing happens.
      try { act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url(act)))); }
      catch (Exception ignored) {}
    });
    banner.addView(t);
    banner.addView(s);
    // -2 is WRAP_CONTENT for both dimensions.
    LinearLayout.LayoutParams lbp = new LinearLayout.LayoutParams(-2, -2);
    lbp.topMargin = dp(act, 6);
    banner.addView(open, lbp);
    // Initial visibility comes from the flag at build time; later flips go through refreshBanner.
    banner.setVisibility(expired(act) ? View.VISIBLE : View.GONE);
    bannerRef = new WeakReference<>(banner);
    root.addView(banner, new LinearLayout.LayoutParams(-1, -2));
    // Height 0 with weight 1 gives the content all the height left below the banner.
    root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1f));
    return root;
  }

  static void refreshBanner() {
    LinearLayout b = bannerRef == null ? null : bannerRef.get();
    // Without a live banner or an init call there is nothing to update.
    if (b == null || app == null) return;
    b.setVisibility(expired(app) ? View.VISIBLE : View.GONE);
  }
}
