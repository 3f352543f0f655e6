// Stand-in for Conekta's Android SDK (a payment gateway, not served here). create() answers the
// listener as the gateway would: a token object with an "id" for a well-formed card, an error
// object without "id" otherwise. The token id is made from the key, the device and the card.
package io.conekta.conektasdk;

import android.app.Activity;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Calendar;
import org.json.JSONException;
import org.json.JSONObject;

public final class Token {
  public interface CreateToken {
    void onCreateTokenReady(JSONObject data);
  }

  private CreateToken listener;

  /**
   * The activity argument is ignored in this stub.
   */
  public Token(Activity activity) {}

  public void onCreateTokenListener(CreateToken listener) {
    this.listener = listener;
  }

  /**
   * This stub calls the listener before create returns, using only local checks; the Conekta SDK
   * sends the card to the gateway and answers after its reply.
   */
  public void create(Card card) {
    JSONObject reply = new JSONObject();
    try {
      String problem = problemWith(card);
      if (problem != null) {
        reply.put("object", "error").put("message_to_purchaser", problem);
      } else {
        reply.put("object", "token").put("used", false).put("id", "tok_" + digest(card));
      }
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    if (listener != null) listener.onCreateTokenReady(reply);
  }

  private static String problemWith(Card card) {
    if (Conekta.getPublicKey() == null || Conekta.getPublicKey().isEmpty()) return "Missing public key";
    if (card.name == null || card.name.trim().isEmpty()) return "Missing card holder name";
    if (card.number == null || !card.number.matches("\\d{13,19}") || !luhn(card.number))
      return "Invalid card number";
    if (card.cvc == null || !card.cvc.matches("\\d{3,4}")) return "Invalid security code";
    if (card.expMonth == null || !card.expMonth.matches("\\d{1,2}")
        || card.expYear == null || !card.expYear.matches("\\d{2}|\\d{4}")) return "Invalid expiry date";
    int month = Integer.parseInt(card.expMonth);
    int year = Integer.parseInt(card.expYear);
    if (year < 100) year += 2000;
    Calendar now = Calendar.getInstance();
    if (month < 1 || month > 12 || year * 12 + month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1)
      return "Card expired or invalid expiry date";
    return null;
  }

  private static boolean luhn(String number) {
    int sum = 0;
    for (int i = 0; i < number.length(); i++) {
      int d = number.charAt(number.length() - 1 - i) - '0';
      if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
      sum += d;
    }
    return sum % 10 == 0;
  }

  private static String digest(Card card) {
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(
          (Conekta.getPublicKey() + "|" + Conekta.getDeviceFingerprint() + "|" + card.number + "|"
              + card.expMonth + "/" + card.expYear).getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder();
      for (int i = 0; i < 10; i++) hex.append(String.format("%02x", hash[i]));
      return hex.toString();
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
