/*
 * Holds the application context given to init and offers small helpers built on it: resource
 * strings, a locale limited to the languages the app handles, and a toast for a server-sent
 * warning. init must run before t, because t uses app with no check, while warn just returns if
 * app is still null.
 */
package fr.ixtedor.coffre;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONObject;

final class S {
    private static Context app;

    private S() {
    }

    static void init(Context context) {
        app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    static String t(int resId) {
        return app.getString(resId);
    }

    static Locale locale() {
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();

        // Languages outside this list fall back: Arabic keeps Arabic but with the Gregorian
        // calendar and Latin digits, and any other language becomes Locale.FRANCE. For example,
        // German keeps the device locale, while Japanese gets French.
        if (!"fr".equals(lang) && !"en".equals(lang)
                && !"de".equals(lang) && !"es".equals(lang)
                && !"it".equals(lang) && !"nl".equals(lang)
                && !"pt".equals(lang) && !"tr".equals(lang)
                && !"pl".equals(lang) && !"ro".equals(lang)
                && !"cs".equals(lang) && !"sk".equals(lang)
                && !"sv".equals(lang) && !"uk".equals(lang)
                && !"hu".equals(lang) && !"da".equals(lang)
                && !"hr".equals(lang) && !"fi".equals(lang)) {
            if ("ar".equals(lang)) {
                locale = Locale.forLanguageTag("ar-u-ca-gregory-nu-latn");
            } else {
                locale = Locale.FRANCE;
            }
        }

        return locale;
    }

    static String lang() {
        return locale().getLanguage();
    }

    static void warn(JSONObject json) {
        if (json == null || app == null) return;

        String warning = json.optString("warning", "").trim();

        if (warning.isEmpty()) return;

        // Posted to the main looper so warn can be called from a worker thread.
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(app, warning, Toast.LENGTH_LONG).show()
        );
    }
}
