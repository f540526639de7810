/*
 * Automatic update checks. init schedules UpdateJobService twice a day while the switch is on;
 * runCheck asks the server through Updates and posts a notification once per newer version;
 * remember keeps a short history of the versions the server offered; controls builds the switch,
 * status line and history button of the settings page; onResume offers a newer version once per
 * process on the main screen.
 */
package fr.ixtedor.coffre;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONObject;

/** Vérification automatique des mises à jour. */
final class AutoUpdate {
    /**
     * Not instantiable; every member is static and all state is kept in one preferences file plus
     * the offered field.
     */
    private AutoUpdate() {}

    /**
     * Serves as the job id, the notification id and the PendingIntent request code; scheduling
     * again under the same job id replaces the pending job rather than adding a second one.
     */
    static final int JOB_ID = 1170;
    static final String CHANNEL = "au";
    /**
     * Twelve hours in milliseconds: 12 × 3,600,000 = 43,200,000, the period given to setPeriodic.
     */
    private static final long EVERY_MS = 12L * 3600_000L;
    /**
     * Caps the lines kept by remember: the new line plus at most HISTORY − 1 = 9 older ones.
     */
    private static final int HISTORY = 10;
    /** Version already offered on the main screen during this process. */
    private static String offered;

    /**
     * Taken from the application context, so the same file is reached whichever Context is passed;
     * it holds the keys "on", "notified" and "history".
     */
    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences("ixtedor_coffre_autoupdate", Context.MODE_PRIVATE);
    }

    /**
     * Defaults to true, so checks stay on until the switch is first turned off.
     */
    static boolean enabled(Context c) { return sp(c).getBoolean("on", true); }

    /**
     * Called again each time the switch changes: creating a channel with an existing id only
     * updates it, and the job is either rescheduled or cancelled.
     */
    static void init(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(new NotificationChannel(CHANNEL, S.t(R.string.au_notif_ch), NotificationManager.IMPORTANCE_DEFAULT));
        JobScheduler js = c.getSystemService(JobScheduler.class);
        if (js == null) return;
        // When the switch is off the pending job is cancelled and nothing is scheduled; the
        // channel was still created first.
        if (!enabled(c)) { js.cancel(JOB_ID); return; }
        // The job repeats every EVERY_MS whenever any network is available, and it is not
        // persisted, so after a reboot it exists only once init runs again.
        js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(c, UpdateJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(EVERY_MS)
                .setPersisted(false)
                .build());
    }

    /** Vérifie (au plus toutes les 6 h, voir Updates) et notifie une seule fois par version. */
    static boolean runCheck(Context c) {
        // The result of Updates.checkIfDue is handed back to the caller unchanged; whether to
        // notify does not depend on it.
        boolean answered = Updates.checkIfDue(c);
        String v = Updates.newerVersion(c);
        // "notified" holds the last version announced, so each version is notified once: if 1.18
        // was already announced nothing happens, and a later 1.19 gives a new notification. A null
        // newerVersion leaves the stored value alone.
        if (v != null && !v.equals(sp(c).getString("notified", null))) {
            // Stored before posting, so the version counts as announced even if notify returns
            // early for lack of a NotificationManager.
            sp(c).edit().putString("notified", v).apply();
            notify(c, v);
        }
        return answered;
    }

    private static void notify(Context c, String version) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // The same request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes it
        // each time; a tap opens LockActivity in a new task.
        PendingIntent open = PendingIntent.getActivity(c, JOB_ID,
                new Intent(c, LockActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A fixed notification id makes a newer announcement replace the previous one instead of
        // stacking; auto-cancel removes it once tapped.
        nm.notify(JOB_ID, new Notification.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher_fg)
                .setContentTitle(S.t(R.string.upd_title))
                .setContentText(c.getString(R.string.au_notif_text, version))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
    }

    /** Garde les dernières versions annoncées, la plus récente en tête. */
    static void remember(Context c, JSONObject app) {
        // A missing or empty version leaves the history untouched.
        String v = app.optString("version", "");
        if (v.isEmpty()) return;
        String h = sp(c).getString("history", "");
        // The history is newest first, one "version · date" line per version. Only the top line is
        // checked, so "1.18" right after "1.18" is skipped, while 1.18 offered again after 1.19 is
        // added once more.
        if (h.startsWith(v + " ")) return;
        StringBuilder b = new StringBuilder(v + " · " + Ui.dateTime(System.currentTimeMillis()));
        String[] old = h.isEmpty() ? new String[0] : h.split("\n");
        for (int i = 0; i < old.length && i < HISTORY - 1; i++) b.append('\n').append(old[i]);
        sp(c).edit().putString("history", b.toString()).apply();
    }

    static String history(Context c) { return sp(c).getString("history", ""); }

    /** Interrupteur, état (toucher pour vérifier maintenant) et historique. */
    static View controls(Context c) {
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(0, Ui.dp(c, 12), 0, 0);
        col.addView(Ui.text(c, S.t(R.string.au_title), 13, Ui.MUTED, true));
        Switch sw = new Switch(c);
        sw.setText(S.t(R.string.au_switch));
        sw.setChecked(enabled(c));
        // The choice is saved before init runs, because init reads it through enabled to decide
        // between scheduling and cancelling.
        sw.setOnCheckedChangeListener((v, on) -> { sp(c).edit().putBoolean("on", on).apply(); init(c); });
        col.addView(sw);
        col.addView(Ui.text(c, S.t(R.string.au_enable), 12, Ui.MUTED, false));
        TextView status = Ui.text(c, c.getString(R.string.au_installed, "1.17.0"), 14, Ui.TEXT, false);
        status.setPadding(0, Ui.dp(c, 8), 0, 0);
        Handler h = new Handler(Looper.getMainLooper());
        status.setOnClickListener(v -> {
            status.setText(S.t(R.string.au_loading));
            // The request runs on its own thread; the text is posted back through h because views
            // may only be changed on the main looper.
            new Thread(() -> {
                String msg;
                try {
                    // The "app" object of the server's "version" answer is stored first and
                    // newerVersion then reads from it; any exception, network failure included,
                    // shows the offline text instead.
                    Updates.store(c, new Api(Prefs.API_URL, null).get("version").optJSONObject("app"));
                    String newer = Updates.newerVersion(c);
                    msg = newer == null ? S.t(R.string.au_none) : c.getString(R.string.au_msg, newer);
                } catch (Exception e) {
                    msg = S.t(R.string.au_offline);
                }
                final String m = msg;
                h.post(() -> status.setText(m));
            }).start();
        });
        col.addView(status);
        TextView hist = Ui.text(c, S.t(R.string.au_history_btn), 14, Ui.PRIMARY, true);
        hist.setPadding(0, Ui.dp(c, 10), 0, 0);
        // The history is read when the button is tapped, so the dialog shows the latest remembered
        // versions.
        hist.setOnClickListener(v -> new AlertDialog.Builder(c)
                .setTitle(S.t(R.string.au_history_title))
                .setMessage(history(c).isEmpty() ? S.t(R.string.au_none) : history(c))
                .setPositiveButton(S.t(R.string.upd_btn_close), null).show());
        col.addView(hist);
        return col;
    }

    /** Propose une fois par processus la version plus récente connue. */
    static void onResume(Activity a) {
        // offered is static, so each version is offered at most once per process. While the
        // session is locked nothing is shown and offered is not set, so the offer waits for a
        // later unlocked resume.
        String v = Updates.newerVersion(a);
        if (v == null || v.equals(offered) || !Session.unlocked()) return;
        offered = v;
        new AlertDialog.Builder(a)
                .setTitle(S.t(R.string.upd_title))
                .setMessage(a.getString(R.string.au_msg, v))
                .setPositiveButton(S.t(R.string.upd_btn_install), (d, w) -> Installer.start(a, v, Updates.downloadUrl(a), null))
                .setNegativeButton(S.t(R.string.au_later), null).show();
    }
}
