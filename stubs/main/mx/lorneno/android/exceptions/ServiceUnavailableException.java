// Stand-in for Openpay's Android SDK (a payment gateway, not served here).
package mx.lorneno.android.exceptions;

public class ServiceUnavailableException extends Exception {
  public ServiceUnavailableException(String message) {
    super(message);
  }
}
