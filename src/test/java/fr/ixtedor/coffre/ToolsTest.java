package fr.ixtedor.coffre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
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
