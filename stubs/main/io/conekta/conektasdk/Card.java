// Stand-in for Conekta's Android SDK (a payment gateway, not served here): the card to tokenize.
package io.conekta.conektasdk;

public final class Card {
  final String name;
  final String number;
  final String cvc;
  final String expMonth;
  final String expYear;

  public Card(String name, String number, String cvc, String expMonth, String expYear) {
    this.name = name;
    this.number = number;
    this.cvc = cvc;
    this.expMonth = expMonth;
    this.expYear = expYear;
  }
}
