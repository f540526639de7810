/*
 * Runs the vault unlock screen. After a device-credential or biometric prompt it decrypts the
 * stored access token, pings the server, and then does one of three things: opens the vault
 * directly, reuses a remembered master secret, or shows the secret form. Control runs start →
 * decryptToken → connect → openWithSecret → rememberSecret → finishOpen → next. Network calls run
 * on background threads, and every UI change is posted back through the main-thread handler h.
 * pendingToken carries the decrypted token between stages, busy blocks overlapping attempts, and
 * fail resets both busy and grace and restores the buttons; apply and reload are static helpers
 * that copy a list_items response into Session.
 */
package fr.ixtedor.coffre;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.UserNotAuthenticatedException;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Porte d'entrée du coffre : niveau 1 (token, ouverture auto par biométrie)
 * puis niveau 2 (secret maître, optionnellement mémorisé).
 */
public class LockActivity extends SecureActivity {

    /**
     * When the launching intent carries this extra with the value NEXT_GENERATOR, next opens
     * GeneratorActivity instead of MainActivity.
     */
    static final String EXTRA_NEXT = "next";
    static final String NEXT_GENERATOR = "generator";
    private static final String TAG = "IxtedorCoffre";

    private TextView status;
    private Button connectBtn, unlockBtn;
    private CheckBox remember;
    private LinearLayout secretBox;
    private EditText secretField;
    /**
     * Bound to the main looper: worker threads post every view update through it, and it also
     * schedules the delayed auto-start and the 400 ms decrypt retries.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * autoTried limits the automatic prompt to once per instance; busy is true while a network
     * step runs; reenable selects the bio_reenable hint after a remembered secret was dropped;
     * secureHintShown stops the settings button being added again on each resume.
     */
    private boolean autoTried, busy, reenable, secureHintShown;
    /**
     * Decrypted token kept from decryptToken until finishOpen succeeds; openWithSecret does
     * nothing while it is null.
     */
    private String pendingToken;

    /**
     * Returns true, since this screen has to be reachable before the session is unlocked.
     */
    @Override protected boolean allowLocked() { return true; }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // An already unlocked session forwards at once and never builds the views, which is why
        // onResume checks status for null.
        if (Session.unlocked()) { next(); return; }

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(Ui.dp(this, 24), Ui.dp(this, 56), Ui.dp(this, 24), Ui.dp(this, 32));
        col.setFitsSystemWindows(true);
        scroll.addView(col);

        TextView lock = Ui.text(this, "\uD83D\uDD10", 64, Ui.TEXT, false); // 🔐
        lock.setGravity(Gravity.CENTER);
        col.addView(lock);

        TextView t = Ui.text(this, S.t(R.string.s_coffre_ixtedor), 26, Ui.TEXT, true);
        t.setGravity(Gravity.CENTER);
        col.addView(t);

        status = Ui.text(this, "", 14, Ui.MUTED, false);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 18));
        col.addView(status);

        unlockBtn = Ui.button(this, S.t(R.string.s_deverrouiller), true);
        unlockBtn.setTextSize(18f);
        unlockBtn.setMinHeight(Ui.dp(this, 58));
        // Reruns the whole chain from the authentication prompt, so a failed attempt can be
        // retried by hand.
        unlockBtn.setOnClickListener(v -> start());
        col.addView(unlockBtn, new LinearLayout.LayoutParams(-1, -2));

        secretBox = new LinearLayout(this);
        secretBox.setOrientation(LinearLayout.VERTICAL);
        // Hidden until askSecret reveals it, which only happens once the server reports a vault
        // state other than legacy.
        secretBox.setVisibility(View.GONE);
        TextView ml = Ui.text(this, S.t(R.string.s_secret_maitre_du_coffre), 14, Ui.TEXT, true);
        secretBox.addView(ml);
        secretField = Ui.field(this, S.t(R.string.s_votre_secret_maitre), null);
        secretField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        secretField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The keyboard's Done action submits exactly like the open button; fromStored is false
        // because the secret was typed.
        secretField.setOnEditorActionListener((v, a, e) -> { openWithSecret(secretField.getText().toString(), false); return true; });
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(-1, -2);
        fp.topMargin = Ui.dp(this, 6);
        secretBox.addView(secretField, fp);

        remember = new CheckBox(this);
        remember.setText(S.t(R.string.s_ouvrir_ensuite_le_coffre_avec));
        remember.setTextSize(13f);
        // Shows the inverse of bioOptOut and writes it back on every toggle, so the choice
        // persists even if the following open fails.
        remember.setChecked(!new Prefs(this).bioOptOut());
        remember.setOnCheckedChangeListener((v, on) -> new Prefs(this).setBioOptOut(!on));
        secretBox.addView(remember);

        Button open = Ui.button(this, S.t(R.string.s_ouvrir_le_coffre), true);
        open.setOnClickListener(v -> openWithSecret(secretField.getText().toString(), false));
        LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(-1, -2);
        op.topMargin = Ui.dp(this, 10);
        secretBox.addView(open, op);

        TextView help = Ui.text(this, S.t(R.string.s_secret_oublie_utilisez_votre_cle), 12, Ui.MUTED, false);
        help.setPadding(0, Ui.dp(this, 8), 0, 0);
        secretBox.addView(help);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
        sp.topMargin = Ui.dp(this, 18);
        col.addView(secretBox, sp);

        connectBtn = Ui.button(this, S.t(R.string.s_connecter_l_application_a_ixtedor), false);
        connectBtn.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class).putExtra("open", 0)));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
        cp.topMargin = Ui.dp(this, 14);
        col.addView(connectBtn, cp);

        TextView fc = Ui.text(this, S.t(R.string.s_captures_d_ecran_bloquees_verrouilla), 12, Ui.MUTED, false);
        fc.setGravity(Gravity.CENTER);
        fc.setPadding(0, Ui.dp(this, 28), 0, 0);
        col.addView(fc);

        setContentView(scroll);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // status is null when onCreate returned early through next(), and a finishing activity
        // must not touch its views.
        if (isFinishing() || status == null) return;
        if (Session.unlocked()) { next(); return; }
        Prefs p = new Prefs(this);
        boolean hasToken = p.hasToken();
        connectBtn.setVisibility(hasToken ? View.GONE : View.VISIBLE);
        // The unlock button appears only with a stored token and while the secret form is hidden,
        // so both entry points are never offered together.
        unlockBtn.setVisibility(hasToken && secretBox.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);

        // Without a secure lock screen the flow stops here and only offers the route to the
        // security settings.
        if (!Auth.deviceSecure(this)) {
            status.setText(S.t(R.string.s_aucun_verrouillage_d_ecran_sur));
            status.setTextColor(Ui.ERR);
            Button sec = Ui.button(this, S.t(R.string.s_ouvrir_les_reglages_de_securite), false);
            sec.setOnClickListener(v -> {
                // Any failure to launch the settings screen is swallowed, leaving the user on this
                // screen.
                try { startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS)); } catch (Exception ignored) {}
            });
            unlockBtn.setVisibility(View.GONE);
            if (!secureHintShown) {
                // The flag is set first so later resumes never add a second button; index 4 counts
                // lock, title, status and unlock button (0–3), placing it just before the secret
                // box.
                secureHintShown = true;
                ((LinearLayout) status.getParent()).addView(sec, 4);
            }
            return;
        }
        if (!hasToken) {
            status.setText(S.t(R.string.s_connectez_d_abord_l_application));
            status.setTextColor(Ui.MUTED);
            return;
        }
        if (secretBox.getVisibility() != View.VISIBLE) {
            String acc = p.accountName();
            // Shows the account name remembered from the last ping, or the generic locked text
            // when none is stored.
            status.setText(acc.isEmpty() ? S.t(R.string.s_coffre_verrouille) : (S.t(R.string.s_coffre_de) + acc + S.t(R.string.s_verrouille)));
            status.setTextColor(Ui.MUTED);
            if (!autoTried) {
                autoTried = true;
                // The 250 ms delay lets the screen settle before the prompt; because autoTried is
                // never reset, cancelling the prompt does not make it reappear on every resume.
                h.postDelayed(this::start, 250);
            }
        }
    }

    private void start() {
        // Ignores taps while a network step is in flight, since two parallel unlocks would race on
        // pendingToken.
        if (busy) return;
        Prefs p = new Prefs(this);
        Auth.run(this, S.t(R.string.s_deverrouiller_le_coffre), new Auth.Done() {
            @Override public void onOk() { decryptToken(p, 0, false); }
            @Override public void onFail(String e) { fail(e); }
        });
    }

    private void decryptToken(Prefs p, int attempt, boolean authRetried) {
        // Set before any keystore access and reset to 0 in fail; finishOpen sets it again on
        // success.
        Session.grace(15000);
        try {
            String token = SecureStore.decrypt(p.tokenBlob());
            // A missing token, or one without the expected prefix, is treated as unreadable: token
            // and remembered secret are wiped, so the user must reconnect the app.
            if (token == null || !token.startsWith("pbf_")) {
                p.forgetToken();
                p.setSecretBlob(null);
                fail(S.t(R.string.s_acces_illisible_reconnectez_l_applic));
                return;
            }
            String secret = null;
            if (p.secretBlob() != null) {
                // Authentication and invalidation errors are rethrown to the outer handlers, which
                // retry or reset; any other error only drops the remembered secret and sets
                // reenable, and the user then types the secret.
                try { secret = SecureStore.decrypt(p.secretBlob()); }
                catch (UserNotAuthenticatedException e) { throw e; }
                catch (SecureStore.Invalidated inv) { throw inv; }
                catch (Exception e) {
                    Log.w(TAG, "secret mémorisé illisible : " + e.getClass().getSimpleName());
                    p.setSecretBlob(null);
                    reenable = true;
                }
            }
            pendingToken = token;
            connect(secret);
        } catch (SecureStore.Invalidated inv) {
            invalidated(p);
        } catch (UserNotAuthenticatedException e) {
            // Timing-related auth failures retry every 400 ms. Attempts 0, 1, 2 and 3 fail (four
            // decrypts), then one more prompt restarts at 0 with authRetried true; a second
            // exhaustion gives the expired message.
            if (attempt < 3) {
                h.postDelayed(() -> decryptToken(p, attempt + 1, authRetried), 400);
            } else if (!authRetried) {
                Auth.run(this, S.t(R.string.s_deverrouiller_le_coffre), new Auth.Done() {
                    @Override public void onOk() { decryptToken(p, 0, true); }
                    @Override public void onFail(String r) { fail(r); }
                });
            } else fail(S.t(R.string.s_authentification_expiree_reessayez));
        } catch (Exception e) {
            Log.w(TAG, "déchiffrement impossible : " + e.getClass().getSimpleName());
            // Remonte au plus 6 niveaux de causes à la recherche d'une clé invalidée
            Throwable c = e;
            for (int depth = 0; c != null && depth < 6; depth++, c = c.getCause()) {
                if (c instanceof KeyPermanentlyInvalidatedException) {
                    SecureStore.reset(); invalidated(p); return;
                }
            }
            // Other errors get two retries, three decrypts in all, and pass authRetried through
            // unchanged.
            if (attempt < 2) h.postDelayed(() -> decryptToken(p, attempt + 1, authRetried), 400);
            else fail(S.t(R.string.s_deverrouillage_impossible_sur_ce_tel));
        }
    }

    /**
     * Wipes the keystore, token and remembered secret and locks the session; recovery needs a
     * fresh connection of the app.
     */
    private void invalidated(Prefs p) {
        Log.w(TAG, "clé biométrique invalidée : reconnexion nécessaire");
        reenable = true;
        SecureStore.reset();
        p.forgetToken();
        p.setSecretBlob(null);
        Session.lock();
        fail(S.t(R.string.s_nouvelle_empreinte_ou_verrouillage_d));
    }

    /**
     * Shared exit for every failure: clears busy and the grace period, shows the message in red
     * and recomputes the buttons.
     */
    private void fail(String msg) {
        busy = false;
        Session.grace(0);
        status.setText(msg);
        status.setTextColor(Ui.ERR);
        onResumeButtons();
    }

    /**
     * Same visibility rules as onResume, without touching the status text.
     */
    private void onResumeButtons() {
        Prefs p = new Prefs(this);
        boolean hasToken = p.hasToken();
        connectBtn.setVisibility(hasToken ? View.GONE : View.VISIBLE);
        unlockBtn.setVisibility(hasToken && secretBox.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
    }

    /**
     * busy stays true until one of the branches below clears it: fail, askSecret, the
     * stored-secret hand-off, or finishOpen.
     */
    private void connect(String secret) {
        busy = true;
        status.setTextColor(Ui.MUTED);
        status.setText(S.t(R.string.s_connexion_a) + Prefs.HOST_PROD + "…");
        // The thread works on this copy, so it keeps using the token it started with even if
        // pendingToken changes later.
        final String tk = pendingToken;
        new Thread(() -> {
            try {
                Api api = new Api(Prefs.API_URL, tk);
                JSONObject ping = api.ping();
                Updates.store(this, ping.optJSONObject("app"));
                // A missing vault_state counts as legacy. That branch opens the vault straight
                // from this thread, with a null vault key and no secret.
                String vs = ping.optString("vault_state", "legacy");
                Prefs p = new Prefs(this);
                p.setAccountName(ping.optString("user"));
                Set<String> opts = new HashSet<>();
                JSONArray ja = ping.optJSONArray("share_options");
                // Collected into a set, so duplicate share options collapse; a missing array
                // stores an empty set.
                if (ja != null) for (int i = 0; i < ja.length(); i++) opts.add(ja.optString(i));
                p.setShareOptions(opts);
                Session.state = vs;
                Session.user = ping.optString("user");

                if ("legacy".equals(vs)) { finishOpen(tk, null); return; }
                if (secret != null && !secret.isEmpty()) {
                    // busy must be cleared first because openWithSecret returns early when busy;
                    // fromStored true keeps the secret from being saved again.
                    h.post(() -> { busy = false; openWithSecret(secret, true); });
                    return;
                }
                h.post(this::askSecret);
            } catch (Api.ApiException e) {
                // A 401 means the token was revoked, so it is forgotten locally and the connect
                // button comes back.
                if (e.code == 401) {
                    new Prefs(this).forgetToken();
                    h.post(() -> fail(S.t(R.string.s_acces_revoque_sur_ixtedor_fr)));
                } else h.post(() -> fail("✗ " + e.getMessage()));
            } catch (Exception e) {
                h.post(() -> fail(S.t(R.string.s_hors_connexion_le_coffre_ne)));
            }
        }).start();
    }

    private void askSecret() {
        busy = false;
        unlockBtn.setVisibility(View.GONE);
        secretBox.setVisibility(View.VISIBLE);
        // The biometric hint is added only when remembering is checked, worded as re-enable after
        // a stored secret was dropped.
        String hint = remember.isChecked() ? ("\n" + S.t(reenable ? R.string.bio_reenable : R.string.bio_enable)) : "";
        status.setText(S.t(R.string.s_votre_coffre_est_protege_par) + hint);
        status.setTextColor(Ui.MUTED);
        secretField.requestFocus();
    }

    private void openWithSecret(String secret, boolean fromStored) {
        // Returns without a message when busy or when no token was decrypted yet; an empty secret
        // only marks the field.
        if (busy || pendingToken == null) return;
        if (secret == null || secret.isEmpty()) { secretField.setError(S.t(R.string.s_saisissez_votre_secret_maitre)); return; }
        busy = true;
        status.setTextColor(Ui.MUTED);
        status.setText(S.t(R.string.s_ouverture_du_coffre));
        final String tk = pendingToken;
        new Thread(() -> {
            try {
                Api api = new Api(Prefs.API_URL, tk);
                // A missing vault_key makes getString throw, which ends in the generic offline
                // message rather than the server error branch.
                JSONObject r = api.post("unlock", new JSONObject().put("secret", secret));
                String vk = r.getString("vault_key");
                Session.state = "unlocked";
                h.post(() -> {
                    secretField.setText("");
                    Prefs p = new Prefs(this);
                    // Only a typed secret with the box checked is saved; a stored secret just
                    // proceeds, and an unchecked box erases any saved one.
                    if (!fromStored && remember.isChecked()) {
                        rememberSecret(secret, tk, vk);
                    } else {
                        if (!remember.isChecked()) p.setSecretBlob(null);
                        finishOpenAsync(tk, vk);
                    }
                });
            } catch (Api.ApiException e) {
                // A 401 on a remembered secret means it no longer works, so it is dropped and the
                // next hint offers re-enabling.
                if (fromStored && e.code == 401) {
                    new Prefs(this).setSecretBlob(null);
                    reenable = true;
                }
                h.post(() -> { busy = false; askSecret(); status.setText("✗ " + e.getMessage()); status.setTextColor(Ui.ERR); });
            } catch (Exception e) {
                h.post(() -> fail(S.t(R.string.s_hors_connexion_le_coffre_ne_2)));
            }
        }).start();
    }

    /**
     * Runs on the main thread. If the key demands recent authentication it prompts once and
     * encrypts again; every branch still calls finishOpenAsync, so the vault opens whether saving
     * worked or not.
     */
    private void rememberSecret(String secret, String tk, String vk) {
        try {
            new Prefs(this).setSecretBlob(SecureStore.encrypt(secret));
            Ui.toast(this, S.t(R.string.bio_enabled));
            finishOpenAsync(tk, vk);
        } catch (UserNotAuthenticatedException needAuth) {
            Auth.run(this, S.t(R.string.s_memoriser_le_secret_maitre), new Auth.Done() {
                @Override public void onOk() {
                    try {
                        new Prefs(LockActivity.this).setSecretBlob(SecureStore.encrypt(secret));
                        Ui.toast(LockActivity.this, S.t(R.string.bio_enabled));
                    } catch (Exception e) {
                        Log.w(TAG, "mémorisation impossible : " + e.getClass().getSimpleName());
                        Ui.toast(LockActivity.this, S.t(R.string.s_secret_non_memorise));
                    }
                    finishOpenAsync(tk, vk);
                }
                @Override public void onFail(String reason) {
                    Ui.toast(LockActivity.this, S.t(R.string.s_secret_non_memorise_2) + reason);
                    finishOpenAsync(tk, vk);
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "mémorisation impossible : " + e.getClass().getSimpleName());
            Ui.toast(this, S.t(R.string.s_secret_non_memorise_sur_ce));
            finishOpenAsync(tk, vk);
        }
    }

    /**
     * Moves finishOpen off the main thread because it makes a network call; the legacy path calls
     * finishOpen directly since it is already on a worker thread.
     */
    private void finishOpenAsync(String tk, String vk) { new Thread(() -> finishOpen(tk, vk)).start(); }

    /**
     * The item list is fetched before Session.open and setVaultKey, so a failed fetch leaves the
     * session unopened and fail shows the error.
     */
    private void finishOpen(String tk, String vk) {
        Session.grace(15000);
        try {
            Api api = new Api(Prefs.API_URL, tk, vk);
            JSONObject r = api.get("list_items");
            Session.open(tk);
            Session.setVaultKey(vk);
            apply(r);
            Session.grace(15000);
            // pendingToken is cleared only here, on the main thread, after the session is fully
            // set up.
            h.post(() -> { busy = false; pendingToken = null; next(); });
        } catch (Api.ApiException e) {
            h.post(() -> fail("✗ " + e.getMessage()));
        } catch (Exception e) {
            h.post(() -> fail(S.t(R.string.s_hors_connexion_le_coffre_ne_2)));
        }
    }

    /**
     * Missing arrays become empty lists, and unreadable defaults to 0. Example: {"items":[a,b]}
     * with no other keys gives two items, no categories, no share options, and keeps the current
     * Session.state.
     */
    static void apply(JSONObject r) {
        List<Model.Item> items = new ArrayList<>();
        JSONArray arr = r.optJSONArray("items");
        if (arr != null) for (int i = 0; i < arr.length(); i++) items.add(Model.Item.parse(arr.optJSONObject(i)));
        List<String> cats = new ArrayList<>();
        JSONArray ca = r.optJSONArray("categories");
        if (ca != null) for (int i = 0; i < ca.length(); i++) cats.add(ca.optString(i));
        List<String> shareOpts = new ArrayList<>();
        JSONArray so = r.optJSONArray("can_share");
        if (so != null) for (int i = 0; i < so.length(); i++) shareOpts.add(so.optString(i));
        Session.items = items;
        Session.categories = cats;
        Session.shareOptions = shareOpts;
        Session.unreadable = r.optInt("unreadable", 0);
        Session.state = r.optString("vault_state", Session.state);
    }

    /**
     * Returns null on success, otherwise a message for the caller to show; a 423 or 401 also locks
     * the session.
     */
    static String reload() {
        try {
            apply(Api.session().get("list_items"));
            return null;
        } catch (Api.ApiException e) {
            if (e.code == 423 || e.code == 401) Session.lock();
            return e.getMessage();
        } catch (Exception e) { return S.t(R.string.s_hors_connexion_2); }
    }

    /**
     * NEW_TASK with CLEAR_TASK removes this lock screen from the back stack, and the zero
     * transition hides the switch.
     */
    private void next() {
        Intent i = NEXT_GENERATOR.equals(getIntent().getStringExtra(EXTRA_NEXT))
                ? new Intent(this, GeneratorActivity.class)
                : new Intent(this, MainActivity.class);
        startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
        overridePendingTransition(0, 0);
    }
}
