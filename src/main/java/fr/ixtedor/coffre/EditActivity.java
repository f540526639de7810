/*
 * Adds or changes one vault entry. Without an "id" extra it starts empty (optionally with a
 * generated password); with one it loads the entry's secret through get_item first. Saving posts
 * save_item and ends with RESULT_OK; deleting, after a confirmation, posts delete_item and ends
 * with RESULT_DELETED. Leaving with changes asks first. Network calls run on plain threads and
 * post back through the main-thread handler h.
 */
package fr.ixtedor.coffre;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditActivity extends SecureActivity {

    /** Result code telling the caller that the entry was deleted. */
    static final int RESULT_DELETED = 2;

    /**
     * Worker threads post their results here, so the views, busy and initial are only changed on
     * the main thread.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    private Prefs prefs;
    /** Entry being edited, null for a new one. */
    private Model.Item item;
    private EditText title, url, username, password, notes;
    private TextView category;
    private String chosenCategory;
    private String visibility;
    private LinearLayout fieldBox;
    /**
     * One label/value pair per extra field row, in display order; the row's ✕ removes the same
     * array instance that addField added.
     */
    private final List<EditText[]> fields = new ArrayList<>();
    /**
     * shareChips and shareKeys run in parallel: chip i selects visibility shareKeys.get(i), and
     * showShare walks both by index.
     */
    private final List<TextView> shareChips = new ArrayList<>();
    private final List<String> shareKeys = new ArrayList<>();
    private TextView shareHint;
    /** Form state when shown or loaded, compared on leaving. */
    private String initial;
    /**
     * Blocks save and delete while a load, save or delete request is running; it is cleared again
     * only on failure, since success finishes the screen.
     */
    private boolean busy;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // When the session is locked, onCreate returns right after super.onCreate with no content
        // set.
        if (!Session.unlocked()) return;
        prefs = new Prefs(this);
        // A missing extra reads as 0, which means a new entry.
        long id = getIntent().getLongExtra(ItemActivity.EXTRA_ID, 0);
        // A linear search over the loaded items; if ids repeated, the last match would win.
        for (Model.Item it : Session.items) if (it.id == id) item = it;
        // An id that is no longer among Session.items closes the screen at once.
        if (id != 0 && item == null) { finish(); return; }
        // Entries whose mine flag is false are read-only here: a message is shown and the screen
        // closes.
        if (item != null && !item.mine) { Ui.toast(this, S.t(R.string.s_entree_en_lecture_seule)); finish(); return; }

        ScrollView scroll = new ScrollView(this);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(this, 18), Ui.dp(this, 8), Ui.dp(this, 18), Ui.dp(this, 32));
        col.setFitsSystemWindows(true);
        scroll.addView(col);

        LinearLayout nav = new LinearLayout(this);
        nav.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = Ui.text(this, "←", 24, Ui.TEXT, true);
        back.setPaddingRelative(Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 16), Ui.dp(this, 6));
        back.setContentDescription(S.t(R.string.s_retour));
        back.setOnClickListener(v -> onBackPressed());
        nav.addView(back);
        nav.addView(Ui.text(this, S.t(item == null ? R.string.s_nouvelle_entree : R.string.s_modifier_l_entree), 22, Ui.TEXT, true));
        col.addView(nav);

        col.addView(label(S.t(R.string.s_titre)));
        col.addView(title = Ui.field(this, S.t(R.string.s_ex_banque_netflix_wi_fi), item == null ? null : item.title));
        col.addView(label(S.t(R.string.s_lien_facultatif)));
        col.addView(url = Ui.field(this, "https://", item == null ? null : item.url));
        url.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

        col.addView(label(S.t(R.string.s_categorie)));
        chosenCategory = item == null ? S.t(R.string.s_general) : item.category;
        category = Ui.text(this, "", 15, Ui.TEXT, false);
        category.setBackground(Ui.round(Ui.SURFACE, 0, 12, this));
        category.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        category.setOnClickListener(v -> pickCategory());
        col.addView(category);
        showCategory();

        col.addView(label(S.t(R.string.s_identifiant)));
        col.addView(username = Ui.field(this, S.t(R.string.s_e_mail_numero_client_nom), item == null ? null : item.username));
        username.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        col.addView(label(S.t(R.string.s_mot_de_passe)));
        LinearLayout pw = new LinearLayout(this);
        pw.setGravity(Gravity.CENTER_VERTICAL);
        // Prefilled from GeneratorActivity.EXTRA_PASSWORD when that extra is present; for an
        // existing entry the loaded secret overwrites it.
        password = Ui.field(this, S.t(R.string.s_mot_de_passe), getIntent().getStringExtra(GeneratorActivity.EXTRA_PASSWORD));
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pw.addView(password, new LinearLayout.LayoutParams(0, -2, 1));
        TextView eye = icon("👁", S.t(R.string.s_afficher_ou_masquer_le_mot));
        eye.setOnClickListener(v -> {
            // Compares the whole input type with the visible-password type; any other value counts
            // as hidden, so the first tap always reveals the password.
            boolean shown = password.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            password.setInputType(InputType.TYPE_CLASS_TEXT | (shown ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD));
            eye.setText(shown ? "👁" : "🙈");
        });
        pw.addView(eye);
        TextView gen = icon("🎲", S.t(R.string.s_generer_un_mot_de_passe));
        // Uses the current length, symbol and ambiguous-character preferences each time the die is
        // tapped.
        gen.setOnClickListener(v -> password.setText(Gen.generate(prefs.genLength(), prefs.genSymbols(), prefs.genAmbiguous())));
        pw.addView(gen);
        col.addView(pw);

        col.addView(label(S.t(R.string.s_notes_securisees)));
        notes = Ui.field(this, S.t(R.string.s_informations_confidentielles_chiffre), null);
        notes.setSingleLine(false);
        notes.setMinLines(3);
        notes.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        col.addView(notes);

        col.addView(label(S.t(R.string.s_champs_supplementaires_pin_code_2fa)));
        fieldBox = new LinearLayout(this);
        fieldBox.setOrientation(LinearLayout.VERTICAL);
        col.addView(fieldBox);
        TextView addField = Ui.text(this, S.t(R.string.s_ajouter_un_champ), 14, Ui.PRIMARY, true);
        addField.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 4));
        addField.setOnClickListener(v -> addField("", ""));
        col.addView(addField);

        col.addView(label(S.t(R.string.s_partage)));
        LinearLayout shareRow = new LinearLayout(this);
        Set<String> allowed = prefs.shareOptions();
        String[][] shares = {
                {Prefs.SHARE_PRIVATE, S.t(R.string.s_prive_moi_uniquement)},
                {Prefs.SHARE_COUPLE, S.t(R.string.s_mon_conjoint_et_moi)},
                {Prefs.SHARE_FOYER, S.t(R.string.s_tout_le_foyer)}};
        // New entries start from the last visibility saved with prefs.share, existing ones from
        // their own; a value outside the allowed options falls back to private.
        visibility = item == null ? prefs.share() : item.visibility;
        if (!allowed.contains(visibility)) visibility = Prefs.SHARE_PRIVATE;
        for (String[] s : shares) {
            // Options outside shareOptions are skipped except the current visibility, so the
            // private fallback keeps a chip even when private is not among the allowed options.
            if (!allowed.contains(s[0]) && !s[0].equals(visibility)) continue;
            TextView c = Form.chip(this, s[1]);
            // Each listener captures its own row s, so a tap selects that chip's key and then
            // redraws every chip.
            c.setOnClickListener(v -> { visibility = s[0]; showShare(); });
            shareRow.addView(c);
            shareChips.add(c);
            shareKeys.add(s[0]);
        }
        col.addView(shareRow);
        shareHint = Ui.text(this, "", 12, Ui.MUTED, false);
        shareHint.setPadding(0, Ui.dp(this, 6), 0, 0);
        col.addView(shareHint);
        showShare();

        TextView save = Ui.button(this, S.t(R.string.s_enregistrer), true);
        save.setOnClickListener(v -> save());
        col.addView(save, spaced(18));
        if (item != null) {
            TextView del = Ui.button(this, S.t(R.string.s_supprimer_cette_entree), false);
            del.setOnClickListener(v -> confirmDelete());
            col.addView(del, spaced(12));
        }
        setContentView(Trial.wrap(this, scroll));

        // A new entry is ready at once, so its initial state is taken now; an existing one takes
        // it only after the secret is filled in, so loading does not count as a change.
        if (item == null) { initial = state(); return; }
        // The secret is loaded before the form can be saved; until then save() is blocked.
        busy = true;
        new Thread(() -> {
            try {
                // The "item" object returned by get_item for this id is parsed into a
                // Model.Secret.
                Model.Secret s = Model.Secret.parse(Api.session().query("get_item", "id=" + item.id).getJSONObject("item"));
                h.post(() -> {
                    username.setText(s.username);
                    password.setText(s.password);
                    notes.setText(s.notes);
                    for (String[] f : s.fields) addField(f[0], f[1]);
                    // wipe runs once the values have been copied into the views and field rows.
                    s.wipe();
                    initial = state();
                    busy = false;
                });
            } catch (Api.ApiException ex) {
                h.post(() -> {
                    // Status 423 or 401 calls lockNow; any other API error shows its message and
                    // closes the screen, with busy still set.
                    if (ex.code == 423 || ex.code == 401) lockNow();
                    else { Ui.toast(this, "✗ " + ex.getMessage()); finish(); }
                });
            } catch (Exception ex) {
                // Any other failure, no connection for example, also closes the screen with the
                // offline message.
                h.post(() -> { Ui.toast(this, S.t(R.string.s_hors_connexion_le_mot_de)); finish(); });
            }
        }).start();
    }

    private TextView label(String s) {
        TextView t = Ui.text(this, s, 13, Ui.MUTED, true);
        t.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 4));
        return t;
    }

    private TextView icon(String glyph, String desc) {
        TextView t = Ui.text(this, glyph, 20, Ui.PRIMARY, false);
        t.setGravity(Gravity.CENTER);
        t.setContentDescription(desc);
        t.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));
        return t;
    }

    private LinearLayout.LayoutParams spaced(int top) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(this, top);
        return lp;
    }

    private void showCategory() { category.setText("📁  " + chosenCategory + "   ▾"); }

    /** Catégories existantes, puis « nouvelle catégorie ». */
    private void pickCategory() {
        List<String> cats = new ArrayList<>(Session.categories);
        // A current category missing from Session.categories, such as a name typed earlier, is put
        // first so it can be picked again; the last row always opens the new-name prompt.
        if (!cats.contains(chosenCategory)) cats.add(0, chosenCategory);
        cats.add(S.t(R.string.s_nouvelle_categorie_2));
        new AlertDialog.Builder(this).setTitle(S.t(R.string.s_choisir))
                .setItems(cats.toArray(new String[0]), (d, w) -> {
                    // Every index but the last picks that name; the last one asks for a new name,
                    // which becomes chosenCategory without being added to Session.categories.
                    if (w < cats.size() - 1) { chosenCategory = cats.get(w); showCategory(); return; }
                    Ui.ask(this, S.t(R.string.s_nouvelle_categorie), S.t(R.string.s_ex_banques_wifi_notes), null,
                            S.t(R.string.s_nouveau), v -> { chosenCategory = v; showCategory(); });
                }).show();
    }

    private void addField(String label, String value) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        EditText l = Ui.field(this, S.t(R.string.s_nom_ex_pin), label);
        EditText v = Ui.field(this, S.t(R.string.s_valeur), value);
        EditText[] pair = {l, v};
        row.addView(l, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(0, -2, 1);
        vp.setMarginStart(Ui.dp(this, 6));
        row.addView(v, vp);
        TextView rm = icon("✕", S.t(R.string.s_retirer_ce_champ));
        // Removing by reference drops exactly this row's pair, even when another row holds the
        // same text.
        rm.setOnClickListener(x -> { fieldBox.removeView(row); fields.remove(pair); });
        row.addView(rm);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
        rp.bottomMargin = Ui.dp(this, 6);
        fieldBox.addView(row, rp);
        fields.add(pair);
    }

    private void showShare() {
        for (int i = 0; i < shareChips.size(); i++) Form.select(this, shareChips.get(i), shareKeys.get(i).equals(visibility));
        // Only private gets the private hint; every other visibility shares the second text.
        shareHint.setText(S.t(Prefs.SHARE_PRIVATE.equals(visibility)
                ? R.string.s_prive_votre_coffre_est_protege : R.string.s_pour_vous_et_les_membres));
    }

    /**
     * Trims surrounding spaces; password and notes are read without trimming, so their spaces are
     * kept.
     */
    private static String text(EditText e) { return e.getText().toString().trim(); }

    /** Corps de save_item, aussi comparé pour savoir si le formulaire a changé. */
    private JSONObject body() throws Exception {
        JSONArray fa = new JSONArray();
        for (EditText[] f : fields) {
            // A row with both label and value blank is skipped, so an empty row added and never
            // filled is not saved and does not count as a change.
            if (text(f[0]).isEmpty() && text(f[1]).isEmpty()) continue;
            fa.put(new JSONObject().put("label", text(f[0])).put("value", text(f[1])));
        }
        JSONObject o = new JSONObject()
                .put("title", text(title)).put("url", text(url)).put("category", chosenCategory)
                .put("username", text(username)).put("password", password.getText().toString())
                .put("notes", notes.getText().toString()).put("fields", fa).put("visibility", visibility);
        // Only an existing entry carries its id.
        if (item != null) o.put("id", item.id);
        return o;
    }

    private String state() {
        // A JSON error gives an empty string as the state.
        try { return body().toString(); } catch (Exception e) { return ""; }
    }

    private void save() {
        if (busy) return;
        // Checks run title, password, then link; the first failure marks and focuses its field and
        // stops, so one tap shows at most one error.
        if (text(title).isEmpty()) { title.setError(S.t(R.string.s_indiquez_un_titre)); title.requestFocus(); return; }
        if (password.getText().toString().isEmpty()) { password.setError(S.t(R.string.s_indiquez_un_mot_de_passe)); password.requestFocus(); return; }
        String u = text(url).toLowerCase(java.util.Locale.ROOT);
        if (!u.isEmpty() && !u.startsWith("http://") && !u.startsWith("https://")) {
            url.setError(S.t(R.string.s_le_lien_doit_commencer_par)); url.requestFocus(); return;
        }
        final JSONObject data;
        // The body is built on the main thread before the worker starts, so the worker never reads
        // the views.
        try { data = body(); } catch (Exception e) { return; }
        busy = true;
        new Thread(() -> {
            try {
                Api.session().post("save_item", data);
                // Only after a successful save of a new entry does its visibility become the
                // default for the next new entry.
                if (item == null) prefs.setShare(visibility);
                h.post(() -> {
                    Ui.toast(this, S.t(item == null ? R.string.s_entree_ajoutee_au_coffre : R.string.s_entree_enregistree));
                    // busy stays set while the screen closes, so a second tap cannot post
                    // save_item again.
                    setResult(RESULT_OK);
                    finish();
                });
            } catch (Api.ApiException ex) {
                h.post(() -> {
                    busy = false;
                    if (ex.code == 423 || ex.code == 401) lockNow();
                    else Ui.toast(this, "✗ " + ex.getMessage());
                });
            } catch (Exception ex) {
                h.post(() -> { busy = false; Ui.toast(this, S.t(R.string.s_hors_connexion_rien_n_a)); });
            }
        }).start();
    }

    private void confirmDelete() {
        // Reachable only for an existing entry, since the delete button is added only when item is
        // set.
        new AlertDialog.Builder(this)
                .setTitle(S.t(R.string.s_supprimer_cette_entree_2))
                .setMessage("« " + item.title + " »" + S.t(R.string.s_sera_supprimee_definitivement_du_cof))
                .setPositiveButton(S.t(R.string.s_supprimer), (d, w) -> delete())
                .setNegativeButton(S.t(R.string.s_annuler), null).show();
    }

    private void delete() {
        // Guards against a second delete_item if the deletion is confirmed again before the first
        // request ends.
        if (busy) return;
        busy = true;
        new Thread(() -> {
            try {
                Api.session().post("delete_item", new JSONObject().put("id", item.id));
                // RESULT_DELETED, 2, differs from RESULT_OK, −1, so the calling screen can tell a
                // deletion from an edit.
                h.post(() -> { Ui.toast(this, S.t(R.string.s_entree_supprimee)); setResult(RESULT_DELETED); finish(); });
            } catch (Api.ApiException ex) {
                h.post(() -> {
                    busy = false;
                    if (ex.code == 423 || ex.code == 401) lockNow();
                    else Ui.toast(this, "✗ " + ex.getMessage());
                });
            } catch (Exception ex) {
                h.post(() -> { busy = false; Ui.toast(this, S.t(R.string.s_hors_connexion_entree_non_supprimee)); });
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // Leaves at once while the secret is still loading or when the current state equals the
        // initial one; otherwise only OK in the dialog finishes, and cancel keeps the form.
        if (initial == null || initial.equals(state())) { finish(); return; }
        new AlertDialog.Builder(this)
                .setMessage(S.t(R.string.s_fermer_sans_enregistrer))
                .setPositiveButton(android.R.string.ok, (d, w) -> finish())
                .setNegativeButton(S.t(R.string.s_annuler), null).show();
    }
}
