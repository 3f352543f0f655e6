/*
 * Collects a LinkedIn profile URL during credit onboarding and lets the user either continue with
 * it or skip the step. A text watcher checks the input on every edit, then enables or disables the
 * continue button and recolors the field outline. Colors are resolved in onAttach and views in
 * onCreateView, and the watcher depends on both. Continuing stores the typed text in CreditData,
 * calls the shared callback and logs an event through CardUtils. Skipping clears the stored link
 * and hands the same callback to a confirmation bottom sheet.
 */
package www.galnorel.com.mx.creditonboarding.fragments

import android.content.Context
import android.content.ContextWrapper
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.SpannableString
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONObject
import www.galnorel.com.mx.R
import www.galnorel.com.mx.creditonboarding.callback.FragmentCallback
import www.galnorel.com.mx.creditonboarding.modal.SkipConfirmationModal
import www.galnorel.com.mx.helpers.utils.CardUtils
import www.galnorel.com.mx.helpers.utils.CreditData
import www.galnorel.com.mx.helpers.utils.NoUnderlineSpan

class CreditOnboardingLinkedInFragment : Fragment() {

    /**
     * Set by the host; invoked directly on continue and passed to the skip modal. If it is null,
     * both the action call and the modal's callback are absent.
     */
    var callback: FragmentCallback? = null

    companion object {
        fun getInstance(): CreditOnboardingLinkedInFragment {
            return CreditOnboardingLinkedInFragment()
        }
    }

    private var isUrlValid: Boolean = false
    /**
     * Null until onAttach resolves it; the non-null reads in changeColorAccordingToValidations
     * rely on onAttach having run first.
     */
    private var colorRed: Int? = null
    private var colorBlue: Int? = null
    /**
     * Resolved from the view's context in onCreateView and used to post color changes to the UI
     * thread.
     */
    private lateinit var app: AppCompatActivity
    private lateinit var urlLabel: TextInputLayout
    private lateinit var urlInput: TextInputEditText
    private lateinit var warn: TextView
    private lateinit var continueBtn: Button
    private lateinit var skipBtn: TextView

    private val urlWatcher = object : TextWatcher {
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

        override fun afterTextChanged(s: Editable?) {
            if(s?.toString()?.lowercase()?.contains("linkedin.com") == true) {
                isUrlValid = true
                changeColorAccordingToValidations(urlLabel, false)
                continueBtn.isEnabled = true
                continueBtn.setBackgroundResource(R.drawable.udt_button)
            }
            else {
                isUrlValid = false
                changeColorAccordingToValidations(urlLabel, true)
                continueBtn.isEnabled = false
                continueBtn.setBackgroundResource(R.drawable.udt_button_inactive)
            }
        }
    }

    /**
     * With error true, the box stroke and hint turn red; with false they turn light blue. Both
     * updates are posted through the activity's runOnUiThread.
     */
    private fun changeColorAccordingToValidations(item: TextInputLayout, error: Boolean) {
        if(error) {
            app.runOnUiThread {
                item.boxStrokeColor = colorRed!!
                item.hintTextColor = ColorStateList.valueOf(colorRed!!)
            }
        }
        else {
            app.runOnUiThread {
                item.boxStrokeColor = colorBlue!!
                item.hintTextColor = ColorStateList.valueOf(colorBlue!!)
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        colorRed = ContextCompat.getColor(context, R.color.udt_red_error)
        colorBlue = ContextCompat.getColor(context, R.color.udt_blue_light)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_credit_onboarding_linked_in, container, false)

        // Built from the host activity; it is used here only to log button events through udt.
        val cardUtils = CardUtils(activity as AppCompatActivity)

        urlLabel = view.findViewById(R.id.linkedin_url_container)
        urlInput = view.findViewById(R.id.linkedin_url_input)
        warn = view.findViewById(R.id.LinkedIn_aviso)
        continueBtn = view.findViewById(R.id.continueLinkedIn)
        skipBtn = view.findViewById(R.id.linkedinSkip)

        urlInput.addTextChangedListener(urlWatcher)

        // The view context may be a wrapper around the activity
        app = try {
            (view.context as ContextWrapper).baseContext as AppCompatActivity
        }
        catch (e: ClassCastException) {
            // Reached when the view's context is the activity itself, because its base context is
            // then not an AppCompatActivity and the cast above throws.
            view.context as AppCompatActivity
        }

        // The flagged fromHtml overload requires API 24, so older devices use the single-argument
        // form. Both branches then treat the text the same way.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val htmlText = Html.fromHtml(getString(R.string.linkedin), Html.FROM_HTML_MODE_LEGACY)
            val ss = SpannableString(htmlText)
            // A single span from 0 to the full length, with flags 0, removes the underline from
            // every link in the notice.
            ss.setSpan(NoUnderlineSpan(), 0, ss.length, 0)
            warn.text = ss
            warn.movementMethod = LinkMovementMethod.getInstance()
        }
        else {
            val htmlText = Html.fromHtml(getString(R.string.linkedin))
            val ss = SpannableString(htmlText)
            ss.setSpan(NoUnderlineSpan(), 0, ss.length, 0)
            warn.text = ss
            warn.movementMethod = LinkMovementMethod.getInstance()
        }

        continueBtn.setOnClickListener {
            // The callback fires before the link is stored and before the event is logged.
            callback?.action()

            // The raw text is stored untrimmed, exactly as it passed validation.
            CreditData.setLinkedInLink(urlInput.text.toString())

            val obj = JSONObject()
            obj.put("url", urlInput.text.toString())
            cardUtils.udt("next-button", obj, "credit-onboarding_linkedin")
        }

        skipBtn.setOnClickListener {
            // The clear happens before the modal is shown, so any link saved by an earlier
            // continue is gone however the modal is closed.
            CreditData.setLinkedInLink("")

            val skipModal = SkipConfirmationModal.newInstance()
            skipModal.setCallback(callback)
            skipModal.show(
                requireActivity().supportFragmentManager,
                "bottom_form"
            )

            // The skip event is logged with no payload, unlike the next-button event, which
            // carries the URL.
            cardUtils.udt("skip-button", null, "credit-onboarding_linkedin")
        }

        return view
    }

}
