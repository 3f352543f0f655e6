/*
 * Tests the default reply handling of GenericApiResponseInterface through Host, a bare activity
 * that implements the interface. Replies reach the callback from getDataCallback in two ways.
 * Either real CardUtils calls hit the local WalletApiServer, or deliver() builds a 200 response
 * and hands it over directly, optionally from another thread. Results are read from the dialog
 * tagged "Generic Modal", from started intents, from the shared TransferClabeData and Card
 * objects, from toasts and from BottomSheetDialogGenericError fragments. The modal helpers use !!,
 * so they must be called only while a modal is showing.
 */
package www.galnorel.com.mx.helpers.utils

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import mx.com.galnorel.galnorel.MainActivity
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import www.galnorel.com.mx.CardsOnBoardingActivity
import www.galnorel.com.mx.DashboardActivity
import www.galnorel.com.mx.R
import www.galnorel.com.mx.helpers.BottomSheetDialogGenericError
import www.galnorel.com.mx.helpers.ModalDialogApiResponse
import www.galnorel.com.mx.standin.WalletApiServer
import www.galnorel.com.mx.waitUntil

@RunWith(RobolectricTestRunner::class)
class GenericApiResponseInterfaceTest {

    /** A screen that takes the default handling, as the app's screens do. */
    class Host : AppCompatActivity(), GenericApiResponseInterface {
        override fun onCreate(savedInstanceState: Bundle?) {
            // The theme is set before super.onCreate so it applies to everything the activity
            // inflates, including the modal dialogs.
            setTheme(R.style.AppTheme)
            super.onCreate(savedInstanceState)
        }
    }

    private val api = WalletApiServer()
    private lateinit var host: Host

    @Before fun start() {
        api.start()
        // setup() drives the activity to resumed, so its fragment manager can show dialogs at
        // once.
        host = Robolectric.buildActivity(Host::class.java).setup().get()
    }

    @After fun stop() { api.shutdown() }


    /**
     * Returns null while no modal is shown, which lets tests poll it with waitUntil.
     */
    private fun modal() = host.supportFragmentManager.findFragmentByTag("Generic Modal") as ModalDialogApiResponse?

    private fun modalText(id: Int) = modal()!!.requireDialog().findViewById<TextView>(id).text.toString()

    /**
     * Matches the button by its exact text among the children of modalButtons; first() throws if
     * no button matches. The looper is then idled so work posted by the click handler runs.
     */
    private fun tap(button: String) {
        val buttons = modal()!!.requireDialog().findViewById<android.view.ViewGroup>(R.id.modalButtons)
        (0 until buttons.childCount).map { buttons.getChildAt(it) as Button }.first { it.text == button }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Hands body to the callback, on OkHttp's own thread when fromNetwork. */
    private fun deliver(body: String, fromNetwork: Boolean = false) {
        // The URL is never contacted. newCall only creates a Call object, which is passed to the
        // callback together with the made-up response.
        val request = Request.Builder().url("https://wallet.example/api/v1/app/x").build()
        val respond = Runnable { host.getDataCallback(host).onResponse(okhttp3.OkHttpClient().newCall(request), Response.Builder()
            .request(request).protocol(Protocol.HTTP_1_1).code(200).message("OK").body(body.toResponseBody()).build()) }
        // join() waits for the thread to finish. The idle that follows then runs whatever that
        // thread posted to the main thread.
        if (fromNetwork) Thread(respond).apply { start(); join() } else respond.run()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * nextStartedActivity removes the intent it returns, so each call reads the next launch in
     * order.
     */
    private fun nextStarted(): Intent = shadowOf(host).nextStartedActivity

    @Test
    fun serverRepliesDriveModalsSavedDataAndActions() {
        // saveData keeps the account id; action 1 asks for the commission, whose modal confirms the transfer
        TransferClabeData.monto = "300"
        TransferClabeData.CLABE = WalletApiServer.withClabeControl("01218000555555555")
        TransferClabeData.beneficiario = "Luis"
        TransferClabeData.banco.id = 40012
        CardUtils(host).saveNewClabe(host.getDataCallback(host, "cashoutCommission"))
        waitUntil { modal() != null }
        // single() also requires that exactly one CLABE was saved. Its server-assigned id must
        // have been copied into cashOutAccountId.
        assertEquals(api.savedClabes.keys.single(), TransferClabeData.cashOutAccountId)
        assertEquals("Confirma tu transferencia", modalText(R.id.modalTitle))
        tap("Transferir")
        waitUntil { modal()?.let { modalText(R.id.modalTitle) == "¡Listo!" } == true }
        // The server's balance is expected to reach 1200 once the transfer has been confirmed.
        assertEquals(1200.0, api.balance, 0.001)

        // success with a new amount adds it to the card's balance, to the cent
        Card.amount = "1234567.89"
        CardUtils(host).agregarSubmit(host.getDataCallback(host, "depositarRequest", null, "100"), "100")
        waitUntil { Card.amount == "1234667.89" }

        // an expired session goes back to MainActivity
        api.sessionExpired = true
        CardUtils(host).getUserWLTurn(host.getDataCallback(host))
        // peekNextStartedActivity does not remove the intent, so nextStarted() can still read it
        // below.
        waitUntil { shadowOf(host).peekNextStartedActivity() != null }
        val expired = nextStarted()
        assertEquals(MainActivity::class.java.name, expired.component!!.className)
        assertEquals("tokenExpired", expired.getStringExtra("purpose"))
    }

    @Test
    fun payloadActionsAndBrokenReplies() {
        deliver("""{"success":true,"showModal":false,"payload":{"action":2,"actionParams":"showWaasRegister"}}""")
        val web = nextStarted()
        assertEquals(MainActivity::class.java.name, web.component!!.className)
        assertEquals("https://app.example/?waas=1&action=7&action_params=dashboard", web.getStringExtra("superAppRedirectURL"))
        assertTrue(MainActivity.IS_NATIVE_REDIRECTION)

        // Action 5 is expected to run even when success is false, opening an ACTION_SENDTO mail
        // intent.
        deliver("""{"success":false,"showModal":false,"payload":{"action":5,"actionParams":"reactivar"}}""")
        val mail = nextStarted()
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertTrue(mail.dataString!!.startsWith("mailto:care@app.example"))

        deliver("""{"success":true,"showModal":false,"payload":{"action":7,"actionParams":"dashboard"}}""")
        assertEquals(DashboardActivity::class.java.name, nextStarted().component!!.className)
        deliver("""{"success":true,"showModal":false,"payload":{"action":7,"actionParams":"onboarding"}}""")
        val onboarding = nextStarted()
        assertEquals(CardsOnBoardingActivity::class.java.name, onboarding.component!!.className)
        assertEquals("onboarding", onboarding.getStringExtra("accion"))

        // wallet checks of a cancelled wallet: compound status 1 only informs, others offer to withdraw
        Card.wstat = "7"; Card.waasStatus = "12"; Card.compoundStatus = "1"
        deliver("""{"success":true,"showModal":false,"payload":{"action":4}}""")
        assertEquals(listOf("Entendido"), buttonTitles())
        // dismissNow removes the modal at once, so the next deliver's modal is the one found by
        // the tag.
        modal()!!.dismissNow()
        Card.compoundStatus = "3"
        deliver("""{"success":true,"showModal":false,"payload":{"action":4}}""")
        assertEquals(listOf("Retirar dinero", "Ahora no"), buttonTitles())
        modal()!!.dismissNow()

        // One reply is JSON without success and the other is not JSON at all. Each is expected to
        // add exactly one generic error sheet, and singleOrNull checks that count.
        for (broken in listOf("""{"message":"sin success"}""", "<html>error</html>")) {
            deliver(broken)
            val sheet = host.supportFragmentManager.fragments.filterIsInstance<BottomSheetDialogGenericError>()
            assertNotNull(sheet.singleOrNull())
            (sheet.single() as DialogFragment).dismissNow()
        }
    }

    @Test
    fun repliesFromTheNetworkThreadActOnTheMainThread() {
        // Offline, action 1 is expected to show the connection toast instead of making the call.
        // The reply arrives on a background thread, so the toast only appears once the handling
        // has moved to the main thread.
        shadowOf(host.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        deliver("""{"success":true,"showModal":false,"payload":{"action":1,"actionParams":"api/v1/app/p2pTransfer"}}""", fromNetwork = true)
        assertEquals("Verifica tu conexión e intenta de nuevo.", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Titles are listed in the order the buttons appear under modalButtons.
     */
    private fun buttonTitles(): List<String> {
        val buttons = modal()!!.requireDialog().findViewById<android.view.ViewGroup>(R.id.modalButtons)
        return (0 until buttons.childCount).map { (buttons.getChildAt(it) as Button).text.toString() }
    }
}
