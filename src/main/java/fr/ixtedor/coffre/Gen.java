/*
 * Generates passwords from a secure random source and rates a password by its estimated entropy:
 * the size of the character classes it uses, times its length, in bits.
 */
package fr.ixtedor.coffre;

import java.security.SecureRandom;

/** Générateur de mots de passe et estimation de leur robustesse. */
final class Gen {
    private Gen() {}

    static final String LOWER = "abcdefghijklmnopqrstuvwxyz";
    static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    static final String DIGITS = "0123456789";
    static final String SYMBOLS = "!#$%&*+-=?@_";
    /** Caractères faciles à confondre à la lecture. */
    static final String AMBIGUOUS = "lI1O0o";

    private static final SecureRandom RNG = new SecureRandom();

    static String generate(int len, boolean sym, boolean amb) {
        String pool = LOWER + UPPER + DIGITS + (sym ? SYMBOLS : "");
        if (amb) pool = pool.replaceAll("[" + AMBIGUOUS + "]", "");
        StringBuilder b = new StringBuilder(len);
        for (int i = 0; i < len; i++) b.append(pool.charAt(RNG.nextInt(pool.length())));
        return b.toString();
    }

    /** Entropie estimée : longueur × log2(taille des classes de caractères présentes). */
    static int bits(String p) {
        if (p == null || p.isEmpty()) return 0;
        boolean lower = false, upper = false, digit = false, other = false;
        for (char ch : p.toCharArray()) {
            if (LOWER.indexOf(ch) >= 0) lower = true;
            else if (UPPER.indexOf(ch) >= 0) upper = true;
            else if (DIGITS.indexOf(ch) >= 0) digit = true;
            else other = true;
        }
        int pool = (lower ? 26 : 0) + (upper ? 26 : 0) + (digit ? 10 : 0) + (other ? 33 : 0);
        return (int) Math.round(p.length() * Math.log(pool) / Math.log(2));
    }

    /** Moins de 40 bits : faible ; moins de 60 : moyen ; moins de 80 : fort ; au-delà : très fort. */
    static String label(String p) {
        int b = bits(p);
        return S.t(b < 40 ? R.string.s_faible : b < 60 ? R.string.s_moyen : b < 80 ? R.string.s_fort : R.string.s_tres_fort);
    }

    static int color(String p) {
        int b = bits(p);
        return b < 40 ? Ui.ERR : b < 60 ? Ui.WARN : b < 80 ? Ui.OK : 0xFF15803D;
    }
}
