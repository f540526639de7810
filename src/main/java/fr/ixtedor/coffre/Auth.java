/*
 * Gates an action behind the phone's own lock and reports through a Done callback. run() fails at
 * once when no screen lock is set, then picks a path by Android version: BiometricPrompt with
 * system-handled device code from API 29, BiometricPrompt with an explicit fallback button on API
 * 28, and the keyguard confirmation screen below that. The keyguard path ends in another activity,
 * so its callback waits in a static field until the host activity forwards the result to
 * onResult(). Every success first extends the Session grace period.
 */
package fr.ixtedor.coffre;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

/**
 * Déverrouillage biométrique, avec repli sur le code du téléphone.
 *
 * Sans aucun verrou d'écran (motif, code, biométrie) défini, l'authentification
 * échoue : il faut d'abord sécuriser le téléphone.
 */
final class Auth {

    private Auth() {}

    /** Un verrou (motif, code PIN, mot de passe…) est-il défini ? */
    static boolean deviceSecure(Context c) {
        KeyguardManager km = (KeyguardManager) c.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing KeyguardManager counts as an unsecured device.
        return km != null && km.isDeviceSecure();
    }

    interface Done { void onOk(); void onFail(String why); }

    /** Demande le déverrouillage puis rapporte le résultat à inner. */
    static void run(final Activity a, String title, final Done inner) {
        // Checked before any grace is granted, so an unsecured device never extends the session.
        if (!deviceSecure(a)) {
            inner.onFail(S.t(R.string.s_definissez_d_abord_un_verrouillage));
            return;
        }
        // Prolonge la session pendant le déverrouillage, puis à nouveau en cas de succès.
        Session.grace(15_000);
        // Wrapping means every success, biometric or keyguard, extends the grace a second time
        // before inner runs, while failures pass straight through.
        final Done wrapped = new Done() {
            public void onOk() {
                Session.grace(15_000);
                inner.onOk();
            }
            public void onFail(String why) {
                inner.onFail(why);
            }
        };
        if (Build.VERSION.SDK_INT < 28) {
            // Pré-Android 9 : pas de BiometricPrompt → verrou d'écran seul.
            keyguard(a, title, wrapped);
            return;
        }
        BiometricPrompt.Builder b = new BiometricPrompt.Builder(a)
                .setTitle(title)
                .setSubtitle(S.t(R.string.s_ixtedor_coffre));
        if (Build.VERSION.SDK_INT >= 30) {
            // API 30+ : biométrie forte OU code de l'appareil, géré par le système.
            b.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG
                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
        } else if (Build.VERSION.SDK_INT >= 29) {
            // setAllowedAuthenticators exists only from API 30, so API 29 uses the older
            // device-credential flag.
            b.setDeviceCredentialAllowed(true);
        } else {
            // API 28 : le repli code-de-l'écran doit être un bouton explicite.
            b.setNegativeButton(S.t(R.string.s_code_du_telephone), a.getMainExecutor(),
                    (d, i) -> keyguard(a, title, wrapped));
        }
        if (Build.VERSION.SDK_INT >= 29) {
            // Pas de confirmation supplémentaire après la biométrie.
            b.setConfirmationRequired(false);
        }
        // The signal is not kept, so no code here cancels the prompt; it ends only through the
        // callbacks below.
        b.build().authenticate(new CancellationSignal(), a.getMainExecutor(),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        wrapped.onOk();
                    }
                    @Override public void onAuthenticationError(int code, CharSequence err) {
                        // Android 9 sans biométrie enregistrée : offrir le verrou d'écran.
                        if (Build.VERSION.SDK_INT < 29
                                && code == BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS) {
                            keyguard(a, title, wrapped);
                            return;
                        }
                        // Every other error, including a user cancel, fails with the system text,
                        // or the generic cancelled text when that is null.
                        wrapped.onFail(err == null ? S.t(R.string.s_authentification_annulee) : err.toString());
                    }
                });
    }

    /** Code de requête du repli sur le verrou d'écran. */
    static final int REQ_KEYGUARD = 4242;
    /**
     * Holds only one callback: a second keyguard launch before the first result replaces it, and
     * the first Done is never called.
     */
    private static Done pending;

    private static void keyguard(Activity a, String title, Done d) {
        KeyguardManager km = (KeyguardManager) a.getSystemService(Context.KEYGUARD_SERVICE);
        Intent in = km == null ? null : km.createConfirmDeviceCredentialIntent(
                title, S.t(R.string.s_saisissez_le_code_de_votre));
        if (in == null) {
            d.onFail(S.t(R.string.s_verrouillage_d_ecran_indisponible));
            return;
        }
        // Stored before launching so that onResult finds it when the result comes back.
        pending = d;
        a.startActivityForResult(in, REQ_KEYGUARD);
    }

    /** À appeler depuis Activity.onActivityResult : résout le repli code-de-l'écran. */
    static boolean onResult(int requestCode, int resultCode) {
        // Other request codes return false so the activity can handle them itself.
        if (requestCode != REQ_KEYGUARD) return false;
        Done d = pending;
        // Cleared before use, so a repeated result does nothing; true is still returned even when
        // nothing was pending.
        pending = null;
        if (d != null) {
            if (resultCode == Activity.RESULT_OK) d.onOk();
            else d.onFail(S.t(R.string.s_authentification_annulee));
        }
        return true;
    }
}
