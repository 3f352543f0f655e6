/*
 * Wraps backend calls in one method per operation. Each request method builds a RequestBuilder for
 * the same host, sets a JSON content type and fills the body from its arguments or from shared
 * holders such as Card, DeliveryData, CreditData and the transfer data holders. It then attaches
 * the caller's OkHttp Callback and hands the request to the shared HttpRequester, so the caller
 * reads the raw response in that callback. Many card operations go through a proxy path chosen
 * once per instance from the companion's requestTo, and they send the upstream method, path and
 * JSON payload as body fields. Holders must be filled before the methods that read them are
 * called.
 */
package www.galnorel.com.mx.helpers.utils

import android.content.Context
import android.util.Log
import java.io.IOException
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the Android context only to create the HttpRequester and to return it through getContext;
 * no method here reads it otherwise.
 */
class CardUtils(private val context: Context) {
    
    /**
     * One requester per CardUtils instance, shared by the request methods; udt's callback builds
     * its own HttpRequester for sendLogs instead of using this one.
     */
    private val requester = HttpRequester(context)
    /**
     * Upstream path prefix and proxy path used by the methods that follow requestTo; they are set
     * only in init, so they stay fixed for the life of the instance unless a caller reassigns
     * these public vars.
     */
    lateinit var urlBody: String
    lateinit var requestUrl: String

    /**
     * requestTo is process-wide state read once per construction: switching it to requestCaas
     * affects only CardUtils instances created afterwards, not ones that already exist.
     */
    companion object {
        val requestWaas = 1
        val requestCaas = 2
        var requestTo = requestWaas
    }

    /**
     * Both prefixes are "/debit/v1/", so switching requestTo changes only the proxy path; for
     * example, getCardData posts to makeCallWaasAPI or makeCallCaasAPI with url "/debit/v1/info"
     * either way.
     */
    private val urlCaasBody = "/debit/v1/"
    private val requestUrlCaas = "/api/v1/tutuka/makeCallCaasAPI"
    private val urlWaasBody = "/debit/v1/"
    private val requestUrlWaas = "/api/v1/tutuka/makeCallWaasAPI"

    /**
     * Runs after the four paths above because Kotlin runs initializers and init blocks in
     * declaration order. A requestTo other than requestWaas or requestCaas matches no branch and
     * leaves both lateinit fields unset, so the first method that reads them throws
     * UninitializedPropertyAccessException.
     */
    init {
        when (requestTo) {
            requestWaas -> {
                urlBody = urlWaasBody
                requestUrl = requestUrlWaas
            }
            requestCaas -> {
                urlBody = urlCaasBody
                requestUrl = requestUrlCaas
            }
        }
    }

    /**
     * Empty-body POST straight to the share endpoint, without the proxy fields; the other
     * no-argument methods below follow the same pattern and differ only in path.
     */
    fun getWalletInfo(callback: Callback) {
        val request = RequestBuilder("https://wallet.example", "/api/v1/share/shareParamsToNative")
        request.setHeaders("Content-Type" to "application/json")
        request.setBody()
        request.setCallback(callback)

        requester.asyncPost(request)
    }

    /**
     * Proxy call: the app server receives a POST at requestUrl whose body names the upstream
     * method GET, the upstream path urlBody + "info" and an empty JSON object as data, so the
     * upstream verb lives only in these fields.
     */
    fun getCardData(callback: Callback) {
        val request = RequestBuilder("https://wallet.example", requestUrl)
        request.setHeaders("Content-Type" to "application/json")
        request.setBody(
            "method" to "GET",
            "url" to "${urlBody}info",
            "data" to JSONObject().toString()
        )
        request.setCallback(callback)
        requester.asyncPost(request)
    }

    /**
     * Registers an account through the Caas proxy whatever requestTo holds. Address fields go into
     * a nested extra_info object, which is serialised with registerData as one JSON string in the
     * data field.
     */
    fun createUser(callback: Callback, firstName: String, lastName: String, secondLastName: String, zipCode: String, rfc: String, gender: String, otpKey: String, mobile: String, linkedInUrl: String, colonia: String, calle: String, ext_number: String, municipality: String, estado: String, terms_accepted_at: String, authorized_at: String, valid_otp_at: String) {
        val request = RequestBuilder("https://wallet.example", requestUrlCaas)
        request.setHeaders("Content-Type" to "application/json")
        // Stored as a side effect before anything is sent, so it is set even if the request later
        // fails; orderCard reads it back as front_name. Empty parts leave extra spaces, e.g. "Ana
        // López " when the second last name is empty.
        Card.name = "$firstName $lastName $secondLastName"

        val extra_info = JSONObject()

        extra_info.put("zip_code", zipCode)
        extra_info.put("street", calle)
        // Only letters and digits survive, e.g. "12-B" becomes "12B".
        extra_info.put("ext_number", formatNumExterior(ext_number))
        extra_info.put("colony", colonia)
        extra_info.put("municipality", municipality)
        extra_info.put("state", estado)
        extra_info.put("terms_accepted_at", terms_accepted_at)
        extra_info.put("authorized_at", authorized_at)
        extra_info.put("valid_otp_at", valid_otp_at)

        val registerData = JSONObject()
        registerData.put("first_name", firstName)
        registerData.put("last_name", lastName)
        registerData.put("second_last_name", secondLastName)
        registerData.put("gender", gender)
        // The postal code goes out twice, as zipcode here and as zip_code inside extra_info.
        registerData.put("zipcode", zipCode)
        // Uppercased with the device default locale, so the result follows that locale's case
        // rules.
        registerData.put("rfc", rfc.uppercase(Locale.getDefault()))
        registerData.put("otp_key", otpKey)
        registerData.put("linked_in_url", linkedInUrl)
        registerData.put("extra_info", extra_info)

        // An empty mobile omits the key entirely; a non-empty value must parse as a Long, or
        // toLong throws NumberFormatException before sending, e.g. "55 1234 5678" with spaces
        // fails.
        if(mobile.isNotEmpty())
            registerData.put("mobile", mobile.toLong())

        // contentType form-data is a body field read alongside the proxy fields; the HTTP header
        // set above still says application/json.
        request.setBody(
            "method" to "POST",
            "url" to "/user/v1/account/create",
            "data" to registerData.toString(),
            "contentType" to "form-data"
        )
        request.setCallback(callback)
        requester.asyncPost(request)
    }

    /**
     * Asks the proxy for delivery info with card_type 1 as the only data field, sent as data even
     * though the upstream method is GET.
     */
    fun getDeliveryStatus (callback: Callback) {
        val request = RequestBuilder("https://wallet.example", requestUrl)
        request.setHeaders("Content-Type" to "application/json")

        val requestBody = JSONObject()
        requestBody.put("card_type", 1)

        request.setBody(
            "method" to "GET",
            "url" to "${urlBody}delivery-info",
            "data" to requestBody.toString()
        )
        request.setCallback(callback)
        requester.asyncPost(request)
    }

    /**
     * Builds the card order from Card (pin and front name) and DeliveryData (shipping address),
     * all read at call time, so both must be filled first. DeliveryData.phone must parse as a
     * Long, or NumberFormatException is thrown before anything is sent.
     */
    fun orderCard (callback: Callback) {
        val request = RequestBuilder("https://wallet.example", requestUrl)
        request.setHeaders("Content-Type" to "application/json")

        val requestBody = JSONObject()

        requestBody.put("new_pin", Card.pin)
        requestBody.put("front_name", Card.name)
        requestBody.put("label_url2", "")

        // Note example: refer "Casa azul", btwnSt1 "Juárez", btwnSt2 "Hidalgo" gives "Casa azul.
        // Entre Juárez y Hidalgo". Both empty gives "Casa azul. ", and only btwnSt2 set gives
        // "Casa azul.  y Hidalgo", because each part is appended on its own.
        var addNotes = ""

        val deliveryParamData = JSONObject()
        deliveryParamData.put("first_names", DeliveryData.firstName)
        deliveryParamData.put("last_names", DeliveryData.lastName)
        deliveryParamData.put("street", DeliveryData.street)
        deliveryParamData.put("exterior_number", DeliveryData.extNum)
        deliveryParamData.put("neighborhood", DeliveryData.col)
        deliveryParamData.put("city", DeliveryData.city)
        deliveryParamData.put("state", DeliveryData.state)
        deliveryParamData.put("mobile", DeliveryData.phone.toLong())
        deliveryParamData.put("interior_number", DeliveryData.intNum)
        deliveryParamData.put("postal_code", DeliveryData.postalCode)

        if (DeliveryData.btwnSt1.isNotEmpty()) {
            addNotes += "Entre ${DeliveryData.btwnSt1}"
        }

        if (DeliveryData.btwnSt2.isNotEmpty()) {
            addNotes += " y ${DeliveryData.btwnSt2}"
        }

        deliveryParamData.put("additional_notes", "${DeliveryData.refer}. $addNotes")

        // The address is nested as an object under delivery_location, then the whole requestBody
        // is flattened to one JSON string in data.
        requestBody.put("delivery_location", deliveryParamData)

        request.setBody(
                "method" to "POST",
                "url" to "${urlBody}orderCard",
                "data" to requestBody.toString()
        )
        request.setCallback(callback)
        requester.asyncPost(request)
    }

    /**
     * Checks DeliveryData.postalCode directly against the tracking endpoint without proxy fields,
     * so the postal code must be set before calling.
     */
    fun getLocationData(callback: Callback) {
        val request = RequestBuilder("https://wallet.example", "/api/v1/track/isPostalCode")
        request.setHeaders("Content-Type" to "application/json")

        request.setBody(
            "postalcode" to DeliveryData.postalCode
        )

        request.setCallback(callback)
        requester.asyncPost(request)
    }

    /**
     * Same request as getCardData, but fixed to the Caas proxy and prefix whatever requestTo
     * holds.
     */
    fun getCreditCardInfo (callback: Callback) {
        val request = RequestBuilder("https://wallet.example", requestUrlCaas)
        request.setHeaders("Content-Type" to "application/json")

        val requestBody = JSONObject()

        request.setBody(
            "method" to "GET",
            "url" to "${urlCaasBody}info",
            "data" to requestBody.toString()
        )
        request.setCallback(callback)
        requester.asyncPost(request)
    }

    /**
     * Activates by Card.last4Digits; activateCardByUrl hits the same upstream activateCard path
     * with an activation code instead.
     */
    fun activateCard (callback: Callback) {
        val request = RequestBuilder("https://wallet.example", requestUrl)
        request.setHeaders("Content-Type" to "application/json")

        val requestBody = JSONObject()

        requestBody.put("card_identifier", Card.last4Digits)

        request.setBody(
            "method" to "POST",
            "url" to "${urlBody}activateCard",
            "data" to requestBody.toString()
        )
        request.setCallback(callback)
        requester.asyncPost(request)
    }

    /**
     * Cash-out to a saved CLABE account: only the account id comes from TransferClabeData, and the
     * amount is passed through as given.
     */
    fun cashoutTransfer(callback: Callback, amount: String) {
        val request = RequestBuilder("https://wallet.example", "/api/v1/app/cashoutTransfer")
        request.setHeaders("Content-Type" to "application/json")

        request.setBody(
            "amount" to amount,
            "id" to TransferClabeData.cashOutAccountId.toString()
        )

        request.setCallback(callback)
        requester.asyncPost(request)
    }

    /**
     * Reads every field from TransferCardData, so card number, bank, beneficiary and amount must
     * be stored there first; the bank goes out as its numeric id turned into a string.
     */
    fun cardCashoutTransfer(callback: Callback) {
        val request = RequestBuilder("https://wallet.example", "/api/v1/app/cardCashoutTransfer")
        request.setHeaders("Content-Type" to "application/json")

        request.setBody(
            "cardNumber" to TransferCardData.numberCard,
            "bankId" to TransferCardData.banco.id.toString(),
            "beneficiary" to TransferCardData.beneficiario,
            "amount" to TransferCardData.monto
        )

        request.setCallback(callback)
        requester.asyncPost(request)
    }

    /**
     * The typed number is sent unchanged; no local check is made on it before sending.
     */
    fun getCardValidation(callback: Callback, number: String) {
        val request = RequestBuilder("https://wallet.example", "/api/v1/app/cardValidation")
        request.setHeaders("Content-Type" to "application/json")

        request.setBody(
            "cardNumber" to number
        )

        request.setCallback(callback)
        requester.asyncPost(request)
    }

    fun getClabeValidation(callback: Callback, number: String) {
        val request = RequestBuilder("https://wallet.example", "/api/v1/app/clabeValidation")
        request.setHeaders("Content-Type" to "application/json")

        request.setBody(
            "clabe" to number
        )

        request.setCallback(callback)
        requester.asyncPost(request)
    }

    fun cashoutCommission(callback: Callback, amount: String, typeCashout: String) {
        val request = RequestBuilder("https://wallet.example", "/api/v1/app/cashoutCommission")
        request.setHeaders("Content-Type" to "application/json")

        request.setBody(
            "amount" to amount,
            "type_cashout" to typeCashout
        )

        request.setCallback(callback)
        requester.asyncPost(request)
    }

    /**
     * The path is supplied by the caller, so one method serves any feedback endpoint on this host;
     * the full URL from request.url is logged with Log.d before sending.
     */
    fun creditSendFeedback(callback: Callback, customerId: String, date: String, feedBackText: String, endpointPath: String) {
        val request = RequestBuilder("https://wallet.example", endpointPath)
        Log.d("CardUtils","Making request to ${request.url}")
        request.setHeaders("Content-Type" to "application/json")

        request.setBody(
            "customer_id" to customerId,
            "date" to date,
            "feedback_text" to feedBackText
        )

        request.setCallback(callback)
        requester.asyncPost(request)
    }

    fun getRFCBadWords(callback: Callback) {
        val request = RequestBuilder("https://wallet.example", "/api/v1/app/getRFCBadWords")
        request.setHeaders("Content-Type" to "application/json")

        request.setBody()

        request.setCallback(callback)
        requester.asyncPost(request)
    }

    fun getCreditInfo (callback: Callback) {
        val request = RequestBuilder("https://wallet.example", "/api/v1/share/shareParamsToCreditNative")
        request.setHeaders("Content-Type" to "application/json")

        request.setBody()

        request.setCallback(callback)
        requester.asyncPost(request)
    }

    fun getBancoFormat(callback: Callback) {
        val request = RequestBuilder("https://wallet.example", "/api/v1/app/callGetBancoFormat")
        request.setHeaders("Content-Type" to "application/json")

        request.setBody()

        request.setCallback(callback)
        requester.asyncPost(request)
    }

    fun getUserParamsForFirebase(callback: Callback) {
        val request = RequestBuilder("https://wallet.example", "/api/v1/app/getUserParamsForFirebase")
        request.setHeaders("Content-Type" to "application/json")

        request.setBody()

        request.setCallback(callback)
        requester.asyncPost(request)
    }

    fun saveUserProps(callback: Callback, properties: JSONObject) {
        val request = RequestBuilder("https://wallet.example", "/api/v1/updateUserProps")
        request.setHeaders("Content-Type" to "application/json")

        request.setBody(
            "userProps" to properties.toString()
        )

        request.setCallback(callback)
        requester.asyncPost(request)
    }

    fun getCashback(callback: Callback, customerId: String) {
        val request = RequestBuilder("https://wallet.example", "/api/v1/app/cashback_history")
        request.setHeaders("Content-Type" to "application/json")

        request.setBody(
            "customer_id" to customerId
        )

        request.setCallback(callback)
        requester.asyncPost(request)
    }

    /**
     * Requests one page of up to 100 transactions through the proxy. offset is the caller's
     * position, e.g. 200 for the third page of 100; every value, desc "1" included, is sent as a
     * string.
     */
    fun getTransactions(callback: Callback, from: String, to: String, offset: Int) {
        val request = RequestBuilder("https://wallet.example", requestUrl)
        request.setHeaders("Content-Type" to "application/json")

        val requestBody = JSONObject()
        requestBody.put("limit", "100")
        requestBody.put("offset", offset.toString())
        requestBody.put("from", from)
        requestBody.put("to", to)
        requestBody.put("desc", "1")

        // The {customer_id} placeholder is sent literally, and nothing in this class substitutes
        // it; this path ignores urlBody, though the proxy is still requestUrl.
        request.setBody(
            "url" to "/wallet/v1/transactions/{customer_id}",
            "method" to "GET",
            "data" to requestBody.toString()
        )
        request.setCallback(callback)
        requester.asyncPost(request)
    }

    fun creditSendOtp (callback: Callback, mobileforotp: String) {
        val request = RequestBuilder("https://wallet.example", "/api/v1/otp/creditSendOtp")
        request.setHeaders("Content-Type" to "application/json")

        request.setBody(
            "mobileforotp" to mobileforotp
        )

        request.setCallback(callback)
        requester.asyncPost(request)
    }

    /**
     * Blocks the debit card with new_card_status 3; Card.card_id must parse as an Int, or toInt
     * throws NumberFormatException before sending. unBlockCard sends only card_id to the unstop
     * path.
     */
    fun blockCard(callback: Callback) {
        val request = RequestBuilder("https://wallet.example", requestUrl)
        request.setHeaders("Content-Type" to "application/json")

        val requestBody = JSONObject()
        requestBody.put("new_card_status", 3)
        requestBody.put("card_id", Card.card_id.toInt())

        request.setBody(
            "method" to "POST",
            "url" to "${urlBody}stop",
            "data" to requestBody.toString()
        )

        request.setCallback(callback)
        requester.asyncPost(request)
    }

    fun blockCreditCard(callback: Callback) {
        // Throws only when both ids are empty. If just one is empty, or either is not a number,
        // the toInt calls below throw NumberFormatException anyway, so callers see that type in
        // every failing case.
        if (CreditData.customerId == "" && CreditData.cardId == "")
            throw NumberFormatException("Empty data")

        val request = RequestBuilder("https://wallet.example", requestUrlCaas)
        request.setHeaders("Content-Type" to "application/json")

        val requestBody = JSONObject()
        requestBody.put("customer_id", CreditData.customerId.toInt())
        requestBody.put("card_id", CreditData.cardId.toInt())

        request.setBody(
            "method" to "POST",
            "url" to "${urlCaasBody}stop",
            "data" to requestBody.toString()
        )

        request.setCallback(callback)
        requester.asyncPost(request)
    }

    fun unBlockCard(callback: Callback) {
        val request = RequestBuilder("https://wallet.example", requestUrl)
        request.setHeaders("Content-Type" to "application/json")

        val requestBody = JSONObject()
        requestBody.put("card_id", Card.card_id.toInt())

        request.setBody(
            "method" to "POST",
            "url" to "${urlBody}unstop",
            "data" to requestBody.toString()
        )

        request.setCallback(callback)
        requester.asyncPost(request)
    }

    fun unblockCreditCard(callback: Callback) {
        if (CreditData.customerId == "" && CreditData.cardId == "")
            throw NumberFormatException("Empty data")

        // Same guard, parsing rules and Caas proxy as blockCreditCard.
        val request = RequestBuilder("https://wallet.example", requestUrlCaas)
        request.setHeaders("Content-Type" to "application/json")

        val requestBody = JSONObject()
        requestBody.put("customer_id", CreditData.customerId.toInt())
        requestBody.put("card_id", CreditData.cardId.toInt())

        request.setBody(
            "method" to "POST",
            "url" to "${urlCaasBody}unstop",
            "data" to requestBody.toString()
        )

        request.setCallback(callback)
        requester.asyncPost(request)
    }

    /**
     * The annotation makes JSONException a checked exception for Java callers. The new PIN comes
     * from Card.pin and goes through the proxy with upstream method GET.
     */
    @Throws(JSONException::class)
    fun changePin(callback: Callback) {
        val request = RequestBuilder("https://wallet.example", requestUrl)
        request.setHeaders("Content-Type" to "application/json")

        val requestBody = JSONObject()
        requestBody.put("new_pin", Card.pin)

        request.setBody(
            "method" to "GET",
            "url" to "${urlBody}change-pin",
            "data" to requestBody.toString()
        )

        request.setCallback(callback)
        requester.asyncPost(request)
    }

    /**
     * Credit history is paged by page number, sent as a string, unlike getTransactions, which uses
     * offsets.
     */
    fun getCreditTransactions (callback: Callback, page: Int) {
        val request = RequestBuilder("https://wallet.example", "/api/v1/app/creditTransactions")
        request.setHeaders("Content-Type" to "application/json")

        request.setBody(
                "page" to page.toString()
        )

        request.setCallback(callback)
        requester.asyncPost(request)
    }

    fun activateCardByUrl (callback: Callback, activationCode: String) {
        val request = RequestBuilder("https://wallet.example", requestUrl)
        request.setHeaders("Content-Type" to "application/json")

        val requestBody = JSONObject()
        requestBody.put("auto_activation_code", activationCode)

        request.setBody(
            "method" to "POST",
            "url" to "${urlBody}activateCard",
            "data" to requestBody.toString()
        )

        request.setCallback(callback)
        requester.asyncPost(request)
    }

    /**
     * Exposes the constructor context; udt's callback uses it to build a fresh HttpRequester for
     * sendLogs.
     */
    fun getContext (): Context {
        return context
    }

    /**
     * Payment request to a contact: number is sent as to and msg as comment.
     */
    fun cobrarRequest(callback: Callback, amount: String, number: String, nombre: String, msg: String) {
        val request = RequestBuilder("https://wallet.example", "/api/v1/app/request")
        request.setHeaders("Content-Type" to "application/json")

        request.setBody(
            "amount" to amount,
            "comment" to msg,
            "nombre" to nombre,
            "to" to number
        )
        request.setCallback(callback)
        requester.asyncPost(request)
    }

    /**
     * Sends a transfer to the contact held in CobrarContactData with source fixed to "1";
     * saveMobileContacts reads the same holder, so both need it filled first.
     */
    fun p2pTransferForContacts(callback: Callback) {
        val request = RequestBuilder("https://wallet.example", "/api/v1/app/p2pTransfer")
        request.setHeaders("Content-Type" to "application/json")

        request.setBody(
            "amount" to CobrarContactData.monto,
            "mobile" to CobrarContactData.celular,
            "name" to CobrarContactData.nombre,
            "message" to CobrarContactData.mensaje,
            "source" to "1"
        )

        request.setCallback(callback)
        requester.asyncPost(request)
    }

    /**
     * Deletes a saved mobile cash-out account by id; deleteClabe differs only in path.
     */
    fun deleteMobileContacts(callback: Callback, id: String) {
        val request = RequestBuilder("https://wallet.example", "/api/v1/app/deleteCashoutMobileAccount")
        request.setHeaders("Content-Type" to "application/json")

        request.setBody(
            "id" to id
        )
        request.setCallback(callback)
        requester.asyncPost(request)
    }

    fun deleteClabe(callback: Callback, id: String) {
        val request = RequestBuilder("https://wallet.example", "/api/v1/app/deleteCashoutClabeAccount")
        request.setHeaders("Content-Type" to "application/json")

        request.setBody(
            "id" to id
        )
        request.setCallback(callback)
        requester.asyncPost(request)
    }

    fun agregarSubmit(callback: Callback, amount: String) {
        val request = RequestBuilder("https://wallet.example", "/api/v1/app/topUp")
        request.setHeaders("Content-Type" to "application/json")

        request.setBody(
            "amount" to amount
        )

        request.setCallback(callback)
        requester.asyncPost(request)
    }

    fun validateCode(callback: Callback, code: String) {
        val request = RequestBuilder("https://wallet.example", "/api/v1/app/validateCode")
        request.setHeaders("Content-Type" to "application/json")

        request.setBody(
            "code" to code
        )
        request.setCallback(callback)
        requester.asyncPost(request)
    }

    /**
     * wStat goes out as the string in the registration field, e.g. 1 becomes "1".
     */
    fun creditVerifyOtp (callback: Callback, codigo: String, wStat: Int) {
        val request = RequestBuilder("https://wallet.example", "/api/v1/otp/creditVerifyOtp")
        request.setHeaders("Content-Type" to "application/json")

        request.setBody(
            "codigo" to codigo,
            "registration" to wStat.toString()
        )

        request.setCallback(callback)
        requester.asyncPost(request)
    }

    fun getSaveContactsClabe(callback: Callback) {
        val request = RequestBuilder("https://wallet.example", "/api/v1/app/cashoutAccounts")
        request.setHeaders("Content-Type" to "application/json")

        request.setBody()
        request.setCallback(callback)
        requester.asyncPost(request)
    }

    fun joinToWaitingList(callback: Callback) {
        val request = RequestBuilder("https://wallet.example", "/api/v1/app/joinToWaitingList")
        request.setHeaders("Content-Type" to "application/json")

        request.setBody()
        request.setCallback(callback)
        requester.asyncPost(request)
    }

    /**
     * Empty-body POST to any caller-given path on this host; the path is not checked.
     */
    fun genericRequest(callback: Callback, url: String) {
        val request = RequestBuilder("https://wallet.example", url)
        request.setHeaders("Content-Type" to "application/json")

        request.setBody()
        request.setCallback(callback)
        requester.asyncPost(request)
    }

    fun getUserWLTurn(callback: Callback) {
        val request = RequestBuilder("https://wallet.example", "/api/v1/app/getUserWLTurn")
        request.setHeaders("Content-Type" to "application/json")

        request.setBody()
        request.setCallback(callback)
        requester.asyncPost(request)
    }

    fun getMobileContacts(callback: Callback) {
        val request = RequestBuilder("https://wallet.example", "/api/v1/app/cashoutMobileAccounts")
        request.setHeaders("Content-Type" to "application/json")

        request.setBody()
        request.setCallback(callback)
        requester.asyncPost(request)
    }

    fun saveMobileContacts(callback: Callback) {
        val request = RequestBuilder("https://wallet.example", "/api/v1/app/saveCashoutMobileAccount")
        request.setHeaders("Content-Type" to "application/json")

        request.setBody(
            "number" to CobrarContactData.celular,
            "name" to CobrarContactData.nombre
        )
        request.setCallback(callback)
        requester.asyncPost(request)
    }

    /**
     * With isCredit true the path becomes "/api/v1/app/suggestValidName?isCredit=1", and with
     * false it stays bare; the same string is logged under tag IsCredit before sending.
     */
    fun suggestValidName(callback: Callback, isCredit: Boolean) {
        Log.d("IsCredit", "/api/v1/app/suggestValidName"+ if (isCredit) "?isCredit=1" else "")
        val request = RequestBuilder("https://wallet.example", "/api/v1/app/suggestValidName"+ if (isCredit) "?isCredit=1" else "")
        request.setHeaders("Content-Type" to "application/json")

        request.setBody()
        request.setCallback(callback)
        requester.asyncPost(request)
    }

    /**
     * Saves a CLABE account from TransferClabeData; type is always "40".
     */
    fun saveNewClabe(callback: Callback) {
        val request = RequestBuilder("https://wallet.example", "/api/v1/app/saveCashoutClabeAccount")
        request.setHeaders("Content-Type" to "application/json")

        // Bank code: last three digits of the bank id, zero-padded
        val id = (TransferClabeData.banco.id % 1000).toString().padStart(3, '0')

        // The display name falls back to the beneficiary when the alias is empty. A bank id of
        // 40012 gives "012".
        request.setBody(
            "name" to if (TransferClabeData.alias == "") TransferClabeData.beneficiario else TransferClabeData.alias,
            "beneficiary" to TransferClabeData.beneficiario,
            "number" to TransferClabeData.CLABE,
            "bank" to id,
            "type" to "40"
        )
        request.setCallback(callback)
        requester.asyncPost(request)
    }

    fun removeFromWaitingList (callback: Callback) {
        val request = RequestBuilder("https://wallet.example", "/api/v1/app/removeFromWaitingList")
        request.setHeaders("Content-Type" to "application/json")

        request.setBody()

        request.setCallback(callback)
        requester.asyncPost(request)
    }

    /**
     * Same shape as agregarSubmit, which posts to topUp; only the path differs.
     */
    fun creditTopUp(callback: Callback, amount: String) {
        val request = RequestBuilder("https://wallet.example", "/api/v1/app/creditTopUp")
        request.setHeaders("Content-Type" to "application/json")

        request.setBody(
            "amount" to amount
        )
        request.setCallback(callback)
        requester.asyncPost(request)
    }

    fun udt(action: String, dataObject: JSONObject?, context: String) {
        var data = ""

        if (dataObject != null) {
            data = dataObject.toString()
        }

        // initTime is taken before the callback and body are built, so executionTime covers only
        // that local work, not the network round trip.
        val initTime = System.currentTimeMillis()
        val callback = object: Callback {
            // Network failures are ignored, and nothing is logged for them.
            override fun onFailure(call: Call, e: IOException) {
                return
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // A body that is not JSON, such as an HTML page, makes the JSONObject
                    // constructor throw JSONException, which is handled below by logging "HTML
                    // Received".
                    val jsonResponse = JSONObject(response.body?.string())
                    // Only a present code equal to "0" reports the original data string; getString
                    // also turns a numeric 0 into "0". A missing or null code, or any other value,
                    // is ignored.
                    if (jsonResponse.isNull("code") == false && jsonResponse.getString("code") == "0") {
                        HttpRequester(this@CardUtils.getContext()).sendLogs("Error logged", data)
                    }
                } catch (jsonException: JSONException) {
                    HttpRequester(this@CardUtils.getContext()).sendLogs("Error logged", "HTML Received")
                    return
                }
            }
        }
        // The RequestBuilder path and the urlPath body field name the same script.
        val request = RequestBuilder("https://wallet.example", "/scripts/bi_script.php")
        request.setHeaders("Content-Type" to "application/json")

        val requestBody = JSONObject()
        requestBody.put("data", data)

        request.setBody(
            "action" to action,
            "method" to "POST",
            "logType" to "event",
            "context" to context,
            "urlPath" to "/scripts/bi_script.php",
            "genericJson" to requestBody.toString(),
            "executionTime" to (System.currentTimeMillis() - initTime).toString()
        )
        request.setCallback(callback)
        // The only method here that goes through asyncPostForLogs instead of asyncPost.
        requester.asyncPostForLogs(request)
    }

    /**
     * Keeps, in order, only characters for which isDigit or isLetter is true, so "S/N" becomes
     * "SN" and "#45 int. 2" becomes "45int2"; accented letters such as "ñ" count as letters. Empty
     * input, or input with no letters or digits, yields an empty string.
     */
    private fun formatNumExterior(exterior_number: String): String {
        var exteriorNumberFormatted = ""

        val length = exterior_number.length

        if (length <= 0) return exteriorNumberFormatted

        for (index in 0..length - 1) {
            if (exterior_number[index].isDigit() || exterior_number[index].isLetter()) {
                val currentChar = exterior_number[index].toString()
                exteriorNumberFormatted += currentChar
            }
        }

        return exteriorNumberFormatted
    }
}
