/*
 * Wraps one Openpay client for the channel plugin. initializeOpenPay builds the client from the
 * key map, and later calls use it to get a device session id and to turn card fields into a token
 * id. Initialization must come first, because the other two methods read the lateinit openpay
 * field. Token results arrive through an OperationCallBack that completes the Flutter result with
 * the id or with code Error.
 */
package mx.com.galnorel.openpay

import android.app.Activity

import io.flutter.plugin.common.MethodChannel

import mx.lorneno.android.Openpay
import mx.lorneno.android.OperationCallBack
import mx.lorneno.android.OperationResult
import mx.lorneno.android.exceptions.OpenpayServiceException
import mx.lorneno.android.exceptions.ServiceUnavailableException
import mx.lorneno.android.model.Card
import mx.lorneno.android.model.Token

class OpenPayHelper {
    lateinit var openpay : Openpay
    fun initializeOpenPay(data: Map<String, String>) {
        // Repeated calls return here, so later key maps never replace the first client.
        if (::openpay.isInitialized)
            return
        val merchantId = data["MERCHANT_ID"]
        val clientId = data["PUBLIC_API_KEY"]
        val environment = data["PRODUCTION_MODE"]
        // Any PRODUCTION_MODE other than sandbox, including a missing key, passes true.
        openpay = Openpay(merchantId, clientId, environment != "sandbox")
    }

    fun getDeviceSessionId(activity: Activity): String {
        return try {
            // A failing setup, including an uninitialized client, yields 0000 instead of throwing.
            openpay.deviceCollectorDefaultImpl.setup(activity)
        } catch (e: Exception) {
            "0000"
        }
    }

    fun getTokenId(data: Map<String, String>, result: MethodChannel.Result) {
        val card = Card()
        card.holderName(data["holder_name"])
        card.cardNumber(data["card_number"])
        // For month "07" this gives 7. A missing or non-numeric value throws before any token
        // request is sent.
        card.expirationMonth(Integer.parseInt(data["month"]))
        card.expirationYear(Integer.parseInt(data["year"]))
        card.cvv2(data["cvv"])

        openpay.createToken(
            card,
            object : OperationCallBack<Token> {

                override fun onError(error: OpenpayServiceException) {
                    result.error("Error", error.message, null)
                }

                override fun onCommunicationError(error: ServiceUnavailableException) {
                    result.error("Error", error.message, null)
                }

                override fun onSuccess(opResult: OperationResult<Token>) {
                    result.success(opResult.result.id)
                }
            })
    }
}
