/*
 * Drives the legal section under Robolectric by clicking each of its three links, taking the
 * intent it started from the shadow activity, and building the target screen from that intent. The
 * two document links must open the web view activity, whose WebView last loaded the matching PDF
 * name. The contract link must open the contract screen, which reads the contract number and CAT
 * from the shared CreditData object.
 */
package www.galnorel.com.mx.creditdashboard

import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import www.galnorel.com.mx.R
import www.galnorel.com.mx.creditdashboard.activity.LegalSection
import www.galnorel.com.mx.creditdashboard.activity.LegalSectionContract
import www.galnorel.com.mx.creditdashboard.activity.LegalSectionWebView
import www.galnorel.com.mx.helpers.utils.CreditData

@RunWith(RobolectricTestRunner::class)
class LegalSectionTest {
    @Test
    fun termsPrivacyAndContractOpenTheirScreens() {
        val legal = Robolectric.buildActivity(LegalSection::class.java).setup().get()
        // The shadow queues started intents and each nextStartedActivity call removes one, so
        // every read must directly follow its click.
        val app = shadowOf(legal)

        // Terms, then privacy: each web view shows the document its own link asked for
        for ((link, url) in listOf(R.id.terms_clickable to "terminos_y_condiciones.pdf",
                R.id.privacy_clickable to "aviso_de_privacidad.pdf")) {
            legal.findViewById<LinearLayout>(link).performClick()
            val opened = app.nextStartedActivity
            assertEquals(LegalSectionWebView::class.java.name, opened.component!!.className)
            val web = Robolectric.buildActivity(LegalSectionWebView::class.java, opened).setup().get()
            assertTrue(shadowOf(web.findViewById<android.webkit.WebView>(R.id.legalWebView)).lastLoadedUrl.endsWith(url))
        }

        // Set before the contract screen is built, because its rows come from CreditData.
        CreditData.contractNumber = "CT-5501"
        CreditData.contractCAT = "45.5"
        legal.findViewById<LinearLayout>(R.id.contract_clickable).performClick()
        val opened = app.nextStartedActivity
        assertEquals(LegalSectionContract::class.java.name, opened.component!!.className)
        val contract = Robolectric.buildActivity(LegalSectionContract::class.java, opened).setup().get()
        val rows = contract.findViewById<LinearLayout>(R.id.contractContainer)
        // There are twelve rows in all, but only the first two, the number and the CAT, are
        // checked against the values set above.
        assertEquals(12, rows.childCount)
        assertEquals("Número de contrato: CT-5501", (rows.getChildAt(0) as TextView).text.toString())
        assertEquals("CAT: 45.5", (rows.getChildAt(1) as TextView).text.toString())
    }
}
