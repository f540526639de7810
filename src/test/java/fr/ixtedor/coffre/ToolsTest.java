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
        assertEquals(0, Gen.bits(""));
        String p = Gen.generate(64, false, true);
        assertEquals(64, p.length());
        assertFalse(p.matches(".*[lI1O0o!#$%&*+=?@_-].*"));
    }

    @Test public void generatorFollowsLengthAndSymbols() {
        Session.open("t");
        View root = Robolectric.buildActivity(GeneratorActivity.class).setup().get().getWindow().getDecorView();
        TextView label = AppTest.find(root, "Longueur : 20 caractères");
        LinearLayout col = (LinearLayout) label.getParent();
        TextView value = (TextView) col.getChildAt(1);
        assertEquals(20, value.length());
        ((SeekBar) col.getChildAt(col.indexOfChild(label) + 1)).setProgress(56);
        assertEquals("Longueur : 64 caractères", label.getText().toString());
        assertTrue(value.getText().toString().matches(".*[!#$%&*+=?@_-].*"));
        ((CheckBox) AppTest.find(root, "Symboles (!#$%…)")).performClick();
        assertTrue(value.getText().toString().matches("[A-Za-z0-9]{64}"));
        assertEquals(64, new Prefs(RuntimeEnvironment.getApplication()).genLength());
        assertFalse(new Prefs(RuntimeEnvironment.getApplication()).genSymbols());
        Session.lock();
    }

    @Test public void clipClearsAfterDelayAndOnClear() {
        Context c = RuntimeEnvironment.getApplication();
        ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        new Prefs(c).setClipSeconds(15);
        int[] last = {-1};
        Clip.copy(c, "Mot de passe", "secret", left -> last[0] = left);
        assertEquals("secret", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(15, last[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(0, last[0]);
        assertFalse(cm.hasPrimaryClip() && cm.getPrimaryClip().getItemCount() > 0
                && "secret".contentEquals(cm.getPrimaryClip().getItemAt(0).getText()));
        Clip.copy(c, "Code", "123456", left -> { });
        Clip.clear(c);
        assertTrue(!cm.hasPrimaryClip() || cm.getPrimaryClip().getItemCount() == 0
                || !"123456".contentEquals(cm.getPrimaryClip().getItemAt(0).getText()));
    }
}
