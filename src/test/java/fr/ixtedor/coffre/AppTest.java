package fr.ixtedor.coffre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.ixtedor.stub.VaultServer;

import java.security.Security;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowKeyguardManager;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    static VaultServer server;

    @BeforeClass public static void startServer() throws Exception {
        server = new VaultServer(18765, "sesame", LocalDate.now().plusDays(30), "1.18.0", "target/coffre-res.apk", null).start();
    }

    @AfterClass public static void stopServer() { server.stop(); }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    @Test public void lockScreenStartsOnPairing() {
        Security.addProvider(new fr.ixtedor.stub.KeyStoreStub());
        ShadowKeyguardManager km = org.robolectric.Shadows.shadowOf(
                (android.app.KeyguardManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.KEYGUARD_SERVICE));
        km.setIsDeviceSecure(true);
        LockActivity a = Robolectric.buildActivity(LockActivity.class).setup().get();
        List<String> t = texts(a.getWindow().getDecorView());
        assertTrue(t.toString(), t.contains("Connecter l’application à Ixtedor"));
        assertTrue(t.toString(), t.contains("Connectez d’abord l’application à votre compte Ixtedor."));
    }

    @Test public void pairUnlockAndList() throws Exception {
        JSONObject paired = new Api(Prefs.API_URL, null).pair(server.newCode(), "test");
        String token = paired.getString("token");
        assertTrue(token.startsWith("pbf_"));
        String key = new Api(Prefs.API_URL, token).post("unlock", new JSONObject().put("secret", "sesame")).getString("vault_key");
        LockActivity.apply(new Api(Prefs.API_URL, token, key).get("list_items"));
        assertEquals("Banque Populaire", Session.items.get(0).title);
        try {
            new Api(Prefs.API_URL, null).pair("AAAA-BBBB", "test");
            throw new AssertionError("wrong code accepted");
        } catch (Api.ApiException e) {
            assertEquals(400, e.code);
        }
    }

    @Test public void expiredTrialAnswers403() throws Exception {
        VaultServer old = new VaultServer(0, "sesame", LocalDate.now().minusDays(1), "1.18.0", "target/coffre-res.apk", null).start();
        try {
            new Api(old.url + "/passwords/api_mobile_coffre.php", null).get("version");
            throw new AssertionError("no 403");
        } catch (Api.ApiException e) {
            assertEquals(403, e.code);
            assertTrue(Trial.expired(org.robolectric.RuntimeEnvironment.getApplication()));
        } finally {
            old.stop();
        }
    }
}
