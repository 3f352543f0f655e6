package www.galnorel.com.mx.helpers.utils

/**
 * The debit card and wallet of the signed-in user, shared by the native screens. Amounts and ids
 * are kept as the strings the server sends.
 */
class Card {
    companion object {
        var name = ""
        var pin = ""
        var card_id = ""
        var cardNumber = ""
        var last4Digits = ""
        var last10Digits = ""
        var vigencia = ""
        var cvv = ""
        var clabe = ""
        var amount = "0"
        var cashback = "0"
        var wstat = "0"
        var waasStatus = ""
        var compoundStatus = ""
        var min_balance_to_cashout = "0"
        var maxCashoutAmount = "0"
        var orderCardDate = ""
        var status = CardStatus.NOT_USED
        var deliveryStatus = DeliveryStatus.NOT_USED
        var listNamesSugest: MutableList<String> = mutableListOf()
        /** Seconds until a new verification code may be asked for; null before one was sent. */
        var otpTimeReceived: Int? = null
        /** Whether the last card number checked by cardValidation was valid. */
        var isValid = false

        @JvmName("isCardValid")
        fun isValid(): Boolean = isValid

        @JvmName("putLast4Digits")
        fun setLast4Digits(digits: String) {
            last4Digits = digits
        }

        @JvmName("putStatus")
        fun setStatus(newStatus: CardStatus) {
            status = newStatus
        }

        @JvmName("putDeliveryStatus")
        fun setDeliveryStatus(newStatus: DeliveryStatus) {
            deliveryStatus = newStatus
        }
    }
}
