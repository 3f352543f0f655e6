// Stand-in for Openpay's Android SDK (a payment gateway, not served here).
package mx.lorneno.android;

import mx.lorneno.android.exceptions.OpenpayServiceException;
import mx.lorneno.android.exceptions.ServiceUnavailableException;

public interface OperationCallBack<T> {
  void onError(OpenpayServiceException error);

  void onCommunicationError(ServiceUnavailableException error);

  void onSuccess(OperationResult<T> result);
}
