/*
 * Turns an activation code taken from the starting intent into a card activation and shows the
 * outcome. onCreate checks the code and then hands it, with an OkHttp callback, to
 * CardUtils.activateCardByUrl. The callback parses the reply body and passes the JSON to onReply
 * on the UI thread. onReply updates the shared Card or CreditData status and calls show, which
 * replaces the loader with a message.
 */
package www.galnorel.com.mx

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.io.IOException
import mx.com.galnorel.galnorel.MainActivity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import www.galnorel.com.mx.helpers.utils.Card
import www.galnorel.com.mx.helpers.utils.CardStatus
import www.galnorel.com.mx.helpers.utils.CardUtils
import www.galnorel.com.mx.helpers.utils.CreditData
import www.galnorel.com.mx.helpers.utils.CreditStatus
import www.galnorel.com.mx.helpers.utils.DeliveryStatus

/**
 * Activates a card from the code in a link (extra "activationCode") and says how it went; the
 * button returns to MainActivity's dashboard.
 */
class ActivateCardByUrlActivity : AppCompatActivity() {
    private lateinit var message: TextView
    private lateinit var loader: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activate_card_by_url)
        message = findViewById(R.id.activationMessage)
        loader = findViewById(R.id.loaderActivation)
        // The continue button works whether or not activation ran, so it also leaves the
        // invalid-code screen. CLEAR_TOP brings back an existing MainActivity instead of stacking
        // a new one.
        findViewById<Button>(R.id.activationContinue).setOnClickListener {
            val main = Intent(this, MainActivity::class.java)
            main.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            main.putExtra("purpose", "dashboardAction")
            main.putExtra("dashboardUrl", "/index.php")
            startActivity(main)
        }

        val code = intent.getStringExtra("activationCode")
        // A missing or empty code skips the request and shows activation_invalid at once.
        if (code.isNullOrEmpty()) {
            show(getString(R.string.activation_invalid))
            return
        }
        CardUtils(this).activateCardByUrl(object : Callback {
            // View changes go through runOnUiThread because views may only be touched on the UI
            // thread.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { show(getString(R.string.activation_error)) }
            }

            override fun onResponse(call: Call, response: Response) {
                // response.use closes the response after reading. A body that is not JSON becomes
                // an empty object, which matches no branch in onReply and so shows
                // activation_error.
                val reply = try {
                    response.use { JSONObject(it.body!!.string()) }
                } catch (e: JSONException) {
                    JSONObject()
                }
                runOnUiThread { onReply(reply) }
            }
        }, code)
    }

    private fun onReply(reply: JSONObject) {
        // This is null when the reply has no error object, and then neither error-code branch can
        // match.
        val errorCode = reply.optJSONObject("error")?.optString("code")
        when {
            // Branches are tried in order. An expired session (code "401") wins over everything
            // and sends the user to MainActivity with returnTo "activate".
            reply.optString("code") == "401" -> {
                val main = Intent(this, MainActivity::class.java)
                main.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                main.putExtra("purpose", "tokenExpired")
                main.putExtra("returnTo", "activate")
                startActivity(main)
            }
            reply.optString("text") == "Success" -> {
                // The store that is updated follows the global request target. DashboardActivity
                // sets requestTo to requestWaas, so after it the debit Card is updated; with
                // requestCaas, CreditData is updated.
                if (CardUtils.requestTo == CardUtils.requestCaas) {
                    CreditData.setStatus(CreditStatus.ACTIVE)
                    CreditData.setDeliveryStatus(DeliveryStatus.DELIVERY_SUCCESS)
                } else {
                    Card.setStatus(CardStatus.ACTIVE)
                    Card.setDeliveryStatus(DeliveryStatus.DELIVERY_SUCCESS)
                }
                show(getString(R.string.activation_done))
            }
            errorCode == "4033" -> show(getString(R.string.activation_already_done))
            errorCode == "4035" -> show(getString(R.string.activation_invalid))
            else -> show(getString(R.string.activation_error))
        }
    }

    /**
     * Called only on the UI thread. It hides the loader for good, so each outcome ends the waiting
     * state.
     */
    private fun show(text: String) {
        loader.visibility = View.GONE
        message.text = text
    }
}
