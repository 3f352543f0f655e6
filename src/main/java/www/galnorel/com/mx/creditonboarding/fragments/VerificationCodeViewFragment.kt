/*
 * Handles the onboarding step that sends the verification code. The terms checkbox enables the
 * send button and records when the terms were accepted. sendCode shows the Loader, logs the tap,
 * and calls creditSendOtp; the reply is handled on the UI thread, where it either advances the
 * flow or shows the error text.
 */
package www.galnorel.com.mx.creditonboarding.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import www.galnorel.com.mx.R
import www.galnorel.com.mx.creditonboarding.callback.FragmentCallback
import www.galnorel.com.mx.creditonboarding.loader.Loader
import www.galnorel.com.mx.helpers.utils.Card
import www.galnorel.com.mx.helpers.utils.CardUtils
import www.galnorel.com.mx.helpers.utils.CreditData

/**
 * Asks for the verification code to be sent to the mobile in CreditData.phone, once the terms are
 * accepted. A sent code stores its resend wait in Card.otpTimeReceived and hands over to the host's
 * callback; past the retry limit the wait is null and the code screen says so.
 */
class VerificationCodeViewFragment : Fragment() {
    /**
     * Set by the host through setCallback; if it is null, a sent code updates Card.otpTimeReceived
     * but the flow does not advance.
     */
    private var callback: FragmentCallback? = null
    private lateinit var sendButton: Button
    private lateinit var terms: CheckBox
    private lateinit var errorMessage: TextView

    fun setCallback(callback: FragmentCallback?) {
        this.callback = callback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_verification_code_view, container, false)
        sendButton = view.findViewById(R.id.sendCodeBtn)
        terms = view.findViewById(R.id.termsCheck)
        errorMessage = view.findViewById(R.id.sendCodeErrorMessage)
        view.findViewById<TextView>(R.id.mobileNumber).text = CreditData.phone

        terms.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                // The time uses the device's default time zone and locale, for example "2024-01-31
                // 14:05:09". It is written again each time the box is checked, and unchecking does
                // not clear it.
                CreditData.timeTermsAndConditionsCheck = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
            }
            showButtonState()
        }
        sendButton.setOnClickListener { sendCode() }
        showButtonState()
        return view
    }

    /**
     * The button is usable and styled as active only while the terms are checked, so sendCode
     * cannot run without accepted terms.
     */
    private fun showButtonState() {
        sendButton.isEnabled = terms.isChecked
        sendButton.setBackgroundResource(if (terms.isChecked) R.drawable.udt_button else R.drawable.udt_button_inactive)
    }

    private fun sendCode() {
        val app = requireActivity() as AppCompatActivity
        // The error from an earlier attempt is hidden before each new try.
        errorMessage.visibility = View.GONE
        Loader.show()
        CardUtils(app).udt("send-code-button", null, "credit-onboarding_verification-code")
        CardUtils(app).creditSendOtp(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                app.runOnUiThread { showError() }
            }

            override fun onResponse(call: Call, response: Response) {
                // A body that is not valid JSON becomes an empty object, which matches no branch
                // below and so shows the error.
                val reply = try {
                    response.use { JSONObject(it.body!!.string()) }
                } catch (e: JSONException) {
                    JSONObject()
                }
                app.runOnUiThread {
                    Loader.hide()
                    when {
                        // Both a true "success" and a non-null "waitTime" are needed;
                        // {"success":true,"waitTime":60} stores 60 and advances, while
                        // {"success":true} with no wait shows the error.
                        reply.optBoolean("success") && !reply.isNull("waitTime") -> {
                            Card.otpTimeReceived = reply.getInt("waitTime")
                            callback?.action()
                        }
                        // The match is exact on the "Error" text. The flow still advances, with a
                        // null wait, so that the next screen can report the limit.
                        reply.optString("Error") == "Retry exceeded the limit" -> {
                            Card.otpTimeReceived = null
                            callback?.action()
                        }
                        else -> showError()
                    }
                }
            }
        }, CreditData.phone)
    }

    /**
     * The send button stays enabled, so the user can retry after the error.
     */
    private fun showError() {
        Loader.hide()
        errorMessage.visibility = View.VISIBLE
    }

    companion object {
        val instance: VerificationCodeViewFragment
            get() = VerificationCodeViewFragment()
    }
}
