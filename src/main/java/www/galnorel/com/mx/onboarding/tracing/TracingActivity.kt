/*
 * Requests the delivery status once, on first creation. The reply arrives on OkHttp's thread,
 * where it is parsed. Results are handed to the main thread, which stores the estimated date in
 * DeliveryData and swaps in a tracker fragment for the card type. A network failure, malformed
 * JSON or a non-numeric status each show one error toast instead.
 */
package www.galnorel.com.mx.onboarding.tracing

import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

import mx.com.galnorel.galnorel.MainActivity
import www.galnorel.com.mx.R
import www.galnorel.com.mx.helpers.utils.CardUtils
import www.galnorel.com.mx.helpers.utils.DeliveryData
import www.galnorel.com.mx.onboarding.OnboardingNewToolbar

/**
 * The card's delivery tracker: asks for the delivery status and its estimated date, then shows the
 * tracker for that status, FirstFragment for the debit card and SecondFragment for the credit card.
 */
class TracingActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OnboardingNewToolbar.toolbarTitle = getString(R.string.tracing_title)
        OnboardingNewToolbar.close_or_back = 0
        setContentView(R.layout.activity_tracing)
        // Skipped when recreating, since the fragment manager restores the tracker already shown;
        // this avoids a second request.
        if (savedInstanceState == null) CardUtils(this).getDeliveryStatus(object : Callback {
            override fun onFailure(call: Call, e: IOException) = showError()

            override fun onResponse(call: Call, response: Response) {
                try {
                    // use closes the response even when parsing throws.
                    val json = response.use { JSONObject(it.body!!.string()) }
                    val data = json.getJSONObject("data")
                    // A status such as "2" parses to 2; a non-numeric one throws
                    // NumberFormatException and ends in showError.
                    val status = data.getString("delivery_status").toInt()
                    // A missing date becomes an empty string.
                    val date = data.optString("estimated_delivery_date")
                    // Both the shared field and the fragment are changed on the main thread, not
                    // on OkHttp's.
                    runOnUiThread {
                        DeliveryData.estimatedDeliveryDate = date
                        showTracker(status)
                    }
                } catch (e: JSONException) {
                    showError()
                } catch (e: NumberFormatException) {
                    showError()
                }
            }
        })
    }

    /**
     * Safe to call from OkHttp's thread, since the toast is posted to the main thread.
     */
    private fun showError() = runOnUiThread {
        Toast.makeText(this, R.string.error_tracing, Toast.LENGTH_LONG).show()
    }

    private fun showTracker(status: Int) {
        // The reply can arrive after the activity finished or saved its state, when commit would
        // throw IllegalStateException; the tracker is then not shown.
        if (isFinishing || supportFragmentManager.isStateSaved) return
        // Only the exact value "Credit" picks SecondFragment; any other value, including an empty
        // one, gives FirstFragment.
        val tracker = if (MainActivity.typeOfCard == "Credit") SecondFragment.getInstance(status)
            else FirstFragment.getInstance(status)
        // replace removes any tracker already in the container, so only one is shown.
        supportFragmentManager.beginTransaction().replace(R.id.tracingFragment, tracker).commit()
    }
}
