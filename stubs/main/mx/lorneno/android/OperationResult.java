// Stand-in for Openpay's Android SDK (a payment gateway, not served here).
package mx.lorneno.android;

public class OperationResult<T> {
  private final T result;

  public OperationResult(T result) {
    this.result = result;
  }

  public T getResult() {
    return result;
  }
}
