/*
 * Checks the static HTML and URL sanitizers and the path by which log lines are written into a
 * page's udt function through evaluated JavaScript.
 */
package www.galnorel.com.mx

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UDTWebViewUtilsTest {
    @Test
    fun sanitizesTextAndLinksAndSendsLogsToThePage() {
        assertEquals("Hola", UDTWebViewUtils.sanitizeNoHtml("<b>Hola</b><script>alert(1)</script>"))
        val link = "https://app.example/pagar?monto=100&ref=o'brien"
        assertEquals(link, UDTWebViewUtils.sanitizeURL(link))
        // A leading script element is removed, but the & and ' that belong to the URL are kept.
        assertEquals(link, UDTWebViewUtils.sanitizeURL("<script>x()</script>$link"))

        val webView = WebView(RuntimeEnvironment.getApplication())
        UDTWebViewUtils(webView).sendUDTLogs("pago<b>", "fallo 'x'")
        val script = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(script, script.contains("udt('pago','fallo\\u0020\\u0027x\\u0027')"))
    }
}
