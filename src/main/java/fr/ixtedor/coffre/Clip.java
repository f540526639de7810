/*
 * Copies a value to the system clipboard and clears it after the delay chosen in Prefs. One
 * countdown runs at a time on the main looper and reports the seconds left to the current
 * listener; detach() drops the listener while the countdown, and so the clear, goes on.
 */
package fr.ixtedor.coffre;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Presse-papiers avec effacement automatique. */
final class Clip {
    private Clip() {}

    interface Listener { void onLeft(int seconds); }

    private static final Handler H = new Handler(Looper.getMainLooper());
    private static Context app;
    private static Listener listener;
    private static int left;

    private static final Runnable TICK = new Runnable() {
        @Override public void run() {
            if (left <= 0) { clear(app); return; }
            Listener l = listener;
            if (l != null) l.onLeft(left);
            left--;
            H.postDelayed(this, 1000);
        }
    };

    static void copy(Context c, String label, String value, Listener l) {
        app = c.getApplicationContext();
        ClipData data = ClipData.newPlainText(label, value);
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(data);
        listener = l;
        left = new Prefs(app).clipSeconds();
        H.removeCallbacks(TICK);
        TICK.run();
    }

    static void clear(Context c) {
        H.removeCallbacks(TICK);
        left = 0;
        ((ClipboardManager) c.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE)).clearPrimaryClip();
        Listener l = listener;
        if (l != null) l.onLeft(0);
    }

    static void detach() { listener = null; }
}
