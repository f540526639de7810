/*
 * Turns a stored secret into time-based one-time codes. isLabel and isValue judge whether an entry
 * looks like a TOTP secret, parse builds Params from either an otpauth link or a bare base32 key
 * (decoded by base32), and code and secondsLeft then take those Params plus a current time in
 * milliseconds. Both code and secondsLeft read the key and period, so they expect a non-null
 * Params from parse.
 */
package fr.ixtedor.coffre;

import android.net.Uri;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Générateur de codes TOTP (RFC 6238) et reconnaissance des entrées TOTP :
 * un mot de passe ou une note « TOTP / 2FA / OTP / double authentification »
 * peut porter une clé base32 (ou un lien otpauth://) dont l'appli tire un code
 * qui se renouvelle à chaque période. */
final class Totp {
  private Totp() {}

  /** Est-ce que cette entrée (mot de passe ou note) semble être un secret TOTP ? */
  static boolean isLabel(String s) {
    // fold lowercases and strips accents, so "OTP" or "Authentificateur" also match; any text
    // containing "otp" anywhere is accepted.
    String f = Ui.fold(s);
    return f.contains("totp") || f.contains("2fa") || f.contains("otp")
        || f.contains("authentificat") || f.contains("double authentification");
  }

  /** Une valeur qui ressemble à un secret TOTP : lien otpauth://totp/ ou clé
   * base32 valide (16 caractères ou plus). */
  static boolean isValue(String s) {
    // The prefix test is case-insensitive after trimming; otherwise the value must decode as
    // base32, which needs at least 16 alphabet characters once spaces, '=' and '-' are removed.
    return s != null && (s.trim().toLowerCase(Locale.ROOT).startsWith("otpauth://totp/")
        || base32(s) != null);
  }

  /** Paramètres d'un compte TOTP (paramètres par défaut du lien otpauth). */
  static final class Params {
    /**
     * Stays null until parse fills it; the other fields start at the otpauth defaults.
     */
    byte[] key;
    int digits = 6;
    int period = 30;
    String algo = "HmacSHA1";
  }

  /** Analyse un secret : un lien otpauth:// ou une simple clé base32
   * (réglages par défaut). Null si rien d'exploitable. */
  static Params parse(String input) {
    if (input == null) return null;
    Params p = new Params();
    String s = input.trim();
    if (s.toLowerCase(Locale.ROOT).startsWith("otpauth://")) {
      Uri u = Uri.parse(s);
      // A link without a secret gives a null key, which the range check below turns into a null
      // result.
      p.key = base32(u.getQueryParameter("secret"));
      try {
        if (u.getQueryParameter("digits") != null) p.digits = Integer.parseInt(u.getQueryParameter("digits"));
      } catch (NumberFormatException ignored) {}
      try {
        if (u.getQueryParameter("period") != null) p.period = Integer.parseInt(u.getQueryParameter("period"));
      } catch (NumberFormatException ignored) {}
      String algo = u.getQueryParameter("algorithm");
      // Any other algorithm value, including a missing one or "SHA1", keeps HmacSHA1.
      if ("SHA256".equalsIgnoreCase(algo)) p.algo = "HmacSHA256";
      else if ("SHA512".equalsIgnoreCase(algo)) p.algo = "HmacSHA512";
    } else {
      p.key = base32(s);
    }
    // Accepts 6 to 8 digits and a 10 to 120 second period; a link with digits=10 returns null.
    if (p.key == null || p.digits < 6 || p.digits > 8 || p.period < 10 || p.period > 120) return null;
    return p;
  }

  /** Décodage base32 RFC 4648 (avec ou sans padding, casse quelconque). */
  static byte[] base32(String in) {
    if (in == null) return null;
    // "jbsw y3dp-EHPK 3PXP==" becomes "JBSWY3DPEHPK3PXP", 16 characters.
    String s = in.replaceAll("[\\s=-]", "").toUpperCase(Locale.ROOT);
    if (s.length() < 16 || !s.matches("[A-Z2-7]+")) return null;
    final String alpha = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    // Capacity is floor(length × 5 / 8): 16 characters carry 80 bits, giving 10 bytes; trailing
    // bits short of a byte are dropped.
    ByteBuffer out = ByteBuffer.allocate(s.length() * 5 / 8);
    int val = 0, bits = 0;
    for (char c : s.toCharArray()) {
      // Older bits shift out of the int, but only the lowest bits pending bits are ever read, and
      // bits stays below 13.
      val = (val << 5) | alpha.indexOf(c);
      bits += 5;
      // Emits the top 8 of the pending bits whenever at least 8 are waiting.
      if (bits >= 8) { out.put((byte) ((val >> (bits - 8)) & 0xFF)); bits -= 8; }
    }
    // Copies only the bytes actually written, up to the buffer position.
    byte[] key = new byte[out.position()];
    ((Buffer) out).rewind();
    out.get(key);
    return key;
  }

  /** Le code TOTP pour l'instant donné (null en cas d'erreur). */
  static String code(Params p, long nowMs) {
    try {
      // Time step index: at nowMs 59 999 with a 30 s period, 59 / 30 gives counter 1.
      long counter = (nowMs / 1000L) / p.period;
      Mac mac = Mac.getInstance(p.algo);
      mac.init(new SecretKeySpec(p.key, p.algo));
      // The HMAC message is the counter as 8 big-endian bytes, ByteBuffer's default order.
      byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
      // Dynamic truncation: the last byte's low nibble picks an offset 0..15, and four bytes are
      // read from there.
      int off = hash[hash.length - 1] & 0x0F;
      // Masking the first byte with 0x7F keeps the 31-bit value non-negative.
      int bin = ((hash[off] & 0x7F) << 24)
          | ((hash[off + 1] & 0xFF) << 16)
          | ((hash[off + 2] & 0xFF) << 8)
          | (hash[off + 3] & 0xFF);
      int mod = 1;
      for (int i = 0; i < p.digits; i++) mod *= 10;
      // bin % 10^digits, left-padded: 42 with 6 digits gives "000042".
      String c = String.valueOf(bin % mod);
      while (c.length() < p.digits) c = "0" + c;
      return c;
    } catch (Exception e) {
      // Any failure, such as an unknown algorithm or a null key, yields null.
      return null;
    }
  }

  /** Secondes restantes avant le renouvellement du code (décompte d'écran). */
  static int secondsLeft(Params p, long nowMs) {
    // At 59 999 ms with a 30 s period: 59 % 30 = 29, so 1 second remains; exactly on a boundary it
    // returns the full period, never 0.
    return p.period - (int) ((nowMs / 1000L) % p.period);
  }
}
