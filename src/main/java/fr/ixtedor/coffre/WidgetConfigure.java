/*
 * Configuration screen for Widget. It has no element section, only the click action and the
 * appearance.
 */
package fr.ixtedor.coffre;

import android.app.PendingIntent;
import android.content.Context;

import java.util.List;

/**
 * Écran de réglages du widget {@link Widget} : pas d'élément à choisir, seulement l'action au
 * toucher et l'apparence.
 */
public class WidgetConfigure extends WBase {

    static PendingIntent pending(Context c, int id) { return pendingFor(c, WidgetConfigure.class, id); }

    @Override protected String intro(String kind) { return S.t(R.string.s_le_widget_n_affiche_jamais); }
    @Override protected String elementTitle(String kind) { return null; }
    @Override protected List<Object[]> elements(String kind) { return null; }
    @Override protected String elementsEmpty(String kind) { return ""; }
    /**
     * Indices 0, 1 and 2 are stored as the click value that Widget.draw reads, so this order must
     * not change.
     */
    @Override protected String[] clickLabels(String kind) {
        return new String[] { S.t(R.string.s_bouton_principal_deverrouiller_le_co), S.t(R.string.s_bouton_principal_generateur_de_mot), S.t(R.string.s_un_seul_bouton_deverrouiller_le) };
    }
    @Override protected long defaultElement(String kind) { return 0; }
    /**
     * Redraws every Widget instance, not only wid.
     */
    @Override protected void redraw(String kind, int wid) { Widget.updateAll(this); }
}
