/*
 * Shows one vault entry, found by id among the session's items. The header and a loading line
 * appear first, and once a background fetch returns the secret, render() rebuilds the body with
 * cards for the login, password strength, link, extra fields, 2FA codes and notes. Network calls
 * run on plain threads, and every UI change is posted back through the main-thread handler h. TOTP
 * cards add tick runnables to totpTicks, and one self-reposting loop runs them every second. On
 * destroy, pending posts are dropped, Clip is detached and the loaded secret is wiped.
 */
package fr.ixtedor.coffre;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ItemActivity extends SecureActivity {

    /**
     * The same key is put on the EditActivity intent, so both screens read the item id from one
     * extra.
     */
    static final String EXTRA_ID = "id";
    /**
     * Request code matched in onActivityResult to recognise the return from EditActivity.
     */
    static final int REQ_EDIT = 41;

    /**
     * Background threads post their results here so views and the secret field are only touched on
     * the main thread.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    private Model.Item item;
    private Model.Secret secret;
    private LinearLayout body; private TextView clipBar;
    /**
     * One runnable per TOTP card, added by totp() and run together by totpLoop.
     */
    private final List<Runnable> totpTicks = new ArrayList<>();
    /**
     * Runs every tick, then reposts itself 1000 ms later, so codes and countdowns refresh once a
     * second until the handler's callbacks are removed.
     */
    private final Runnable totpLoop = new Runnable() {
        @Override public void run() {
            for (Runnable r : totpTicks) r.run();
            h.postDelayed(this, 1000);
        }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // With a locked session it returns before any lookup or layout, so no views are built.
        if (!Session.unlocked()) return;
        long id = getIntent().getLongExtra(EXTRA_ID, 0);
        // Linear scan that does not break, so if ids repeat the last match wins; a missing extra
        // gives id 0.
        for (Model.Item it : Session.items) if (it.id == id) item = it;
        if (item == null) { finish(); return; }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setFitsSystemWindows(true);
        root.setBackgroundColor(Color.WHITE);

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPaddingRelative(Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 6));
        TextView back = Ui.text(this, "←", 24, Ui.TEXT, true);
        back.setGravity(Gravity.CENTER);
        back.setContentDescription(S.t(R.string.s_retour));
        back.setOnClickListener(v -> finish());
        bar.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
        bar.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        // Favourite and edit controls exist only for the user's own items; shared items get
        // neither.
        if (item.mine) {
            TextView fav = Ui.text(this, item.favorite ? "⭐" : "☆", 24, Ui.WARN, false);
            fav.setGravity(Gravity.CENTER);
            fav.setContentDescription(S.t(item.favorite ? R.string.s_retirer_des_favoris : R.string.s_ajouter_aux_favoris));
            fav.setOnClickListener(v -> toggleFavorite(fav));
            bar.addView(fav, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
            TextView edit = Ui.text(this, S.t(R.string.s_modifier), 15, Color.WHITE, true);
            edit.setGravity(Gravity.CENTER);
            edit.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), 0);
            edit.setBackground(Ui.round(Ui.PRIMARY, 0, 20, this));
            edit.setOnClickListener(v -> {
                // Taps are ignored until load() has delivered the secret.
                if (secret == null) return;
                startActivityForResult(new Intent(this, EditActivity.class)
                        .putExtra(EXTRA_ID, item.id), REQ_EDIT);
            });
            bar.addView(edit, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(this, 40)));
        }
        root.addView(bar);

        clipBar = Ui.text(this, "", 13, Ui.PRIMARY, true);
        clipBar.setBackground(Ui.round(Ui.PRIMARY_LIGHT, 0, 12, this));
        clipBar.setPadding(Ui.dp(this, 14), Ui.dp(this, 10),
                Ui.dp(this, 14), Ui.dp(this, 10));
        clipBar.setVisibility(View.GONE);
        // Tapping the countdown banner clears the clipboard at once instead of waiting.
        clipBar.setOnClickListener(v -> Clip.clear(this));
        LinearLayout.LayoutParams cbp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        cbp.setMargins(Ui.dp(this, 12), 0, Ui.dp(this, 12), Ui.dp(this, 6));
        root.addView(clipBar, cbp);

        ScrollView scroll = new ScrollView(this);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(Ui.dp(this, 18), 0, Ui.dp(this, 18), Ui.dp(this, 32));
        scroll.addView(body);
        // Height 0 with weight 1 makes the scroll view fill whatever height the bar and banner
        // leave.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);

        // Drawn now so the title shows while loading; render() draws it again after clearing the
        // body.
        header();
        body.addView(Ui.text(this, S.t(R.string.s_chargement_securise), 14, Ui.MUTED, false));
        load();
    }

    private void header() {
        TextView ic = Ui.text(this, item.icon(), 40, Ui.TEXT, false);
        body.addView(ic);
        TextView t = Ui.text(this, item.title, 22, Ui.TEXT, true);
        body.addView(t);
        // Meta line starts with the category; a shared item adds the s_foyer label when visibility
        // is "foyer" and s_conjoint for any other shared visibility.
        StringBuilder meta = new StringBuilder("📁 " + item.category);
        if (item.shared()) {
            meta.append(" · ").append(S.t("foyer".equals(item.visibility)
                    ? R.string.s_foyer : R.string.s_conjoint));
        }
        if (!item.mine) {
            // An empty ownerName falls back to the s_un_proche text.
            meta.append(S.t(R.string.s_partage_par))
                    .append(item.ownerName.isEmpty() ? S.t(R.string.s_un_proche) : item.ownerName)
                    .append(S.t(R.string.s_lecture_seule));
        }
        TextView m = Ui.text(this, meta.toString(), 13, Ui.MUTED, false);
        m.setPadding(0, Ui.dp(this, 2), 0, Ui.dp(this, 12));
        body.addView(m);
    }

    private void load() {
        new Thread(() -> {
            try {
                // The query blocks, so it runs off the main thread; the parsed secret is handed to
                // the main thread before render() uses it, or wiped there if the screen is gone.
                JSONObject dec = Api.session().query("get_item", "id=" + item.id);
                Model.Secret s = Model.Secret.parse(dec.getJSONObject("item"));
                h.post(() -> { if (isDestroyed()) { s.wipe(); return; } secret = s; render(); });
            } catch (Api.ApiException ex) {
                h.post(() -> {
                    // Status 423 or 401 locks the app via lockNow(); any other API error shows its
                    // message and closes the screen.
                    if (ex.code == 423 || ex.code == 401) lockNow();
                    else { Ui.toast(this, "✗ " + ex.getMessage()); finish(); }
                });
            } catch (Exception ex) {
                // Any other failure, such as I/O or a JSON parse error, is reported as offline and
                // closes the screen.
                h.post(() -> { Ui.toast(this, S.t(R.string.s_hors_connexion_le_mot_de)); finish(); });
            }
        }).start();
    }

    private void render() {
        // Removes the loading line and anything from an earlier render before rebuilding.
        body.removeAllViews();
        header();
        // The username card appears only when non-empty, while the password card is always shown,
        // masked.
        if (!secret.username.isEmpty()) field(S.t(R.string.s_identifiant), secret.username, false, S.t(R.string.s_copier_l_identifiant));
        field(S.t(R.string.s_mot_de_passe), secret.password, true, S.t(R.string.s_copier_le_mot_de_passe));
        // Strength line text and colour both come from Gen, computed on the password.
        TextView bar = Ui.text(this, S.t(R.string.s_robustesse) + Gen.label(secret.password)
                + " (" + Gen.bits(secret.password) + S.t(R.string.s_bits), 12, Gen.color(secret.password), true);
        bar.setPaddingRelative(Ui.dp(this, 4), 0, 0, Ui.dp(this, 8));
        body.addView(bar);

        if (!item.url.isEmpty()) {
            TextView u = Ui.text(this, "🌐  " + item.url, 15, Ui.PRIMARY, false);
            u.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
            u.setOnClickListener(v -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.url)));
                } catch (Exception ignored) {}
            });
            body.addView(u);
        }
        for (String[] f : secret.fields) {
            if (Totp.isLabel(f[0]) || f[1].trim().toLowerCase(Locale.ROOT).startsWith("otpauth://")) {
                Totp.Params p = Totp.parse(f[1]); // null si secret illisible → repli champ masqué
                if (p != null) { totp(f[0], p); continue; }
            }
            field(f[0], f[1], true, S.t(R.string.s_copier));
        }
        if (!secret.notes.isEmpty()) field(S.t(R.string.s_notes_securisees), secret.notes, true, S.t(R.string.s_copier_la_note));
        // Removing before posting keeps totpLoop from being queued twice.
        h.removeCallbacks(totpLoop);
        if (!totpTicks.isEmpty()) h.post(totpLoop);
    }

    private void field(String label, String value, boolean masked, String copyLabel) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.round(Color.WHITE, Ui.LINE, 14, this));
        card.setPaddingRelative(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 8));

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView l = Ui.text(this, label, 12, Ui.MUTED, true);
        row.addView(l, new LinearLayout.LayoutParams(0, -2, 1));
        TextView v = Ui.text(this, masked ? mask(value) : value, 17, Ui.TEXT, true);
        v.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        if (masked) {
            // A one-element array lets the listener flip the state; the eye and the value text
            // share this toggle.
            final boolean[] shown = {false};
            TextView eye = Ui.text(this, "👁", 20, Ui.PRIMARY, false);
            eye.setGravity(Gravity.CENTER);
            eye.setContentDescription(S.t(R.string.s_afficher_ou_masquer));
            View.OnClickListener toggle = vv -> {
                shown[0] = !shown[0];
                v.setText(shown[0] ? value : mask(value));
                eye.setText(shown[0] ? "🙈" : "👁");
            };
            eye.setOnClickListener(toggle);
            v.setOnClickListener(toggle);
            row.addView(eye, new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 36)));
        }
        card.addView(row);
        card.addView(v);
        TextView copy = Ui.text(this, copyLabel, 14, Ui.PRIMARY, true);
        copy.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 4));
        // Copies the raw value whether or not it is currently shown.
        copy.setOnClickListener(x -> copy(label, value));
        card.addView(copy);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = Ui.dp(this, 10);
        body.addView(card, lp);
    }

    private void totp(String label, Totp.Params p) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.round(Ui.PRIMARY_LIGHT, 0, 14, this));
        card.setPaddingRelative(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 8));
        card.addView(Ui.text(this, S.t(R.string.s_code_2fa) + label, 12, Ui.PRIMARY, true));
        final TextView code = Ui.text(this, "", 30, Ui.TEXT, true);
        code.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        card.addView(code);
        final TextView timer = Ui.text(this, "", 12, Ui.MUTED, false);
        card.addView(timer);
        TextView copy = Ui.text(this, S.t(R.string.s_copier_le_code), 14, Ui.PRIMARY, true);
        copy.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 4));
        copy.setOnClickListener(x -> copy(S.t(R.string.s_code_2fa_2),
                Totp.code(p, System.currentTimeMillis())));
        card.addView(copy);
        totpTicks.add(() -> {
            long now = System.currentTimeMillis();
            String c = Totp.code(p, now);
            if (c == null) { code.setText("—"); }
            else code.setText(c.length() == 6 ? c.substring(0, 3) + " " + c.substring(3) : c);
            timer.setText(S.t(R.string.s_nouveau_code_dans) + Totp.secondsLeft(p, now) + " s");
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = Ui.dp(this, 10);
        body.addView(card, lp);
    }

    private static String mask(String v) {
        // Null or empty gives a dash; anything else gives a fixed ten bullets, so the mask never
        // reveals the length.
        return v == null || v.isEmpty() ? "—" : "••••••••••";
    }

    private void copy(String label, String value) {
        // A null value, such as a TOTP code that could not be computed, copies nothing.
        if (value == null) return;
        Clip.copy(this, label, value, left -> {
            // Clip reports the seconds left; at zero or below the banner hides, otherwise it shows
            // the label and countdown.
            if (left <= 0) clipBar.setVisibility(View.GONE);
            else {
                clipBar.setVisibility(View.VISIBLE);
                clipBar.setText("📋 " + label + S.t(R.string.s_copie_efface_du_presse_papiers) + left + S.t(R.string.s_s_toucher_pour_effacer_maintenant));
            }
        });
        // The toast reads its duration from Prefs, separately from Clip's own countdown.
        int s = new Prefs(this).clipSeconds();
        Ui.toast(this, label + S.t(R.string.s_copie_efface_dans) + s + " s.");
    }

    private void toggleFavorite(TextView star) {
        // The new state is fixed before the thread starts; item.favorite changes only after the
        // server call succeeds, so failures leave the star as it was.
        boolean nv = !item.favorite;
        new Thread(() -> {
            try {
                Api.session().post("set_favorite", new JSONObject()
                        .put("id", item.id).put("favorite", nv));
                item.favorite = nv;
                // RESULT_OK tells the caller the item changed even if the user just presses back.
                h.post(() -> { star.setText(nv ? "⭐" : "☆"); setResult(RESULT_OK); });
            } catch (Api.ApiException ex) {
                h.post(() -> Ui.toast(this, "✗ " + ex.getMessage()));
            } catch (Exception ex) {
                h.post(() -> Ui.toast(this, S.t(R.string.s_hors_connexion)));
            }
        }).start();
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // RESULT_OK or RESULT_DELETED from EditActivity closes this screen with RESULT_OK.
        if (req == REQ_EDIT && res == RESULT_OK) { setResult(RESULT_OK); finish(); }
        if (req == REQ_EDIT && res == EditActivity.RESULT_DELETED) { setResult(RESULT_OK); finish(); }
    }

    @Override protected void onDestroy() {
        // A null token removes every pending callback and message, which stops totpLoop and drops
        // background results already posted; later ones see isDestroyed().
        h.removeCallbacksAndMessages(null);
        Clip.detach();
        // The secret exists only if load() succeeded, hence the null check.
        if (secret != null) secret.wipe();
        super.onDestroy();
    }
}
