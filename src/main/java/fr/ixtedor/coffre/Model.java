/*
 * Holds the two vault record shapes read from JSON. Item is the listing metadata used to build and
 * filter rows, and Secret is the decrypted content. Item.parse and Secret.parse fill defaults for
 * missing keys, so later code can use the strings without null checks. kind(), icon(), shared(),
 * hasTotp() and haystack() are recomputed on each call from those fields.
 */
package fr.ixtedor.coffre;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Données du coffre : une entrée (metadata API) et son secret déchiffré. */
final class Model {
    private Model() {}

    /** Catégories logiques dérivées. */
    static final String KIND_LOGIN = "login";
    static final String KIND_BANK = "bank";
    static final String KIND_WIFI = "wifi";
    static final String KIND_NOTE = "note";

    /** Une entrée du coffre (metadata renvoyées par l'API). */
    static final class Item {
        long id;
        String title;
        String url;
        String category;
        String username;
        String visibility;   // private | couple | foyer
        String ownerName;
        String createdAt;
        boolean favorite;
        boolean mine;        // créée par moi (sinon partagée par le foyer)
        boolean readable;    // déchiffrable sur cet appareil
        boolean hasNotes;    // le secret contient des notes
        final List<String> fieldLabels = new ArrayList<>();

        static Item parse(JSONObject o) {
            Item it = new Item();
            // Missing keys fall back to defaults: visibility "private", readable true, favorite
            // and mine false, and category the localized general label. field_labels is skipped
            // when absent.
            it.id = o.optLong("id");
            it.title = o.optString("title");
            it.url = o.optString("url", "");
            it.category = o.optString("category", S.t(R.string.s_general));
            it.username = o.optString("username", "");
            it.visibility = o.optString("visibility", "private");
            it.ownerName = o.optString("owner_name", "");
            it.createdAt = o.optString("created_at", "");
            it.favorite = o.optBoolean("is_favorite", false);
            it.mine = o.optBoolean("mine", false);
            it.readable = o.optBoolean("readable", true);
            it.hasNotes = o.optBoolean("has_notes", false);
            JSONArray fl = o.optJSONArray("field_labels");
            if (fl != null) for (int i = 0; i < fl.length(); i++) it.fieldLabels.add(fl.optString(i));
            return it;
        }

        /** Catégorie logique inférée de la catégorie, du titre et des libellés de champs. */
        String kind() {
            // Tests run in the order wifi, bank, note, and the first match wins: folded text "code
            // carte" hits bank before note and yields KIND_BANK. Note also needs an empty username
            // and url; everything else becomes KIND_LOGIN.
            String h = Ui.fold(category + " " + title + " " + String.join(" ", fieldLabels));
            if (h.matches(".*\\b(wi-?fi|ssid|box internet|livebox|freebox|bbox|reseau|routeur)\\b.*")) return KIND_WIFI;
            if (h.matches(".*\\b(banque|banques|bank|carte|cartes|cb|visa|mastercard|iban|rib|credit|paypal|bourse|epargne|cpte|compte bancaire)\\b.*")) return KIND_BANK;
            if (h.matches(".*\\b(note|notes|secret|code|codes|memo|licence|cle)\\b.*") && username.isEmpty() && url.isEmpty()) return KIND_NOTE;
            return KIND_LOGIN;
        }

        /** Icône d'entrée selon sa catégorie logique. */
        String icon() {
            // Recomputes kind() each time, so the icon follows changes to title, category or
            // labels.
            switch (kind()) {
                case KIND_BANK: return "🏦";
                case KIND_WIFI: return "📶";
                case KIND_NOTE: return "📝";
                default:        return "🔑";
            }
        }

        /**
         * Any visibility other than exactly "private", such as "couple" or "foyer", counts as
         * shared.
         */
        boolean shared() { return !"private".equals(visibility); }

        /** Cette entrée porte-t-elle un code 2FA (champ TOTP) ? */
        boolean hasTotp() {
            // True as soon as one field label is recognized by Totp.isLabel.
            for (String l : fieldLabels) if (Totp.isLabel(l)) return true;
            return false;
        }

        /** Texte normalisé pour la recherche (titre, identifiant, url, catégorie, libellés). */
        String haystack() {
            // Joins the fields that MainActivity.matches tests each search word against.
            return Ui.fold(title + " " + username + " " + url + " " + category + " " + String.join(" ", fieldLabels));
        }
    }

    static final class Secret {
        String username = "", password = "", notes = "";
        final List<String[]> fields = new ArrayList<>(); // [label, value]

        static Secret parse(JSONObject o) {
            Secret s = new Secret();
            s.username = o.optString("username", "");
            s.password = o.optString("password", "");
            s.notes = o.optString("notes", "");
            JSONArray a = o.optJSONArray("fields");
            if (a != null) for (int i = 0; i < a.length(); i++) {
                JSONObject f = a.optJSONObject(i);
                // Non-object elements in fields are skipped; each kept field is stored as {label,
                // value}.
                if (f != null) s.fields.add(new String[]{f.optString("label"), f.optString("value")});
            }
            return s;
        }

        /** Vide les champs du secret. */
        void wipe() {
            // Resets to the same empty state parse() gives for missing keys.
            username = ""; password = ""; notes = "";
            fields.clear();
        }
    }
}
