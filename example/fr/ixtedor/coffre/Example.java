/*
 * Start example: Robolectric plays Android's part (the host). It launches App and LockActivity
 * from the real manifest against the server in coffre.server, on a phone with a screen lock, the
 * keystore stand-in and installs from this app allowed, then runs the steps given in -Dsteps,
 * separated by "|": "Text" taps the shown view, list row or dialog button showing that text (or
 * with that content description), "Hint=value" types into the field with that hint, "empreinte"
 * answers the phone's unlock prompt, "attendre=N" lets N seconds pass, "widget" places the app's
 * widget on the home screen as a launcher does and "widget:Text" taps that widget's button. After
 * each step it prints what the screen shows, the messages, field errors and what the app asks
 * Android to open outside itself, and the widget's texts once it is placed.
 */
package fr.ixtedor.coffre;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.security.Security;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Example {
    /** A screen of the task, and the screen that gets its result with the intent it asked with. */
    private static final class Screen {
        final ActivityController<? extends Activity> c;
        Screen caller;
        Intent request;
        Screen(ActivityController<? extends Activity> c) { this.c = c; }
    }

    private final Deque<Screen> screens = new ArrayDeque<>();
    private final Context app = RuntimeEnvironment.getApplication();
    private int widget = AppWidgetManager.INVALID_APPWIDGET_ID;
    private Toast toast;
    private StringBuilder out;

    @Test public void run() throws Exception {
        System.out.print(launch());
        for (String step : System.getProperty("steps", "").split("\\|"))
            if (!step.isEmpty()) System.out.print(step(step));
    }

    /** Sets the phone up and launches the app; returns what it shows. */
    String launch() throws Exception {
        Security.addProvider(new fr.ixtedor.stub.KeyStoreStub());
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        out = new StringBuilder();
        screens.push(new Screen(Robolectric.buildActivity(LockActivity.class).setup()));
        return settle();
    }

    /** Plays the steps separated by "|"; returns what the last one shows. */
    String play(String steps) throws Exception {
        String shown = "";
        for (String step : steps.split("\\|")) if (!step.isEmpty()) shown = step(step);
        return shown;
    }

    /** The screen on top. */
    Activity top() { return screens.peek().c.get(); }

    /** Plays one step; returns it, then what the phone shows after it. */
    String step(String step) throws Exception {
        out = new StringBuilder("> " + step + "\n");
        // Robolectric keeps a PendingIntent's old extras on FLAG_UPDATE_CURRENT where Android
        // replaces them: forgetting the ones made so far lets each redraw carry its own.
        ShadowPendingIntent.reset();
        Activity a = top();
        Dialog d = dialog();
        View root = d != null ? d.getWindow().getDecorView() : a.getWindow().getDecorView();
        int eq = step.indexOf('=');
        if (step.equals("widget")) place();
        else if (step.startsWith("attendre=")) {
            for (int s = Integer.parseInt(step.substring(9)); s > 0; s--) {
                Thread.sleep(1000);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
        } else if (step.equals("empreinte") && ShadowBiometricPrompt.getCurrentPrompt() != null) {
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        } else {
            boolean onWidget = step.startsWith("widget:") && widget != AppWidgetManager.INVALID_APPWIDGET_ID;
            if (onWidget) root = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
            String text = onWidget ? step.substring(7) : eq > 0 ? step.substring(0, eq) : step;
            View v = find(root, text, !onWidget && eq > 0);
            if (v == null) out.append("  (rien de tel à l’écran)\n");
            else if (!onWidget && eq > 0) { a.onUserInteraction(); ((TextView) v).setText(step.substring(eq + 1)); }
            else tap(a, v);
        }
        return settle();
    }

    /** A finger on the row, card or button that holds the view: a list row is an item click. */
    private static void tap(Activity a, View v) {
        a.onUserInteraction();
        while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        if (v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int pos = list.getPositionForView(v);
            list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        } else v.performClick();
    }

    /** The shown view with this text, else this content description, or the field with this hint. */
    static View find(View v, String text, boolean field) {
        View f = find(v, text, field, false);
        return f != null || field ? f : find(v, text, false, true);
    }

    private static View find(View v, String text, boolean field, boolean description) {
        if (v.getVisibility() != View.VISIBLE) return null;
        CharSequence s = description ? v.getContentDescription() : !(v instanceof TextView) || field != v instanceof EditText ? null
                : field ? ((TextView) v).getHint() : ((TextView) v).getText();
        if (s != null && text.equals(s.toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text, field, description);
                if (f != null) return f;
            }
        return null;
    }

    /** The launcher's part: the provider installed from the manifest, one widget placed, configured. */
    private void place() throws Exception {
        ShadowAppWidgetManager mgr = shadowOf(AppWidgetManager.getInstance(app));
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, Widget.class);
        info.providerInfo = app.getPackageManager().getReceiverInfo(info.provider, PackageManager.GET_META_DATA);
        XmlResourceParser xml = info.providerInfo.loadXmlMetaData(app.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        while (xml.next() != XmlResourceParser.START_TAG) { }
        info.configure = new ComponentName(app, xml.getAttributeValue("http://schemas.android.com/apk/res/android", "configure"));
        mgr.addInstalledProvidersForProfile(null, info);
        widget = mgr.createWidget(Widget.class, R.layout.widget);
        app.startActivity(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The dialog shown over the top screen, if any. */
    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return null;
        Context c = d.getContext();
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        return c == top() ? d : null;
    }

    /** Lets the app's threads and timers run, follows the screens it opens or closes, prints the top one. */
    private String settle() throws Exception {
        for (int i = 0; i < 15; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (ShadowToast.getLatestToast() != toast) {
                toast = ShadowToast.getLatestToast();
                out.append("  [message : ").append(ShadowToast.getTextOfLatestToast()).append("]\n");
            }
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName()))) {
                out.append("  [Android ouvre : ").append(next.getAction()).append(next.getData() == null ? "" : " " + next.getData())
                        .append(next.getType() == null ? "" : " (" + next.getType() + ")").append("]\n");
            } else if (next != null) {
                Screen from = screens.peek();
                if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) screens.clear();
                else from.c.pause();
                Screen s = new Screen(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next));
                if ((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0) {
                    s.caller = from.caller;
                    s.request = from.request;
                    from.caller = null;
                } else if (!screens.isEmpty()) {
                    s.caller = from;
                    s.request = next;
                }
                screens.push(s);
                s.c.setup();
            }
            while (screens.size() > 1 && top().isFinishing()) {
                Screen done = screens.pop();
                // The result goes to the screen that asked for it, if it asked and is still there.
                if (done.caller != null && screens.contains(done.caller)) {
                    try {
                        shadowOf(done.caller.c.get()).receiveResult(done.request,
                                shadowOf(done.c.get()).getResultCode(), shadowOf(done.c.get()).getResultIntent());
                    } catch (RuntimeException notForResult) { }
                }
                done.c.pause().stop().destroy();
                screens.peek().c.resume();
            }
        }
        Activity a = top();
        out.append("[").append(a.getClass().getSimpleName()).append(a.isFinishing() ? ", fermée" : "").append("]\n");
        print(a.getWindow().getDecorView(), "  ");
        Dialog d = dialog();
        if (d != null) {
            out.append("  [dialogue]\n");
            print(d.getWindow().getDecorView(), "    ");
        }
        BiometricPrompt p = ShadowBiometricPrompt.getCurrentPrompt();
        if (p != null) out.append("  [demande du téléphone : ").append(p.getTitle()).append(" — étape « empreinte »]\n");
        if (widget != AppWidgetManager.INVALID_APPWIDGET_ID) {
            out.append("  [widget de l’écran d’accueil]\n");
            print(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget), "    ");
        }
        return out.toString();
    }

    private void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof EditText) {
            EditText e = (EditText) v;
            out.append(indent + "[" + e.getHint() + " : " + e.getText() + "]" + (e.getError() == null ? "" : "  ⚠ " + e.getError()) + "\n");
        } else if (v instanceof CompoundButton) out.append(indent + (((CompoundButton) v).isChecked() ? "(x) " : "( ) ") + ((TextView) v).getText() + "\n");
        else if (v instanceof TextView && ((TextView) v).length() > 0) out.append(indent + ((TextView) v).getText() + "\n");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent);
    }
}
