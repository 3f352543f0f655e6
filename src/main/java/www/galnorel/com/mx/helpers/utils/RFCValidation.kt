package www.galnorel.com.mx.helpers.utils

import java.text.Normalizer
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Checks a person's RFC: four letters taken from the surnames and name, the birth date as YYMMDD
 * and a three-character homoclave.
 */
class RFCValidation {

    companion object {
        private val particles = setOf("DA", "DAS", "DE", "DEL", "DER", "DI", "DIE", "DD", "EL", "LA", "LAS", "LE",
            "LES", "LOS", "MAC", "MC", "VAN", "VON", "Y")
        private val commonFirstNames = setOf("JOSE", "J", "MARIA", "MA", "M")

        /** Drops accents and diaeresis, e.g. "José Müller" becomes "Jose Muller". */
        fun normalize(text: String): String =
            Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "")
    }

    /**
     * True when rfc has the RFC's shape, a real date, and its four letters are the ones the names
     * give (a word of CreditData.rfcBadWords has its last letter replaced by X).
     */
    fun validateRFCWithNameAndDate(rfc: String, name: String, firstSurname: String, secondSurname: String): Boolean {
        val parts = Regex("([A-Z&]{4})(\\d{6})([A-Z\\d]{2}[A\\d])").matchEntire(rfc.uppercase(Locale.ROOT)) ?: return false
        val format = SimpleDateFormat("yyMMdd", Locale.ROOT)
        format.isLenient = false
        try {
            format.parse(parts.groupValues[2])
        } catch (e: ParseException) {
            return false
        }
        return parts.groupValues[1] == letters(name, firstSurname, secondSurname)
    }

    private fun words(text: String): List<String> =
        normalize(text.replace('ñ', 'x').replace('Ñ', 'X')).uppercase(Locale.ROOT)
            .replace(Regex("[^A-Z ]"), "").split(" ").filter { it.isNotEmpty() && it !in particles }

    private fun letters(name: String, firstSurname: String, secondSurname: String): String {
        val first = words(firstSurname).joinToString("")
        val second = words(secondSurname).joinToString("")
        val names = words(name)
        val given = if (names.size > 1 && names[0] in commonFirstNames) names[1] else names.firstOrNull() ?: ""
        if (first.isEmpty() || given.isEmpty()) return ""
        val code = when {
            second.isEmpty() -> first.take(1) + (first.drop(1).firstOrNull { it in "AEIOU" } ?: 'X') + given.take(2)
            first.length <= 2 -> first.take(1) + second.take(1) + given.take(2)
            else -> first.take(1) + (first.drop(1).firstOrNull { it in "AEIOU" } ?: 'X') + second.take(1) + given.take(1)
        }
        val badWords = CreditData.rfcBadWords?.map { it.toString().uppercase(Locale.ROOT) } ?: emptyList()
        return if (code in badWords) code.dropLast(1) + "X" else code
    }
}
