/*
 * Holds one widget's resolved colours and drawable resources. It also stores per-widget settings
 * in a private SharedPreferences file, under keys of the form w<id>_<setting>. The constructor
 * resolves AUTO from the system night mode. It then turns the theme and a 0..90 transparency into
 * colours and drawable ids looked up by name, and the instance methods apply these to RemoteViews.
 * Static helpers read the size the launcher reports, to pick a layout and a density level and to
 * fit text sizes.
 */
package fr.ixtedor.coffre;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Thème (clair / sombre / auto du téléphone) et transparence, PAR widget.
 *
 * Le fond est un drawable choisi par nom (pbw_bg_&lt;thème&gt;_0..9, transparence de 0 à 90 %).
 */
final class WStyle {

    /**
     * Theme values as stored in preferences and as radio indices in WBase. AUTO is never an
     * effective theme, because the constructor resolves it to LIGHT or DARK.
     */
    static final int AUTO = 0, LIGHT = 1, DARK = 2, ANTHRACITE = 3;
    static final int MICRO = 0, COMPACT = 1, NORMAL = 2, RICH = 3;

    final int theme;
    /**
     * True for DARK and ANTHRACITE alike; only LIGHT counts as light.
     */
    final boolean dark;
    final int text, muted, accent, onAccent, ok, warn, orange;
    /**
     * Drawable ids found by name; an id is 0 when no drawable of that name exists, and the apply
     * methods then leave that background unset.
     */
    final int bgRes, btnRes, chipRes;

    WStyle(Context c, int theme, int transparency) {
        this.theme = theme;
        // The system mode gives only DARK or LIGHT, never ANTHRACITE.
        int sys = (c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES ? DARK : LIGHT;
        int eff = theme == AUTO ? sys : theme;
        this.dark = eff != LIGHT;
        String name = eff == LIGHT ? "light" : eff == DARK ? "dark" : "anth";

        if (eff == LIGHT) {
            text = 0xFF202124; muted = 0xFF5F6368; accent = 0xFF15803D;
            onAccent = 0xFFFFFFFF; ok = 0xFF188038; warn = 0xFFC5221F; orange = 0xFFE8710A;
        } else if (eff == DARK) {
            text = 0xFFE8EAED; muted = 0xFF9AA0A6; accent = 0xFF86EFAC;
            onAccent = 0xFF0B2913; ok = 0xFF81C995; warn = 0xFFF28B82; orange = 0xFFFDBA74;
        } else {
            text = 0xFFF4F4F5; muted = 0xFFA1A1AA; accent = 0xFFD4D4D8;
            onAccent = 0xFFF4F4F5; ok = 0xFF81C995; warn = 0xFFF28B82; orange = 0xFFFDBA74;
        }

        // Fond : pbw_bg_<nom du thème>_<niveau 0..9> (0 = opaque … 9 = quasi transparent).
        int level = Math.max(0, Math.min(9, Math.round(transparency / 10f)));
        Resources r = c.getResources();
        String pkg = c.getPackageName();
        // The level rounds the percentage to tens and clamps it to 0..9. For example, 45 gives
        // round(4.5) = 5, so a dark theme looks up pbw_bg_dark_5, and 90 gives level 9.
        bgRes = r.getIdentifier("pbw_bg_" + name + "_" + level, "drawable", pkg);
        btnRes = r.getIdentifier("pbw_btn_" + name, "drawable", pkg);
        chipRes = r.getIdentifier("pbw_chip_" + name, "drawable", pkg);
    }

    /**
     * Uses the application context, so callers may pass any Context.
     */
    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences("ixtedor_coffre_wstyle", Context.MODE_PRIVATE);
    }

    static int theme(Context c, int wid) { return sp(c).getInt("w" + wid + "_theme", AUTO); }
    static int transparency(Context c, int wid) { return sp(c).getInt("w" + wid + "_transp", 0); }
    static int click(Context c, int wid) { return sp(c).getInt("w" + wid + "_click", 0); }
    /**
     * Returns def when nothing is stored for this widget; hasElement tells the two cases apart.
     */
    static long element(Context c, int wid, long def) { return sp(c).getLong("w" + wid + "_elem", def); }
    static boolean hasElement(Context c, int wid) { return sp(c).contains("w" + wid + "_elem"); }

    static void save(Context c, int wid, int click, int theme, int transp, Long element) {
        SharedPreferences.Editor e = sp(c).edit()
                .putInt("w" + wid + "_click", click).putInt("w" + wid + "_theme", theme).putInt("w" + wid + "_transp", transp);
        // A null element leaves any earlier value in place rather than removing it.
        if (element != null) e.putLong("w" + wid + "_elem", element);
        e.apply();
    }

    /**
     * Removes every key that save() may write for each id, so deleted widgets leave no settings
     * behind.
     */
    static void forget(Context c, int... wids) {
        SharedPreferences.Editor e = sp(c).edit();
        for (int w : wids) {
            e.remove("w" + w + "_theme").remove("w" + w + "_transp")
                    .remove("w" + w + "_click").remove("w" + w + "_elem");
        }
        e.apply();
    }

    /**
     * Builds the style from stored settings; a widget that was never configured gets AUTO and 0 %
     * transparency.
     */
    static WStyle of(Context c, int wid) { return new WStyle(c, theme(c, wid), transparency(c, wid)); }

    /** Couleur parlante d'une pastille, traduite DANS le thème courant. */
    int levelColor(String level) { return "red".equals(level) ? warn : "orange".equals(level) ? orange : ok; }

    // --- application aux vues ---

    void frame(RemoteViews row) { if (bgRes != 0) row.setInt(R.id.pbw_frame, "setBackgroundResource", bgRes); }
    void texts(RemoteViews row, int... ids) { for (int id : ids) row.setTextColor(id, text); }
    void muteds(RemoteViews row, int... ids) { for (int id : ids) row.setTextColor(id, muted); }
    void accents(RemoteViews row, int... ids) { for (int id : ids) row.setTextColor(id, accent); }
    /**
     * The text colour is set to onAccent even when no button drawable was found.
     */
    void buttons(RemoteViews row, int... ids) {
        for (int id : ids) {
            if (btnRes != 0) row.setInt(id, "setBackgroundResource", btnRes);
            row.setTextColor(id, onAccent);
        }
    }
    void chips(RemoteViews row, int... ids) { for (int id : ids) if (chipRes != 0) row.setInt(id, "setBackgroundResource", chipRes); }

    // En SP, la police suit la taille de texte du système ; en DP, elle reste fixe.
    static void sizeSp(RemoteViews row, int id, float sp) { row.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_SP, sp); }
    static void sizeDp(RemoteViews row, int id, float dp) { row.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_DIP, dp); }
    static void show(RemoteViews row, int id, boolean on) { row.setViewVisibility(id, on ? View.VISIBLE : View.GONE); }

    /**
     * Taille maximale (au plus {@code wantSp}, au moins 8) pour qu'un libellé tienne dans une boîte
     * (boxW x boxH).
     */
    static float fit(String s, float boxW, float boxH, float wantSp) {
        float avg = 0.62f; // largeur moyenne d'un caractère, en em
        // A null or very short label counts as 3 characters. For example, "Unlock" (6 characters)
        // in a 100 × 20 box with wantSp 14 gives fromWidth 98 / 3.72 ≈ 26.3 and fromHeight 12.4,
        // so 12.4 is returned.
        int len = Math.max(3, s == null ? 3 : s.length());
        float fromWidth = (boxW - 2f) / (len * avg);
        float fromHeight = boxH * 0.62f;
        return Math.max(8f, Math.min(wantSp, Math.min(fromWidth, fromHeight)));
    }

    /**
     * Taille du widget en dp, {largeur, hauteur}, selon l'orientation courante : en portrait
     * largeur mini et hauteur maxi, en paysage largeur maxi et hauteur mini. Valeur neutre
     * (180 x 110) si le launcher ne dit rien.
     */
    static int[] sizeDp(Context c, int wid) {
        Bundle opts = AppWidgetManager.getInstance(c) == null ? null
                : AppWidgetManager.getInstance(c).getAppWidgetOptions(wid);
        // With no options, or no manager, the neutral size is returned.
        if (opts == null) return new int[] {180, 110};
        boolean land = c.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        // Missing keys default to 180 × 110, and a zero or negative value is replaced by the same
        // neutral size.
        int w = opts.getInt(land ? AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH
                : AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180);
        int h = opts.getInt(land ? AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT
                : AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 110);
        return new int[] {w > 0 ? w : 180, h > 0 ? h : 110};
    }

    /**
     * Niveau d'échelle (MICRO, COMPACT, NORMAL, RICH) selon la largeur et la hauteur du widget :
     * MICRO sous 70 dp de haut ou 120 de large, COMPACT sous 125 de haut, NORMAL sous 200 de haut
     * (sauf à partir de 300 x 150), RICH au-delà.
     */
    static int density(Context c, int wid) {
        int[] size = sizeDp(c, wid);
        // Checks run from the smallest size up. For example, 250 × 140 is NORMAL (140 < 200 and
        // width under 300), while 320 × 160 is RICH because it reaches 300 × 150.
        if (size[1] < 70 || size[0] < 120) return MICRO;
        if (size[1] < 125) return COMPACT;
        if (size[1] < 200 && (size[0] < 300 || size[1] < 150)) return NORMAL;
        return RICH;
    }
}
