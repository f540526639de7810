/*
 * Builds the unlocked vault's main screen in code and keeps one list in sync with Session.items.
 * Every input ends in rebuild(): typing in the search field, tapping a filter chip, resuming, or
 * returning from an edit or detail screen with RESULT_OK. rebuild() clears the list and re-adds a
 * row for each item that passes matches(). The filter field and the search text are the only
 * filter state, and chips[] mirrors filters() index by index. After a confirmed return, the vault
 * is reloaded off the main thread and the rebuild is posted back through h.
 */
package fr.ixtedor.coffre;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Liste unifiée du coffre : SES entrées + celles partagées par le foyer (le champ
 * {@link Model.Item#mine} distingue la provenance). Recherche, filtres par catégorie
 * et bouton + de création.
 */
public class MainActivity extends SecureActivity {

    /**
     * Request code shared by the new-entry button, the generator and the row taps, so
     * onActivityResult reloads after any of them returns RESULT_OK.
     */
    static final int REQ_ITEM = 31;

    /** {clé, libellé}. */
    private static String[][] filters() {
        // Rebuilt on each call so the labels come from S.t at that moment. The order here sets
        // both the chip order and the index into chips[]. Keys other than "all", "fav" and "foyer"
        // are compared with Item.kind().
        return new String[][]{
                {"all", S.t(R.string.s_tous)},
                {"fav", S.t(R.string.s_favoris)},
                {Model.KIND_LOGIN, S.t(R.string.s_connexions)},
                {Model.KIND_BANK, S.t(R.string.s_banque_cartes)},
                {Model.KIND_WIFI, S.t(R.string.s_wifi)},
                {Model.KIND_NOTE, S.t(R.string.s_notes_securisees_2)},
                {"foyer", S.t(R.string.s_foyer)},
        };
    }

    /**
     * Bound to the main looper so the reload thread in onActivityResult can post the list refresh
     * back to the UI thread.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    private LinearLayout list;
    private EditText search;
    private TextView updateBar;
    private TextView tip;
    /**
     * Sized from filters() so chips[i] always lines up with filters()[i].
     */
    private final TextView[] chips = new TextView[filters().length];
    /**
     * Current filter key; it starts on "all" so every item is shown until a chip is tapped.
     */
    private String filter = "all";

    @Override
    protected void onCreate(Bundle st) {
        super.onCreate(st);
        // Returning before any view exists leaves list null, which rebuild() and onResume() check
        // so they do nothing.
        if (!Session.unlocked()) return; // un coffre verrouillé n'expose rien.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);
        root.setFitsSystemWindows(true);

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        root.addView(col, new FrameLayout.LayoutParams(-1, -1));

        // En-tête : titre + générateur + verrouiller + réglages.
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPaddingRelative(Ui.dp(this, 18), Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 6));
        head.addView(Ui.text(this, S.t(R.string.s_coffre), 22, Ui.TEXT, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        head.addView(icon("🎲", S.t(R.string.s_generateur_de_mots_de_passe), v -> startActivityForResult(new Intent(this, GeneratorActivity.class), REQ_ITEM)));
        head.addView(icon("🔒", S.t(R.string.s_verrouiller_maintenant), v -> lockNow()));
        ImageButton gear = new ImageButton(this);
        gear.setImageResource(R.drawable.ic_settings);
        gear.setBackground(Ui.round(0xFFFFFF, 0, 24, this));
        gear.setContentDescription(S.t(R.string.s_reglages));
        gear.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        head.addView(gear, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
        col.addView(head);

        // Bandeau mise à jour (invisible tant qu'aucune plus récente n'est connue).
        updateBar = bar(v -> Installer.start(this, Updates.newerVersion(this), Updates.downloadUrl(this), null));
        // Both banners start GONE (see bar()); onResume decides whether they appear.
        col.addView(updateBar, barParams());
        // Invite à activer la protection du coffre.
        tip = bar(v -> { new Prefs(this).setHideLegacyTip(true); tip.setVisibility(View.GONE); });
        tip.setText(S.t(R.string.s_conseil_activez_la_protection_par));
        col.addView(tip, barParams());

        // Recherche + filtres.
        search = Ui.field(this, S.t(R.string.s_rechercher_un_titre_un_identifiant), null);
        // Each keystroke triggers a full rebuild, so the list always reflects the current text
        // together with the current filter.
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { rebuild(); }
            public void afterTextChanged(Editable s) { }
        });
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
        sp.setMargins(Ui.dp(this, 12), Ui.dp(this, 2), Ui.dp(this, 12), Ui.dp(this, 6));
        col.addView(search, sp);

        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout chipRow = new LinearLayout(this);
        chipRow.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), Ui.dp(this, 6));
        for (int i = 0; i < filters().length; i++) {
            final String key = filters()[i][0];
            TextView c = Form.chip(this, filters()[i][1]);
            // key is a per-iteration final copy, so each chip sets its own filter value when
            // tapped.
            c.setOnClickListener(v -> { filter = key; rebuild(); });
            chipRow.addView(c);
            chips[i] = c;
        }
        hs.addView(chipRow);
        col.addView(hs);

        // Liste des entrées.
        ScrollView sv = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        // Bottom padding lets the last row scroll above the floating + button.
        list.setPadding(0, 0, 0, Ui.dp(this, 96));
        sv.addView(list);
        col.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));

        // Bouton + (nouvelle entrée) flottant bas-droite.
        TextView fab = Ui.text(this, "+", 30, Color.WHITE, true);
        fab.setGravity(Gravity.CENTER);
        fab.setBackground(Ui.round(Ui.PRIMARY, 0, 30, this));
        fab.setElevation(Ui.dp(this, 6));
        fab.setContentDescription(S.t(R.string.s_nouvelle_entree));
        // Uses REQ_ITEM so a saved new entry causes a reload on return.
        fab.setOnClickListener(v -> startActivityForResult(new Intent(this, EditActivity.class), REQ_ITEM));
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(Ui.dp(this, 60), Ui.dp(this, 60), Gravity.END | Gravity.BOTTOM);
        fp.setMargins(0, 0, Ui.dp(this, 20), Ui.dp(this, 24));
        root.addView(fab, fp);

        setContentView(Trial.wrap(this, root));
    }

    private TextView icon(String glyph, String desc, View.OnClickListener l) {
        TextView t = Ui.text(this, glyph, 21, Ui.PRIMARY, false);
        t.setGravity(Gravity.CENTER);
        t.setContentDescription(desc);
        t.setOnClickListener(l);
        t.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
        return t;
    }

    private TextView bar(View.OnClickListener l) {
        TextView t = Ui.text(this, "", 13, Ui.PRIMARY, true);
        t.setBackground(Ui.round(Ui.PRIMARY_LIGHT, 0, 12, this));
        t.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 10));
        t.setVisibility(View.GONE);
        t.setOnClickListener(l);
        return t;
    }

    private LinearLayout.LayoutParams barParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(Ui.dp(this, 12), 0, Ui.dp(this, 12), Ui.dp(this, 8));
        return lp;
    }

    /**
     * The filter is applied first: "fav" needs favorite, "foyer" needs shared(), and any other key
     * except "all" must equal kind(). Then the query is split on spaces and every word must occur
     * in the haystack. Example: with filter "bank" and query "visa perso", an item whose kind() is
     * "bank" passes only if its haystack contains both "visa" and "perso".
     */
    private boolean matches(Model.Item it, String q) {
        if ("fav".equals(filter) && !it.favorite) return false;
        if ("foyer".equals(filter) && !it.shared()) return false;
        if (!"all".equals(filter) && !"fav".equals(filter) && !"foyer".equals(filter)
                && !filter.equals(it.kind())) return false;
        // An empty query keeps every item that passed the filter.
        if (q.isEmpty()) return true;
        String hay = it.haystack(); // normalisé par Ui.fold, comme la requête
        for (String word : q.split(" ")) {
            if (!hay.contains(word)) return false;
        }
        return true;
    }

    private void rebuild() {
        if (list == null) return; // onCreate s'est replié (coffre verrouillé).
        // Highlights only the chip whose key equals filter before the list is refilled.
        for (int i = 0; i < filters().length; i++) Form.select(this, chips[i], filters()[i][0].equals(filter));
        list.removeAllViews();
        // The query is read fresh from the field on every rebuild, so chip taps also honour the
        // text already typed.
        String q = Ui.fold(search.getText().toString());
        int shown = 0;
        for (Model.Item it : Session.items) {
            if (!matches(it, q)) continue;
            list.addView(row(it));
            shown++;
        }
        // With no visible rows, the message tells an empty vault apart from a filter or search
        // that matched nothing.
        if (shown == 0) {
            TextView empty = Ui.text(this, Session.items.isEmpty()
                    ? S.t(R.string.s_votre_coffre_est_vide_touchez) : S.t(R.string.s_aucune_entree_ne_correspond),
                    14, Ui.MUTED, false);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(Ui.dp(this, 24), Ui.dp(this, 32), Ui.dp(this, 24), Ui.dp(this, 32));
            list.addView(empty);
        }
        // Entrées partagées qu'on ne peut pas déchiffrer ici.
        if (Session.unreadable > 0) {
            // Added after the rows, so the count from Session.unreadable shows even when other
            // entries are listed.
            TextView warn = Ui.text(this, "⚠ " + Session.unreadable + S.t(R.string.s_entree_s_partagee_s_sont), 12, Ui.WARN, false);
            warn.setPadding(Ui.dp(this, 18), Ui.dp(this, 10), Ui.dp(this, 18), 0);
            list.addView(warn);
        }
    }

    /**
     * Builds one row: icon tile, title, a one-line subtitle and a star for favourites.
     */
    private View row(Model.Item it) {
        LinearLayout r = new LinearLayout(this);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setMinimumHeight(Ui.dp(this, 60));
        r.setPaddingRelative(Ui.dp(this, 16), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6));

        TextView ic = Ui.text(this, it.icon(), 22, Ui.TEXT, false);
        ic.setGravity(Gravity.CENTER);
        ic.setBackground(Ui.round(Ui.SURFACE, 0, 14, this));
        r.addView(ic, new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));

        LinearLayout mid = new LinearLayout(this);
        mid.setOrientation(LinearLayout.VERTICAL);
        mid.setPaddingRelative(Ui.dp(this, 14), 0, Ui.dp(this, 6), 0);
        TextView title = Ui.text(this, it.title, 16, Ui.TEXT, true);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        mid.addView(title);
        StringBuilder sub = new StringBuilder(it.readable
                ? (it.username.isEmpty() ? it.category : it.username) : S.t(R.string.s_illisible_ici));
        // The subtitle starts with the username, or the category when the username is empty, or
        // the unreadable label. It then appends the 2FA marker, the sharing scope ("foyer",
        // otherwise the couple label) and, for entries that are not mine, the owner's name.
        if (it.hasTotp()) sub.append(S.t(R.string.s_2fa));
        if (it.shared()) sub.append(" · ").append(S.t("foyer".equals(it.visibility) ? R.string.s_foyer : R.string.s_conjoint));
        if (!it.mine && !it.ownerName.isEmpty()) sub.append(S.t(R.string.s_de)).append(it.ownerName);
        TextView s = Ui.text(this, sub.toString(), 13, Ui.MUTED, false);
        s.setSingleLine(true);
        s.setEllipsize(TextUtils.TruncateAt.END);
        mid.addView(s);
        r.addView(mid, new LinearLayout.LayoutParams(0, -2, 1));

        if (it.favorite) r.addView(Ui.text(this, "⭐", 15, Ui.WARN, false));

        r.setContentDescription(it.title);
        r.setOnClickListener(v -> {
            // Unreadable entries cannot be opened; a toast is shown instead of starting
            // ItemActivity.
            if (!it.readable) { Ui.toast(this, S.t(R.string.s_entree_chiffree_avec_la_cle)); return; }
            startActivityForResult(new Intent(this, ItemActivity.class).putExtra(ItemActivity.EXTRA_ID, it.id), REQ_ITEM);
        });
        return r;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Installer.onResume(this);
        AutoUpdate.onResume(this);
        Trial.refreshBanner();
        // The hooks above run even on a locked vault; the view updates below need the views built
        // in onCreate.
        if (!Session.unlocked() || list == null) return;
        // Invite visible tant que le coffre n'est pas protégé et qu'elle n'a pas été masquée.
        tip.setVisibility(Session.protectedVault() || new Prefs(this).hideLegacyTip()
                ? View.GONE : View.VISIBLE);
        // null means no newer version is known, which hides the bar.
        String newer = Updates.newerVersion(this);
        updateBar.setVisibility(newer == null ? View.GONE : View.VISIBLE);
        if (newer != null) updateBar.setText(S.t(R.string.s_nouvelle_version_disponible) + newer + S.t(R.string.s_mettre_a_jour));
        // Refreshes on every return to the screen, so changes made to Session.items elsewhere
        // appear here.
        rebuild();
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Only a confirmed result on an unlocked vault triggers a reload; a cancel leaves the list
        // as it is.
        if (res != RESULT_OK || !Session.unlocked()) return;
        // Retour validé : recharger puis rafraîchir la liste du coffre.
        new Thread(() -> {
            // reload() runs on a worker thread. A non-null return is an error message shown as a
            // toast, and the list is rebuilt either way.
            String err = LockActivity.reload();
            h.post(() -> { if (err != null) Ui.toast(this, "✗ " + err); rebuild(); });
        }).start();
    }

    /**
     * Back does not simply close the screen; it locks the vault through lockNow().
     */
    @Override
    public void onBackPressed() { lockNow(); }
}
