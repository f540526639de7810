/*
 * Start example: Robolectric plays Android's part (the host). It launches App and LockActivity
 * from the real manifest against the server in coffre.server, on a phone with a screen lock and
 * the keystore stand-in, then runs the steps given in -Dsteps, separated by "|": "Text" taps the
 * view or dialog button showing that text, "Hint=value" types into the field with that hint,
 * "empreinte" answers the phone's unlock prompt. After each step it prints what the screen shows.
 */
package fr.ixtedor.coffre;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Example {
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    @Test public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Security.addProvider(new fr.ixtedor.stub.KeyStoreStub());
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        screens.push(Robolectric.buildActivity(LockActivity.class).setup());
        settle();
        for (String step : System.getProperty("steps", "").split("\\|")) {
            if (step.isEmpty()) continue;
            System.out.println("> " + step);
            Activity a = screens.peek().get();
            Dialog d = ShadowDialog.getLatestDialog();
            View root = d != null && d.isShowing() ? d.getWindow().getDecorView() : a.getWindow().getDecorView();
            int eq = step.indexOf('=');
            TextView v = eq > 0 ? AppTest.field(root, step.substring(0, eq)) : AppTest.find(root, step);
            if (step.equals("empreinte") && ShadowBiometricPrompt.getCurrentPrompt() != null) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            else if (v == null) System.out.println("  (rien de tel à l’écran)");
            else if (eq > 0) v.setText(step.substring(eq + 1));
            else {
                // A tap lands on the row or card that holds the text, as a finger would.
                View t = v;
                while (!t.isClickable() && t.getParent() instanceof View) t = (View) t.getParent();
                t.performClick();
            }
            settle();
        }
    }

    /** Lets the app's threads and timers run, follows the screens it opens or closes, prints the top one. */
    private void settle() throws Exception {
        for (int i = 0; i < 15; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) screens.clear();
                screens.push(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup());
            }
            while (screens.size() > 1 && screens.peek().get().isFinishing()) {
                screens.pop();
                screens.peek().pause().resume();
            }
        }
        Activity a = screens.peek().get();
        System.out.println("[" + a.getClass().getSimpleName() + (a.isFinishing() ? ", fermée" : "") + "]");
        print(a.getWindow().getDecorView(), "  ");
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            System.out.println("  [dialogue]");
            print(d.getWindow().getDecorView(), "    ");
        }
        BiometricPrompt p = ShadowBiometricPrompt.getCurrentPrompt();
        if (p != null) System.out.println("  [demande du téléphone : " + p.getTitle() + " — étape « empreinte »]");
    }

    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof EditText) System.out.println(indent + "[" + ((EditText) v).getHint() + " : " + ((EditText) v).getText() + "]");
        else if (v instanceof CompoundButton) System.out.println(indent + (((CompoundButton) v).isChecked() ? "(x) " : "( ) ") + ((TextView) v).getText());
        else if (v instanceof TextView && ((TextView) v).length() > 0) System.out.println(indent + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent);
    }
}
