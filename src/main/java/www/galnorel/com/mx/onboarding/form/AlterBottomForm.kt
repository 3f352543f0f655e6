/*
 * A bottom-sheet form for entering a delivery address by hand, keeping its fields in step with the
 * shared DeliveryData object. onCreateView inflates the layout, binds each UDTInput to one shared
 * TextWatcher and wires the buttons; onActivityCreated then fills the inputs from DeliveryData
 * through rebuildState. Every text change runs saveState and enables or disables the next button
 * according to DeliveryData.isValid(). Pressing next saves again, builds a JSON payload of the
 * address and either opens OnboardingSummary or shows a toast, reporting either outcome through
 * CardUtils.udt.
 */
package www.galnorel.com.mx.onboarding.form

import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.json.JSONObject
import www.galnorel.com.mx.R
import www.galnorel.com.mx.common.inputs.UDTInput
import www.galnorel.com.mx.helpers.utils.CardUtils
import www.galnorel.com.mx.helpers.utils.DeliveryData
import www.galnorel.com.mx.onboarding.summary.OnboardingSummary

class AlterBottomForm : BottomSheetDialogFragment() {
    /**
     * All inputs are lateinit and only assigned in onCreateView, so any method that reads them,
     * such as rebuildState or saveState, must run after it or it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var recName: UDTInput
    lateinit var recLastName: UDTInput
    lateinit var street: UDTInput
    lateinit var extNum: UDTInput
    lateinit var zipCode: UDTInput
    lateinit var colony: UDTInput
    lateinit var neighborhood: UDTInput
    lateinit var recPhone: UDTInput
    lateinit var intNum: UDTInput
    lateinit var btwnStreet1: UDTInput
    lateinit var btwnStreet2: UDTInput
    lateinit var reference: UDTInput

    companion object {
        fun newInstance(): AlterBottomForm {
            return AlterBottomForm()
        }
        /**
         * Kept in the companion object, so the flag is shared by every instance of this form
         * rather than held per sheet; saveState writes nothing while it is false.
         */
        var shouldSave : Boolean = false
        /**
         * Read only by the next button's click handler, which proceeds only when both this flag
         * and DeliveryData.isValid() are true.
         */
        var isNextEnabled : Boolean = true
    }


    /**
     * The flag is cleared before the setText calls so that, if setting text fires the shared
     * watcher, saveState does not copy the still-empty later inputs back over values in
     * DeliveryData that have not been restored yet.
     */
    private fun rebuildState () {
        shouldSave = false
        recName.setText(DeliveryData.firstName)
        recLastName.setText(DeliveryData.lastName)
        street.setText(DeliveryData.street)
        extNum.setText(DeliveryData.extNum)
        zipCode.setText(DeliveryData.postalCode)
        colony.setText(DeliveryData.col)
        recPhone.setText(DeliveryData.phone)
        intNum.setText(DeliveryData.intNum)
        btwnStreet1.setText(DeliveryData.btwnSt1)
        btwnStreet2.setText(DeliveryData.btwnSt2)
        reference.setText(DeliveryData.refer)
        shouldSave = true
    }

    /**
     * Copies each input's text into DeliveryData; a blank neighborhood leaves the previous city
     * and state untouched instead of clearing them.
     */
    private fun saveState(){
        if (shouldSave) {
            DeliveryData.firstName = recName.getText().toString()
            DeliveryData.lastName = recLastName.getText().toString()
            DeliveryData.street = street.getText().toString()
            DeliveryData.extNum = extNum.getText().toString()
            DeliveryData.postalCode = zipCode.getText().toString()
            DeliveryData.col = colony.getText().toString()
            DeliveryData.btwnSt1 = btwnStreet1.getText().toString()
            DeliveryData.btwnSt2 = btwnStreet2.getText().toString()
            DeliveryData.refer = reference.getText().toString()
            // "Monterrey, Nuevo León" gives city "Monterrey" and state "Nuevo León"; text without
            // the separator is all city, with an empty state.
            if(neighborhood.getText().toString().length > 0){
                // split always yields at least one element, so index 0 is safe; with more
                // separators only the first two pieces count, so "A, B, C" gives city "A" and
                // state "B".
                DeliveryData.city = neighborhood.getText().toString().split(", ")[0]
                DeliveryData.state = neighborhood.getText().toString().split(", ").getOrElse(1) { "" }
            }
            DeliveryData.phone = recPhone.getText().toString()
            DeliveryData.intNum = intNum.getText().toString()
        }
    }

    override fun getTheme(): Int = R.style.AppBottomSheetDialogThemeWithResize

    /**
     * This callback runs after onCreateView, so every input is already assigned when rebuildState
     * reads it.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        rebuildState()
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(
            R.layout.layout_addres_form_manual,
            container, false
        )
        // Captured by the watcher below, which changes this button's state on every keystroke in
        // any bound input.
        val nextButton: Button = view.findViewById(R.id.siguienteMapsActive)
        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(
                p0: CharSequence?,
                p1: Int,
                p2: Int,
                p3: Int
            ) {
            }

            override fun onTextChanged(
                p0: CharSequence?,
                p1: Int,
                p2: Int,
                p3: Int
            ) {
                // Every change in any one input re-saves all fields, so DeliveryData always
                // reflects the whole form before validity is checked.
                saveState()
                if (DeliveryData.isValid()) {
                    // The enabled state and the background drawable are switched together, so the
                    // button's look always matches whether it can be pressed.
                    nextButton.isEnabled = true
                    nextButton.setBackgroundResource(R.drawable.udt_button)
                } else {
                    nextButton.isEnabled = false
                    nextButton.setBackgroundResource(R.drawable.udt_button_inactive)
                }
            }

            override fun afterTextChanged(p0: Editable?) {
            }
        }

        //---------------------Init of the UDTInput objects---------------------

        zipCode = view.findViewById(R.id.zipCode)
        // The positional flags are the same for every input except zipCode, whose fifth argument
        // is true, and recPhone, whose sixth argument is true.
        zipCode.initChilds(
            view.findViewById(R.id.zipCodeInput),
            view.findViewById(R.id.zipCodePlaceholder),
            view, true, false, textWatcher, false, false
        )
        colony = view.findViewById(R.id.colony)
        colony.initChilds(
            view.findViewById(R.id.colonyInput),
            view.findViewById(R.id.colonyPlaceholder),
            view, false, false, textWatcher, false, false
        )
        neighborhood = view.findViewById(R.id.neighborhood)
        neighborhood.initChilds(
            view.findViewById(R.id.neighborhoodInput),
            view.findViewById(R.id.neighborhoodPlaceholder),
            view, false, false, textWatcher, false, false
        )
        street = view.findViewById(R.id.street)
        street.initChilds(
            view.findViewById(R.id.streetInput),
            view.findViewById(R.id.streetPlaceholder),
            view, false, false, textWatcher, false, false
        )
        extNum = view.findViewById(R.id.exteriorNumber)
        extNum.initChilds(
            view.findViewById(R.id.exteriorNumberInput),
            view.findViewById(R.id.exteriorNumberPlaceholder),
            view, false, false, textWatcher, false, false
        )
        intNum = view.findViewById(R.id.interiorNumberAlter)
        intNum.initChilds(
            view.findViewById(R.id.interiorNumberAlterInput),
            view.findViewById(R.id.interiorNumberAlterPlaceholder),
            view, false, false, textWatcher, false, false
        )
        btwnStreet1 = view.findViewById(R.id.btwnStreet1)
        btwnStreet1.initChilds(
            view.findViewById(R.id.btwnStreet1Input),
            view.findViewById(R.id.btwnStreet1Placeholder),
            view, false, false, textWatcher, false, false
        )
        btwnStreet2 = view.findViewById(R.id.btwnStreet2)
        btwnStreet2.initChilds(
            view.findViewById(R.id.btwnStreet2Input),
            view.findViewById(R.id.btwnStreet2Placeholder),
            view, false, false, textWatcher, false, false
        )
        reference = view.findViewById(R.id.reference)
        reference.initChilds(
            view.findViewById(R.id.referenceInput),
            view.findViewById(R.id.referencePlaceholder),
            view, false, false, textWatcher, false, false
        )
        recName = view.findViewById(R.id.recNameAlter)
        recName.initChilds(
            view.findViewById(R.id.recNameAlterInput),
            view.findViewById(R.id.recNameAlterPlaceholder),
            view, false, false, textWatcher, false, false
        )
        recLastName = view.findViewById(R.id.recLastNameAlter)
        recLastName.initChilds(
            view.findViewById(R.id.recLastNameAlterInput),
            view.findViewById(R.id.recLastNameAlterPlaceholder),
            view, false, false, textWatcher, false, false
        )
        recPhone = view.findViewById(R.id.recPhoneAlter)
        recPhone.initChilds(
            view.findViewById(R.id.recPhoneAlterInput),
            view.findViewById(R.id.recPhoneAlterPlaceholder),
            view, false, true, textWatcher, false, false
        )

        // The view's context may be a ContextWrapper around the activity rather than the activity
        // itself; the fallback unwraps exactly one level, and throws again if the base context is
        // not an AppCompatActivity either.
        var auxActivity: AppCompatActivity
        try {
            auxActivity = view.context as AppCompatActivity
        } catch (e: ClassCastException) {
            auxActivity = (view.context as ContextWrapper).baseContext as AppCompatActivity
        }
        // These settings apply to the host activity's window, not to the dialog's own window.
        auxActivity.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        auxActivity.window.attributes.dimAmount = 0f

        // A val copy of the resolved activity for the click listener below to capture.
        val auxFinalActivity: AppCompatActivity = auxActivity

        // The form is faded to alpha 0 and made INVISIBLE only once the animation ends, while the
        // map is made visible and faded in at once; activity!! throws if the fragment is no longer
        // attached.
        view.findViewById<ImageView>(R.id.returnMap).setOnClickListener {
            activity!!.findViewById<LinearLayout>(R.id.manualAddressForm).animate().alpha(0f)
                .withEndAction {
                    activity!!.findViewById<LinearLayout>(R.id.manualAddressForm)
                        .visibility =
                        View.INVISIBLE
                }
            activity!!.findViewById<LinearLayout>(R.id.map).visibility = View.VISIBLE
            activity!!.findViewById<LinearLayout>(R.id.map).animate().alpha(1f)
        }

        // The search key on street moves focus to extNum; returning false for any other action
        // lets the default handling run.
        street.setOnEditorActionListener { v, actionId, event ->
            when (actionId) {
                EditorInfo.IME_ACTION_SEARCH -> {
                    extNum.requestInputFocus()
                    true
                }
                else -> false
            }
        }

        // Same chain one step further: the search key on extNum moves focus to intNum.
        extNum.setOnEditorActionListener { v, actionId, event ->
            when (actionId) {
                EditorInfo.IME_ACTION_SEARCH -> {
                    intNum.requestInputFocus()
                    true
                }
                else -> false
            }
        }

        //---------------------------- Finished View Related Code --------------------------

        nextButton.setOnClickListener {
            // Saved again so DeliveryData matches the current text even if no text change has run
            // the watcher.
            saveState()
            val cardUtils = CardUtils(auxFinalActivity)
            val intent = Intent(auxFinalActivity, OnboardingSummary::class.java)

            // The payload carries names, street, numbers, zip code, phone, cross streets and
            // reference, but not colony, city or state.
            var payload = JSONObject().apply {
                put("firstName", DeliveryData.firstName)
                put("lastName", DeliveryData.lastName)
                put("street", DeliveryData.street)
                put("extNumber", DeliveryData.extNum)
                put("intNumber", DeliveryData.intNum)
                put("zipCode", DeliveryData.postalCode)
                put("phone", DeliveryData.phone)
                put("btwnStreet1", DeliveryData.btwnSt1)
                put("btwnStreet2", DeliveryData.btwnSt2)
                put("reference", DeliveryData.refer)
            }

            // The click is checked again here because the button's enabled state follows only
            // isValid(), while isNextEnabled can still block moving on.
            if (DeliveryData.isValid() && isNextEnabled) {
                startActivity(intent)
                // The summary screen is started before the success event is reported, so both
                // happen on a valid press.
                cardUtils.udt("next-button_success", payload, "cards-onboarding_delivery-address")
            } else {
                // The toast is posted through runOnUiThread on the host activity.
                auxFinalActivity.runOnUiThread{
                    Toast.makeText(auxFinalActivity, "Checa tus datos de envío.", Toast.LENGTH_SHORT).show()
                }
                // The same payload is reported under the failure event name, so both outcomes log
                // identical address data.
                cardUtils.udt("next-button_failure", payload, "cards-onboarding_delivery-address")
            }
        }
        return view
    }
}
