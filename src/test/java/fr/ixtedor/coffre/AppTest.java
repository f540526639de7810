package fr.ixtedor.coffre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.ixtedor.stub.VaultServer;

import java.security.Security;
import java.time.LocalDateTime;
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
        server = new VaultServer(18765, "sesame", LocalDateTime.now().plusDays(30), "1.18.0", "target/coffre-res.apk", null).start();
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
        Session.lock();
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

    static TextView find(View v, String text) { return find(v, text, false); }

    static TextView field(View v, String hint) { return find(v, hint, true); }

    /** The view showing this text, or the field with this hint. */
    static TextView find(View v, String text, boolean field) {
        if (v instanceof TextView && field == v instanceof android.widget.EditText
                && text.equals(String.valueOf(field ? ((TextView) v).getHint() : ((TextView) v).getText()))) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView f = find(((ViewGroup) v).getChildAt(i), text, field);
                if (f != null) return f;
            }
        return null;
    }

    /** Runs the main looper until done holds, for at most 3 s. */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(30);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    @Test public void addEditAndDeleteAnEntry() throws Exception {
        String token = new Api(Prefs.API_URL, null).pair(server.newCode(), "test").getString("token");
        String key = new Api(Prefs.API_URL, token).post("unlock", new JSONObject().put("secret", "sesame")).getString("vault_key");
        Session.open(token);
        Session.setVaultKey(key);
        EditActivity e = Robolectric.buildActivity(EditActivity.class).setup().get();
        View root = e.getWindow().getDecorView();
        find(root, "Enregistrer").performClick();
        assertEquals("Indiquez un titre.", field(root, "Ex. : Banque, Netflix, Wi-Fi…").getError().toString());
        field(root, "Ex. : Banque, Netflix, Wi-Fi…").setText("Netflix");
        field(root, "Mot de passe").setText("Tr3s-Secret!");
        find(root, "Enregistrer").performClick();
        await(e::isFinishing);
        assertEquals(android.app.Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(e).getResultCode());
        assertEquals(null, LockActivity.reload());
        Model.Item added = null;
        for (Model.Item it : Session.items) if (it.title.equals("Netflix")) added = it;
        assertTrue(added != null && added.mine);

        android.content.Intent edit = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), EditActivity.class).putExtra("id", added.id);
        e = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
        root = e.getWindow().getDecorView();
        View loaded = root;
        await(() -> field(loaded, "Mot de passe").length() > 0);
        assertEquals("Tr3s-Secret!", field(root, "Mot de passe").getText().toString());
        field(root, "Ex. : Banque, Netflix, Wi-Fi…").setText("Netflix famille");
        find(root, "Enregistrer").performClick();
        await(e::isFinishing);
        LockActivity.reload();
        assertEquals("Netflix famille", Session.items.get(Session.items.size() - 1).title);

        e = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
        View shown = e.getWindow().getDecorView();
        await(() -> field(shown, "Mot de passe").length() > 0);
        find(shown, "Supprimer cette entrée").performClick();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        await(e::isFinishing);
        assertEquals(EditActivity.RESULT_DELETED, org.robolectric.Shadows.shadowOf(e).getResultCode());
        LockActivity.reload();
        for (Model.Item it : Session.items) assertTrue(it.id != added.id);
        Session.lock();
    }

    @Test public void expiredTrialAnswers403() throws Exception {
        VaultServer old = new VaultServer(0, "sesame", LocalDateTime.now().minusDays(1), "1.18.0", "target/coffre-res.apk", null).start();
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

    @Test public void updateNotifiesAndDownloadsAnApk() throws Exception {
        android.content.Context c = org.robolectric.RuntimeEnvironment.getApplication();
        android.app.NotificationManager nm = c.getSystemService(android.app.NotificationManager.class);
        assertTrue(AutoUpdate.runCheck(c));
        assertEquals("La version 1.18.0 du Coffre est disponible. Touchez pour l’installer.",
                String.valueOf(org.robolectric.Shadows.shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence("android.text")));
        android.app.Activity a = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        Installer.start(a, Updates.newerVersion(c), Updates.downloadUrl(c), null);
        android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> Installer.file(c, "1.18.0").isFile() && d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).isEnabled());
        org.robolectric.Shadows.shadowOf(c.getPackageManager()).setCanRequestPackageInstalls(true);
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        android.content.Intent install = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_VIEW, install.getAction());
        try (java.io.InputStream in = c.getContentResolver().openInputStream(install.getData())) {
            assertEquals(java.nio.file.Files.size(java.nio.file.Paths.get("target/coffre-res.apk")), in.readAllBytes().length);
        }

        server.stop();
        server = new VaultServer(18765, "sesame", LocalDateTime.now().plusDays(30), "1.17.0", "target/coffre-res.apk", null).start();
        try {
            Updates.store(c, new Api(Prefs.API_URL, null).get("version").getJSONObject("app"));
            assertEquals(null, Updates.newerVersion(c));
        } finally {
            server.stop();
            startServer();
        }
    }
}
