/*
 * Mirrors the card's blocked state in a switch and, when the user flips it, sends a block or
 * unblock request and shows the loader. The reply comes back on a network callback; done moves to
 * the UI thread, updates CreditData.status only on success, and resets the switch from that status
 * either way.
 */
package www.galnorel.com.mx.creditdashboard.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import www.galnorel.com.mx.R
import www.galnorel.com.mx.creditdashboard.activity.CreditDashboard
import www.galnorel.com.mx.helpers.utils.CardUtils
import www.galnorel.com.mx.helpers.utils.CreditData
import www.galnorel.com.mx.helpers.utils.CreditStatus

/** Shown under the card's back: blocks and unblocks the credit card. */
class Settings : Fragment() {
    private lateinit var blockSwitch: SwitchCompat

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_credit_settings, container, false)
        blockSwitch = view.findViewById(R.id.blockCreditCard)
        blockSwitch.isChecked = isBlocked()
        // The guard stops programmatic resets from sending requests: after a failed block the
        // status is still ACTIVE, so done sets the switch back to false, the listener sees false
        // == isBlocked(), and nothing is sent.
        blockSwitch.setOnCheckedChangeListener { _, checked -> if (checked != isBlocked()) changeBlock(checked) }
        return view
    }

    private fun changeBlock(block: Boolean) {
        val utils = CardUtils(requireContext())
        val callback = object : Callback {
            override fun onFailure(call: Call, e: IOException) = done(false, block)

            override fun onResponse(call: Call, response: Response) {
                // Success means a JSON body whose "text" is exactly "Success"; any other body, or
                // an exception while reading it, counts as failure.
                val ok = try {
                    response.use { "Success" == JSONObject(it.body!!.string()).optString("text") }
                } catch (e: Exception) {
                    Log.d("Exception", "exception", e)
                    false
                }
                done(ok, block)
            }
        }
        // The loader is shown before the call, and every outcome reaches done, which hides it.
        CreditDashboard.showLoaderForExternal()
        try {
            if (block) utils.blockCreditCard(callback) else utils.unblockCreditCard(callback)
        } catch (e: NumberFormatException) {
            Log.d("Exception", "no card to block", e)
            done(false, block)
        }
    }

    private fun done(ok: Boolean, block: Boolean) {
        // If the fragment is no longer attached to an activity, the result is dropped.
        val activity = activity ?: return
        activity.runOnUiThread {
            CreditDashboard.hideLoaderForExternal()
            if (ok) {
                CreditData.status = if (block) CreditStatus.BLOCKED else CreditStatus.ACTIVE
            } else {
                Toast.makeText(activity, R.string.credit_block_failed, Toast.LENGTH_SHORT).show()
            }
            // On failure the switch returns to the old state, and on success it matches the new
            // status.
            blockSwitch.isChecked = isBlocked()
        }
    }

    private fun isBlocked() = CreditData.status == CreditStatus.BLOCKED

    companion object {
        fun getInstance(): Settings = Settings()
    }
}
