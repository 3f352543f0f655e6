/*
 * Renders the approved-credit screen: an HTML contract text with its underline removed and its
 * links clickable, and the approved amount from CreditData shown as a whole number with thousands
 * separators. Its button logs an event through CardUtils and opens OnboardingCustomizeScreen in
 * credit mode.
 */
package www.galnorel.com.mx.creditonboarding.result.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import www.galnorel.com.mx.R
import www.galnorel.com.mx.helpers.utils.CardUtils
import www.galnorel.com.mx.helpers.utils.CreditData
import www.galnorel.com.mx.helpers.utils.NoUnderlineSpan
import www.galnorel.com.mx.onboarding.customize.OnboardingCustomizeScreen

class CongratulationsFragment : Fragment() {

    @SuppressLint("SetTextI18n")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_congratulations, container, false)

        val button = view.findViewById<Button>(R.id.closeResult)
        // Requires the fragment to be attached to an AppCompatActivity, or the cast fails.
        val activity = this.activity as AppCompatActivity
        val utils = CardUtils(activity)

        val contratoText = view.findViewById<TextView>(R.id.contrato)
        // API 24 and up use the flags overload of Html.fromHtml, older versions the one-argument
        // form; both branches then style the text identically.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val congratsText: Spanned = Html.fromHtml(getString(R.string.congrats_contrato), Html.FROM_HTML_MODE_LEGACY)
            val returnText = SpannableString(congratsText)
            // The span covers the whole text, from 0 to its length.
            returnText.setSpan(NoUnderlineSpan(), 0, returnText.length, 0)
            contratoText.text = returnText
            // LinkMovementMethod is what lets taps on links in the HTML open them.
            contratoText.movementMethod = LinkMovementMethod.getInstance()
        } else {
            val congratsText: Spanned = Html.fromHtml(getString(R.string.congrats_contrato))
            val returnText = SpannableString(congratsText)
            returnText.setSpan(NoUnderlineSpan(), 0, returnText.length, 0)
            contratoText.text = returnText
            contratoText.movementMethod = LinkMovementMethod.getInstance()
        }

        button.setOnClickListener {
            utils.udt("continue-button", null, "credit-approved")
            val intent = Intent(this@CongratulationsFragment.activity, OnboardingCustomizeScreen::class.java)
            intent.putExtra("isCredit", true)
            startActivity(intent)
        }

        val approvedAmount = CreditData.approvedAmount
        // For a null or empty amount the amount view keeps its layout text.
        if (approvedAmount != null && approvedAmount.isNotEmpty()) {
            val amoutToShow = view.findViewById<TextView>(R.id.amount)

            // Decimals are dropped, not rounded: "12500.75" splits to "12500", toInt gives 12500,
            // and "%,d" yields "$12,500" with the default locale's grouping separator. Text that
            // toInt rejects, such as "12,500" or a value beyond Int range, shows "$0".
            val amount: String = try {
                "$" + String.format("%,d", approvedAmount.split(".")[0].toInt())
            } catch (e: NumberFormatException) {
                Log.d("Exception", "exception", e)
                "$" + "0"
            }

            amoutToShow.text = amount
        }

        return view
    }

    companion object {
        fun getInstance(): CongratulationsFragment {
            return CongratulationsFragment()
        }
    }
}
