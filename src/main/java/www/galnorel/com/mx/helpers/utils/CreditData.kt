/*
 * Holds process-wide mutable state in a companion object, read and written directly by any screen
 * with no synchronisation. The values persist until overwritten and are never reset here. Most
 * fields are plain properties. A few have explicit functions: status setters, cashback totals, and
 * per-month cashback kept in a private array. Those functions use @JvmName because a plain Kotlin
 * name would clash with a generated property accessor.
 */
package www.galnorel.com.mx.helpers.utils

/**
 * The credit card, its contract and the credit application being filled in, shared by the credit
 * screens. Amounts and ids are kept as the strings the server sends.
 */
class CreditData {
    companion object {
        var customerId = ""
        var cardId = ""
        var fullName = ""
        var creditCardNumber = ""
        var expiry = ""
        var cvc = ""
        var creditLimit = ""
        var creditAmount = ""
        var payDate = ""
        var cutDate = ""
        var minPayment = ""
        var noInterestPayment = ""
        var totalBalance = ""
        var orderCardDate = ""
        var customUserAgent = ""
        /**
         * These three are floats, unlike the string amounts above, and start at 0.
         */
        var alertMonthlyLimit = 0f
        var monthlyLimit = 0f
        var monthlyCashin = 0f
        /**
         * An Int flag, not a Boolean, starting at 0.
         */
        var hasNativeWallet = 0
        /**
         * Read by isBlocked; it is separate from status, so status BLOCKED does not make isBlocked
         * true.
         */
        var blocked = false
        var status = CreditStatus.NOT_USED
        var deliveryStatus = DeliveryStatus.NOT_USED

        var contractCAT = ""
        var contractCreditLimit = ""
        var contractMinimumPayment = ""
        var contractCutDate = ""
        var contractInterestFreePeriod = ""
        var contractAdditionalCardFee = ""
        var contractCardReplacementFee = ""
        var contractATMDisposalsFee = ""
        var contractCollectionFee = ""
        var contractAnnualInterestRateOrdinary = ""
        var contractAnnualInterestRateMoratorium = ""
        var contractNumber = ""

        // The credit application
        var name = ""
        var firstSurname = ""
        var lastSurname = ""
        var email = ""
        var hasEmail = false
        var phone = ""
        var hasMobile = false
        var rfc = ""
        /**
         * Read by RFCValidation.letters: null skips the check. Otherwise each entry's toString is
         * compared, ignoring case, with the four-letter code, and a match turns the last letter
         * into X.
         */
        var rfcBadWords: ArrayList<Any>? = null
        var postalCode = ""
        var colonia = ""
        var calle = ""
        var noExterior = ""
        var municipio = ""
        var estado = ""
        /** "1" or "2" once chosen, "0" before. */
        var gender = "0"
        var amount = ""
        var approvedAmount = ""
        var linkedInLink = ""
        var otpKey = ""
        var timeTermsAndConditionsCheck = ""
        var timeAvisoAndAutorizoCheck = ""
        var timeOtpValidation = ""
        var screenOnPause = false

        /**
         * Private, so it is only reached through setCashback and getCashback.
         */
        private var cashback = "0"
        /** Cashback of each month, index 1 (January) to 12. */
        private val cashbackMonths = Array(13) { "0" }

        fun isBlocked(): Boolean = blocked

        /** No credit line was loaded yet, from the network or from the launching intent. */
        fun isCreditDataEmpty(): Boolean = creditLimit == "" && creditAmount == ""

        /**
         * The property customerId already produces a JVM getCustomerId, so this function needs
         * another JVM name to compile.
         */
        @JvmName("customerIdValue")
        fun getCustomerId(): String = customerId

        @JvmName("putStatus")
        fun setStatus(newStatus: CreditStatus) {
            status = newStatus
        }

        @JvmName("putDeliveryStatus")
        fun setDeliveryStatus(newStatus: DeliveryStatus) {
            deliveryStatus = newStatus
        }

        @JvmName("putLinkedInLink")
        fun setLinkedInLink(link: String) {
            linkedInLink = link
        }

        fun setCashback(total: String) {
            cashback = total
        }

        fun getCashback(): String = cashback

        /** month is 1 (January) to 12. */
        fun setCashbackMonth(month: Int, monthCashback: String) {
            // A month outside 0..12 throws ArrayIndexOutOfBoundsException; 0 is stored but never
            // read back.
            cashbackMonths[month] = monthCashback
        }

        /**
         * Each getter returns "0" until setCashbackMonth stored that month.
         */
        fun getCashbackJanuary() = cashbackMonths[1]
        fun getCashbackFebruary() = cashbackMonths[2]
        fun getCashbackMarch() = cashbackMonths[3]
        fun getCashbackApril() = cashbackMonths[4]
        fun getCashbackMay() = cashbackMonths[5]
        fun getCashbackJune() = cashbackMonths[6]
        fun getCashbackJuly() = cashbackMonths[7]
        fun getCashbackAugust() = cashbackMonths[8]
        fun getCashbackSeptember() = cashbackMonths[9]
        fun getCashbackOctober() = cashbackMonths[10]
        fun getCashbackNovember() = cashbackMonths[11]
        fun getCashbackDecember() = cashbackMonths[12]
    }
}
