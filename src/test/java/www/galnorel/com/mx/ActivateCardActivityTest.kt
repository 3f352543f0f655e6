package www.galnorel.com.mx

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import mx.com.galnorel.galnorel.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import www.galnorel.com.mx.helpers.BottomSheetDialogGenericError
import www.galnorel.com.mx.helpers.utils.Card
import www.galnorel.com.mx.helpers.utils.CardStatus
import www.galnorel.com.mx.standin.WalletApiServer

@RunWith(RobolectricTestRunner::class)
class ActivateCardActivityTest {
    private val api = WalletApiServer()

    @Before fun start() { api.start(); MainActivity.typeOfCard = "Debit"; Card.status = CardStatus.INACTIVE }
    @After fun stop() { api.shutdown() }


    /** Types the digits one box at a time, as the boxes enable each other. */
    private fun enter(digits: String): ActivateCardActivity {
        val activity = Robolectric.buildActivity(ActivateCardActivity::class.java).setup().get()
        // The boxes are listed in screen order, so the i-th typed digit goes to the i-th box.
        val boxes = listOf(R.id.cardNum1, R.id.cardNum2, R.id.cardNum3, R.id.cardNum4).map { activity.findViewById<EditText>(it) }
        digits.forEachIndexed { i, d ->
            assertTrue(boxes[i].isEnabled)
            boxes[i].setText(d.toString())
        }
        // Only a complete four-digit entry is expected in Card.last4Digits. A partial entry, as in
        // the paste test, skips this check.
        if (digits.length == 4) assertEquals(digits, Card.last4Digits)
        return activity
    }

    @Test
    fun fourDigitsActivateTheCardAndOpenTheDashboard() {
        api.cardStatus = "0"
        val activity = enter(api.cardNumber.takeLast(4))
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(DashboardActivity::class.java.name, started.component!!.className)
        assertEquals("card_activated", started.getStringExtra("purpose"))
        assertEquals(CardStatus.ACTIVE, Card.status)
        assertEquals("1", api.cardStatus)
    }

    @Test
    fun pastingTheLastTwoDigitsSendsOneActivation() {
        api.cardStatus = "0"
        val digits = api.cardNumber.takeLast(4)
        // Only the first two boxes are typed. Then two characters go into the third box at once,
        // as a paste would.
        val activity = enter(digits.take(2))
        activity.findViewById<EditText>(R.id.cardNum3).setText(digits.drop(2))
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val bodies = generateSequence { api.server.takeRequest(300, TimeUnit.MILLISECONDS) }.map { it.body.readUtf8() }
        assertEquals(1, bodies.count { "activateCard" in it })
    }

    @Test
    fun errorsAndOfflineAreToldApart() {
        api.cardStatus = "0"
        // With status "0", the digits 0000 do not match the card's last four, so the
        // incorrect-digit message is expected.
        val wrong = enter("0000")
        waitUntil { wrong.findViewById<View>(R.id.message_incorrect_digit).visibility == View.VISIBLE }

        // Status "1" means the card is already active, and the screen answers with a toast instead
        // of the dashboard.
        api.cardStatus = "1"
        enter(api.cardNumber.takeLast(4))
        waitUntil { ShadowToast.getTextOfLatestToast() == "La tarjeta ya habia sido activada previamente." }

        // A status outside "0" and "1" ends in the generic error bottom sheet.
        api.cardStatus = "notUsed"
        val other = enter("1234")
        waitUntil { other.supportFragmentManager.fragments.any { it is BottomSheetDialogGenericError } }

        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the screen answers at once, with a toast and a return to
        // MainActivity, so no polling is needed.
        shadowOf(manager).setActiveNetworkInfo(null)
        val offline = enter("1234")
        assertEquals("Verifica tu conexión e intenta de nuevo.", ShadowToast.getTextOfLatestToast())
        val main = shadowOf(offline).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals("dashboardAction", main.getStringExtra("purpose"))
    }
}
