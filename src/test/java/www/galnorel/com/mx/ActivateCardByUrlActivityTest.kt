package www.galnorel.com.mx

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import mx.com.galnorel.galnorel.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import www.galnorel.com.mx.creditonboarding.waitFor
import www.galnorel.com.mx.helpers.utils.Card
import www.galnorel.com.mx.helpers.utils.CardStatus
import www.galnorel.com.mx.standin.WalletApiServer

@RunWith(RobolectricTestRunner::class)
class ActivateCardByUrlActivityTest {
    private val api = WalletApiServer()

    @Before fun start() { api.start(); api.cardStatus = "0" }
    @After fun stop() { api.shutdown() }

    private fun activate(code: String): ActivateCardByUrlActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ActivateCardByUrlActivity::class.java)
            .putExtra("activationCode", code)
        val activity = Robolectric.buildActivity(ActivateCardByUrlActivity::class.java, intent).setup().get()
        val message = activity.findViewById<TextView>(R.id.activationMessage)
        // Polling here makes the assertions read the server's answer, not the placeholder shown
        // while the request is running.
        waitFor { message.text != activity.getString(R.string.activation_in_progress) }
        return activity
    }

    private fun message(activity: ActivateCardByUrlActivity) =
        activity.findViewById<TextView>(R.id.activationMessage).text.toString()

    @Test
    fun activatesTheCardFromTheLinksCode() {
        val wrong = activate("ACT0000")
        assertEquals(wrong.getString(R.string.activation_invalid), message(wrong))
        assertEquals("0", api.cardStatus)

        val done = activate(api.activationCode)
        assertEquals(done.getString(R.string.activation_done), message(done))
        assertEquals("1", api.cardStatus)
        assertEquals(CardStatus.ACTIVE, Card.status)

        // Sending the same code again after a success gets the already-done message.
        val again = activate(api.activationCode)
        assertEquals(again.getString(R.string.activation_already_done), message(again))

        // Continue leads back to MainActivity with the dashboardAction purpose, as the offline
        // case of the activation screen does.
        again.findViewById<Button>(R.id.activationContinue).performClick()
        val main = shadowOf(again).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals("dashboardAction", main.getStringExtra("purpose"))
    }
}
