package www.galnorel.com.mx.helpers

/**
 * A saved transfer recipient: a CLABE account (18-digit number) or a mobile contact (10 digits).
 */
data class Guardado(
    var id: String = "",
    var name: String = "",
    var number: String = "",
    var bank_name: String = "",
    var beneficiary: String = ""
)
