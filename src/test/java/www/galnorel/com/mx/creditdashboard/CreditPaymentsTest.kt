/*
 * Runs the credit card top-up screen and the cashback screen against a local WalletApiServer. The
 * top-up test sets the CreditData statics before launch, picks each payment option, and reads the
 * amount the server received. It then opens each info modal by its tag. The cashback test checks
 * the server's totals, then shuts the server down to get the error sheet.
 */
package www.galnorel.com.mx.creditdashboard

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import www.galnorel.com.mx.R
import www.galnorel.com.mx.creditdashboard.activity.Cashback
import www.galnorel.com.mx.creditdashboard.activity.CreditTopUp
import www.galnorel.com.mx.creditonboarding.modal.PaymentModal
import www.galnorel.com.mx.helpers.BottomSheetDialogGenericError
import www.galnorel.com.mx.helpers.utils.CreditData
import www.galnorel.com.mx.standin.WalletApiServer
import www.galnorel.com.mx.waitUntil

@RunWith(RobolectricTestRunner::class)
class CreditPaymentsTest {
    private val api = WalletApiServer()

    @Before fun start() { api.start() }
    @After fun stop() { api.shutdown() }

    private fun AppCompatActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Polls the server's request queue with a 10 ms timeout from inside waitUntil, so the main
     * looper keeps running while it waits. Requests to other paths are taken off the queue and
     * thrown away. It returns the amount field of the first top-up request.
     */
    private fun paid(): String {
        var body: JSONObject? = null
        waitUntil {
            val sent = api.server.takeRequest(10, TimeUnit.MILLISECONDS)
            if (sent?.path == "/api/v1/app/creditTopUp") body = JSONObject(sent.body.clone().readUtf8())
            body != null
        }
        return body!!.getString("amount")
    }

    @Test
    fun payTheCardWithAPresetOrACustomAmount() {
        CreditData.minPayment = "125.00"
        CreditData.noInterestPayment = "2500.00"
        CreditData.totalBalance = "0.00"
        // The values are read when the screen starts: total balance 0.00 disables that option, and
        // blocked shows the blocked-payment notice.
        CreditData.blocked = true
        val controller = Robolectric.buildActivity(CreditTopUp::class.java).setup()
        val topUp = controller.get()
        assertEquals("$125.00", topUp.text(R.id.pagoMinimoAmount))
        assertEquals("$2,500.00", topUp.text(R.id.pagoSinGenerarInteresesAmount))
        assertEquals("$0.00", topUp.text(R.id.saldoTotalAmount))
        assertFalse(topUp.findViewById<RadioButton>(R.id.saldoTotalButton).isEnabled)
        assertTrue(topUp.findViewById<RadioButton>(R.id.pagoMinimoButton).isChecked)
        assertEquals(View.VISIBLE, topUp.findViewById<View>(R.id.blockedPaymentContainer).visibility)
        val pay = topUp.findViewById<Button>(R.id.pagarButton)

        topUp.findViewById<RadioButton>(R.id.pagoSinGenerarInteresesButton).performClick()
        pay.performClick()
        // The preset amount is sent as its plain numeric string, with no $ sign and no comma.
        assertEquals("2500.00", paid())

        // The custom amount gets its "$" and is sent without it
        topUp.findViewById<RadioButton>(R.id.otraCantidadButton).performClick()
        // Choosing a custom amount disables the pay button until something is typed.
        assertFalse(pay.isEnabled)
        val custom = topUp.findViewById<EditText>(R.id.otraCantidadAmount)
        custom.setText("3")
        // The $ is put in front of the first character typed, and later characters append after
        // it, which gives $350. The request carries only 350.
        custom.append("50")
        assertEquals("$350", custom.text.toString())
        assertTrue(pay.isEnabled)
        pay.performClick()
        assertEquals("350", paid())
        // The reply is handled: the loader goes and the stand-in took the payments
        waitUntil { topUp.findViewById<View>(R.id.loaderTopUp).visibility == View.GONE }
        // The server counts the payments it received, so credit used drops to 0 once the reply has
        // been handled.
        assertEquals(0.0, api.creditUsed, 0.0)

        for ((info, tag, title) in listOf(Triple(R.id.infoModal1, "modal_pago_minimo", R.string.minimum_payment),
                Triple(R.id.infoModal2, "modal_pago_sin_intereses", R.string.payment_without_interest),
                Triple(R.id.infoModal3, "modal_saldo", R.string.total_balance),
                Triple(R.id.infoModal4, "modal_otra_cantidad", R.string.another_amount))) {
            topUp.findViewById<View>(info).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // Each info button opens a PaymentModal under its own tag. The modal is dismissed
            // before the next button is clicked.
            val modal = topUp.supportFragmentManager.findFragmentByTag(tag) as PaymentModal
            assertEquals(topUp.getString(title), modal.requireView().findViewById<TextView>(R.id.infoModalTitle).text.toString())
            modal.dismiss()
        }
        // Runs the rest of the lifecycle so the screen is torn down after the last request.
        controller.pause().stop().destroy()
    }

    @Test
    fun cashbackShowsTheTotalAndTheMonth() {
        CreditData.customerId = api.customerId
        val cashback = Robolectric.buildActivity(Cashback::class.java).setup().get()
        waitUntil { cashback.text(R.id.totalCashback).isNotEmpty() }
        // Both amounts from the server are shown with a $ sign and two decimals.
        assertEquals("$42.50", cashback.text(R.id.totalCashback))
        assertEquals("$12.50", cashback.text(R.id.monthlyCashback))

        // Without the server the error sheet says so
        api.server.shutdown()
        val offline = Robolectric.buildActivity(Cashback::class.java).setup().get()
        waitUntil { offline.supportFragmentManager.fragments.any { it is BottomSheetDialogGenericError } }
    }
}
