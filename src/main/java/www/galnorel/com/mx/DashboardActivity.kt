/*
 * Builds the debit dashboard from the global Card state. onCreate first marks the session as debit
 * in the shared MainActivity and CardUtils fields and copies any extras into Card. showCard then
 * picks a fragment, fetching the card details first when a card exists. Network replies go through
 * proxyCallback, which parses them inside the OkHttp callback and switches to the UI thread before
 * touching Card or fragments. show and showError do nothing once the activity is finishing or its
 * state is saved.
 */
package www.galnorel.com.mx

import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

import mx.com.galnorel.galnorel.MainActivity
import www.galnorel.com.mx.dashboard.fragment.DashboardAskCardFragment
import www.galnorel.com.mx.dashboard.fragment.DashboardBackCardFragment
import www.galnorel.com.mx.dashboard.modals.ActivateCardModal
import www.galnorel.com.mx.helpers.BottomSheetDialogGenericError
import www.galnorel.com.mx.helpers.utils.Card
import www.galnorel.com.mx.helpers.utils.CardStatus
import www.galnorel.com.mx.helpers.utils.CardUtils
import www.galnorel.com.mx.helpers.utils.DeliveryStatus
import www.galnorel.com.mx.helpers.utils.NetworkUtils

/**
 * The debit wallet's home. It takes the wallet data from its extras (CreditDashboard passes them
 * all as strings; a missing extra leaves Card as it was), shows the card back when the user has a
 * card and the ask-card promo when not, and blocks the card when ConfirmBlockModal is accepted.
 */
class DashboardActivity : AppCompatActivity(), StopCard {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)
        // Other screens read these globals. With requestTo at requestWaas,
        // ActivateCardByUrlActivity records a successful activation in Card rather than
        // CreditData.
        MainActivity.typeOfCard = "Debit"
        CardUtils.requestTo = CardUtils.requestWaas

        // Extras are read before showCard because the card status they set decides which fragment
        // appears.
        readExtras()
        showCard()

        // The activation modal opens on top of whatever showCard places.
        if (intent.getStringExtra("purpose") == "card_activated") {
            ActivateCardModal.newInstance().show(supportFragmentManager, "ActivateCard")
        }
    }

    private fun readExtras() {
        intent.getStringExtra("name")?.let { Card.name = it }
        intent.getStringExtra("card_id")?.let { Card.card_id = it }
        intent.getStringExtra("amount")?.let { Card.amount = it }
        intent.getStringExtra("cashback")?.let { Card.cashback = it }
        intent.getStringExtra("clabe")?.let { Card.clabe = it }
        intent.getStringExtra("orderCardDate")?.let { Card.orderCardDate = it }
        intent.getStringExtra("wstat")?.let { Card.wstat = it }
        intent.getStringExtra("waasStatus")?.let { Card.waasStatus = it }
        intent.getStringExtra("compoundStatus")?.let { Card.compoundStatus = it }
        intent.getStringExtra("min_balance_to_cashout")?.let { Card.min_balance_to_cashout = it }
        intent.getStringExtra("max_cashout_amount")?.let { Card.maxCashoutAmount = it }
        // Any value other than "1", "0" or "notUsed" maps to BLOCKED; for example, "2" does.
        intent.getStringExtra("cardStatus")?.let {
            Card.status = when (it) {
                "1" -> CardStatus.ACTIVE
                "0" -> CardStatus.INACTIVE
                "notUsed" -> CardStatus.NOT_USED
                else -> CardStatus.BLOCKED
            }
        }
        // Codes not listed leave the delivery status as it was.
        when (intent.getStringExtra("deliveryStatus")) {
            "0", "1" -> Card.deliveryStatus = DeliveryStatus.NOT_USED
            "2", "3", "4", "5", "6" -> Card.deliveryStatus = DeliveryStatus.IN_PROGRESS
            "8", "12", "13" -> Card.deliveryStatus = DeliveryStatus.DELIVERY_SUCCESS
            "9", "10", "11" -> Card.deliveryStatus = DeliveryStatus.ALL_ATEMPTS_FAILED
        }
    }

    /**
     * Without a card the promo shows at once; with one, the card's details are fetched first so the
     * back of the card can show them.
     */
    private fun showCard() {
        if (Card.status == CardStatus.NOT_USED) {
            show(DashboardAskCardFragment())
            return
        }
        // When offline, only a toast appears and the card container is left as it was. Nothing
        // retries.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, "Verifica tu conexión e intenta de nuevo.", Toast.LENGTH_LONG).show()
            return
        }
        // Each field keeps its current Card value when the reply's data lacks that key, because
        // the old value is passed as the fallback. The back fragment appears only after all of
        // them are set.
        CardUtils(this).getCardData(proxyCallback { data ->
            Card.cardNumber = data.optString("card_number", Card.cardNumber)
            Card.last10Digits = data.optString("last_digits", Card.last10Digits)
            Card.vigencia = data.optString("expiry", Card.vigencia)
            Card.cvv = data.optString("cvv", Card.cvv)
            Card.clabe = data.optString("clabe", Card.clabe)
            show(DashboardBackCardFragment())
        })
    }

    private fun show(fragment: Fragment) {
        // Replies can arrive after the activity is closed or stopped. Committing a transaction
        // after the state is saved throws IllegalStateException, so in that case the fragment is
        // not shown.
        if (isFinishing || supportFragmentManager.isStateSaved) return
        supportFragmentManager.beginTransaction().replace(R.id.cardContainer, fragment).commit()
    }

    /**
     * Card.status becomes BLOCKED only after a Success reply. A failed or 401 reply leaves it
     * untouched.
     */
    override fun acceptBlock() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, "Verifica tu conexión e intenta de nuevo.", Toast.LENGTH_LONG).show()
            return
        }
        CardUtils(this).blockCard(proxyCallback {
            Card.status = CardStatus.BLOCKED
            Toast.makeText(this, getString(R.string.card_blocked), Toast.LENGTH_LONG).show()
        })
    }

    /**
     * Reads a tutuka proxy reply: "Success" hands its data to onSuccess on the UI thread, code 401
     * sends the user to sign in again, anything else shows the generic error sheet.
     */
    private fun proxyCallback(onSuccess: (JSONObject) -> Unit) = object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            runOnUiThread { showError() }
        }

        override fun onResponse(call: Call, response: Response) {
            response.use {
                try {
                    // A missing body becomes an empty string, which JSONObject rejects, so it ends
                    // in the JSONException branch and shows the error sheet.
                    val json = JSONObject(response.body?.string() ?: "")
                    runOnUiThread {
                        // 401 is checked before Success. Unlike ActivateCardByUrlActivity, this
                        // start sets no CLEAR_TOP flag and passes an empty returnTo.
                        if (json.optString("code") == "401") {
                            val main = Intent(this@DashboardActivity, MainActivity::class.java)
                            main.putExtra("purpose", "tokenExpired")
                            main.putExtra("returnTo", "")
                            startActivity(main)
                        } else if (json.optString("text") == "Success") {
                            // A Success reply without a data object still calls onSuccess, with an
                            // empty object, so the Card fields keep their values.
                            onSuccess(json.optJSONObject("data") ?: JSONObject())
                        } else {
                            showError()
                        }
                    }
                } catch (e: JSONException) {
                    runOnUiThread { showError() }
                }
            }
        }
    }

    /**
     * This uses the same guard as show, because the error sheet is also a fragment and cannot be
     * shown after the state is saved.
     */
    private fun showError() {
        if (isFinishing || supportFragmentManager.isStateSaved) return
        val dialog = BottomSheetDialogGenericError()
        dialog.show(supportFragmentManager, dialog.tag)
    }
}
