/*
 * Collects a credit applicant's name, contact details, RFC, gender and address, checks each field
 * as it changes, and enables the next button only when all eleven validity flags are true. Text
 * watchers and focus listeners set the per-field flags, paint the field outline red or blue
 * through changeColorAccordingToValidations, and then call validateForm. The RFC check ties the
 * three name inputs to the RFC. A five-character postal code starts a location lookup whose reply
 * fills the colonia and CreditData. CreditData is the shared store: fillFields reads it, and
 * saveData writes it on pause and on the next click.
 */
package www.galnorel.com.mx.creditonboarding.fragments

import android.content.Context
import android.content.ContextWrapper
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import www.galnorel.com.mx.R
import www.galnorel.com.mx.creditonboarding.callback.FragmentCallback
import www.galnorel.com.mx.creditonboarding.loader.Loader
import www.galnorel.com.mx.helpers.utils.CardUtils
import www.galnorel.com.mx.helpers.utils.CreditData
import www.galnorel.com.mx.helpers.utils.DeliveryData
import www.galnorel.com.mx.helpers.utils.GenericApiResponseInterface
import www.galnorel.com.mx.helpers.utils.RFCValidation
import java.io.IOException

/**
 * Call order matters. onAttach loads the two colors, onCreateView binds every lateinit view and
 * app, and onViewCreated then sets nameRegex and attaches the watchers that depend on all of them.
 */
class PersonalInfoOnboarding : Fragment(), GenericApiResponseInterface {
    //fields
    private lateinit var nombreInput : TextInputEditText
    private lateinit var surnameInput : TextInputEditText
    private lateinit var lastSurnameInput : TextInputEditText
    private lateinit var emailInput : TextInputEditText
    private lateinit var phoneInput : TextInputEditText
    private lateinit var rfcInput : TextInputEditText
    private lateinit var postalCodeInput : TextInputEditText
    private lateinit var coloniaInput : TextInputEditText
    private lateinit var calleInput : TextInputEditText
    private lateinit var noExteriorInput : TextInputEditText

    /**
     * Its checked radio decides isGenderRadioChecked and the gender code written to CreditData.
     */
    private lateinit var gender : RadioGroup

    /**
     * Only validateForm enables, disables or restyles it.
     */
    private lateinit var nextButton : Button

    //labels
    private lateinit var nombreLabel : TextInputLayout
    private lateinit var surnameLabel : TextInputLayout
    private lateinit var lastSurnameLabel : TextInputLayout
    private lateinit var emailLabel : TextInputLayout
    private lateinit var phoneLabel : TextInputLayout
    private lateinit var rfcLabel : TextInputLayout
    private lateinit var postalCodeLabel : TextInputLayout
    private lateinit var coloniaLabel : TextInputLayout
    private lateinit var calleLabel : TextInputLayout
    private lateinit var noExteriorLabel : TextInputLayout

    //validations flags
    private var isNombreValid = false
    private var isEmailValid = false
    /**
     * Only validateRFC sets this true. The surname inputs have no text watcher, so this flag, and
     * with it the whole form, stays false until the RFC matches the names.
     */
    private var isFirstSurnameValid = false
    /**
     * Same rule as isFirstSurnameValid: only a successful validateRFC sets it.
     */
    private var isLastSurnameValid = false
    private var isPhoneValid = false
    private var isPostalValid = false
    private var isRfcValid = false
    /**
     * Set true by the radio listener, or by fillFields when CreditData already holds a gender
     * other than "0". Nothing here resets it to false.
     */
    private var isGenderRadioChecked = false
    private var isColoniaValid = false
    private var isCalleValid = false
    private var isNoExteriorValid = false

    //regexs
    private lateinit var nameRegex : Regex

    //function links
    var callback: FragmentCallback? = null
    /**
     * Rebuilt from the hosting activity before each use, in validatePostalCode and in the
     * next-button handler.
     */
    private lateinit var utils: CardUtils

    //colors
    private var colorRed : Int? = null
    /**
     * Filled in onAttach together with colorRed. changeColorAccordingToValidations unwraps both
     * with !!, so it must not run before onAttach.
     */
    private var colorBlue : Int? = null

    /**
     * The activity used for runOnUiThread. It is set in onCreateView, so any watcher or callback
     * that fires earlier would hit an uninitialized lateinit.
     */
    private lateinit var app: AppCompatActivity

    override fun onAttach(context: Context) {
        super.onAttach(context)
        colorRed = ContextCompat.getColor(context, R.color.udt_red_error)
        colorBlue = ContextCompat.getColor(context, R.color.udt_blue_light)
    }

    //Text watchers
    private val nombreWatcher = object : TextWatcher {
        // A failed check does not just show an error: the last character is deleted. Editing the
        // Editable inside afterTextChanged runs this watcher again, so the shortened text is
        // rechecked. Example: pasting "12" fails, "2" is removed, "1" fails and is removed, and
        // the now empty field takes the else branch and turns red. A null Editable enters the
        // first branch, where s?.let yields null and the flag becomes false.
        override fun afterTextChanged(s: Editable?) {
            if (s?.length != 0) {
                isNombreValid = s?.let { nameValidation(it, nombreLabel) } == true
                if (!isNombreValid && s != null) {
                    s.delete(s.length - 1, s.length)
                }
            } else{
                isNombreValid = false
                changeColorAccordingToValidations(nombreLabel, true)
            }
            validateForm()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }
    }

    /**
     * The whole text must match Android's Patterns.EMAIL_ADDRESS. toRegex converts the Pattern,
     * and matches demands a full match, so a trailing space makes the address invalid.
     */
    private val emailWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            isEmailValid = s.toString().matches(Patterns.EMAIL_ADDRESS.toRegex())

            if (!isEmailValid) {
                changeColorAccordingToValidations(emailLabel, true)
            } else {
                changeColorAccordingToValidations(emailLabel, false)
            }
            validateForm()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }
    }

    /**
     * Only the length is checked. Exactly 10 characters is valid, so 9 or 11 turn the field red;
     * the characters themselves are not inspected here.
     */
    private val phoneWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            if (s == null || s.length != 10) {
                isPhoneValid = false
                changeColorAccordingToValidations(phoneLabel, true)
            } else {
                isPhoneValid = true
                changeColorAccordingToValidations(phoneLabel, false)
            }
            validateForm()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }
    }

    /**
     * The RFC field has no check of its own. On every change, validateRFC compares it with the
     * three name inputs.
     */
    private val rfcWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            validateRFC()
            validateForm()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }
    }

    /**
     * Only a five-character code is looked up, with the loader shown before the request starts.
     * The comparison after validatePostalCode reads CreditData.postalCode as it stands at that
     * moment. A code already stored there, such as one restored by fillFields, counts as valid at
     * once. Any other code stays invalid until the lookup callback sets isPostalValid. A code of
     * any other length is invalid without a request.
     */
    private val postalWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            if (s == null || s.length != 5) {
                isPostalValid = false
                changeColorAccordingToValidations(postalCodeLabel, true)
            } else {
                Loader.show()
                validatePostalCode(s.toString())
                if (CreditData.postalCode == s.toString()) {
                    isPostalValid = true
                    changeColorAccordingToValidations(postalCodeLabel, false)
                } else {
                    isPostalValid = false
                    changeColorAccordingToValidations(postalCodeLabel, true)
                }
            }
            validateForm()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }
    }

    /**
     * Only an empty Editable is invalid; any non-empty text, and a null Editable, count as valid.
     * This watcher also fires when the postal lookup writes the returned colonia into the input.
     */
    private val coloniaWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            if (s != null && s.isEmpty()) {
                isColoniaValid = false
                changeColorAccordingToValidations(coloniaLabel, true)
            } else {
                isColoniaValid = true
                changeColorAccordingToValidations(coloniaLabel, false)
            }
            validateForm()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }
    }

    /**
     * Same emptiness rule as the colonia watcher, applied to the street field.
     */
    private val calleWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            if (s != null && s.isEmpty()) {
                isCalleValid = false
                changeColorAccordingToValidations(calleLabel, true)
            } else {
                isCalleValid = true
                changeColorAccordingToValidations(calleLabel, false)
            }
            validateForm()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }
    }

    /**
     * Same emptiness rule as the colonia watcher, applied to the exterior number.
     */
    private val noExteriorWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            if (s != null && s.isEmpty()) {
                isNoExteriorValid = false
                changeColorAccordingToValidations(noExteriorLabel, true)
            } else {
                isNoExteriorValid = true
                changeColorAccordingToValidations(noExteriorLabel, false)
            }
            validateForm()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }
    }

    /**
     * Both branches go through app.runOnUiThread, which runs the block at once when already on the
     * UI thread. An error paints the outline and hint with colorRed, otherwise with colorBlue.
     */
    private fun changeColorAccordingToValidations(item : TextInputLayout, error : Boolean) {
        if (error) {
            app.runOnUiThread {
                item.setBoxStrokeColor(colorRed!!)
                item.setHintTextColor(ColorStateList.valueOf(colorRed!!))
            }
        } else {
            app.runOnUiThread {
                item.setBoxStrokeColor(colorBlue!!)
                item.setHintTextColor(ColorStateList.valueOf(colorBlue!!))
            }
        }
    }

    /**
     * Copies each non-empty CreditData value into its input. Email and phone are filled only when
     * prefillFields has already made their labels visible, so it must run first. Setting text
     * fires any attached watchers, so once they are attached this also recomputes the flags. A
     * gender of "0" means none is stored; "1" checks the female radio, and any other value checks
     * the male one.
     */
    private fun fillFields() {
        if (CreditData.name != "") {
            nombreInput.text = Editable.Factory.getInstance().newEditable(CreditData.name)
        }
        if (CreditData.firstSurname != "") {
            surnameInput.text = Editable.Factory.getInstance().newEditable(CreditData.firstSurname)
        }
        if (CreditData.lastSurname != "") {
            lastSurnameInput.text = Editable.Factory.getInstance().newEditable(CreditData.lastSurname)
        }
        if (CreditData.email != "") {
            if (emailLabel.visibility == View.VISIBLE) {
                emailInput.text = Editable.Factory.getInstance().newEditable(CreditData.email)
            }
        }
        if (CreditData.phone != "") {
            if (phoneLabel.visibility == View.VISIBLE) {
                phoneInput.text = Editable.Factory.getInstance().newEditable(CreditData.phone)
            }
        }
        if (CreditData.rfc != "") {
            rfcInput.text = Editable.Factory.getInstance().newEditable(CreditData.rfc)
        }
        if (CreditData.postalCode != "") {
            postalCodeInput.text = Editable.Factory.getInstance().newEditable(CreditData.postalCode)
        }
        if (CreditData.colonia != "") {
            coloniaInput.text = Editable.Factory.getInstance().newEditable(CreditData.colonia)
        }
        if (CreditData.calle != "") {
            calleInput.text = Editable.Factory.getInstance().newEditable(CreditData.calle)
        }
        if (CreditData.noExterior != "") {
            noExteriorInput.text = Editable.Factory.getInstance().newEditable(CreditData.noExterior)
        }
        if (CreditData.gender != "0") {
            if (CreditData.gender == "1") {
                gender.check(R.id.female)
            } else {
                gender.check(R.id.male)
            }
            isGenderRadioChecked = true
        }
    }

    /**
     * Normalizes the text with RFCValidation.normalize, then accepts it if it fully matches
     * nameRegex or ends with a space, so a space typed between words is not rejected. It also
     * reruns validateRFC on each call, which can set the name and surname flags true. The caller
     * then overwrites isNombreValid with this method's return value.
     */
    private fun nameValidation (s : Editable, label: TextInputLayout) : Boolean {
        val text = RFCValidation.normalize(s.toString())
        var isValid : Boolean = false


        if ((text.matches(nameRegex)) || text.endsWith(" ")) {
            changeColorAccordingToValidations(label, false)
            isValid = true
        } else {
            changeColorAccordingToValidations(label, true)
        }

        validateRFC()

        return isValid
    }

    /**
     * All eleven flags must be true. isEnabled is set directly, while the background changes
     * through runOnUiThread.
     */
    private fun validateForm() {
        if (isFirstSurnameValid &&
            isLastSurnameValid &&
            isNombreValid &&
            isEmailValid &&
            isPhoneValid &&
            isPostalValid &&
            isRfcValid &&
            isGenderRadioChecked &&
            isNoExteriorValid &&
            isCalleValid &&
            isColoniaValid) {
            nextButton.isEnabled = true
            app.runOnUiThread {
                nextButton.setBackgroundResource(R.drawable.udt_button)
            }
        } else {
            nextButton.isEnabled = false
            app.runOnUiThread {
                nextButton.setBackgroundResource(R.drawable.udt_button_inactive)
            }
        }
    }

    /**
     * Email and phone are asked for only when CreditData lacks them. When they are present, the
     * matching flag is set true here, so validateForm does not wait on a field that is not being
     * requested.
     */
    private fun prefillFields() {
        // Si no hay celular, hay que pedirlo
        if (!CreditData.hasMobile) {
            phoneLabel.visibility = View.VISIBLE
        } else {
            isPhoneValid = true
        }
        // Si no hay email hay que pedirlo
        if (!CreditData.hasEmail) {
            emailLabel.visibility = View.VISIBLE
        } else {
            isEmailValid = true
        }

        fillFields()
    }

    /**
     * Copies the inputs back into CreditData. Email and phone are copied only when their fields
     * were shown, so values CreditData already holds are not overwritten. Gender is written as "1"
     * for the female radio id and "2" for any other checked radio.
     */
    private fun saveData() {
        CreditData.name = nombreInput.text.toString()
        CreditData.firstSurname = surnameInput.text.toString()
        CreditData.lastSurname = lastSurnameInput.text.toString()

        if (emailLabel.visibility == View.VISIBLE) {
            CreditData.email = emailInput.text.toString()
        }

        if (phoneLabel.visibility == View.VISIBLE) {
            CreditData.phone = phoneInput.text.toString()
        }

        CreditData.rfc = rfcInput.text.toString()
        CreditData.postalCode = postalCodeInput.text.toString()
        CreditData.colonia = coloniaInput.text.toString()
        CreditData.calle = calleInput.text.toString()
        CreditData.noExterior = noExteriorInput.text.toString()

        // With no radio checked, the stored gender is left as it was.
        if (gender.checkedRadioButtonId != View.NO_ID) {
            if (gender.checkedRadioButtonId == R.id.female) {
                CreditData.gender = "1"
            } else {
                CreditData.gender = "2"
            }
        }
    }

    /**
     * Stores the code in DeliveryData first. That same DeliveryData value is what gets copied into
     * CreditData.postalCode after a successful reply.
     */
    private fun validatePostalCode (postalCode : String) {

        DeliveryData.postalCode = postalCode

        val callbackLocationData = object : Callback {

            // On a network failure, only the loader is hidden. isPostalValid keeps its value and
            // validateForm is not rerun.
            override fun onFailure(call: Call, e: IOException) {
                app.runOnUiThread {
                    Loader.hide()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    try {
                        val responseJSON =
                            JSONObject(response.body?.string())
                        // Any status other than "success" marks the code invalid. A reply whose
                        // status is absent or null falls through to the success branch.
                        if (!responseJSON.isNull("status") && responseJSON.getString("status") == "failed") {
                            app.runOnUiThread {
                                isPostalValid = false
                                changeColorAccordingToValidations(postalCodeLabel, true)
                            }
                        } else if (!responseJSON.isNull("status") && responseJSON.getString("status") != "success") {
                            app.runOnUiThread {
                                isPostalValid = false
                                changeColorAccordingToValidations(postalCodeLabel, true)
                            }
                        } else {
                            // Read here, inside the try, so a reply without them is caught below
                            val municipio = responseJSON.getString("municipio")
                            val estado = responseJSON.getString("estado")
                            val colonia = responseJSON.getString("colonia")
                            app.runOnUiThread {
                                isPostalValid = true
                                changeColorAccordingToValidations(postalCodeLabel, false)

                                // Copying the code into CreditData is what lets postalWatcher's
                                // comparison pass the next time this code is entered.
                                CreditData.postalCode = DeliveryData.postalCode
                                CreditData.municipio = municipio
                                CreditData.estado = estado
                                CreditData.colonia = colonia

                                // Writing the colonia text fires coloniaWatcher, which marks a
                                // non-empty colonia valid.
                                coloniaInput.text = Editable.Factory.getInstance().newEditable(CreditData.colonia)
                            }
                        }

                    } catch (e: JSONException) { }

                }
                // Runs once the reply is handled, whether it succeeded, failed, or threw a
                // JSONException. The loader is therefore hidden and the button state refreshed in
                // each of those cases.
                app.runOnUiThread {

                    validateForm()
                    Loader.hide()
                    postalCodeLabel.requestFocus()
                }
            }
        }

        utils = CardUtils(activity as AppCompatActivity)
        utils.getLocationData(callbackLocationData)
    }

    /**
     * Trims all four inputs and asks RFCValidation.validateRFCWithNameAndDate whether the RFC fits
     * the names. A match sets the RFC flag and all three name flags true; a mismatch clears only
     * isRfcValid and leaves the name flags as they were. Every caller here ignores the returned
     * Boolean.
     */
    private fun validateRFC() : Boolean {
        val rfcValidation = RFCValidation()
        val name = nombreInput.text.toString().trim()
        val surname = surnameInput.text.toString().trim()
        val lastSurname = lastSurnameInput.text.toString().trim()
        val rfc = rfcInput.text.toString().trim()

        val validateRFCWithNameAndDate = rfcValidation.validateRFCWithNameAndDate(rfc, name, surname, lastSurname)
        if (validateRFCWithNameAndDate) {
            isRfcValid = true
            isLastSurnameValid = true
            isFirstSurnameValid = true
            isNombreValid = true
            changeColorAccordingToValidations(rfcLabel, false)
        } else {
            isRfcValid = false
            changeColorAccordingToValidations(rfcLabel, true)
        }

        return validateRFCWithNameAndDate
    }

    /**
     * Built fresh from the current input texts on each read. It includes email and phone even when
     * those fields were not shown, and the next-button handler sends it as event data.
     */
    val personalInfo : JSONObject
        get() {
            val json = JSONObject()

            json.put("name", nombreInput.text.toString())
            json.put("surname", surnameInput.text.toString())
            json.put("lastSurname", lastSurnameInput.text.toString())
            json.put("email", emailInput.text.toString())
            json.put("phone", phoneInput.text.toString())
            json.put("rfc", rfcInput.text.toString())
            json.put("postalCode", postalCodeInput.text.toString())
            json.put("colonia", coloniaInput.text.toString())
            json.put("calle", calleInput.text.toString())
            json.put("ext_number", noExteriorInput.text.toString())

            return json
        }


    //functions
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_personal_info_onboarding, container, false)

        nombreLabel = view.findViewById(R.id.name_container)
        surnameLabel = view.findViewById(R.id.first_surname_container)
        lastSurnameLabel = view.findViewById(R.id.last_surname_container)
        emailLabel = view.findViewById(R.id.email_container)
        phoneLabel = view.findViewById(R.id.phone_container)
        rfcLabel = view.findViewById(R.id.rfc_container)
        postalCodeLabel = view.findViewById(R.id.postal_container)
        coloniaLabel = view.findViewById(R.id.colonia_container)
        calleLabel = view.findViewById(R.id.calle_container)
        noExteriorLabel = view.findViewById(R.id.no_exterior_container)

        nombreInput = view.findViewById(R.id.name_input)
        surnameInput = view.findViewById(R.id.first_surname_input)
        lastSurnameInput = view.findViewById(R.id.last_surname_input)
        emailInput = view.findViewById(R.id.email_input)
        phoneInput = view.findViewById(R.id.phone_input)
        rfcInput = view.findViewById(R.id.rfc_input)
        postalCodeInput = view.findViewById(R.id.postal_input)
        coloniaInput = view.findViewById(R.id.colonia_input)
        calleInput = view.findViewById(R.id.calle_input)
        noExteriorInput = view.findViewById(R.id.no_exterior_input)

        gender = view.findViewById(R.id.gender_radio)

        nextButton = view.findViewById(R.id.nextBtnPersonalInfoForm)

        Loader.setLoaderView(activity?.findViewById<RelativeLayout>(R.id.loaderOnboarding))

        app = try {
            (view.context as ContextWrapper).baseContext as AppCompatActivity
        } catch (e: ClassCastException) {
            // The first attempt unwraps a ContextWrapper to its base activity. If either cast
            // fails, view.context itself is taken as the activity.
            view.context as AppCompatActivity
        }

        // No watcher is attached yet, so this first fill sets no field flags. The validateForm
        // call that follows sees only the email and phone flags from prefillFields and the gender
        // flag from fillFields.
        prefillFields()
        validateForm()

        return view
    }

    override fun onPause() {
        super.onPause()
        // Saving on pause keeps the typed values in CreditData, so fillFields can restore them
        // when the view is built again.
        saveData()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must be set before nombreWatcher is attached below, because nameValidation reads it.
        nameRegex = Regex(getString(R.string.nameRegex))

        // Add focus listeners and text watchers
        nombreInput.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) validateRFC()
        }

        // Leaving any of the three name fields rechecks the RFC. validateRFC only updates flags
        // and colors, so the button reflects the result at the next validateForm call.
        surnameInput.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) validateRFC()
        }

        lastSurnameInput.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) validateRFC()
        }

        nombreInput.addTextChangedListener(nombreWatcher)
        emailInput.addTextChangedListener(emailWatcher)
        phoneInput.addTextChangedListener(phoneWatcher)
        rfcInput.addTextChangedListener(rfcWatcher)
        postalCodeInput.addTextChangedListener(postalWatcher)
        coloniaInput.addTextChangedListener(coloniaWatcher)
        calleInput.addTextChangedListener(calleWatcher)
        noExteriorInput.addTextChangedListener(noExteriorWatcher)

        // Add radio buttons listener
        gender.setOnCheckedChangeListener { _, checkedId ->
            val checkedRadio = view.findViewById<RadioButton>(checkedId)

            // Here the code is chosen by the radio's displayed text: exactly "M" stores "1",
            // anything else stores "2". saveData chooses by radio id instead, so both must agree
            // with the layout.
            if (checkedRadio.text == "M") {
                CreditData.gender = "1"
            } else {
                CreditData.gender = "2"
            }

            isGenderRadioChecked = true
            validateForm()
        }

        // Prefill fields and validate info
        prefillFields()
        // This second fill runs after the watchers are attached. Setting each restored text now
        // fires them and computes the field flags before the button state is refreshed.
        validateForm()

        // Add onClick on next button
        nextButton.setOnClickListener {
            // Hide keyboard
            val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Hides the soft keyboard using the window token of this fragment's root view.
            imm.hideSoftInputFromWindow(this@PersonalInfoOnboarding.view?.windowToken, 0)

            // Saving before callback.action() means whatever runs next reads the current values
            // from CreditData. A null callback simply skips that call.
            saveData()
            callback?.action()

            // The event is logged after the callback, carrying the same input values as a JSON
            // object.
            val json = personalInfo
            utils = CardUtils(activity as AppCompatActivity)
            utils.udt("next-button", json, "credit-onboarding_personal-info")
        }
    }
}
