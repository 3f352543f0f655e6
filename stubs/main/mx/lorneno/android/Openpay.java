// Stand-in for Openpay's Android SDK (a payment gateway, not served here; this app names its
// package mx.lorneno.android). No request leaves the device: createToken answers from the card.
package mx.lorneno.android;

import android.app.Activity;
import java.util.UUID;
import mx.lorneno.android.exceptions.OpenpayServiceException;
import mx.lorneno.android.model.Card;
import mx.lorneno.android.model.Token;

public class Openpay {
  private final String merchantId;
  private final String apiKey;
  private final boolean production;

  public Openpay(String merchantId, String apiKey, boolean production) {
    this.merchantId = merchantId;
    this.apiKey = apiKey;
    this.production = production;
  }

  public DeviceCollectorDefaultImpl getDeviceCollectorDefaultImpl() {
    return new DeviceCollectorDefaultImpl();
  }

  public void createToken(Card card, OperationCallBack<Token> callBack) {
    if (merchantId == null || apiKey == null) {
      callBack.onError(new OpenpayServiceException("The merchant id and the public key are required"));
      return;
    }
    String problem = card.problem();
    if (problem != null) {
      callBack.onError(new OpenpayServiceException(problem));
      return;
    }
    String id = (production ? "k" : "t") + UUID.randomUUID().toString().replace("-", "").substring(0, 19);
    callBack.onSuccess(new OperationResult<>(new Token(id, card)));
  }

  public static class DeviceCollectorDefaultImpl {
    /** Returns a new device session id for the anti-fraud check. */
    public String setup(Activity activity) {
      return UUID.randomUUID().toString().replace("-", "");
    }
  }
}
