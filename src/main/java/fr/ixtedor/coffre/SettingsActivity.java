/*
 * Settings screen built entirely in code as three collapsible cards: pairing this phone with the
 * server, lock and clipboard timing plus the remembered master secret, and version checks. Pairing
 * normalises and validates the code, then trades it on a worker thread for a token. Back on the
 * main thread it asks the user to authenticate, encrypts the token with SecureStore, saves it to
 * Prefs and restarts the app on LockActivity. Worker threads return their results to the views
 * through the main-looper handler. The busy flag blocks a second pairing until the first one has
 * shown its outcome.
 */
package fr.ixtedor.coffre;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

public class SettingsActivity extends SecureActivity {

    @Override protected boolean allowLocked() { return true; }

    /**
     * Bound to the main looper, so worker threads can post their results back to the views.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    private Prefs prefs;
    private EditText codeField;
    private TextView tokenState, testResult, versionState, secretState;
    private View logoutBtn, forgetSecretBtn;
    /**
     * Set when a pairing starts and cleared when it fails or its authentication step finishes;
     * pair() ignores taps while it is true.
     */
    private boolean busy;
    /**
     * Parallel lists indexed by card position, filled by section() in the order the cards are
     * added.
     */
    private final List<View> bodies = new ArrayList<>();
    private final List<TextView> chevrons = new ArrayList<>();

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = new Prefs(this);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 32));
        root.setFitsSystemWindows(true);
        scroll.addView(root);
        LinearLayout nav = new LinearLayout(this);
        nav.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = Ui.text(this, "\u2190", 24, Ui.TEXT, true);
        back.setPaddingRelative(Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 16), Ui.dp(this, 6));
        back.setContentDescription(S.t(R.string.s_retour));
        back.setOnClickListener(v -> finish());
        nav.addView(back);
        nav.addView(Ui.text(this, S.t(R.string.s_reglages), 22, Ui.TEXT, true));
        root.addView(nav);
        root.addView(space(8));

        // Call order fixes the indices toggle() uses: 0 is the connection card, 1 the lock card, 2
        // the version card.
        section(root, S.t(R.string.s_connexion_ixtedor),
            S.t(R.string.s_ixtedor_fr_et_code_d), connection());
        section(root, S.t(R.string.s_verrouillage_biometrie),
            S.t(R.string.s_empreinte_verrouillage_automatique_p),
            lock());
        section(root, S.t(R.string.s_version_aide),
            S.t(R.string.s_mises_a_jour_coffre_fort), version());
        setContentView(scroll);

        // The "open" extra chooses the card to expand. Without it, the connection card opens only
        // when no token is stored; otherwise -1 leaves every card collapsed.
        int open = getIntent().getIntExtra("open", prefs.hasToken() ? -1 : 0);
        if (open >= 0) toggle(open);
    }

    /** section déroulante avec en-tête toujours visible et corps repliable */
    private void section(LinearLayout root, String title, String hint, View body) {
        // Taken before the body is added, so it is this card's zero-based position; the title
        // shows idx + 1, so the first card reads "1. ...".
        final int idx = bodies.size();
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.round(Color.WHITE, Ui.LINE, 16, this));
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        head.setMinimumHeight(Ui.dp(this, 64));
        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(Ui.text(this, (idx + 1) + ". " + title, 16, Ui.TEXT, true));
        texts.addView(Ui.text(this, hint, 13, Ui.MUTED, false));
        head.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView chev = Ui.text(this, "\u25be", 18, Ui.MUTED, true);
        head.addView(chev);
        head.setOnClickListener(v -> toggle(idx));
        card.addView(head);
        body.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), Ui.dp(this, 16));
        // Bodies start hidden; only toggle() shows them.
        body.setVisibility(View.GONE);
        card.addView(body);
        bodies.add(body);
        chevrons.add(chev);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = Ui.dp(this, 10);
        root.addView(card, lp);
    }

    private void toggle(int open) {
        // Accordion behaviour: tapping a hidden body expands it and collapses every other one,
        // while tapping the open body gives expand false and collapses all. For example, with card
        // 1 open, tapping 1 hides everything and tapping 2 shows only 2.
        boolean expand = bodies.get(open).getVisibility() != View.VISIBLE;
        for (int i = 0; i < bodies.size(); i++) {
            boolean on = expand && i == open;
            bodies.get(i).setVisibility(on ? View.VISIBLE : View.GONE);
            chevrons.get(i).setText(on ? "\u25b4" : "\u25be");
        }
        // The secret status is recomputed each time the lock card opens, so it reflects the
        // current stored blob.
        if (expand && open == 1) updateSecret();
    }

    private LinearLayout column() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    private View space(int d) {
        View v = new View(this);
        // A gap 1 px wide and d dp tall, for use in vertical columns.
        v.setLayoutParams(new LinearLayout.LayoutParams(1, Ui.dp(this, d)));
        return v;
    }

    private TextView label(String s) {
        TextView t = Ui.text(this, s, 13, Ui.MUTED, true);
        t.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 4));
        return t;
    }

    private View buttonWith(String s, boolean primary,
                            View.OnClickListener on) {
        Button b = Ui.button(this, s, primary);
        b.setOnClickListener(on);
        return b;
    }

    private void addButton(LinearLayout root, View button) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, 12);
        root.addView(button, lp);
    }

    private TextView choice(String s) {
        TextView t = Ui.text(this, s, 15, Ui.TEXT, false);
        t.setBackground(Ui.round(Ui.SURFACE, 0, 12, this));
        t.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        return t;
    }

    /** connexion */

    private View connection() {
        LinearLayout root = column();
        root.addView(label(S.t(R.string.s_serveur)));
        TextView server = Ui.text(this, "\ud83d\udd12  " + Prefs.SERVER_URL, 16, Ui.TEXT, true);
        server.setBackground(Ui.round(Ui.SURFACE, 0, 12, this));
        server.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        root.addView(server);
        root.addView(label(S.t(R.string.s_code_d_appairage)));
        codeField = Ui.field(this, "ABCD-2345", null);
        // Forces capital letters and turns off suggestions for the pairing code.
        codeField.setInputType(InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        root.addView(codeField);
        tokenState = Ui.text(this, "", 12, Ui.MUTED, false);
        tokenState.setPadding(0, Ui.dp(this, 4), 0, 0);
        root.addView(tokenState);
        addButton(root, buttonWith(S.t(R.string.s_connecter_ce_telephone), true, v -> pair()));
        testResult = Ui.text(this, "", 14, Ui.MUTED, false);
        testResult.setPadding(0, Ui.dp(this, 10), 0, 0);
        root.addView(testResult);
        TextView help = Ui.text(this,
            S.t(R.string.s_creez_un_code_sur_ixtedor), 12, Ui.MUTED, false);
        help.setPadding(0, Ui.dp(this, 10), 0, 0);
        root.addView(help);
        // logoutBtn is assigned here so that updateTokenState(), called next, can hide it when no
        // token is stored.
        addButton(root, logoutBtn = buttonWith(S.t(R.string.s_deconnecter_ce_telephone), false,
            v -> logout()));
        updateTokenState();
        return root;
    }

    private void updateTokenState() {
        boolean connected = prefs.hasToken();
        tokenState.setText(connected
            ? S.t(R.string.s_connecte) + (prefs.accountName().isEmpty() ? "" : S.t(R.string.s_compte) + prefs.accountName())
            : S.t(R.string.s_aucun_compte_connecte));
        if (logoutBtn != null)
            logoutBtn.setVisibility(connected ? View.VISIBLE : View.GONE);
    }

    private void pair() {
        // Ignores taps while a pairing is in progress.
        if (busy) return;
        // Trimming and root-locale upper-casing make the check case-insensitive: " abcd2345 "
        // becomes "ABCD2345".
        String code = codeField.getText().toString().trim().toUpperCase(Locale.ROOT);
        // Four letters or digits, an optional hyphen, then four more: "ABCD2345" and "ABCD-2345"
        // pass, "ABCD-234" fails. The code is sent with its hyphen if the user typed one.
        if (!code.matches("[A-Z0-9]{4}-?[A-Z0-9]{4}")) {
            codeField.setError(S.t(R.string.s_code_au_format_abcd_2345));
            return;
        }
        // When Auth.deviceSecure reports false, pairing stops here. A Keystore key that requires
        // user authentication cannot be created without a screen lock.
        if (!Auth.deviceSecure(this)) {
            testResult.setTextColor(Ui.ERR);
            testResult.setText(S.t(R.string.s_definissez_d_abord_un_verrouillage_2));
            return;
        }
        // Set before the thread starts, so a second tap returns at once.
        busy = true;
        testResult.setTextColor(Ui.MUTED);
        testResult.setText(S.t(R.string.s_connexion_a) + Prefs.HOST_PROD + "…");
        new Thread(() -> {
            // Échange du code contre un jeton, puis protection locale via protect().
            String message;
            try {
                // getString throws when the reply has no token, which lands in the generic catch.
                String token = new Api(Prefs.API_URL, null).pair(code,
                    Build.MANUFACTURER + " " + Build.MODEL).getString("token");
                // The ping reply supplies the account name and the app info that protect() stores.
                JSONObject state = new Api(Prefs.API_URL, token).ping();
                h.post(() -> protect(token, state));
                // Returning skips the error post; busy stays true until protect() resolves.
                return;
            } catch (Api.ApiException e) {
                message = "\u2717 " + e.getMessage();
            } catch (UnknownHostException e) {
                message = S.t(R.string.s_serveur_injoignable_verifiez_la_conn);
            } catch (SSLException e) {
                message = S.t(R.string.s_connexion_securisee_impossible_certi);
            } catch (Exception e) {
                message = S.t(R.string.s_connexion_impossible);
            }
            final String result = message;
            h.post(() -> {
                busy = false;
                testResult.setTextColor(Ui.ERR);
                testResult.setText(result);
            });
        }).start();
    }

    /** stocke le jeton (chiffré avec Keystore + déverrouillage biométrique/PIN) */
    private void protect(String token, JSONObject state) {
        testResult.setText(S.t(R.string.s_confirmez_avec_votre_empreinte_ou));
        // The authentication from Auth.run opens the Keystore key's time window, which
        // SecureStore.encrypt needs in order to succeed.
        Auth.run(this, S.t(R.string.s_proteger_l_acces_au_coffre), new Auth.Done() {
            @Override public void onOk() {
                try {
                    String blob = SecureStore.encrypt(token);
                    // Any open session is closed and the remembered secret blob cleared before the
                    // new token blob is saved.
                    Session.lock();
                    prefs.setSecretBlob(null);
                    prefs.setTokenBlob(blob);
                    prefs.setAccountName(state.optString("user"));
                    Updates.store(SettingsActivity.this, state.optJSONObject("app"));
                    codeField.setText("");
                    updateTokenState();
                    busy = false;
                    testResult.setTextColor(Ui.OK);
                    testResult.setText(S.t(R.string.s_telephone_connecte_au_coffre_de) + state.optString("user") + ".");
                    Widget.updateAll(SettingsActivity.this);
                    // After 900 ms the app restarts on LockActivity in a new task that clears the
                    // back stack, then this screen finishes.
                    h.postDelayed(() -> {
                        startActivity(new Intent(SettingsActivity.this, LockActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        finish();
                    }, 900);
                } catch (Exception e) {
                    // If encryption fails, including with SecureStore.Invalidated, the token is
                    // revoked on the server because the phone cannot keep it.
                    revoke(token);
                    busy = false;
                    testResult.setTextColor(Ui.ERR);
                    testResult.setText(S.t(R.string.s_impossible_de_proteger_l_acces));
                }
            }
            @Override public void onFail(String reason) {
                // A failed or cancelled authentication also revokes the token, so pairing needs a
                // new code.
                revoke(token);
                busy = false;
                testResult.setTextColor(Ui.ERR);
                testResult.setText("\u2717 " + reason + S.t(R.string.s_recommencez_avec_un_nouveau_code));
            }
        });
    }

    /** révoque le jeton encore présent sur le serveur */
    private static void revoke(String token) {
        // Runs on its own thread and does not report back; any error is dropped. Being static, it
        // holds no reference to the activity.
        new Thread(() -> {
            try {
                new Api(Prefs.API_URL, token).post("revoke_self", new JSONObject());
            } catch (Exception ignored) {}
        }).start();
    }

    private void logout() {
        new AlertDialog.Builder(this)
            .setTitle(S.t(R.string.s_deconnecter_ce_telephone_2))
            .setMessage(S.t(R.string.s_l_acces_au_coffre_et))
            .setPositiveButton(S.t(R.string.s_deconnecter), (d, w) -> {
                // Read before Session.lock() clears it; a token exists here only while the vault
                // is open in this process.
                String token = Session.token();
                Session.lock();
                // Revocation runs only with an in-memory token. Otherwise the stored blob is
                // dropped locally only, and the result message differs.
                if (token != null) revoke(token);
                prefs.forgetToken();
                // Deleting the Keystore key leaves any leftover blob undecryptable.
                SecureStore.reset();
                Widget.updateAll(this);
                updateTokenState();
                testResult.setText(token != null
                    ? S.t(R.string.s_telephone_deconnecte_et_acces_revoqu)
                    : S.t(R.string.s_telephone_deconnecte_pensez_a_revoqu));
            })
            .setNegativeButton(S.t(R.string.s_annuler), null).show();
    }

    /* verrouillage  */

    private View lock() {
        LinearLayout root = column();
        root.addView(Ui.text(this,
            S.t(R.string.s_l_empreinte_le_visage_ou), 13, Ui.TEXT, false));
        root.addView(label(S.t(R.string.s_verrouillage_automatique_apres_inact)));
        // Seconds, parallel to idleLabels: choosing item w saves idle[w].
        final int[] idle = {30, 60, 120, 300};
        String[] idleLabels = {S.t(R.string.s_30_secondes), S.t(R.string.s_1_minute_recommande), S.t(R.string.s_2_minutes), S.t(R.string.s_5_minutes)};
        TextView idleBtn = choice("");
        // indexOf maps the saved value to its label position.
        idleBtn.setText("⏱  " + idleLabels[indexOf(idle, prefs.autoLock())] + "   ▾");
        idleBtn.setOnClickListener(v -> new AlertDialog.Builder(this)
            .setTitle(S.t(R.string.s_verrouillage_automatique)).setItems(idleLabels, (d, w) -> {
                prefs.setAutoLock(idle[w]);
                idleBtn.setText("⏱  " + idleLabels[w] + "   ▾");
            }).show());
        root.addView(idleBtn);

        root.addView(label(S.t(R.string.s_effacement_du_presse_papiers_apres)));
        // Seconds, parallel to clipLabels: choosing item w saves clip[w].
        final int[] clip = {15, 30, 60};
        String[] clipLabels = {S.t(R.string.s_15_secondes), S.t(R.string.s_30_secondes_recommande), S.t(R.string.s_60_secondes)};
        TextView clipBtn = choice("");
        clipBtn.setText("📋  " + clipLabels[indexOf(clip, prefs.clipSeconds())] + "   ▾");
        clipBtn.setOnClickListener(v -> new AlertDialog.Builder(this)
            .setTitle(S.t(R.string.s_presse_papiers)).setItems(clipLabels, (d, w) -> {
                prefs.setClipSeconds(clip[w]);
                clipBtn.setText("📋  " + clipLabels[w] + "   ▾");
            }).show());
        root.addView(clipBtn);

        root.addView(label(S.t(R.string.s_secret_maitre_du_coffre)));
        secretState = Ui.text(this, "", 13, Ui.TEXT, false);
        root.addView(secretState);
        forgetSecretBtn = buttonWith(S.t(R.string.s_oublier_le_secret_maitre_memorise), false, v -> {
            prefs.setSecretBlob(null);
            updateSecret();
            Ui.toast(this, S.t(R.string.s_secret_maitre_oublie_il_sera));
        });
        addButton(root, forgetSecretBtn);
        addButton(root, buttonWith(S.t(R.string.s_empreintes_et_verrouillage_du_teleph), false, v -> {
            // API 30 and above opens biometric enrolment directly. If no activity handles that
            // intent, the security settings open instead, and a second failure is ignored.
            Intent i = new Intent(Build.VERSION.SDK_INT >= 30
                ? Settings.ACTION_BIOMETRIC_ENROLL : Settings.ACTION_SECURITY_SETTINGS);
            try { startActivity(i); }
            catch (Exception e) { try { startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS)); }
                                  catch (Exception ignored) {} }
        }));
        TextView note = Ui.text(this,
            S.t(R.string.s_captures_d_ecran_bloquees_dans), 12, Ui.MUTED, false);
        note.setPadding(0, Ui.dp(this, 12), 0, 0);
        root.addView(note);
        return root;
    }

    private static int indexOf(int[] arr, int v) {
        for (int i = 0; i < arr.length; i++) if (arr[i] == v) return i;
        // No match returns 1, the second entry: a saved 45 shows the label for idle[1] = 60 or
        // clip[1] = 30. Only the displayed label changes; the saved value stays as it was.
        return 1;
    }

    private void updateSecret() {
        // Returns early until lock() has built secretState.
        if (secretState == null) return;
        boolean stored = prefs.secretBlob() != null;
        secretState.setText(stored
            ? S.t(R.string.s_memorise_sur_ce_telephone_chiffre)
            : S.t(R.string.s_non_memorise_il_est_demande));
        forgetSecretBtn.setVisibility(stored ? View.VISIBLE : View.GONE);
    }

    /* version */

    private View version() {
        LinearLayout root = column();
        versionState = Ui.text(this, "", 14, Ui.TEXT, false);
        root.addView(versionState);
        root.addView(AutoUpdate.controls(this));
        updateVersion();
        addButton(root, buttonWith(S.t(R.string.s_rechercher_une_mise_a_jour), false, v -> {
            versionState.setText(S.t(R.string.s_recherche));
            // The version request runs without a token, and any failure is ignored. updateVersion
            // is posted in every case, so the searching text is always replaced.
            new Thread(() -> {
                try {
                    Updates.store(this,
                        new Api(Prefs.API_URL, null).get("version")
                            .optJSONObject("app"));
                } catch (Exception ignored) {}
                h.post(this::updateVersion);
            }).start();
        }));
        addButton(root, buttonWith(S.t(R.string.s_ouvrir_le_coffre_fort_sur), false, v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(Prefs.SERVER_URL + "/passwords/index.php")));
            } catch (RuntimeException ignored) {}
        }));
        return root;
    }

    private void updateVersion() {
        // A null result means no newer version is known and is shown as up to date in the default
        // colour; otherwise the text turns red and names the newer version.
        String newer = Updates.newerVersion(this);
        versionState.setText(S.t(R.string.s_version_installee) + "1.17.0"
            + (newer == null ? S.t(R.string.s_a_jour)
                             : S.t(R.string.s_version) + newer + S.t(R.string.s_disponible_touchez_le_bandeau_de)));
        versionState.setTextColor(newer == null ? Ui.TEXT : Ui.PRIMARY);
    }
}
