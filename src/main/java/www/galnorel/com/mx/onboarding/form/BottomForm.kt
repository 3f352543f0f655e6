/*
 * Shows a bottom sheet where the user enters delivery recipient details: interior number, first
 * name, last name, phone and a reference. The values are kept in the shared DeliveryData object.
 * One TextWatcher on all five inputs copies every field into DeliveryData through saveState and
 * turns the confirm button on or off through isValid. rebuildState refills the inputs from
 * DeliveryData on creation and on every resume. Pressing confirm checks the stored postal code,
 * asks CardUtils for location data, and then, from the network callback, either stores the city
 * and opens OnboardingSummary or shows a toast and disables the button.
 */
package www.galnorel.com.mx.onboarding.form

import android.app.Dialog
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import www.galnorel.com.mx.R
import www.galnorel.com.mx.common.inputs.UDTInput
import www.galnorel.com.mx.helpers.utils.CardUtils
import www.galnorel.com.mx.helpers.utils.DeliveryData
import www.galnorel.com.mx.helpers.utils.HttpRequester
import www.galnorel.com.mx.helpers.utils.NetworkUtils
import www.galnorel.com.mx.onboarding.summary.OnboardingSummary

class BottomForm : BottomSheetDialogFragment() {

    private lateinit var confirmButton: Button
    private lateinit var inputInteriorNumber: UDTInput
    private lateinit var inputRecName: UDTInput
    private lateinit var inputRecLastName: UDTInput
    private lateinit var inputRecPhone: UDTInput
    private lateinit var inputRecReference: UDTInput

    companion object {
        /**
         * Lives in the companion, so one flag is shared by every BottomForm instance. saveState
         * writes nothing while it is false.
         */
        var shouldSave = false
        fun newInstance(): BottomForm = BottomForm()
    }

    /**
     * Only four fields are required; the interior number may stay empty. A value made only of
     * spaces still counts as filled, because only emptiness is checked.
     */
    private fun isValid():Boolean{
        return (
                (inputRecName.getText().toString().isNotEmpty())
                        && (inputRecLastName.getText().toString().isNotEmpty())
                        && inputRecPhone.getText().toString().isNotEmpty()
                        && inputRecReference.getText().toString().isNotEmpty()
                )
    }
    /**
     * The flag is cleared while the inputs are refilled. If UDTInput.setText fires the shared
     * watcher, setting intNum first would otherwise run saveState while the name fields are still
     * empty, overwriting DeliveryData.firstName before it is read back.
     */
    private fun rebuildState(){
        shouldSave = false
        inputInteriorNumber.setText(DeliveryData.intNum)
        inputRecName.setText(DeliveryData.firstName)
        inputRecLastName.setText(DeliveryData.lastName)
        inputRecPhone.setText(DeliveryData.phone)
        inputRecReference.setText(DeliveryData.refer)
        shouldSave = true
        // Re-checks the restored fields 2000 ms later. It only ever enables the button; disabling
        // is left to the watcher and the network callbacks.
        Handler().postDelayed({
            if(isValid()){
                confirmButton.isEnabled = true
                confirmButton.setBackgroundResource(R.drawable.udt_button)
            }

        }, 2000)
    }

    /**
     * Copies all five inputs at once, whichever one changed, so DeliveryData always matches the
     * whole form after any keystroke.
     */
    private fun saveState(){
        if(shouldSave) {
            DeliveryData.firstName = inputRecName.getText().toString()
            DeliveryData.lastName = inputRecLastName.getText().toString()
            DeliveryData.intNum = inputInteriorNumber.getText().toString()
            DeliveryData.phone = inputRecPhone.getText().toString()
            DeliveryData.refer = inputRecReference.getText().toString()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        if (dialog is BottomSheetDialog) {
            // With collapsing skipped and the state set to expanded, the sheet opens at full
            // height and a drag down hides it rather than stopping at a collapsed height.
            dialog.behavior.skipCollapsed = true
            dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        return dialog
    }
    @Suppress("DEPRECATION")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.layout_addres_form, container, false)
        confirmButton = view.findViewById(R.id.siguienteMapsActive)
        // One watcher object is passed to all five inputs, so a change in any field saves the
        // whole form and re-evaluates the button.
        var watch: TextWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                saveState()
                if (isValid()) {
                    confirmButton.isEnabled = true
                    confirmButton.setBackgroundResource(R.drawable.udt_button)
                } else {
                    confirmButton.isEnabled = false
                    confirmButton.setBackgroundResource(R.drawable.udt_button_inactive)
                }
            }
            override fun afterTextChanged(s: Editable?) {}
        }
        //DECLARE INPUTS
        inputInteriorNumber = view.findViewById(R.id.interiorNumber)
        inputRecName = view.findViewById(R.id.recName)
        inputRecLastName = view.findViewById(R.id.recLastName)
        inputRecPhone = view.findViewById(R.id.recPhone)
        inputRecReference = view.findViewById(R.id.recReference)
        //INIT INPUTS
        inputInteriorNumber.initChilds(
            newInput = view.findViewById(R.id.interiorNumberInput),
            placeholder = view.findViewById(R.id.interiorNumberPlaceholder),
            view = view,
            customTextWatcher = watch
        )
        inputRecName.initChilds(
            newInput = view.findViewById(R.id.recNameInput),
            placeholder = view.findViewById(R.id.recNamePlaceholder),
            view = view,
            customTextWatcher = watch
        )
        inputRecLastName.initChilds(
            newInput = view.findViewById(R.id.recLastNameInput),
            placeholder = view.findViewById(R.id.recLastNamePlaceholder),
            view = view,
            customTextWatcher = watch
        )
        inputRecPhone.initChilds(
            newInput = view.findViewById(R.id.recPhoneInput),
            placeholder = view.findViewById(R.id.recPhonePlaceholder),
            view = view,
            isPhone = true,
            customTextWatcher = watch
        )
        inputRecReference.initChilds(
            newInput = view.findViewById(R.id.recReferenceInput),
            placeholder = view.findViewById(R.id.recReferencePlaceholder),
            view = view,
            customTextWatcher = watch
        )
        // Runs after every initChilds call, so the inputs already have their inner views when
        // their text is set.
        rebuildState()
        // Unwraps the view's context by one level and casts it. If that base context is not an
        // AppCompatActivity, the cast throws ClassCastException.
        val activity = (view.context as ContextWrapper).baseContext as AppCompatActivity
        // Changes the host activity's window, not the dialog's: the background becomes transparent
        // and the dim amount is set to zero.
        activity.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        activity.window.attributes.dimAmount = 0.0f
        // Reads DeliveryData rather than the inputs, relying on the watcher having already copied
        // every edit there.
        confirmButton.setOnClickListener {
            val intent = Intent(activity, OnboardingSummary::class.java)
            val cardUtils = CardUtils(activity)
            // Collects the five form values for the cardUtils.udt calls in both branches below.
            val data = JSONObject()
            data.put("firstName", DeliveryData.firstName)
            data.put("lastName", DeliveryData.lastName)
            data.put("intNumber", DeliveryData.intNum)
            data.put("phone", DeliveryData.phone)
            data.put("reference", DeliveryData.refer)
            if (! DeliveryData.postalCode.isNullOrEmpty()){
                // OkHttp calls these methods on a background thread, so every view or toast change
                // is posted with runOnUiThread.
                val callback = object : Callback {
                    // The button was disabled before the request, and this path leaves it disabled
                    // until a field changes or rebuildState runs again.
                    override fun onFailure(call: Call, e: IOException) {
                        activity.runOnUiThread {
                            Toast.makeText(activity, "Error inesperado, intenta de nuevo más tarde.", Toast.LENGTH_LONG).show()
                            confirmButton.isEnabled = false
                            confirmButton.setBackgroundResource(R.drawable.udt_button_inactive)
                        }
                    }
                    override fun onResponse(call: Call, response: Response) {
                        try {
                            response.use {
                                val stringResponse: String = response.body?.string()!!
                                Log.d("Response", stringResponse)
                                val jsonResponse = JSONObject(stringResponse)
                                // A "failed" status is shown as a postal code that was not found,
                                // and the raw response text is sent to the logs.
                                if (!jsonResponse.isNull("status") && jsonResponse.getString("status") == "failed") {
                                    activity.runOnUiThread {
                                        Toast.makeText(
                                            (view.context as ContextWrapper).baseContext,
                                            "El código postal no fue encontrado.",
                                            Toast.LENGTH_LONG
                                        ).show()
                                        confirmButton.isEnabled = false
                                        confirmButton.setBackgroundResource(R.drawable.udt_button_inactive)
                                        val requester = HttpRequester(activity)
                                        requester.sendLogs("postalCode:DeliveryFormActivity", stringResponse)
                                    }
                                } else if (!jsonResponse.isNull("status") && jsonResponse.getString("status") != "success") {
                                    activity.runOnUiThread {
                                        Toast.makeText(
                                            activity,
                                            "Error inesperado, intenta de nuevo más tarde.",
                                            Toast.LENGTH_LONG
                                        ).show()
                                        confirmButton.isEnabled = false
                                        confirmButton.setBackgroundResource(R.drawable.udt_button_inactive)
                                        val requester = HttpRequester(activity)
                                        requester.sendLogs("postalCode:DeliveryFormActivity", stringResponse)
                                    }
                                } else {
                                    // Read here, so a missing city throws into the catch below.
                                    val city = jsonResponse.getString("municipio")
                                    activity.runOnUiThread {
                                        DeliveryData.city = city
                                        // The summary screen opens only if the whole DeliveryData
                                        // set passes its own check, not just these form fields.
                                        // The activity starts it, as the sheet may be gone by now.
                                        if (DeliveryData.isValid()) {
                                            activity.startActivity(intent)
                                        } else {
                                            // This code already runs on the UI thread, so the call
                                            // only queues another task on it.
                                            activity.runOnUiThread {
                                                Toast.makeText(
                                                    activity,
                                                    "Checa tus datos de envío.",
                                                    Toast.LENGTH_LONG
                                                ).show()
                                                confirmButton.isEnabled = false
                                                confirmButton.setBackgroundResource(R.drawable.udt_button_inactive)
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (e: JSONException) {
                            activity.runOnUiThread {
                                Toast.makeText(activity, "Error inesperado, intenta de nuevo más tarde.", Toast.LENGTH_LONG).show()
                                val requester = HttpRequester(activity)
                                requester.sendLogs("postalCode:DeliveryFormActivity", "Exception")
                                confirmButton.isEnabled = false
                                confirmButton.setBackgroundResource(R.drawable.udt_button_inactive)
                            }
                        }
                    }
                }
                // Without a network connection nothing happens: no toast, no event, and the button
                // stays enabled.
                if (NetworkUtils.isNetworkAvailable(activity)) {
                    // Disabling before the request stops a second tap from sending a duplicate
                    // request while the first is in flight.
                    confirmButton.isEnabled = false
                    confirmButton.setBackgroundResource(R.drawable.udt_button_inactive)
                    cardUtils.getLocationData(callback)
                    // The success event is recorded as soon as the request starts, before its
                    // response is known.
                    cardUtils.udt("next-button_success", data,
                        "cards-onboarding_delivery-address-4input")
                }
            }else{
                // With no stored postal code, no request is made, the button is disabled and a
                // failure event is recorded instead.
                Toast.makeText(activity, "Checa tus datos de envío.", Toast.LENGTH_LONG).show()
                confirmButton.isEnabled = false
                confirmButton.setBackgroundResource(R.drawable.udt_button_inactive)
                cardUtils.udt("next-button_failure",data,
                    "cards-onboarding_delivery-address-4input")
            }
        }
        return view
    }

    /**
     * Refilling here restores any DeliveryData changes made while the sheet was in the background.
     * Two seconds later the button is re-enabled if the data is valid, for example after returning
     * from the summary screen.
     */
    override fun onResume() {
        super.onResume()
        rebuildState()
    }
    /**
     * Supplies the floating bottom sheet style the dialog is built with.
     */
    override fun getTheme(): Int {
        return R.style.AppFloatingBottomSheetDialogTheme
    }
}
