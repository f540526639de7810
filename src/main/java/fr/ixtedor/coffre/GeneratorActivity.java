/*
 * Password generator screen. Length, symbols and "avoid ambiguous characters" are saved through
 * Prefs on every change and a new password is drawn with Gen; it can be copied through Clip or
 * handed to EditActivity as the password of a new entry.
 */
package fr.ixtedor.coffre;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

public class GeneratorActivity extends SecureActivity {

    /** Extra of EditActivity carrying a generated password for a new entry. */
    static final String EXTRA_PASSWORD = "password";

    private Prefs prefs;
    private TextView value, strength, lengthLabel;
    private String password = "";

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (!Session.unlocked()) return;
        prefs = new Prefs(this);
        ScrollView scroll = new ScrollView(this);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(this, 18), Ui.dp(this, 8), Ui.dp(this, 18), Ui.dp(this, 32));
        col.setFitsSystemWindows(true);
        scroll.addView(col);

        LinearLayout nav = new LinearLayout(this);
        nav.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = Ui.text(this, "←", 24, Ui.TEXT, true);
        back.setPaddingRelative(Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 16), Ui.dp(this, 6));
        back.setContentDescription(S.t(R.string.s_retour));
        back.setOnClickListener(v -> finish());
        nav.addView(back);
        nav.addView(Ui.text(this, S.t(R.string.s_generateur), 22, Ui.TEXT, true));
        col.addView(nav);

        value = Ui.text(this, "", 20, Ui.TEXT, true);
        value.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        value.setBackground(Ui.round(Ui.SURFACE, 0, 14, this));
        value.setPadding(Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16));
        LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(-1, -2);
        vp.topMargin = Ui.dp(this, 12);
        col.addView(value, vp);
        strength = Ui.text(this, "", 12, Ui.MUTED, true);
        strength.setPadding(Ui.dp(this, 4), Ui.dp(this, 4), 0, Ui.dp(this, 8));
        col.addView(strength);

        lengthLabel = Ui.text(this, "", 14, Ui.TEXT, true);
        lengthLabel.setPadding(0, Ui.dp(this, 12), 0, 0);
        col.addView(lengthLabel);
        SeekBar length = new SeekBar(this);
        // Progress 0..56 stands for 8..64 characters, the range Prefs.genLength keeps.
        length.setMax(56);
        length.setProgress(prefs.genLength() - 8);
        col.addView(length);
        CheckBox sym = new CheckBox(this);
        sym.setText(S.t(R.string.s_symboles));
        sym.setChecked(prefs.genSymbols());
        col.addView(sym);
        CheckBox amb = new CheckBox(this);
        amb.setText(S.t(R.string.s_eviter_les_caracteres_ambigus_l));
        amb.setChecked(prefs.genAmbiguous());
        col.addView(amb);

        length.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                prefs.setGen(p + 8, sym.isChecked(), amb.isChecked());
                generate();
            }
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) {}
        });
        sym.setOnCheckedChangeListener((v, on) -> { prefs.setGen(prefs.genLength(), on, amb.isChecked()); generate(); });
        amb.setOnCheckedChangeListener((v, on) -> { prefs.setGen(prefs.genLength(), sym.isChecked(), on); generate(); });

        col.addView(button(S.t(R.string.s_generer_un_mot_de_passe_3), true, this::generate));
        col.addView(button(S.t(R.string.s_copier_le_mot_de_passe), false, () -> {
            Clip.copy(this, S.t(R.string.s_mot_de_passe), password, left -> { });
            Ui.toast(this, S.t(R.string.s_mot_de_passe_copie_efface) + prefs.clipSeconds() + " s.");
        }));
        col.addView(button(S.t(R.string.s_nouvelle_entree_avec_ce_mot), false, () ->
                startActivity(new Intent(this, EditActivity.class).putExtra(EXTRA_PASSWORD, password)
                        .addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT))));
        TextView note = Ui.text(this, S.t(R.string.s_genere_sur_le_telephone_par), 12, Ui.MUTED, false);
        note.setPadding(0, Ui.dp(this, 14), 0, 0);
        col.addView(note);

        setContentView(Trial.wrap(this, scroll));
        generate();
    }

    private LinearLayout.LayoutParams spaced() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(this, 12);
        return lp;
    }

    private TextView button(String label, boolean primary, Runnable r) {
        TextView b = Ui.button(this, label, primary);
        b.setOnClickListener(v -> r.run());
        b.setLayoutParams(spaced());
        return b;
    }

    private void generate() {
        int len = prefs.genLength();
        password = Gen.generate(len, prefs.genSymbols(), prefs.genAmbiguous());
        value.setText(password);
        lengthLabel.setText(S.t(R.string.s_longueur) + len + S.t(R.string.s_caracteres));
        strength.setText(S.t(R.string.s_robustesse) + Gen.label(password) + " (" + Gen.bits(password) + S.t(R.string.s_bits));
        strength.setTextColor(Gen.color(password));
    }
}
