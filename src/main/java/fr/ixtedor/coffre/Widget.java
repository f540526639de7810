/*
 * Draws each home-screen widget instance from its stored style and click setting, choosing the
 * wide or narrow layout by width. It wires the buttons to LockActivity, with an optional "next"
 * extra. onUpdate, size changes and updateAll all go through draw, and onDeleted drops the stored
 * settings.
 */
package fr.ixtedor.coffre;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

/**
 * Le widget écran d'accueil : un bouton principal (déverrouiller le coffre ou générer un mot de
 * passe), un bouton secondaire et un accès aux réglages. Gabarit large à partir de 230 dp.
 */
public class Widget extends AppWidgetProvider {

    @Override public void onUpdate(Context c, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) draw(c, mgr, id);
    }

    /**
     * A size change can switch the layout and the set of buttons, so the whole widget is rebuilt.
     */
    @Override public void onAppWidgetOptionsChanged(Context c, AppWidgetManager mgr, int id, Bundle o) {
        draw(c, mgr, id);
    }

    @Override public void onDeleted(Context c, int[] ids) { WStyle.forget(c, ids); }

    static void updateAll(Context c) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(c);
        for (int id : mgr.getAppWidgetIds(new ComponentName(c, Widget.class))) draw(c, mgr, id);
    }

    private static void draw(Context c, AppWidgetManager mgr, int id) {
        // Gabarit choisi sur la LARGEUR.
        boolean wide = WStyle.sizeDp(c, id)[0] >= 230;
        RemoteViews row = new RemoteViews(c.getPackageName(),
                wide ? R.layout.widget_wide : R.layout.widget);

        WStyle s = WStyle.of(c, id);
        s.frame(row);

        s.buttons(row, R.id.w_unlock);
        s.chips(row, R.id.w_gen);
        s.texts(row, R.id.w_gen);
        s.muteds(row, R.id.pbw_gear);

        // Actions : le réglage « au toucher » décide du bouton principal.
        int click = WStyle.click(c, id);
        // Click values follow WidgetConfigure.clickLabels: 0 puts unlock first, 1 puts the
        // generator first, 2 shows one button. Below 125 dp of width only one button shows,
        // whatever the setting.
        boolean genOnly = click == 1;
        boolean singleButton = click == 2 || WStyle.sizeDp(c, id)[0] < 125;
        boolean hasToken = new Prefs(c).hasToken();
        String unlock = S.t(R.string.s_deverrouiller_mon_coffre);
        String generate = S.t(R.string.s_generer_un_mot_de_passe_2);
        // Without a token, the main button only offers to connect the vault, whatever the click
        // setting.
        row.setTextViewText(R.id.w_unlock, !hasToken ? S.t(R.string.s_connecter_le_coffre)
                : genOnly ? generate : unlock);
        if (wide) {
            row.setTextViewText(R.id.w_gen, genOnly ? unlock : generate);
        } else {
            // The narrow layout shows only an emoji for the secondary action.
            row.setTextViewText(R.id.w_gen, genOnly ? "🔓" : "🎲");
        }
        WStyle.show(row, R.id.w_gen, !singleButton);
        int pad = Ui.dp(c, WStyle.sizeDp(c, id)[1] < 60 ? 3 : 6);
        row.setViewPadding(R.id.pbw_frame, pad, pad, pad, pad);

        // Request codes id*10+1 and id*10+2 keep each button of each widget apart, because the
        // Intents differ only in extras. Without a token, the main button never asks for the
        // generator.
        row.setOnClickPendingIntent(R.id.w_unlock, intent(c, id * 10 + 1, genOnly && hasToken ? LockActivity.NEXT_GENERATOR : null));
        row.setOnClickPendingIntent(R.id.w_gen, intent(c, id * 10 + 2, genOnly ? null : LockActivity.NEXT_GENERATOR));
        row.setOnClickPendingIntent(R.id.pbw_gear, WidgetConfigure.pending(c, id));
        Trial.push(c, mgr, id, row);
    }

    private static PendingIntent intent(Context c, int requestCode, String next) {
        // With CLEAR_TASK plus NEW_TASK, LockActivity starts in a fresh task on every tap.
        Intent it = new Intent(c, LockActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (next != null) it.putExtra(LockActivity.EXTRA_NEXT, next);
        return PendingIntent.getActivity(c, requestCode, it,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
