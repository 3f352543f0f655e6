/*
 * Inflates a reassurance message with part of its text in bold and two actions. Continue logs the
 * tap through CardUtils.udt, sets bankPageVisited and calls callback. Skip logs the tap and opens
 * SkipConfirmationModal as a bottom sheet that carries skipCallback. The host sets both callbacks
 * after getInstance, and while callback is null, continue only logs.
 */
package www.galnorel.com.mx.creditonboarding.fragments

import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import www.galnorel.com.mx.R
import www.galnorel.com.mx.creditonboarding.callback.FragmentCallback
import www.galnorel.com.mx.creditonboarding.modal.SkipConfirmationModal
import www.galnorel.com.mx.helpers.utils.CardUtils

class BetterServiceMessageFragment : Fragment() {

    companion object {
        fun getInstance() = BetterServiceMessageFragment()
    }

    var callback: FragmentCallback? = null
    var skipCallback: FragmentCallback? = null
    /**
     * Set to true only by the continue button; nothing shown here reads it.
     */
    var bankPageVisited = false
    private var mWebView: WebView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout: View = inflater.inflate(R.layout.fragment_bestservice_message, container, false)
        val continueFlow: Button = layout.findViewById(R.id.continueFlow)
        val BodyMessage: TextView = layout.findViewById(R.id.bodymessage)
        val SkipButton: TextView = layout.findViewById(R.id.skip)
        // activity is cast when the view is created, so the fragment must be attached to an
        // AppCompatActivity by then.
        val cardUtils = CardUtils(activity as AppCompatActivity)

        // Bold the first reassurance sentence
        val spannable = SpannableString("No te preocupes, tu información y dinero están seguros. En ningún momento podremos hacer uso de tu cuenta.")
        // Indices 15 to 54, end exclusive, run from the comma after "No te preocupes" to just
        // before the first period.
        spannable.setSpan(StyleSpan(Typeface.BOLD), 15, 54, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        BodyMessage.text = spannable

        continueFlow.setOnClickListener {
            cardUtils.udt("accept-button", null, "better-service-message-modal")
            bankPageVisited = true
            callback?.action()
        }

        SkipButton.setOnClickListener {
            cardUtils.udt("skip-button", null, "better-service-message-modal")
            val bottomSheet = SkipConfirmationModal.newInstance()
            bottomSheet.setCallback(skipCallback)
            // Uses the host activity's fragment manager, not childFragmentManager, under the tag
            // "bottom_form".
            bottomSheet.show(activity!!.supportFragmentManager, "bottom_form")
        }

        return layout
    }
}
