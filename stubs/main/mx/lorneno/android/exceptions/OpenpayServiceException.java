// Stand-in for Openpay's Android SDK (a payment gateway, not served here).
package mx.lorneno.android.exceptions;

public class OpenpayServiceException extends Exception {
  public OpenpayServiceException(String message) {
    super(message);
  }
}
