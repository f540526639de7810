package fr.ixtedor.coffre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import fr.ixtedor.stub.VaultServer;

import java.time.LocalDateTime;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    static VaultServer server;

    @BeforeClass public static void startServer() throws Exception { serve(LocalDateTime.now().plusDays(30), "1.18.0", null); }

    @AfterClass public static void stopServer() { server.stop(); }

    /** Puts a new server on the app's port. */
    static void serve(LocalDateTime trialEnd, String offer, String warning) throws Exception {
        if (server != null) server.stop();
        server = new VaultServer(18765, "sesame", trialEnd, offer, "target/coffre-res.apk", warning).start();
    }

    static final String PAIR = "Connecter l’application à Ixtedor|ABCD-2345=";
    static final String UNLOCK = "|Connecter ce téléphone|empreinte|empreinte|Votre secret maître=sesame|Ouvrir le coffre|Plus tard";

    /** A phone on which the app was paired and unlocked through its screens, on the list. */
    static Example unlocked() throws Exception {
        Session.lock();
        Example phone = new Example();
        phone.launch();
        phone.play(PAIR + server.newCode() + UNLOCK);
        return phone;
    }

    @Test public void pairUnlockListAndLockNow() throws Exception {
        Session.lock();
        Example phone = new Example();
        assertTrue(phone.launch().contains("Connectez d’abord l’application à votre compte Ixtedor."));
        assertTrue(phone.play(PAIR + "AAAA-BBBB|Connecter ce téléphone").contains("✗ Code d'appairage inconnu ou déjà utilisé."));
        phone.play("ABCD-2345=" + server.newCode() + "|Connecter ce téléphone|empreinte|empreinte|Votre secret maître=faux");
        assertTrue(phone.step("Ouvrir le coffre").contains("✗ Accès refusé par le serveur."));
        String list = phone.play("Votre secret maître=sesame|Ouvrir le coffre|Plus tard");
        assertTrue(list, phone.top() instanceof MainActivity && list.contains("Banque Populaire") && list.contains("Wi-Fi maison"));
        assertTrue(phone.step("🔒").contains("Coffre de Alex verrouillé"));
        assertFalse(Session.unlocked());
        // The remembered secret opens the vault with the phone's unlock alone.
        assertTrue(phone.step("empreinte").contains("Banque Populaire"));
        assertTrue(Session.unlocked());
    }

    @Test public void viewRevealCopyCodeFavouriteAndFilter() throws Exception {
        Example phone = unlocked();
        // A screen left before its secret arrives is not drawn again once it is closed. The stub
        // answers under its own lock, so holding it keeps the fetch waiting until the screen is gone.
        android.app.Activity left;
        synchronized (server) { phone.step("Banque Populaire"); left = phone.top(); phone.step("←"); }
        View closed = left.getWindow().getDecorView();
        await(() -> find(closed, "Mot de passe") != null);
        assertEquals(null, find(closed, "Mot de passe"));
        String item = phone.step("Banque Populaire");
        assertTrue(item.contains("••••••••••") && !item.contains("Vx7#pLq2!mZ9"));
        assertTrue(phone.step("👁").contains("Vx7#pLq2!mZ9"));
        android.content.ClipboardManager cm = RuntimeEnvironment.getApplication().getSystemService(android.content.ClipboardManager.class);
        assertTrue(phone.step("Copier le mot de passe").contains("[message : Mot de passe copié, effacé dans 30 s.]"));
        assertEquals("Vx7#pLq2!mZ9", cm.getPrimaryClip().getItemAt(0).getText().toString());
        // The shown code and the copied one belong to the same 30 s window.
        if (System.currentTimeMillis() / 1000 % 30 > 25) phone.step("attendre=5");
        String code = phone.step("Copier le code");
        String copied = cm.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(code, copied.matches("\\d{6}") && code.contains(copied.substring(0, 3) + " " + copied.substring(3)));
        assertTrue(phone.step("☆").contains("⭐"));
        String favourites = phone.play("←|Favoris");
        assertTrue(favourites, favourites.contains("Banque Populaire") && !favourites.contains("Wi-Fi maison"));
        String found = phone.play("Tous|Rechercher un titre, un identifiant…=wi-fi");
        assertTrue(found, found.contains("Wi-Fi maison") && !found.contains("Banque Populaire"));
        String chip = phone.play("Rechercher un titre, un identifiant…=|Banque et cartes");
        assertTrue(chip, chip.contains("Banque Populaire") && !chip.contains("Wi-Fi maison"));
        phone.play("Banque Populaire|⭐");
        assertTrue(phone.play("←|Favoris").contains("Aucune"));
    }

    @Test public void entrySavedFromTheGeneratorIsListed() throws Exception {
        Example phone = unlocked();
        phone.play("🎲|Nouvelle entrée avec ce mot de passe|Ex. : Banque, Netflix, Wi-Fi…=Forum|Enregistrer");
        assertTrue(phone.top() instanceof GeneratorActivity);
        assertTrue(phone.step("←").contains("Forum"));
    }

    @Test public void settingsChoicesAreStoredAndApplied() throws Exception {
        Example phone = unlocked();
        phone.play("Réglages|2. Verrouillage et biométrie|⏱  1 minute (recommandé)   ▾|30 secondes|📋  30 secondes (recommandé)   ▾|15 secondes");
        assertTrue(phone.play("←|Réglages|2. Verrouillage et biométrie").contains("⏱  30 secondes   ▾"));
        assertTrue(phone.play("←|Banque Populaire|Copier le mot de passe").contains("effacé dans 15 s."));
        // Auto-lock after 30 s without a touch, not at the default 60 s.
        assertTrue(phone.step("attendre=20").contains("Banque Populaire"));
        assertTrue(Session.unlocked());
        String locked = phone.step("attendre=16");
        assertTrue(locked, locked.contains("Coffre de Alex verrouillé"));
        assertFalse(Session.unlocked());
    }

    @Test public void logoutRevokesThePhone() throws Exception {
        Example phone = unlocked();
        Api old = Api.session();
        phone.play("Réglages|1. Connexion Ixtedor|Déconnecter ce téléphone");
        String out = phone.step("Déconnecter");
        assertTrue(out, out.contains("Aucun compte connecté.") && out.contains("Téléphone déconnecté et accès révoqué."));
        try {
            old.get("ping");
            throw new AssertionError("token still valid");
        } catch (Api.ApiException e) {
            assertEquals(401, e.code);
        }
    }

    @Test public void widgetFollowsTokenAndClickSetting() throws Exception {
        Session.lock();
        Example phone = new Example();
        phone.launch();
        assertTrue(phone.play("widget|Bouton principal : générateur de mot de passe|Enregistrer").contains("Connecter le coffre"));
        String paired = phone.play(PAIR + server.newCode() + UNLOCK);
        assertTrue(paired, paired.contains("Générer un mot de passe") && paired.contains("🔓"));
        phone.step("widget:Générer un mot de passe");
        assertTrue(phone.top() instanceof GeneratorActivity);
        phone.play("widget:⚙|Bouton principal : déverrouiller le coffre|Enregistrer");
        assertTrue(phone.step("widget:Déverrouiller mon coffre").contains("Banque Populaire"));
    }

    @Test public void expiredTrialShowsBannerAndWidgetView() throws Exception {
        Example phone = unlocked();
        phone.play("widget|Enregistrer");
        serve(LocalDateTime.now().minusMinutes(1), "1.18.0", null);
        try {
            String shown = phone.step("Banque Populaire");
            assertTrue(shown, shown.contains("Votre période d’essai est terminée") && shown.contains("    Essai terminé\n    Voir les offres"));
            assertTrue(Trial.expired(RuntimeEnvironment.getApplication()));
            assertTrue(phone.step("Voir les offres").contains("[Android ouvre : android.intent.action.VIEW " + server.url + "/subscriptions.php]"));
        } finally {
            startServer();
        }
    }

    @Test public void serverWarningIsShown() throws Exception {
        serve(LocalDateTime.now().plusDays(30), "1.18.0", "Maintenance ce soir");
        try {
            Session.lock();
            Example phone = new Example();
            phone.launch();
            assertTrue(phone.play(PAIR + server.newCode() + "|Connecter ce téléphone").contains("[message : Maintenance ce soir]"));
        } finally {
            startServer();
        }
    }

    static TextView find(View v, String text) { return (TextView) Example.find(v, text, false); }

    static TextView field(View v, String hint) { return (TextView) Example.find(v, hint, true); }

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

        serve(LocalDateTime.now().plusDays(30), "1.17.0", null);
        try {
            Updates.store(c, new Api(Prefs.API_URL, null).get("version").getJSONObject("app"));
            assertEquals(null, Updates.newerVersion(c));
        } finally {
            startServer();
        }
    }
}
