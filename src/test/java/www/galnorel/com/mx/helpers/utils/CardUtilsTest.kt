/*
 * Checks that CardUtils calls go to the server's proxy endpoints and that the server's replies
 * come back through the OkHttp callback. reply() turns a callback into a CompletableFuture:
 * onResponse completes it with the parsed body, onFailure completes it with the IOException, and
 * the caller blocks for at most 10 seconds. Each test then takes the recorded request from
 * api.server and checks its path and the method and url inside its JSON body.
 */
package www.galnorel.com.mx.helpers.utils

import org.robolectric.RuntimeEnvironment
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import www.galnorel.com.mx.standin.WalletApiServer

@RunWith(RobolectricTestRunner::class)
class CardUtilsTest {
    private val api = WalletApiServer()

    @Before fun start() { api.start() }
    @After fun stop() { api.shutdown() }

    /**
     * If onResponse throws (a null body or non-JSON text), the future is never completed and get
     * fails with a TimeoutException after 10 seconds.
     */
    private fun reply(call: (Callback) -> Unit): JSONObject {
        val result = CompletableFuture<JSONObject>()
        call(object : Callback {
            override fun onFailure(call: Call, e: IOException) { result.completeExceptionally(e) }
            override fun onResponse(call: Call, response: Response) {
                // use closes the response after its body has been read.
                response.use { result.complete(JSONObject(it.body!!.string())) }
            }
        })
        return result.get(10, TimeUnit.SECONDS)
    }

    @Test
    fun proxyCallReachesTheStandInAndItsReplyTheCallback() {
        val utils = CardUtils(RuntimeEnvironment.getApplication())
        val info = reply { utils.getCardData(it) }
        assertEquals("Success", info.getString("text"))
        assertEquals(api.cardNumber, info.getJSONObject("data").getString("card_number"))

        val sent = api.server.takeRequest()
        assertEquals("/api/v1/tutuka/makeCallWaasAPI", sent.path)
        val body = JSONObject(sent.body.readUtf8())
        assertEquals("GET", body.getString("method"))
        assertEquals("/debit/v1/info", body.getString("url"))
    }

    @Test
    fun creditCardBlockAndUnblockGoThroughTheCreditProxy() {
        // Copies the server's customer and card ids into the shared CreditData, so the credit
        // calls carry ids the server holds.
        CreditData.customerId = api.customerId
        CreditData.cardId = api.creditCardId
        val utils = CardUtils(RuntimeEnvironment.getApplication())
        // Each method reference is paired with the inner url expected for it. Both go through
        // makeCallCaasAPI, while getCardData above uses makeCallWaasAPI.
        for ((call, url) in listOf<Pair<(Callback) -> Unit, String>>(utils::blockCreditCard to "/debit/v1/stop", utils::unblockCreditCard to "/debit/v1/unstop")) {
            assertEquals("Success", reply(call).getString("text"))
            val sent = api.server.takeRequest()
            assertEquals("/api/v1/tutuka/makeCallCaasAPI", sent.path)
            assertEquals(url, JSONObject(sent.body.readUtf8()).getString("url"))
        }
    }
}
