/*
 * A FrameLayout that wraps either a plain EditText or an AutoCompleteTextView together with a
 * placeholder TextView, hiding the placeholder while there is text and moving a required-field
 * asterisk to the end in red. The host must call initChilds or initChildsAutocomplete once after
 * inflation; until then the lateinit children are unset and setText or getText throw
 * UninitializedPropertyAccessException. Every text change passes through a wrapping TextWatcher
 * that forwards to an optional caller watcher and then to inputBehavior. That method rewrites
 * CLABE, card and amount text in place and validates phone and zip code fields. A five-character
 * zip starts a location lookup whose callback fills the neighborhood and colony fields and sets
 * AlterBottomForm.isNextEnabled.
 */
package www.galnorel.com.mx.common.inputs

import android.annotation.SuppressLint
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Canvas
import android.graphics.Color
import android.os.Build
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import www.galnorel.com.mx.R
import www.galnorel.com.mx.helpers.AutoCompleteClabeAdapter
import www.galnorel.com.mx.helpers.utils.CardUtils
import www.galnorel.com.mx.helpers.utils.DeliveryData
import www.galnorel.com.mx.helpers.utils.HttpRequester
import www.galnorel.com.mx.helpers.utils.TransferCardData
import www.galnorel.com.mx.helpers.utils.TransferClabeData
import www.galnorel.com.mx.onboarding.form.AlterBottomForm

@SuppressLint("AppCompatCustomView")
class UDTInput : FrameLayout {
    /**
     * Set by each constructor from the context it receives.
     */
    lateinit var parentContext: Context
    /**
     * The placeholder text as first given, captured before checkAsterisc rewrites it into a
     * spannable.
     */
    lateinit var originalPlaceholderText: String

    /**
     * Set to true only by initChildsAutocomplete, and read by setText and getText to choose which
     * child they act on.
     */
    var isAutocomplete = false
    /**
     * True while a non-empty zip of a length other than five is entered; checkForFocus reads it
     * when focus is lost to decide whether to show the zip error.
     */
    var isOnZipCodeField = false

    /**
     * Progress view found by R.id.zipCodeLoad only when the field is a zip code; the zip logic in
     * inputBehavior runs only while it is non-null.
     */
    var loadView: RelativeLayout? = null
    var previousMeasure: Int = 0

    lateinit var autocomplete: AutoCompleteTextView
    lateinit var input: EditText
    lateinit var placeholder: TextView

    var takenStrings: String = ""
    
    /**
     * Every constructor only stores the context; the child views are attached later by the init
     * methods.
     */
    constructor(context: Context) : super(context) {
        parentContext = context
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        parentContext = context
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        parentContext = context
    }

    /**
     * The four-argument FrameLayout constructor exists only from API 21, hence the annotation.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        parentContext = context
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
    }

    /**
     * Writes to whichever child isAutocomplete selects; this fires that child's watcher, so
     * inputBehavior runs just as it does for typed text, and a five-character zip starts a lookup.
     */
    fun setText(text: String) {
        if (!isAutocomplete) {
            input.setText(text)
        } else {
            autocomplete.setText(text)
        }
    }

    /**
     * Returns the live Editable of the active child, not a copy of its text.
     */
    fun getText(): Editable? {
        return if (!isAutocomplete) {
            input.text
        } else {
            autocomplete.text
        }
    }

    /**
     * Attaches only to the plain EditText, so it needs initChilds to have run first.
     */
    fun setOnEditorActionListener(listener: TextView.OnEditorActionListener) {
        input.setOnEditorActionListener(listener)
    }

    fun requestInputFocus() {
        input.requestFocus()
    }

    /**
     * view is the enclosing layout in which error, load and result views are found by id; the
     * flags are captured by the watcher and passed to inputBehavior on every change.
     */
    fun initChilds(newInput: EditText,
                   placeholder: TextView,
                   view: View,
                   isZipCode: Boolean = false,
                   isPhone: Boolean = false,
                   customTextWatcher: TextWatcher? = null,
                   isTransactionAmount: Boolean = false,
                   isCard: Boolean = false) {
        input = newInput
        this.placeholder = placeholder
        // Read before checkAsterisc runs, so it keeps the asterisk where the layout put it.
        originalPlaceholderText = placeholder.text.toString()

        // Runs on the initial text so the asterisk is already red before anything is typed.
        checkAsterisc()

        // Remove paste and cut from the selection menu
        input.customSelectionActionModeCallback = object : ActionMode.Callback {
            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                menu?.removeItem(android.R.id.paste)
                menu?.removeItem(android.R.id.cut)
                return false
            }
            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
                return false
            }
            override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                return false
            }
            override fun onDestroyActionMode(mode: ActionMode?) {
            }
        }

        // Only zip fields get a focus listener, which shows or clears the zip error when focus
        // moves.
        if (isZipCode) {
            this.loadView = view.findViewById(R.id.zipCodeLoad)
            this.input.setOnFocusChangeListener { _, hasFocus -> checkForFocus(hasFocus, view) }
        }

        // The caller's watcher runs first at each stage, and the wrapper passes itself to
        // inputBehavior so that it can be detached while text is rewritten.
        this.input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                customTextWatcher?.beforeTextChanged(s, start, count, after)
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                customTextWatcher?.onTextChanged(s, start, before, count)
                inputBehavior(this, view, s, isZipCode, isPhone, false, isTransactionAmount, isCard)
                // Any change hides the placeholder, and afterTextChanged shows it again when the
                // text is empty, for example after the last character is deleted.
                placeholder.visibility = View.INVISIBLE
                checkAsterisc()
            }
            override fun afterTextChanged(s: Editable?) {
                customTextWatcher?.afterTextChanged(s)
                // A null or empty Editable shows the placeholder again.
                if (s == null || s?.length == 0) {
                    placeholder.visibility = View.VISIBLE
                }
            }
        })
    }

    /**
     * Like initChilds, except that no focus listener is set for zip codes here and inputBehavior
     * gets isCLABE from the caller, with the amount and card flags always false.
     */
    fun initChildsAutocomplete(newInput: AutoCompleteTextView,
                               placeholder: TextView,
                               view: View,
                               isZipCode: Boolean = false,
                               isPhone: Boolean = false,
                               customTextWatcher: TextWatcher? = null,
                               isCLABE: Boolean = false) {
        autocomplete = newInput
        // A threshold of 1 makes suggestions appear after the first character.
        autocomplete.threshold = 1

        // CLABE fields use the custom adapter over TransferClabeData.listClabes; all other fields
        // use a plain ArrayAdapter over TransferCardData.listClabes.
        if (isCLABE) {
            val adapter = AutoCompleteClabeAdapter(view.context, TransferClabeData.listClabes)
            autocomplete.setAdapter(adapter)
        } else {
            val adapter = ArrayAdapter(view.context, android.R.layout.select_dialog_item, TransferCardData.listClabes)
            autocomplete.setAdapter(adapter)
        }

        this.placeholder = placeholder
        originalPlaceholderText = placeholder.text.toString()
        // From this point setText and getText act on autocomplete rather than input.
        isAutocomplete = true

        checkAsterisc()

        // Remove paste and cut from the selection menu
        autocomplete.customSelectionActionModeCallback = object : ActionMode.Callback {
            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                menu?.removeItem(android.R.id.paste)
                menu?.removeItem(android.R.id.cut)
                return false
            }
            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
                return false
            }
            override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                return false
            }
            override fun onDestroyActionMode(mode: ActionMode?) {
            }
        }

        if (isZipCode) {
            this.loadView = view.findViewById(R.id.zipCodeLoad)
        }

        this.autocomplete.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                customTextWatcher?.beforeTextChanged(s, start, count, after)
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                customTextWatcher?.onTextChanged(s, start, before, count)
                inputBehavior(this, view, s, isZipCode, isPhone, isCLABE, false, false)
                placeholder.visibility = View.INVISIBLE
                checkAsterisc()
            }
            override fun afterTextChanged(s: Editable?) {
                customTextWatcher?.afterTextChanged(s)
                if (s == null || s?.length == 0) {
                    placeholder.visibility = View.VISIBLE
                }
            }
        })
    }

    /**
     * Called from onTextChanged. The branches are independent ifs, checked in this order. Each
     * branch that rewrites text removes the passed watcher before setText and adds it back
     * afterwards, because setText would otherwise call onTextChanged again and recurse. The cursor
     * is then moved to the end, since setText resets the selection.
     */
    fun inputBehavior(textWatcher: TextWatcher, view: View, s: CharSequence?, isZipCode: Boolean, isPhone: Boolean, isCLABE: Boolean, isTransactionAmount: Boolean, isCard: Boolean) {
        if (isCLABE) {
            this.autocomplete.removeTextChangedListener(textWatcher)
            // Keeps digits only, capped at 18. For example "0123-4567 89" becomes "012345678 9"
            // without the space and dash, i.e. "0123456789", and 20 digits are cut to the first
            // 18.
            var text = autocomplete.text.toString().replace("[^0-9]".toRegex(), "")
            if (text.length > 18) text = text.substring(0 , 18)
            autocomplete.setText(text)
            autocomplete.setSelection(autocomplete.text.length)
            this.autocomplete.addTextChangedListener(textWatcher)
        }
        if (isTransactionAmount) {
            // Empty text is left alone, so toBigInteger is never handed a blank string here.
            if (this.input.text.length > 0) {
                this.input.removeTextChangedListener(textWatcher)
                // Prefix a bare decimal point with 0 and drop leading zeros of the integer part
                if (this.input.text.toString().startsWith(".")) {
                    // ".5" becomes "0.5" so that the integer part is not empty when toBigInteger
                    // runs.
                    this.input.setText("0" + input.text)
                }
                if (this.input.text.toString().contains(".")) {
                    // split keeps every part, but only the first two are used, so "1.2.3" becomes
                    // "1.2". Leading zeros are dropped by toBigInteger, so "007.25" becomes "7.25",
                    // "00" becomes "0", and "5." stays "5.", whatever the number of digits.
                    val splits = this.input.text.toString().split(".")
                    // An empty second part means the text ends with a point, which is kept so the
                    // user can go on to type decimals.
                    if (splits[1] != "") {
                        this.input.setText(splits[0].toBigInteger().toString() + "." + splits[1])
                    } else {
                        this.input.setText(splits[0].toBigInteger().toString() + ".")
                    }
                } else {
                    // With no point the whole text is normalised, so "0042" becomes "42".
                    this.input.setText(this.input.text.toString().toBigInteger().toString())
                }
                this.input.setSelection(this.input.text.length)
                this.input.addTextChangedListener(textWatcher)
            }
        }
        if (isCard) {
            this.input.removeTextChangedListener(textWatcher)
            // Same as the CLABE branch but on input and capped at 16 digits, so "4111 1111 1111
            // 1111 22" becomes "4111111111111111".
            var text = this.input.text.toString().replace("[^0-9]".toRegex(), "")
            if (text.length > 16) text = text.substring(0 , 16)
            this.input.setText(text)
            this.input.setSelection(this.input.text.length)
            this.input.addTextChangedListener(textWatcher)
        }
        if (isZipCode) {
            // Every keystroke first clears the zip error and restores the normal background; later
            // steps may set them again.
            view.findViewById<LinearLayout>(R.id.failedZipCode).visibility = View.GONE
            this.setBackgroundResource(R.drawable.rounded_edit_text)
            // Lengths from 1 to 4, or 6 and more, mark the zip as incomplete. For example "123"
            // sets the flag, and leaving the field then shows the error through checkForFocus.
            if (s.toString().length != 5 && s.toString().isNotEmpty() && loadView != null) {
                isOnZipCodeField = true
            }
            if (s.toString().isEmpty() && loadView != null) {
                isOnZipCodeField = false
            }
            // Exactly five characters stores DeliveryData.postalCode, shows the spinner, and
            // narrows the field to map_form_350 to make room for it before the lookup starts.
            if (s.toString().length == 5 && loadView != null) {
                DeliveryData.postalCode = s.toString()
                // The view's context may be a ContextWrapper around the activity; if its base
                // context is not an AppCompatActivity, the cast throws and the context itself is
                // used instead.
                val activity = try {
                    ((view.context as ContextWrapper).baseContext) as AppCompatActivity
                } catch(e: ClassCastException) { view.context as AppCompatActivity }
                activity.runOnUiThread {
                    loadView!!.visibility = View.VISIBLE
                    this@UDTInput.layoutParams.width = this@UDTInput.resources.getDimension(R.dimen.map_form_350).toInt()
                }
                // OkHttp invokes these callbacks off the main thread, so every view change goes
                // through runOnUiThread. Both outcomes hide the spinner and restore the width to
                // MATCH_PARENT.
                CardUtils(activity).getLocationData(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        activity.runOnUiThread {
                            loadView!!.visibility = View.GONE
                            this@UDTInput.layoutParams.width = LayoutParams.MATCH_PARENT
                        }
                    }
                    override fun onResponse(call: Call, response: Response) {
                        activity.runOnUiThread {
                            loadView!!.visibility = View.GONE
                            this@UDTInput.layoutParams.width = LayoutParams.MATCH_PARENT
                        }
                        try {
                            // use closes the response once the body has been read.
                            response.use {
                                val localResult = response.body?.string()
                                val json = JSONObject(localResult)
                                // A "failed" status blocks the next step, marks the field red,
                                // shows failedZipCode and logs the raw body. isOnZipCodeField is
                                // not changed, so if it is still true from a shorter entry, the
                                // error shows again when focus is lost.
                                if (!json.isNull("status") && json.getString("status") == "failed") {
                                    activity.runOnUiThread {
                                        AlterBottomForm.isNextEnabled = false
                                        this@UDTInput.setBackgroundResource(R.drawable.rounded_red_edit_text)
                                        view.findViewById<LinearLayout>(R.id.failedZipCode).visibility = View.VISIBLE
                                        HttpRequester(activity).sendLogs("postalCode:DeliveryFormActivity", localResult)
                                    }
                                } else if (!json.isNull("status") && json.getString("status") != "success") {
                                    isOnZipCodeField = false
                                    activity.runOnUiThread {
                                        AlterBottomForm.isNextEnabled = false
                                        HttpRequester(activity).sendLogs("postalCode:DeliveryFormActivity", localResult)
                                    }
                                } else {
                                    // Reached when the status is "success" or absent.
                                    isOnZipCodeField = false
                                    // Expects "municipio", "estado" and "colonia" in the response.
                                    // They are read here, so a missing one throws JSONException
                                    // into the catch below and the response is ignored.
                                    val neighborhood = json.getString("municipio") + ", " + json.getString("estado")
                                    val colony = json.getString("colonia")
                                    activity.runOnUiThread {
                                        AlterBottomForm.isNextEnabled = true
                                        view.findViewById<EditText>(R.id.neighborhoodInput).setText(neighborhood)
                                        view.findViewById<EditText>(R.id.colonyInput).setText(colony)
                                        view.findViewById<LinearLayout>(R.id.neighborhoodContainer).visibility = View.VISIBLE
                                        // Neighborhood is filled and locked, while colony stays
                                        // editable.
                                        view.findViewById<EditText>(R.id.neighborhoodInput).isEnabled = false
                                        view.findViewById<LinearLayout>(R.id.colonyContainer).visibility = View.VISIBLE
                                    }
                                }
                            }
                        } catch (e: JSONException) {
                            // An unparseable response is ignored
                        }
                    }
                })
            } else {
                // Any length other than five, or a field without loadView, hides both result
                // containers.
                view.findViewById<LinearLayout>(R.id.neighborhoodContainer).visibility = View.GONE
                view.findViewById<LinearLayout>(R.id.colonyContainer).visibility = View.GONE
            }
        }
        if (isPhone) {
            // Exactly ten characters, or an empty field, counts as valid; nine characters shows
            // the red background and failedPhoneMessage. Characters are counted, not digits.
            if (s.toString().length != 10 && s.toString().isNotEmpty()) {
                this.setBackgroundResource(R.drawable.rounded_red_edit_text)
                view.findViewById<LinearLayout>(R.id.failedPhoneMessage).visibility = View.VISIBLE
            } else {
                this.setBackgroundResource(R.drawable.rounded_edit_text)
                view.findViewById<LinearLayout>(R.id.failedPhoneMessage).visibility = View.GONE
            }
        }
    }

    /**
     * Shows the zip error only when focus is lost while the zip is incomplete; gaining focus, or
     * leaving with an empty or complete zip, clears it. The activity is resolved the same way as
     * in inputBehavior.
     */
    private fun checkForFocus(hasFocus: Boolean, view: View?) {
        val activity = try {
            ((view?.context as ContextWrapper?)!!.baseContext) as AppCompatActivity
        } catch(e: ClassCastException) { view?.context as AppCompatActivity }
        if (!hasFocus && isOnZipCodeField) {
            activity.runOnUiThread {
                this.setBackgroundResource(R.drawable.rounded_red_edit_text)
                view?.findViewById<LinearLayout>(R.id.failedZipCode)?.visibility = View.VISIBLE
            }
        } else {
            activity.runOnUiThread {
                this.setBackgroundResource(R.drawable.rounded_edit_text)
                view?.findViewById<LinearLayout>(R.id.failedZipCode)?.visibility = View.GONE
            }
        }
    }

    /**
     * Moves every '*' to a single one at the end and colours it red. For example "*Name" becomes
     * "Name*" with the span covering 4 to 5. A text already ending in one asterisk keeps the same
     * text, so running this on every change is safe to repeat.
     */
    fun checkAsterisc() {
        if (placeholder.text.contains('*')) {
            val text = placeholder.text.toString().replace("*", "") + "*"
            val string = SpannableString(text)
            string.setSpan(ForegroundColorSpan(Color.RED), placeholder.text.toString().replace("*", "").length, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            placeholder.setText(string, TextView.BufferType.SPANNABLE)
        }
    }

}
