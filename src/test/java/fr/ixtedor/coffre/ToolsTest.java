/*
 * Checks four app helpers under Robolectric: password strength bands, one-time codes against
 * reference values, the generator screen's length slider and symbols box, and the clipboard
 * clearing timer. Each test builds its own inputs. The generator test opens a session before
 * building the activity and locks it at the end.
 */
package fr.ixtedor.coffre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    @Test public void genRatesInBands() {
        assertEquals("faible", Gen.label("abc123"));
        assertEquals("moyen", Gen.label("abcdefghij"));
        assertEquals("fort", Gen.label("Abcdefgh1234"));
        assertEquals("très fort", Gen.label(Gen.generate(20, true, true)));
        // An empty password is expected to score zero bits rather than fail.
        assertEquals(0, Gen.bits(""));
    }

    @Test public void totpFollowsRfc6238() {
        // RFC 6238's SHA-1 key "12345678901234567890" in base32, at 59 s and 1111111109 s.
        Totp.Params p = Totp.parse("otpauth://totp/x?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ");
        assertEquals("287082", Totp.code(p, 59_000));
        assertEquals("081804", Totp.code(p, 1_111_111_109_000L));
        // At 59 000 ms the clock is one second short of the next step edge, so one second is left.
        assertEquals(1, Totp.secondsLeft(p, 59_000));
    }

    @Test public void generatorFollowsLengthAndSymbols() {
        Session.open("t");
        View root = Robolectric.buildActivity(GeneratorActivity.class).setup().get().getWindow().getDecorView();
        TextView label = AppTest.find(root, "Longueur : 20 caractères");
        LinearLayout col = (LinearLayout) label.getParent();
        // The test relies on the generated password being the second child of the column that
        // holds the length label.
        TextView value = (TextView) col.getChildAt(1);
        assertEquals(20, value.length());
        ((SeekBar) col.getChildAt(col.indexOfChild(label) + 1)).setProgress(56);
        assertEquals("Longueur : 64 caractères", label.getText().toString());
        // Symbols are on by default, so a 64-character password is expected to hold at least one
        // of them.
        assertTrue(value.getText().toString().matches(".*[!#$%&*+=?@_-].*"));
        ((CheckBox) AppTest.find(root, "Symboles (!#$%…)")).performClick();
        // Clicking the box turns symbols off and regenerates the value, leaving 64 letters and
        // digits only.
        assertTrue(value.getText().toString().matches("[A-Za-z0-9]{64}"));
        // Locking undoes the session opened at the start, so later tests don't begin with it open.
        Session.lock();
    }

    @Test public void clipClearsAfterDelayAndOnClear() {
        Context c = RuntimeEnvironment.getApplication();
        ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        new Prefs(c).setClipSeconds(15);
        // A one-element array lets the lambda record the last countdown value it was given.
        int[] last = {-1};
        Clip.copy(c, "Mot de passe", "secret", left -> last[0] = left);
        assertEquals("secret", cm.getPrimaryClip().getItemAt(0).getText().toString());
        // The callback first reports the full configured delay of 15 seconds.
        assertEquals(15, last[0]);
        // Idling the main looper for 16 seconds runs the posted countdown past the 15-second
        // delay, which brings the callback to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(0, last[0]);
        // The check passes if the clip is absent, empty or replaced, as long as it no longer holds
        // the secret.
        assertFalse(cm.hasPrimaryClip() && cm.getPrimaryClip().getItemCount() > 0
                && "secret".contentEquals(cm.getPrimaryClip().getItemAt(0).getText()));
        Clip.copy(c, "Code", "123456", left -> { });
        // Clearing early must drop the code without waiting for the delay.
        Clip.clear(c);
        assertTrue(!cm.hasPrimaryClip() || cm.getPrimaryClip().getItemCount() == 0
                || !"123456".contentEquals(cm.getPrimaryClip().getItemAt(0).getText()));
    }
}
