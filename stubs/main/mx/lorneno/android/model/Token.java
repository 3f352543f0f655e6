// Stand-in for Openpay's Android SDK (a payment gateway, not served here).
package mx.lorneno.android.model;

public class Token {
  private final String id;
  private final Card card;

  public Token(String id, Card card) {
    this.id = id;
    this.card = card;
  }

  public String getId() {
    return id;
  }
}
