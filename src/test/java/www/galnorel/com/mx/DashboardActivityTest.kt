package www.galnorel.com.mx

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import mx.com.galnorel.galnorel.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import www.galnorel.com.mx.dashboard.fragment.DashboardBackCardFragment
import www.galnorel.com.mx.dashboard.modals.ActivateCardModal
import www.galnorel.com.mx.dashboard.modals.ConfirmBlockModal
import www.galnorel.com.mx.helpers.utils.Card
import www.galnorel.com.mx.helpers.utils.CardStatus
import www.galnorel.com.mx.standin.WalletApiServer

@RunWith(RobolectricTestRunner::class)
class DashboardActivityTest {
    private val api = WalletApiServer()

    @Before fun start() { api.start() }
    @After fun stop() { api.shutdown() }


    /** Started as CreditDashboard's wallet tab starts it, with the wallet's extras. */
    private fun dashboard(cardStatus: String, purpose: String? = null): DashboardActivity {
        val intent = Intent(Intent.ACTION_MAIN).setClassName("mx.com.galnorel.galnorel", DashboardActivity::class.java.name)
            .putExtra("cardStatus", cardStatus).putExtra("amount", "100").putExtra("cashback", "5.5")
            .putExtra("card_id", api.cardId).putExtra("clabe", api.clabe).putExtra("deliveryStatus", "8")
        if (purpose != null) intent.putExtra("purpose", purpose)
        return Robolectric.buildActivity(DashboardActivity::class.java, intent).setup().get()
    }

    @Test
    fun withoutCardAsksForOneAndWithCardShowsItsBack() {
        // typeOfCard is cleared first, so the next assertion shows the dashboard itself sets it to
        // Debit.
        MainActivity.typeOfCard = ""
        val ask = dashboard("notUsed")
        assertEquals("Debit", MainActivity.typeOfCard)
        // The total is the amount plus the cashback: 100 + 5.5 gives $105.5.
        assertEquals("$105.5", ask.findViewById<TextView>(R.id.saldoTotalText).text.toString())
        assertEquals("$5.5", ask.findViewById<TextView>(R.id.cashbackTotal).text.toString())
        ask.findViewById<View>(R.id.getCard).performClick()
        val started = shadowOf(ask).nextStartedActivity
        assertEquals(CardsOnBoardingActivity::class.java.name, started.component!!.className)
        assertEquals("onboarding", started.getStringExtra("accion"))

        api.cardStatus = "1"
        val back = dashboard("1")
        waitUntil { back.supportFragmentManager.findFragmentById(R.id.cardContainer) is DashboardBackCardFragment }
        val card = back.findViewById<TextView>(R.id.cardContent)
        assertEquals(api.clabe, back.findViewById<TextView>(R.id.clabeContent).text.toString())
        assertEquals("**** **** **** " + api.cardNumber.takeLast(4), card.text.toString())
        // hideData toggles. The first click shows the full number, expiry and CVV. The second
        // click masks the number back to its last four digits and the CVV to "- - -".
        back.findViewById<View>(R.id.hideData).performClick()
        assertEquals(api.cardNumber, card.text.toString())
        assertEquals("12/29", back.findViewById<TextView>(R.id.vigenciaContent).text.toString())
        assertEquals("123", back.findViewById<TextView>(R.id.cvvContent).text.toString())
        back.findViewById<View>(R.id.hideData).performClick()
        assertEquals("**** **** **** " + api.cardNumber.takeLast(4), card.text.toString())
        assertEquals("- - -", back.findViewById<TextView>(R.id.cvvContent).text.toString())
        // copyData puts the CLABE, not the card number, on the clipboard.
        back.findViewById<View>(R.id.copyData).performClick()
        val clipboard = back.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(api.clabe, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun confirmBlockModalBlocksTheCardOnlyOnYes() {
        api.cardStatus = "1"
        // The card_activated purpose makes the dashboard show ActivateCardModal. The test waits
        // until that modal is present before showing the block modal.
        val activity = dashboard("1", purpose = "card_activated")
        waitUntil { activity.supportFragmentManager.fragments.any { it is ActivateCardModal } }

        ConfirmBlockModal.newInstance().show(activity.supportFragmentManager, "block")
        // Idling the main looper runs the pending fragment transaction, so findFragmentByTag finds
        // the modal and requireView has a view.
        shadowOf(Looper.getMainLooper()).idle()
        var modal = activity.supportFragmentManager.findFragmentByTag("block") as ConfirmBlockModal
        modal.requireView().findViewById<View>(R.id.cancelBlock).performClick()
        waitUntil { api.logs.any { it.optString("action") == "no-button" } }
        assertEquals("1", api.cardStatus)

        // A fresh modal is shown under the same tag to try the yes path.
        ConfirmBlockModal.newInstance().show(activity.supportFragmentManager, "block")
        shadowOf(Looper.getMainLooper()).idle()
        modal = activity.supportFragmentManager.findFragmentByTag("block") as ConfirmBlockModal
        modal.requireView().findViewById<View>(R.id.blockCard).performClick()
        waitUntil { Card.status == CardStatus.BLOCKED }
        assertEquals("3", api.cardStatus)
    }
}
