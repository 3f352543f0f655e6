package www.galnorel.com.mx.helpers.utils

/** The card's delivery address being filled in, sent by orderCard. */
class DeliveryData {
    companion object {
        var firstName = ""
        var lastName = ""
        var street = ""
        var extNum = ""
        var intNum = ""
        var col = ""
        var city = ""
        var state = ""
        var postalCode = ""
        var phone = ""
        var btwnSt1 = ""
        var btwnSt2 = ""
        var refer = ""
        var estimatedDeliveryDate = ""
        var shouldShowModal = false

        /**
         * The fields orderCard needs are filled; the postal code has 5 digits and the phone 10, so
         * phone.toLong() cannot fail.
         */
        fun isValid(): Boolean {
            return listOf(firstName, lastName, street, extNum, col, city, state).all { it.isNotBlank() }
                    && postalCode.length == 5 && postalCode.all { it in '0'..'9' }
                    && phone.length == 10 && phone.all { it in '0'..'9' }
        }
    }
}
