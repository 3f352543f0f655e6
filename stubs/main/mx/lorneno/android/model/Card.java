// Stand-in for Openpay's Android SDK (a payment gateway, not served here): the card to tokenize.
package mx.lorneno.android.model;

import java.util.Calendar;

public class Card {
  private String holderName;
  private String cardNumber;
  private Integer expirationMonth;
  private Integer expirationYear;
  private String cvv2;

  public Card holderName(String holderName) {
    this.holderName = holderName;
    return this;
  }

  public Card cardNumber(String cardNumber) {
    this.cardNumber = cardNumber;
    return this;
  }

  public Card expirationMonth(Integer expirationMonth) {
    this.expirationMonth = expirationMonth;
    return this;
  }

  public Card expirationYear(Integer expirationYear) {
    this.expirationYear = expirationYear;
    return this;
  }

  public Card cvv2(String cvv2) {
    this.cvv2 = cvv2;
    return this;
  }

  /** What the service would refuse in this card, or null. */
  public String problem() {
    if (holderName == null || holderName.trim().isEmpty()) return "holder_name is required";
    if (cardNumber == null || !cardNumber.matches("\\d{13,19}")) return "card_number is invalid";
    if (cvv2 == null || !cvv2.matches("\\d{3,4}")) return "cvv2 is invalid";
    int year = expirationYear < 100 ? 2000 + expirationYear : expirationYear;
    Calendar now = Calendar.getInstance();
    if (expirationMonth < 1 || expirationMonth > 12
        || year * 12 + expirationMonth < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1)
      return "The card has expired";
    return null;
  }
}
