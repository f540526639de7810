/*
 * Builds, in code, the settings screen for one home-screen widget instance and saves the choices
 * under that widget's id. onCreate reads the id from the launching Intent and loads the stored
 * click action, theme, transparency and element through WStyle. It then lays out sections whose
 * text and choices come from abstract hooks, each called with kind, the provider's simple class
 * name. Radio and seek bar listeners only update fields and the preview; nothing is stored until
 * the save button calls save(). save() writes through WStyle.save, lets the subclass redraw, and
 * returns RESULT_OK. pendingFor builds the PendingIntent that reopens such a screen for a given
 * widget.
 */
package fr.ixtedor.coffre;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

/**
 * Base commune de l'écran de réglages d'un widget : thème (clair/sombre/auto du téléphone) et
 * transparence, plus ce qui est propre à chaque gabarit (action au toucher, choix d'un élément).
 * Un aperçu montre le fond dans le thème choisi et sa transparence.
 */
abstract class WBase extends Activity {

    /**
     * Widget being configured; it stays INVALID_APPWIDGET_ID only when the launching Intent
     * carries no id, and onCreate then finishes at once.
     */
    protected int wid = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Simple class name of the widget's provider, for example "Widget" for
     * fr.ixtedor.coffre.Widget; it stays empty when the manager returns no info for the id.
     */
    protected String kind = "";
    private int theme, transp, click;
    private long element;
    /**
     * True only when the subclass offers an element section, and save() stores element only then.
     */
    private boolean hasElement;
    private TextView preview, transpLabel;

    static PendingIntent pendingFor(Context c, Class<?> clazz, int wid) {
        // Both the request code and the data URI vary with wid, so each widget gets its own
        // PendingIntent. Extras are not part of Intent matching, so with FLAG_UPDATE_CURRENT a
        // shared PendingIntent would carry the last widget's id.
        return PendingIntent.getActivity(c, wid + 9000,
                new Intent(c, clazz).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid).setData(Uri.parse("ixtedor://widget/" + wid))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Set first, so leaving by back or by the invalid-id branch reports a cancelled
        // configuration to the widget host.
        setResult(RESULT_CANCELED);
        wid = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (wid == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(this).getAppWidgetInfo(wid);
        if (info != null) {
            String c = info.provider.getClassName();
            kind = c.substring(c.lastIndexOf('.') + 1);
        }
        click = WStyle.click(this, wid);
        theme = WStyle.theme(this, wid);
        transp = WStyle.transparency(this, wid);
        element = WStyle.element(this, wid, defaultElement(kind));

        ScrollView sv = new ScrollView(this);
        LinearLayout p = new LinearLayout(this);
        p.setOrientation(LinearLayout.VERTICAL);
        p.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 24));
        // Sous les barres système : l'en-tête ne passe pas dessous.
        p.setFitsSystemWindows(true);
        sv.addView(p);
        sv.setBackgroundColor(0xFFFFFFFF);

        p.addView(Ui.text(this, S.t(R.string.s_regler_le_widget), 20, Ui.TEXT, true));
        TextView intro = Ui.text(this, intro(kind), 13, Ui.MUTED, false);
        intro.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 4));
        p.addView(intro);

        String etitle = elementTitle(kind);
        if (etitle != null) {
            hasElement = true;
            p.addView(section(etitle));
            List<Object[]> elements = elements(kind);
            if (elements == null || elements.isEmpty()) {
                p.addView(Ui.text(this, elementsEmpty(kind), 14, Ui.MUTED, false));
            } else {
                RadioGroup g = new RadioGroup(this);
                for (int i = 0; i < elements.size(); i++) {
                    // The radio value is the list index, not the element id. No button is checked
                    // when the stored id matches no entry, and element then keeps its stored or
                    // default value.
                    addRadio(g, (String) elements.get(i)[1], i, ((Long) elements.get(i)[0]) == element);
                }
                // Maps the checked button back to an element id: button ids are 1000 + index, so
                // id - 1000 indexes the same list.
                g.setOnCheckedChangeListener((gr, id) -> element = (Long) elements.get(id - 1000)[0]);
                p.addView(g);
            }
        }

        p.addView(section(S.t(R.string.s_action_au_toucher)));
        RadioGroup map = new RadioGroup(this);
        String[] labels = clickLabels(kind);
        for (int i = 0; i < labels.length; i++) {
            // Label order must follow the click values 0, 1, 2… that the widget's draw code reads.
            addRadio(map, labels[i], i, click == i);
        }
        map.setOnCheckedChangeListener((g, id) -> click = id - 1000);
        p.addView(map);

        p.addView(section(S.t(R.string.s_apparence)));
        RadioGroup th = new RadioGroup(this);
        // Values 0..3 equal WStyle's AUTO, LIGHT, DARK and ANTHRACITE, so id - 1000 in the
        // listener is directly a theme constant.
        addRadio(th, S.t(R.string.s_auto_clair_sombre_selon_le), 0, theme == WStyle.AUTO);
        addRadio(th, S.t(R.string.s_clair), 1, theme == WStyle.LIGHT);
        addRadio(th, S.t(R.string.s_sombre), 2, theme == WStyle.DARK);
        addRadio(th, S.t(R.string.s_anthracite_pro), 3, theme == WStyle.ANTHRACITE);
        // The listener is attached after the initial check, so the preset does not call
        // refreshPreview while preview is still null.
        th.setOnCheckedChangeListener((g, id) -> {
            theme = id - 1000;
            refreshPreview();
        });
        p.addView(th);

        transpLabel = Ui.text(this, "", 14, Ui.TEXT, true);
        transpLabel.setPadding(0, Ui.dp(this, 14), 0, 0);
        p.addView(transpLabel);
        SeekBar seek = new SeekBar(this);
        seek.setMax(90); // 0 % = opaque, 90 % = quasi transparent
        // Progress is set before the listener is attached, for the same reason. The 0..90 range
        // matches the ten background levels WStyle picks from.
        seek.setProgress(transp);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar b, int progress, boolean fromUser) {
                transp = progress;
                refreshPreview();
            }

            public void onStartTrackingTouch(SeekBar b) {}

            public void onStopTrackingTouch(SeekBar b) {}
        });
        p.addView(seek);

        preview = Ui.text(this, "", 15, 0xFF000000, true);
        preview.setGravity(Gravity.CENTER);
        preview.setPadding(Ui.dp(this, 12), Ui.dp(this, 18), Ui.dp(this, 12), Ui.dp(this, 18));
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-1, -2);
        pp.topMargin = Ui.dp(this, 10);
        preview.setLayoutParams(pp);
        p.addView(preview);

        TextView save = Ui.text(this, S.t(R.string.s_enregistrer), 16, 0xFFFFFFFF, true);
        save.setGravity(Gravity.CENTER);
        save.setBackground(Ui.round(Ui.PRIMARY, 0, 24, this));
        save.setMinHeight(Ui.dp(this, 52));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
        sp.topMargin = Ui.dp(this, 18);
        save.setLayoutParams(sp);
        save.setOnClickListener(x -> save());
        p.addView(save);

        // This first call fills the transparency label and the preview with the loaded values.
        refreshPreview();
        setContentView(sv);
    }

    protected abstract String intro(String kind);

    /** Titre de la section d'élément, ou null s'il n'y en a pas. */
    protected abstract String elementTitle(String kind);

    /** Éléments proposés, paires {id, libellé} ; null s'il n'y en a pas. */
    protected abstract List<Object[]> elements(String kind);

    protected abstract String elementsEmpty(String kind);

    /** Libellés de l'action au toucher, dans l'ordre des valeurs de {@code click}. */
    protected abstract String[] clickLabels(String kind);

    protected abstract long defaultElement(String kind);

    protected abstract void redraw(String kind, int wid);

    private TextView section(String s) {
        TextView t = Ui.text(this, s, 15, Ui.PRIMARY, true);
        t.setPadding(0, Ui.dp(this, 18), 0, Ui.dp(this, 4));
        return t;
    }

    private void addRadio(RadioGroup g, String label, int value, boolean checked) {
        RadioButton b = new RadioButton(this);
        // Listeners recover the value as id - 1000.
        b.setId(1000 + value);
        b.setText(label);
        b.setTextSize(14);
        b.setMinHeight(Ui.dp(this, 44)); // généreux au doigt.
        g.addView(b);
        if (checked) g.check(b.getId());
    }

    /** Aperçu : fond arrondi dans le thème choisi, avec sa transparence. */
    private void refreshPreview() {
        WStyle s = new WStyle(this, theme, transp);
        int fill;
        // WStyle.dark is true for both dark and anthracite, so both get a dark fill and light gets
        // white; only RGB is set here, and alpha is added next.
        if (s.dark) fill = theme == WStyle.ANTHRACITE ? 0x18181B : 0x202124;
        else fill = 0xFFFFFF;
        // Alpha is the opacity on 0..255. For example, transp 30 gives round(70 × 2.55) = 179, so
        // 0x202124 becomes 0xB3202124.
        fill |= Math.round((100 - transp) * 255f / 100) << 24;
        transpLabel.setText(S.t(R.string.s_transparence_du_fond) + transp + " %");
        preview.setText("Ixtedor");
        preview.setTextColor(s.text);
        preview.setBackground(Ui.round(fill, 0, 18, this));
    }

    private void save() {
        // Passes null when there is no element section, so any element already stored for this id
        // is left untouched.
        WStyle.save(this, wid, click, theme, transp, hasElement ? element : null);
        // Redraws before finishing, so the widget shows the new style right away.
        redraw(kind, wid);
        // The result carries the widget id, as the widget host expects from a configuration
        // screen.
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid));
        finish();
    }
}
