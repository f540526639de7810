/*
 * Holds the vault state for the running process in static fields. The session token and vault key
 * exist only in memory and are guarded by the class lock, while the unlocked flag, the
 * last-activity time and the grace deadline are volatile. open() starts a session and records
 * activity. lock() notifies the server in the background and wipes the in-memory state. idleMs()
 * and graceLeft() measure elapsed and remaining time against the wall clock.
 */
package fr.ixtedor.coffre;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * État du coffre dans un processus vivant. Le jeton n'est pas sauvegardé.
 */
final class Session {
    private Session() {
    }

    private static String token;

    private static String vaultKey;

    private static volatile boolean unlocked;

    /** Horodatage de la dernière activité. */
    private static volatile long lastActivity;

    static String state = "legacy";
    static int unreadable;
    static String user = "";
    static List<Model.Item> items = new ArrayList<>();
    static List<String> categories = new ArrayList<>();
    static List<String> shareOptions = new ArrayList<>();

    static synchronized void open(String value) {
        token = value;
        unlocked = true;
        touch();
    }

    static synchronized void setVaultKey(String value) {
        vaultKey = value;
    }

    static synchronized String token() {
        return token;
    }

    static synchronized String vaultKey() {
        return vaultKey;
    }

    static boolean unlocked() {
        // True only after open() and before lock() has cleared the token; the flag alone is not
        // enough.
        return unlocked && token != null;
    }

    static void touch() {
        lastActivity = System.currentTimeMillis();
    }

    static long idleMs() {
        // Before any touch(), lastActivity is 0, so the result is the full epoch time and reads as
        // a very long idle period.
        return System.currentTimeMillis() - lastActivity;
    }

    static boolean protectedVault() {
        // Any state other than "legacy", including null, counts as protected.
        return !"legacy".equals(state);
    }

    /**
     * Fermeture du coffre : le serveur est prévenu en arrière-plan et l'état
     * local est effacé.
     */
    static synchronized void lock() {
        // Copies are taken before the fields are cleared, so the background thread still sends the
        // old credentials. It runs only when both are set, and its failure is ignored.
        final String session = token;
        final String key = vaultKey;
        if (session != null && key != null) {
            new Thread(() -> {
                try {
                    new Api(Prefs.API_URL, session, key)
                        .post("lock", new JSONObject());
                } catch (Exception ignored) {
                }
            }).start();
        }
        token = null;
        vaultKey = null;
        unlocked = false;
        items = new ArrayList<>();
        categories = new ArrayList<>();
        unreadable = 0;
        user = "";
    }

    private static volatile long graceUntil;
    static void grace(long ms) { graceUntil = System.currentTimeMillis() + ms; }
    /**
     * Negative once the deadline has passed, or if grace() was never called.
     */
    static long graceLeft() { return graceUntil - System.currentTimeMillis(); }
}
