/*
 * Static helpers shared by the screens: a colour palette, builders for styled text, buttons,
 * fields and rounded drawables, a one-field input dialog, toasts, and formatting and parsing of
 * numbers, amounts and dates. Display output follows loc(), which comes from S.locale(), while
 * strings for the API and date pivots use fixed formats (point decimals, yyyy-MM-dd in Locale.US)
 * so they stay comparable whatever the display language. fold gives the normalised text used for
 * search and keyword matching.
 */
package fr.ixtedor.coffre;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/** Aides UI partagées par les vues (helpers statiques). */
final class Ui {
  // Palette commune des vues. Valeurs ARGB opaques.
  static final int PRIMARY       = 0xFFBE123C; // rose principal
  static final int PRIMARY_LIGHT = 0xFFFFE4E6; // rose doux (fonds actifs)
  static final int TEXT          = 0xFF202124; // encre
  static final int MUTED         = 0xFF5F6368; // texte secondaire
  static final int LINE          = 0xFFE0E3E7; // bordures discrètes
  static final int SURFACE       = 0xFFF1F4F8; // champs / pastilles grises
  static final int OK            = 0xFF188038; // succès (vert)
  static final int ERR           = 0xFFC5221F; // erreur (rouge)
  static final int WARN          = 0xFFE37400; // alerte douce (orange)
  // Synonymes sémantiques (mêmes couleurs) :
  static final int UP            = ERR; // ton « erreur » rouge
  static final int DOWN          = OK;  // ton « valider » vert
  /**
   * One hour in milliseconds.
   */
  static final long HOUR         = 3600000L;

  private Ui() {}

  static int dp(Context c, float v) {
    // Converts dp to pixels for the current density, rounded to the nearest pixel.
    return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics()));
  }

  static TextView text(Context c, String txt, float sp, int color, boolean bold) {
    TextView t = new TextView(c);
    t.setText(txt);
    // Size is in sp, so the user's font scale applies.
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    t.setTextColor(color);
    if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    return t;
  }

  static GradientDrawable round(int fill, int stroke, float radiusDp, Context c) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(fill);
    d.setCornerRadius(dp(c, radiusDp));
    // A stroke colour of 0 means no border at all, so a fully transparent border cannot be
    // requested.
    if (stroke != 0) d.setStroke(dp(c, 1f), stroke);
    return d;
  }

  static GradientDrawable dot(int color, Context c, int sizeDp) {
    GradientDrawable g = new GradientDrawable();
    g.setShape(GradientDrawable.OVAL);
    g.setColor(color);
    g.setSize(dp(c, sizeDp), dp(c, sizeDp));
    return g;
  }

  static Button button(Context c, String txt, boolean primary) {
    Button b = new Button(c);
    b.setText(txt);
    b.setAllCaps(false);
    b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    b.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    // Primary: white text on a PRIMARY fill; secondary: PRIMARY text on white with a 1 dp PRIMARY
    // border.
    b.setTextColor(primary ? 0xFFFFFFFF : PRIMARY);
    b.setBackground(round(primary ? PRIMARY : 0xFFFFFFFF, primary ? 0 : PRIMARY, 22f, c));
    // Drops the default press elevation animation so the flat rounded background stays as drawn.
    b.setStateListAnimator(null);
    b.setMinHeight(dp(c, 48f));
    b.setGravity(Gravity.CENTER);
    b.setPadding(dp(c, 18f), 0, dp(c, 18f), 0);
    return b;
  }

  static EditText field(Context c, String hint, String value) {
    EditText e = new EditText(c);
    e.setHint(hint);
    // Puts the cursor after the prefilled value.
    if (value != null) { e.setText(value); e.setSelection(value.length()); }
    e.setSingleLine(true);
    e.setTextSize(16);
    e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    e.setBackground(round(SURFACE, 0, 12f, c));
    e.setPadding(dp(c, 12f), dp(c, 12f), dp(c, 12f), dp(c, 12f));
    return e;
  }

  /** Locale courante de l'appli, pour les formats date/nombre/devise. */
  static Locale loc() {
    return S.locale();
  }

  interface TextCallback { void onText(String v); }

  /** Demande une saisie de texte dans un dialogue léger. */
  static void ask(Context c, String title, String hint, String value, String ok, TextCallback cb) {
    EditText in = field(c, hint, value);
    LinearLayout box = new LinearLayout(c);
    box.setPadding(dp(c, 20f), dp(c, 8f), dp(c, 20f), 0);
    box.addView(in, new LinearLayout.LayoutParams(-1, -2));
    new AlertDialog.Builder(c)
        .setTitle(title)
        .setView(box)
        .setPositiveButton(ok, (d, w) -> { String v = in.getText().toString().trim(); if (!v.isEmpty()) cb.onText(v); })
        .setNegativeButton(S.t(R.string.s_annuler), null)
        .show();
    // Focus is requested after show() so the field is already in the displayed dialog.
    in.requestFocus();
  }

  static void toast(Context c, String s) {
    Toast.makeText(c, s, Toast.LENGTH_LONG).show();
  }

  /** Toast depuis n'importe quel thread (post sur la boucle principale,
   * avec le contexte applicatif). */
  static void toastLater(Context c, String s) {
    // Posts to the main looper so it can be called from a worker thread; the application context
    // keeps the caller from being held.
    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(c.getApplicationContext(), s, Toast.LENGTH_LONG).show());
  }

  /** Couleur depuis un "#rrggbb" ; si absente ou invalide on retombe sur la
   * couleur par défaut. */
  static int color(String hex, int def) {
    // parseColor throws on null or malformed input, and either case returns def.
    try { return Color.parseColor(hex); } catch (Exception e) { return def; }
  }

  static String dateTime(long ms) {
    return new java.text.SimpleDateFormat("d MMM yyyy, HH:mm", loc()).format(new java.util.Date(ms));
  }

  /** Libellé humain de la portée d'un coffre ('prive'|'couple'|'foyer'). */
  static String shareLabel(String partage) {
    // Any other value, including null, gets the private label.
    if ("foyer".equals(partage)) return S.t(R.string.s_foyer);
    if ("couple".equals(partage)) return S.t(R.string.s_conjoint);
    return S.t(R.string.s_prive);
  }

  /** Nombre abrégé pour les totaux (2 décimales max, aucune à partir de 100). */
  static String num(double v) {
    java.text.NumberFormat f = java.text.NumberFormat.getNumberInstance(loc());
    // Up to two decimals below 100, none from 100: 3.14159 gives 3.14 and 150.6 gives 151, with
    // the locale's separators.
    f.setMaximumFractionDigits(Math.abs(v) >= 100 ? 0 : 2);
    f.setMinimumFractionDigits(0);
    return f.format(v);
  }

  /** Nombre formaté avec exactement deux décimales. */
  static String num2(double v) {
    java.text.NumberFormat f = java.text.NumberFormat.getNumberInstance(loc());
    f.setMaximumFractionDigits(2);
    f.setMinimumFractionDigits(2);
    return f.format(v);
  }

  static String money(double v) {
    // In a French locale 5 gives "5,00 €".
    return num2(v) + " €";
  }

  /** Montant en chaîne canonique pour l'API : point décimal, jamais de format
   * local, arrondi à {@code scale} décimales, zéros de queue retirés. */
  static String api(double v, int scale) {
    // BigDecimal.valueOf goes through the double's decimal text, so 2.005 at scale 2 rounds
    // HALF_UP to "2.01"; 10.0 becomes 10.00, then 1E+1 after stripping.
    java.math.BigDecimal bd = java.math.BigDecimal.valueOf(v)
        .setScale(scale, java.math.RoundingMode.HALF_UP)
        .stripTrailingZeros();
    // A negative scale would print in scientific form; resetting to 0 turns 1E+1 into "10".
    if (bd.scale() < 0) bd = bd.setScale(0);
    return bd.toPlainString();
  }

  /** Parse souple d'un montant saisi à la virgule française ("1 234,50"). */
  static double parse(String s) {
    if (s == null) return Double.NaN;
    // Drops ordinary, no-break and narrow no-break spaces, then turns the comma into a point: "1
    // 234,50" becomes "1234.50", parsed as 1234.5.
    String t = s.replaceAll("[\\s\u00A0\u202F]", "").replace(',', '.');
    // At most 12 integer digits and 4 decimals with no sign, so negatives give NaN; "." passes the
    // pattern but parseDouble rejects it, again NaN.
    if (t.isEmpty() || !t.matches("\\d{0,12}(\\.\\d{0,4})?")) return Double.NaN;
    try { return Double.parseDouble(t); } catch (NumberFormatException e) { return Double.NaN; }
  }

  /** Date calendaire pivot (yyyy-MM-dd, fuseau local), comparable et lisible. */
  static String isoDay(long ms) {
    // Locale.US keeps digits ASCII; the day follows the device's default time zone.
    return new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new java.util.Date(ms));
  }

  static long parseDay(String d) {
    try {
      return new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(d).getTime();
    } catch (Exception e) {
      // 0 marks an unreadable date; day, monthName and monthShort then return their input
      // unchanged.
      return 0;
    }
  }

  /** "14 juin 2026" depuis un pivot "2026-06-14". */
  static String day(String pivot) {
    long ms = parseDay(pivot);
    if (ms == 0) return pivot;
    return new java.text.SimpleDateFormat("d MMM yyyy", loc()).format(new java.util.Date(ms));
  }

  /** "Juin 2026" depuis un pivot de période "2026-06". */
  static String monthName(String pivot) {
    long ms = parseDay(pivot + "-01");
    if (ms == 0) return pivot;
    String m = new java.text.SimpleDateFormat("MMMM yyyy", loc()).format(new java.util.Date(ms));
    // Uppercases the first letter for locales that write month names in lowercase: "juin 2026"
    // becomes "Juin 2026".
    return m.substring(0, 1).toUpperCase(loc()) + m.substring(1);
  }

  /** Nom de mois court, sans point, depuis un pivot "2026-06". */
  static String monthShort(String pivot) {
    long ms = parseDay(pivot + "-01");
    if (ms == 0) return pivot;
    // Removes the abbreviation dot some locales add, e.g. "janv." becomes "janv".
    return new java.text.SimpleDateFormat("MMM", loc()).format(new java.util.Date(ms)).replace(".", "");
  }

  /** Minuscules sans accents ("Révélation" -> "revelation") pour la recherche. */
  static String fold(String s) {
    if (s == null) return "";
    // NFD splits each accented letter into base plus combining mark, and removing \p{M} drops the
    // marks; whitespace runs then collapse and ends are trimmed, so "  Révélation  Code " gives
    // "revelation code".
    return java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD)
        .replaceAll("\\p{M}", "")
        .toLowerCase(loc())
        .replaceAll("\\s+", " ")
        .trim();
  }
}
