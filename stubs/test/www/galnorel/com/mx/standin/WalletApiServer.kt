package www.galnorel.com.mx.standin

import java.util.Calendar
import java.util.Locale
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import www.galnorel.com.mx.helpers.utils.HttpRequester

/**
 * Stand-in for the wallet API, a bank's server that can't be had here. A local MockWebServer
 * answers every path the app posts to (the /api/v1/... endpoints, the tutuka proxy with its
 * {method, url, data} bodies, /scripts/bi_script.php) in the shapes the callers read, computed from
 * the request and the small in-memory state below. start() points HttpRequester at it.
 */
class WalletApiServer {
    val server = MockWebServer()

    // Session: while expired, every endpoint answers code 401.
    @Volatile var sessionExpired = false

    // Wallet and debit card
    var userName = "juan perez lopez"
    var balance = 1500.0
    var cashback = 25.0
    var monthlyLimit = 18000.0
    var monthTopUp = 0.0
    var walletStatus = "2"
    var waasStatus = "14"
    var compoundStatus = "0"
    val clabe = withClabeControl("01218000123456789")
    val cardNumber = withLuhnDigit("416916000012345")
    val cardId = "1001"
    var cardStatus = "notUsed" // notUsed, 0 inactive, 1 active, 3 blocked
    var deliveryStatus = "0"
    var orderCardDate = ""
    var pin = ""
    var frontName = ""
    val activationCode = activationCode(cardNumber)

    // Credit card
    val customerId = "5501"
    val creditCardId = "8801"
    val creditCardNumber = withLuhnDigit("531290000098765")
    var creditLimit = 10000.0
    var creditUsed = 2500.0
    var creditCardStatus = "1"
    var creditDeliveryStatus = "8"
    var creditOrderCardDate = ""
    var accountCreated = false
    val creditTransactions = mutableListOf<JSONObject>()
    val cashbackByMonth = DoubleArray(13)

    // Saved recipients: id -> {id, name, number, bank_name, beneficiary}
    val savedClabes = linkedMapOf<Int, JSONObject>()
    val savedContacts = linkedMapOf<Int, JSONObject>()
    private var nextId = 100

    // Verification codes sent to the mobile
    var otpSent: String? = null
    var otpSends = 0
    private var otpCounter = 0

    var waitingListTurn = 219
    var inWaitingList = false
    val logs = mutableListOf<JSONObject>()

    val postalCodes = mapOf(
        "06700" to arrayOf("Cuauhtémoc", "Ciudad de México", "Roma Norte"),
        "64000" to arrayOf("Monterrey", "Nuevo León", "Centro"),
        "44100" to arrayOf("Guadalajara", "Jalisco", "Centro"),
        "76000" to arrayOf("Querétaro", "Querétaro", "Centro")
    )
    val banks = linkedMapOf(2 to "BANAMEX", 12 to "BBVA MEXICO", 14 to "SANTANDER", 72 to "BANORTE", 127 to "AZTECA", 999 to "Pruebas")
    val rfcBadWords = listOf("BUEI", "BUEY", "CACA", "CACO", "CAGA", "CAGO", "CAKA", "COGE", "COJA", "COJE", "COJI",
        "COJO", "CULO", "FETO", "GUEY", "JOTO", "KACA", "KAGO", "KOGE", "KULO", "MAME", "MAMO", "MEAR", "MEON",
        "MION", "MOCO", "MULA", "PEDA", "PEDO", "PENE", "PUTA", "PUTO", "QULO", "RATA", "RUIN")

    init {
        val now = Calendar.getInstance()
        val month = now.get(Calendar.MONTH) + 1
        cashbackByMonth[month] = 12.5
        cashbackByMonth[if (month == 1) 12 else month - 1] = 30.0
        addCreditTransaction("350.00", "5", "Supermercado", 2, 4.5)
        addCreditTransaction("1200.00", "8", "Aerolínea", 2, 12.0)
        addCreditTransaction("89.90", "7", "Transporte", 2, 0.0)
    }

    fun start(): WalletApiServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@WalletApiServer) {
                answer(request)
            }
        }
        server.start()
        System.setProperty(HttpRequester.BASE_URL_PROPERTY, server.url("/").toString().trimEnd('/'))
        return this
    }

    fun shutdown() {
        System.clearProperty(HttpRequester.BASE_URL_PROPERTY)
        server.shutdown()
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        val body = request.body.clone().readUtf8().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        if (path == "/scripts/bi_script.php") {
            logs.add(body)
            // code "0" asks the app to report the event again as an error
            return json(JSONObject().put("code", if (body.optString("action").isEmpty()) "0" else "1"))
        }
        if (sessionExpired) return json(JSONObject().put("code", "401").put("message", "Token expired"))
        return when (path) {
            "/api/v1/tutuka/makeCallWaasAPI" -> proxy(body, credit = false)
            "/api/v1/tutuka/makeCallCaasAPI" -> proxy(body, credit = true)
            "/api/v1/share/shareParamsToNative" -> json(walletParams())
            "/api/v1/share/shareParamsToCreditNative" -> json(creditParams())
            "/api/v1/track/isPostalCode" -> postalCode(body.optString("postalcode"))
            "/api/v1/otp/creditSendOtp" -> sendOtp(body.optString("mobileforotp"))
            "/api/v1/otp/creditVerifyOtp" -> {
                val verified = otpSent != null && body.optString("codigo") == otpSent
                json(JSONObject().put("success", true).put("isVerified", if (verified) 1 else 0))
            }
            "/api/v1/app/getRFCBadWords" -> json(JSONObject().put("success", true).put("data", JSONArray(rfcBadWords)))
            else -> if (path.startsWith("/api/v1/app/") || path == "/api/v1/updateUserProps") {
                appEndpoint(path.removePrefix("/api/v1/app/"), body, request.requestUrl!!.queryParameter("isCredit") == "1")
            } else {
                json(JSONObject().put("success", false).put("showModal", false).put("message", "Not found $path"), 404)
            }
        }
    }

    // The app's own endpoints: {success, showModal, modalParams?, payload?{saveData, data, action, actionParams}}
    private fun appEndpoint(name: String, body: JSONObject, isCredit: Boolean): MockResponse {
        val amount = body.optString("amount").toDoubleOrNull()
        return when (name) {
            "cardValidation" -> reply(data = JSONObject().put("valid", luhnValid(body.optString("cardNumber"))))
            "clabeValidation" -> {
                val number = body.optString("clabe")
                val bank = if (clabeValid(number)) banks[number.take(3).toInt()] else null
                val data = JSONObject().put("valid", bank != null)
                if (bank != null) data.put("bank_id", 40000 + number.take(3).toInt()).put("bank_name", bank)
                reply(data = data)
            }
            "callGetBancoFormat" -> reply(data = JSONArray(banks.map { (code, show) ->
                JSONObject().put(code.toString(), JSONObject().put("id", 40000 + code)
                    .put("image", "bank_$code").put("show", show).put("isCard", code != 999))
            }))
            "cashoutCommission" -> {
                if (amount == null || amount <= 0) return reply(false, modal = modal("Monto inválido", "Ingresa un monto mayor a cero."))
                val type = body.optString("type_cashout")
                val commission = commission(amount, type)
                if (amount + commission > balance) return reply(false, modal = modal("Saldo insuficiente",
                    "Tu saldo es de ${money(balance)}."))
                val target = if (type == "card") "api/v1/app/cardCashoutTransfer" else "api/v1/app/cashoutTransfer"
                reply(modal = modal("Confirma tu transferencia", "Monto: ${money(amount)}\nComisión: ${money(commission)}",
                    Triple("Transferir", 1, target), Triple("Cancelar", 0, "-1")))
            }
            "cashoutTransfer" -> {
                val account = body.optString("id").toIntOrNull()?.let { savedClabes[it] }
                    ?: return reply(false, modal = modal("Cuenta no encontrada", "Vuelve a capturar la CLABE."))
                withdraw(amount, commission(amount ?: 0.0, ""), "Transferencia enviada a ${account.getString("name")}")
            }
            "cardCashoutTransfer" -> {
                if (!luhnValid(body.optString("cardNumber")) || body.optString("beneficiary").isBlank())
                    return reply(false, modal = modal("Tarjeta inválida", "Revisa el número de tarjeta."))
                withdraw(amount, commission(amount ?: 0.0, "card"), "Transferencia enviada a ${body.getString("beneficiary")}")
            }
            "p2pTransfer" -> {
                if (!body.optString("mobile").matches(Regex("\\d{10}")))
                    return reply(false, modal = modal("Número inválido", "El celular debe tener 10 dígitos."))
                withdraw(amount, 0.0, "Enviaste dinero a ${body.optString("name")}")
            }
            "topUp" -> {
                if (amount == null || amount <= 0) return reply(false, modal = modal("Monto inválido", "Ingresa un monto mayor a cero."))
                if (monthTopUp + amount > monthlyLimit) return reply(false, modal = modal("Límite alcanzado",
                    "Puedes depositar hasta ${money(monthlyLimit - monthTopUp)} este mes."))
                balance += amount
                monthTopUp += amount
                reply(modal = modal("¡Depósito exitoso!", "Depositaste ${money(amount)}. Tu saldo es de ${money(balance)}.",
                    Triple("Entendido", 0, "-1")))
            }
            "request" -> reply(modal = modal("Solicitud enviada", "Pediste ${money(amount ?: 0.0)} a ${body.optString("nombre")}.",
                Triple("Entendido", 0, "-1")))
            "creditTopUp" -> {
                if (amount == null || amount <= 0) return reply(false, modal = modal("Monto inválido", "Ingresa un monto mayor a cero."))
                val paid = minOf(amount, creditUsed)
                creditUsed -= paid
                addCreditTransaction(String.format(Locale.US, "%.2f", paid), "2", "Pago a tarjeta", 1, 0.0)
                reply(modal = modal("¡Pago recibido!", "Pagaste ${money(paid)}. Tu crédito disponible es de ${money(creditLimit - creditUsed)}.",
                    Triple("Entendido", 0, "-1")))
            }
            "saveCashoutClabeAccount" -> {
                val number = body.optString("number")
                if (!clabeValid(number) || body.optString("beneficiary").isBlank())
                    return reply(false, modal = modal("CLABE inválida", "Revisa la CLABE y el beneficiario."))
                val account = savedClabes.values.firstOrNull { it.getString("number") == number } ?: JSONObject()
                    .put("id", nextId++).put("number", number)
                account.put("name", body.optString("name")).put("beneficiary", body.optString("beneficiary"))
                    .put("bank_name", banks[body.optString("bank").toIntOrNull() ?: -1] ?: banks[number.take(3).toInt()] ?: "")
                savedClabes[account.getInt("id")] = account
                reply(data = JSONObject().put("id", account.getInt("id")), action = 1, actionParams = "api/v1/app/cashoutCommission")
            }
            "saveCashoutMobileAccount" -> {
                val number = body.optString("number")
                if (!number.matches(Regex("\\d{10}")) || body.optString("name").isBlank())
                    return reply(false, modal = modal("Datos inválidos", "Revisa el celular y el nombre."))
                val contact = savedContacts.values.firstOrNull { it.getString("number") == number } ?: JSONObject()
                    .put("id", nextId++).put("number", number).put("bank_name", "").put("beneficiary", "")
                contact.put("name", body.optString("name"))
                savedContacts[contact.getInt("id")] = contact
                reply(data = JSONObject().put("id", contact.getInt("id")), modal = modal("¿Enviar dinero?",
                    "Se enviará a ${contact.getString("name")} (${number}).",
                    Triple("Enviar", 1, "api/v1/app/p2pTransfer"), Triple("Cancelar", 0, "-1")))
            }
            "cashoutAccounts" -> reply(data = JSONArray(savedClabes.values.toList()))
            "cashoutMobileAccounts" -> reply(data = JSONArray(savedContacts.values.toList()))
            "deleteCashoutClabeAccount" -> reply(savedClabes.remove(body.optString("id").toIntOrNull()) != null)
            "deleteCashoutMobileAccount" -> reply(savedContacts.remove(body.optString("id").toIntOrNull()) != null)
            "suggestValidName" -> reply(data = JSONArray(suggestNames(if (isCredit) creditHolderName() else userName)))
            "cashback_history" -> {
                if (body.optString("customer_id") != customerId) return reply(false)
                val data = JSONObject().put("total_card_cashback", String.format(Locale.US, "%.2f", cashbackByMonth.sum()))
                val months = arrayOf("january", "february", "march", "april", "may", "june", "july", "august",
                    "september", "october", "november", "december")
                months.forEachIndexed { i, month ->
                    if (cashbackByMonth[i + 1] > 0) data.put("cashback_$month",
                        JSONObject().put("cashback", String.format(Locale.US, "%.2f", cashbackByMonth[i + 1])))
                }
                reply(data = data)
            }
            "creditTransactions" -> {
                // Pages of 10, newest first; the app counts pages from 0
                val page = (body.optString("page").toIntOrNull() ?: 0).coerceAtLeast(0)
                val newestFirst = creditTransactions.reversed()
                reply(data = JSONArray(newestFirst.drop(page * 10).take(10)))
            }
            "validateCode" -> {
                val valid = body.optString("code").equals(activationCode, ignoreCase = true)
                if (valid) inWaitingList = false
                reply(valid, data = JSONObject().put("valid", valid))
            }
            "joinToWaitingList" -> { inWaitingList = true; reply(data = JSONObject().put("turn", waitingListTurn)) }
            "removeFromWaitingList" -> { inWaitingList = false; reply() }
            "getUserWLTurn" -> reply(inWaitingList, data = JSONObject().put("turn", waitingListTurn))
            "getUserParamsForFirebase" -> reply(data = JSONObject().put("name", userName).put("wallet_status", walletStatus))
            "updateUserProps" -> reply(runCatching { JSONObject(body.optString("userProps")) }.isSuccess)
            else -> json(JSONObject().put("success", false).put("showModal", false).put("message", "Not found $name"), 404)
        }
    }

    // The tutuka proxy: body {method, url, data (a JSON string)}; replies {text: Success|Error, data | error{code, message}}
    private fun proxy(body: JSONObject, credit: Boolean): MockResponse {
        val url = body.optString("url")
        val data = runCatching { JSONObject(body.optString("data")) }.getOrElse { return proxyError("4000", "Invalid data") }
        return when {
            url == "/debit/v1/info" && credit -> proxyOk(JSONObject().put("card_id", creditCardId).put("customer_id", customerId)
                .put("card_number", creditCardNumber).put("status", creditCardStatus))
            url == "/debit/v1/info" -> proxyOk(JSONObject().put("card_id", cardId).put("card_number", cardNumber)
                .put("last_digits", cardNumber.takeLast(10)).put("expiry", "12/29").put("cvv", "123")
                .put("clabe", clabe).put("status", cardStatus))
            url == "/debit/v1/delivery-info" -> {
                val (status, orderDate) = if (credit) creditDeliveryStatus to creditOrderCardDate else deliveryStatus to orderCardDate
                proxyOk(JSONObject().put("delivery_status", status).put("order_card_date", orderDate)
                    .put("estimated_delivery_date", estimatedDelivery(orderDate)))
            }
            url == "/debit/v1/orderCard" -> {
                val location = data.optJSONObject("delivery_location")
                when {
                    cardStatus != "notUsed" -> proxyError("4031", "Card already ordered")
                    !data.optString("new_pin").matches(Regex("\\d{4}")) -> proxyError("4020", "Invalid PIN")
                    data.optString("front_name").isBlank() || location == null -> proxyError("4021", "Missing data")
                    !postalCodes.containsKey(location.optString("postal_code")) -> proxyError("4022", "Postal code not covered")
                    else -> {
                        pin = data.getString("new_pin"); frontName = data.getString("front_name")
                        cardStatus = "0"; deliveryStatus = "2"
                        orderCardDate = String.format(Locale.US, "%tF", Calendar.getInstance())
                        proxyOk(JSONObject().put("card_id", cardId).put("delivery_status", deliveryStatus))
                    }
                }
            }
            url == "/debit/v1/activateCard" -> {
                // The credit proxy activates the credit card, the debit proxy the debit card
                val number = if (credit) creditCardNumber else cardNumber
                val status = if (credit) creditCardStatus else cardStatus
                val byDigits = data.has("card_identifier")
                val matches = if (byDigits) data.optString("card_identifier") == number.takeLast(4)
                    else data.optString("auto_activation_code") == activationCode(number)
                when {
                    status == "1" -> proxyError("4033", "Card already active")
                    status == "notUsed" || status == "noCardAvailable" -> proxyError("4040", "No card ordered")
                    !matches -> proxyError(if (byDigits) "4010" else "4035", "Incorrect data")
                    credit -> { creditCardStatus = "1"; creditDeliveryStatus = "8"; proxyOk(JSONObject().put("status", creditCardStatus)) }
                    else -> { cardStatus = "1"; deliveryStatus = "8"; proxyOk(JSONObject().put("status", cardStatus)) }
                }
            }
            url == "/debit/v1/stop" || url == "/debit/v1/unstop" -> {
                val stop = url.endsWith("/stop")
                if (credit || data.has("customer_id")) {
                    if (data.optString("customer_id") != customerId || data.optString("card_id") != creditCardId)
                        return proxyError("4041", "Card not found")
                    creditCardStatus = if (stop) "5" else "1"
                    proxyOk(JSONObject().put("status", creditCardStatus))
                } else {
                    if (data.optString("card_id") != cardId) return proxyError("4041", "Card not found")
                    cardStatus = if (stop) "3" else "1"
                    proxyOk(JSONObject().put("status", cardStatus))
                }
            }
            url == "/debit/v1/change-pin" -> if (data.optString("new_pin").matches(Regex("\\d{4}"))) {
                pin = data.getString("new_pin"); proxyOk(JSONObject())
            } else proxyError("4020", "Invalid PIN")
            url == "/user/v1/account/create" -> {
                val missing = listOf("first_name", "last_name", "rfc").filter { data.optString(it).isBlank() }
                if (missing.isNotEmpty()) return proxyError("4001", "Missing ${missing.joinToString()}")
                accountCreated = true
                userName = "${data.getString("first_name")} ${data.getString("last_name")} ${data.optString("second_last_name")}".trim()
                proxyOk(JSONObject().put("customer_id", customerId).put("status", "review"))
            }
            url.startsWith("/wallet/v1/transactions/") -> {
                val offset = data.optString("offset").toIntOrNull() ?: 0
                val limit = data.optString("limit").toIntOrNull() ?: 100
                proxyOk(JSONArray(creditTransactions.reversed().drop(offset).take(limit)))
            }
            else -> proxyError("4004", "Unknown url $url")
        }
    }

    private fun walletParams() = JSONObject().put("is_register_in_waas", "1").put("card_status", cardStatus)
        .put("monthly_limit", money(monthlyLimit, false)).put("current_month_top_up", money(monthTopUp, false))
        .put("delivery_status", deliveryStatus).put("card_id", cardId).put("clabe", clabe)
        .put("compound_status", compoundStatus).put("is_vip", "0").put("is_waiting_list", if (inWaitingList) "1" else "0")
        .put("max_cashout_amount", money(balance, false)).put("min_balance_to_cashout", "10")
        .put("name", userName).put("order_card_date", orderCardDate).put("promo_amount", money(cashback, false))
        .put("real_amount", money(balance, false)).put("user_can_use_cards", "1").put("wallet_status", walletStatus)
        .put("waas_status", waasStatus)

    private fun creditParams(): JSONObject {
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_MONTH, 10)
        val payDate = String.format(Locale.US, "%tF", cal)
        cal.add(Calendar.DAY_OF_MONTH, -20)
        return JSONObject().put("creditCardNumber", creditCardNumber).put("expiry", "11/30").put("cvc", "456")
            .put("credit_limit", money(creditLimit, false)).put("credit_amount", money(creditUsed, false))
            .put("pay_date", payDate).put("cut_date", String.format(Locale.US, "%tF", cal))
            .put("alert_monthly_limit", "15000").put("monthly_limit", money(monthlyLimit, false))
            .put("monthly_cashin", money(monthTopUp, false)).put("delivery_status", creditDeliveryStatus)
            .put("delivery_start_date", creditOrderCardDate).put("card_status", creditCardStatus).put("hasNativeWallet", "1")
            .put("min_payment", money(creditUsed * 0.05, false)).put("no_interest_payment", money(creditUsed, false))
            .put("total_balance", money(creditUsed, false)).put("blocked_by_min_payment", "0")
            .put("contract_CAT", "45.5").put("contract_credit_limit", money(creditLimit, false))
            .put("contract_minimum_payment", "5%").put("contract_cut_date", "20").put("contract_interest_free_period", "50")
            .put("contract_additional_card_fee", "0").put("contract_card_replacement_fee", "99")
            .put("contract_ATM_disposals_fee", "30").put("contract_collection_fee", "250")
            .put("contract_annual_interest_rate_ordinary", "36").put("contract_annual_interest_rate_moratorium", "54")
            .put("contract_number", "CT-$customerId")
    }

    private fun postalCode(code: String): MockResponse {
        val place = postalCodes[code] ?: return json(JSONObject().put("status", "failed").put("postalcode", code))
        return json(JSONObject().put("status", "success").put("municipio", place[0]).put("estado", place[1]).put("colonia", place[2]))
    }

    private fun sendOtp(mobile: String): MockResponse {
        if (!mobile.matches(Regex("\\d{10}"))) return json(JSONObject().put("success", false).put("Error", "Invalid mobile"))
        if (otpSends >= 3) return json(JSONObject().put("success", false).put("Error", "Retry exceeded the limit"))
        otpSends++
        otpCounter++
        // A six-digit code derived from the number and the send count
        otpSent = String.format(Locale.US, "%06d", Math.floorMod((mobile + otpCounter).hashCode(), 1000000))
        return json(JSONObject().put("success", true).put("waitTime", 30))
    }

    private fun withdraw(amount: Double?, commission: Double, done: String): MockResponse {
        if (amount == null || amount <= 0) return reply(false, modal = modal("Monto inválido", "Ingresa un monto mayor a cero."))
        if (amount + commission > balance) return reply(false, modal = modal("Saldo insuficiente", "Tu saldo es de ${money(balance)}."))
        balance -= amount + commission
        return reply(modal = modal("¡Listo!", "$done por ${money(amount)}. Tu saldo es de ${money(balance)}.", Triple("Entendido", 0, "-1")))
    }

    private fun addCreditTransaction(amount: String, category: String, name: String, type: Int, cashback: Double) {
        val cal = Calendar.getInstance()
        cal.add(Calendar.HOUR_OF_DAY, -24 * (3 - creditTransactions.size.coerceAtMost(3)))
        creditTransactions.add(JSONObject().put("transaction_id", "T${creditTransactions.size + 1}")
            .put("date", String.format(Locale.US, "%tF %<tT-06", cal)).put("amount", amount).put("category_id", category)
            .put("category_name", name).put("description", name).put("clean_name", name).put("transaction_method", "Tarjeta")
            .put("transaction_cashback", String.format(Locale.US, "%.2f", cashback)).put("status", "1").put("type", type.toString()))
    }

    private fun creditHolderName() = userName

    /** Names of at most 21 characters made from the holder's name, e.g. "juan perez", "j perez lopez". */
    private fun suggestNames(fullName: String): List<String> {
        val words = fullName.lowercase(Locale.ROOT).split(" ").filter { it.isNotBlank() }
        if (words.isEmpty()) return emptyList()
        val candidates = linkedSetOf(words.take(2).joinToString(" "), words.joinToString(" "))
        if (words.size > 1) candidates.add("${words[0].first()} ${words.drop(1).joinToString(" ")}")
        if (words.size > 2) candidates.add("${words[0]} ${words[1]} ${words[2].first()}")
        return candidates.filter { it.length <= 21 }
    }

    private fun activationCode(number: String) = "ACT" + number.takeLast(4)

    private fun estimatedDelivery(orderDate: String): String {
        if (orderDate.isEmpty()) return ""
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_MONTH, 7)
        return String.format(Locale.US, "%tF 12:00:00", cal)
    }

    private fun commission(amount: Double, type: String) = if (type == "card") maxOf(5.0, amount * 0.01) else 0.0

    private fun reply(success: Boolean = true, data: Any? = null, action: Int? = null, actionParams: String? = null,
                      modal: JSONObject? = null): MockResponse {
        val json = JSONObject().put("success", success).put("showModal", modal != null)
        if (modal != null) json.put("modalParams", modal)
        if (data != null || action != null) {
            val payload = JSONObject().put("saveData", data != null)
            if (data != null) payload.put("data", data)
            if (action != null) payload.put("action", action).put("actionParams", actionParams ?: "")
            json.put("payload", payload)
        }
        return json(json)
    }

    private fun modal(title: String, body: String, vararg buttons: Triple<String, Int, String>): JSONObject {
        val list = if (buttons.isEmpty()) listOf(Triple("Entendido", 0, "-1")) else buttons.toList()
        return JSONObject().put("title", title).put("body", body).put("buttons", JSONArray(list.map {
            JSONObject().put("title", it.first).put("action", it.second).put("actionParams", it.third)
        }))
    }

    private fun proxyOk(data: Any) = json(JSONObject().put("text", "Success").put("success", true).put("data", data))

    private fun proxyError(code: String, message: String) = json(JSONObject().put("text", "Error").put("success", false)
        .put("error", JSONObject().put("code", code).put("message", message)))

    private fun json(json: JSONObject, status: Int = 200) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json").setBody(json.toString())

    private fun money(value: Double, sign: Boolean = true) = (if (sign) "$" else "") + String.format(Locale.US, "%.2f", value)

    companion object {
        fun luhnValid(number: String): Boolean {
            if (!number.matches(Regex("\\d{16}"))) return false
            return number.reversed().mapIndexed { i, c ->
                val d = (c - '0') * (if (i % 2 == 1) 2 else 1)
                if (d > 9) d - 9 else d
            }.sum() % 10 == 0
        }

        fun withLuhnDigit(first15: String) = (0..9).map { first15 + it }.first { luhnValid(it) }

        /** CLABE: 18 digits, the last one a control digit over the first 17 with weights 3, 7, 1. */
        fun clabeValid(number: String) = number.matches(Regex("\\d{18}")) && withClabeControl(number.take(17)) == number

        fun withClabeControl(first17: String): String {
            val weights = intArrayOf(3, 7, 1)
            val sum = first17.mapIndexed { i, c -> ((c - '0') * weights[i % 3]) % 10 }.sum()
            return first17 + ((10 - sum % 10) % 10)
        }
    }
}
