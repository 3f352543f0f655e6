/*
 * Plain JUnit tests, with no Robolectric, of RFCValidation.validateRFCWithNameAndDate and
 * normalize. The cases check that the RFC's letters match the names, that its date is a real
 * calendar date and that the homoclave is present. When a letter prefix is in
 * CreditData.rfcBadWords, its last letter must be replaced by X.
 */
package www.galnorel.com.mx.helpers.utils

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RFCValidationTest {
    private val rfc = RFCValidation()

    /**
     * rfcBadWords is shared static state, so it is reset after each test.
     */
    @After fun clear() { CreditData.rfcBadWords = null }

    @Test
    fun lettersFromTheNamesDateAndHomoclave() {
        assertTrue(rfc.validateRFCWithNameAndDate("pelj900115ab1", "Juan", "Pérez", "López"))
        // These fail in order for a missing homoclave character, month 13, 29 February 2001 (not a
        // leap year), and A where the first name gives J.
        assertFalse(rfc.validateRFCWithNameAndDate("PELJ900115AB", "Juan", "Pérez", "López"))
        assertFalse(rfc.validateRFCWithNameAndDate("PELJ901315AB1", "Juan", "Pérez", "López"))
        assertFalse(rfc.validateRFCWithNameAndDate("PELJ010229AB1", "Juan", "Pérez", "López"))
        assertFalse(rfc.validateRFCWithNameAndDate("PELA900115AB1", "Juan", "Pérez", "López"))
        // MARIA and JOSE give way to the next name; particles are dropped
        assertTrue(rfc.validateRFCWithNameAndDate("CUGF850704XY2", "María Fernanda", "de la Cruz", "Gómez"))
        // one surname: its first two letters and the name's first two
        assertTrue(rfc.validateRFCWithNameAndDate("PEJU900115AB1", "Juan", "Pérez", ""))
        // a one- or two-letter first surname
        assertTrue(rfc.validateRFCWithNameAndDate("YRAN900115AB1", "Ana", "Ye", "Ruiz"))
        // An empty first name fails even though the other letters match.
        assertFalse(rfc.validateRFCWithNameAndDate("PELJ900115AB1", "", "Pérez", "López"))
    }

    @Test
    fun aBadWordEndsInX() {
        CreditData.rfcBadWords = arrayListOf("BUEI")
        assertTrue(rfc.validateRFCWithNameAndDate("BUEX900115AB1", "Ignacio", "Bustos", "Espinoza"))
        assertFalse(rfc.validateRFCWithNameAndDate("BUEI900115AB1", "Ignacio", "Bustos", "Espinoza"))
        // Accents are dropped and letters uppercased; the trailing space is kept.
        assertEquals("JOSE NUNEZ ", RFCValidation.normalize("José Núñez "))
    }
}
