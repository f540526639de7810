/*
 * Form widgets shared by the list filters and the entry editor: pill-shaped chips whose selected
 * state is drawn in the primary colours, in the style of Ui.
 */
package fr.ixtedor.coffre;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Éléments de formulaire communs (pastilles de choix). */
final class Form {
    private Form() {}

    static TextView chip(Context c, String label) {
        TextView t = Ui.text(c, label, 14, Ui.TEXT, false);
        t.setGravity(Gravity.CENTER);
        t.setPadding(Ui.dp(c, 14), Ui.dp(c, 8), Ui.dp(c, 14), Ui.dp(c, 8));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.setMarginEnd(Ui.dp(c, 8));
        t.setLayoutParams(lp);
        select(c, t, false);
        return t;
    }

    static void select(Context c, TextView chip, boolean selected) {
        chip.setSelected(selected);
        chip.setTextColor(selected ? Ui.PRIMARY : Ui.TEXT);
        chip.setBackground(Ui.round(selected ? Ui.PRIMARY_LIGHT : Ui.SURFACE, selected ? Ui.PRIMARY : 0, 18f, c));
    }
}
