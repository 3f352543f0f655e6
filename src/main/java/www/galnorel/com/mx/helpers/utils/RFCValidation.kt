package www.galnorel.com.mx.helpers.utils

import java.text.Normalizer
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Checks a person's RFC: four letters taken from the surnames and the name, the birth date as
 * YYMMDD and a three-character homoclave, e.g. "PELJ900115AB1" for Juan Pérez López.
 */
class RFCValidation {

    fun validateRFCWithNameAndDate(rfc: String, name: String, firstSurname: String, secondSurname: String): Boolean {
        val match = RFC_SHAPE.matchEntire(normalize(rfc).trim()) ?: return false
        val date = SimpleDateFormat("yyMMdd", Locale.ROOT)
        date.isLenient = false
        val position = ParsePosition(0)
        if (date.parse(match.groupValues[2], position) == null || position.index != 6) return false
        val letters = letters(name, firstSurname, secondSurname)
        return letters.length == 4 && match.groupValues[1] == letters
    }

    /**
     * The four letters the rule gives: the first surname's initial and first inner vowel, the
     * second surname's initial and the name's initial. With a one- or two-letter first surname, its
     * initial, the second surname's initial and the name's first two letters; with one surname, its
     * first two letters and the name's first two. A word from CreditData.rfcBadWords gets an X as
     * its last letter.
     */
    private fun letters(name: String, firstSurname: String, secondSurname: String): String {
        var surname1 = words(firstSurname).joinToString("")
        var surname2 = words(secondSurname).joinToString("")
        val names = words(name)
        // Of a compound name, MARIA and JOSE give way to the next name
        val given = (if (names.size > 1 && names[0] in COMMON_NAMES) names[1] else names.firstOrNull() ?: "")
        if (surname1.isEmpty()) {
            surname1 = surname2
            surname2 = ""
        }
        if (surname1.isEmpty() || given.isEmpty()) return ""
        val code = when {
            surname2.isEmpty() -> surname1.take(2) + given.take(2)
            surname1.length <= 2 -> surname1.take(1) + surname2.take(1) + given.take(2)
            else -> surname1.take(1) + (surname1.drop(1).firstOrNull { it in VOWELS } ?: 'X') +
                surname2.take(1) + given.take(1)
        }
        val badWords = CreditData.rfcBadWords ?: return code
        return if (badWords.any { it.toString().equals(code, ignoreCase = true) }) code.dropLast(1) + "X" else code
    }

    private fun words(text: String): List<String> =
        normalize(text).split(" ").map { it.filter { c -> c in 'A'..'Z' } }
            .filter { it.isNotEmpty() && it !in PARTICLES }

    companion object {
        private val RFC_SHAPE = Regex("([A-Z&]{4})(\\d{6})([A-Z0-9]{3})")
        private const val VOWELS = "AEIOU"
        private val COMMON_NAMES = setOf("MARIA", "MA", "JOSE", "J")
        private val PARTICLES = setOf("DA", "DAS", "DE", "DEL", "DER", "DI", "DIE", "DD", "EL", "LA", "LAS", "LE",
            "LES", "LOS", "MAC", "MC", "VAN", "VON", "Y")

        /** Upper case without accents, e.g. "José Núñez" gives "JOSE NUNEZ"; spaces are kept. */
        fun normalize(text: String): String =
            Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "").uppercase(Locale.ROOT)
    }
}
