/*
 * Lets the user pick one of three payment amounts from CreditData, or type another amount, and
 * then passes the chosen amount to CardUtils.creditTopUp while a loader is shown. onCreate binds
 * the views and formats the three amounts. It dims any option whose formatted amount is "$0.00",
 * preselects the first enabled option and attaches all listeners. checkRadioBtn and checkForFocus
 * write the shared flags isRadioChecked and isOtraCantidad. checkButtonEnabled reads those flags
 * to enable or grey out the pay button. The TextWatcher keeps a leading "$" in the typed amount,
 * and the pay handler strips that first character before sending.
 */
package www.galnorel.com.mx.creditdashboard.activity

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.StyleSpan
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

import www.galnorel.com.mx.R
import www.galnorel.com.mx.creditonboarding.modal.PaymentModal
import www.galnorel.com.mx.helpers.utils.CardUtils
import www.galnorel.com.mx.helpers.utils.CreditData
import www.galnorel.com.mx.helpers.utils.GenericApiResponseInterface

class CreditTopUp : AppCompatActivity(), GenericApiResponseInterface {
    /**
     * Set once the field holds more than two characters. The next time the field is down to one
     * character, the watcher empties it and resets this flag.
     */
    private var toRemoveCurrencySign = false
    private lateinit var backArrow: ImageView
    private lateinit var pagar: Button
    /**
     * Edits made to the Editable inside afterTextChanged run the watcher again before the outer
     * call goes on. For example, typing "5" into an empty field gives "$", then "$5", with a
     * nested call after each step.
     */
    private val otraCantidadText = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            // Put a currency sign in front of the first typed character
            if (s?.length == 1) {
                val lastElement = s[s.length - 1]
                if (lastElement != '$') {
                    s.replace(s.length - 1, s.length, "$");
                    s.append(lastElement)
                }
                if (toRemoveCurrencySign) {
                    s.clear()
                    toRemoveCurrencySign = false
                }
            }
            if (s!!.length > 2) {
                toRemoveCurrencySign = true
            }
            // f is the text without its first character, the "$", except when only that character
            // is present.
            var f = s.toString()
            if (f.length > 1)
            {
                f = f.drop(1)
            }

            if (s.length == 9 && f.toDouble() > 1000000) {
                val lastElement = s[s.length - 1]
                if (lastElement != '.') {
                    s.replace(s.length - 1, s.length, ".");
                    s.append(lastElement)
                }
            }
            checkButtonEnabled()
        }

        // Switches to 18dp when the field was empty before the change. onTextChanged switches to
        // 16dp and end gravity when the field becomes empty.
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            if (s?.length == 0) {
                otraCantidadAmount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18F)
            }
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            if (s?.length == 0) {
                otraCantidadAmount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
                otraCantidadAmount.setGravity(Gravity.END)
            }
        }

    }
    private lateinit var pagoMinimoButton: RadioButton
    private lateinit var pagoSinGenerarInteresesButton: RadioButton
    private lateinit var saldoTotalButton: RadioButton
    private lateinit var otraCantidadButton: RadioButton
    /**
     * Only ever assigned true in this class, so the preset branch of checkButtonEnabled depends on
     * isOtraCantidad alone.
     */
    private var isRadioChecked = true
    /**
     * True while the typed amount is the selected option. It decides which branch
     * checkButtonEnabled takes and whether the pay button sends the typed text or amount.
     */
    private var isOtraCantidad = false
    private lateinit var otraCantidadLabel: TextInputLayout
    private lateinit var otraCantidadAmount: TextInputEditText
    /**
     * Raw CreditData string for the selected preset, sent as-is when isOtraCantidad is false.
     */
    private var amount = ""
    private lateinit var pagoMinimoAmount: TextView
    private lateinit var pagoSinGenerarInteresesAmount: TextView
    private lateinit var saldoTotalAmount: TextView
    private lateinit var loader: RelativeLayout
    private lateinit var infoPagoMinimo: ImageView
    private lateinit var infoPagoSinIntereses: ImageView
    private lateinit var infoSaldo: ImageView
    private lateinit var infoOtraCantidad: ImageView

    /**
     * Null, empty or non-numeric input shows "$0.00". "1234.5" shows "$1,234.50". The separators
     * are "," and "." whatever the device's locale, so a zero amount also shows "$0.00".
     */
    private fun setFormat(amount: String?): CharSequence {
        if (amount == null || amount.length == 0) {
            return "$0.00"
        }
        try {
            val num = amount.toDouble()
            return "$" + DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.US)).format(num)
        } catch (e: NumberFormatException) {
            Log.d("Exception", "amount string wasn't a number", e)
            return "$0.00"
        }
    }

    /**
     * In custom mode, the button is enabled only once something beyond the bare "$" has been
     * typed. A selected preset always enables it. Otherwise it is disabled and uses the inactive
     * background.
     */
    fun checkButtonEnabled() {
        if (isOtraCantidad && otraCantidadAmount.text.toString() != "$" && otraCantidadAmount.text.toString() != "") {
            pagar.isEnabled = true
            pagar.setBackgroundResource(R.drawable.udt_button);
        } else if (isRadioChecked && !isOtraCantidad) {
            pagar.isEnabled = true
            pagar.setBackgroundResource(R.drawable.udt_button);
        } else {
            pagar.isEnabled = false
            pagar.setBackgroundResource(R.drawable.udt_button_inactive);
        }

    }

    /**
     * Gaining focus puts the screen into custom-amount mode and unchecks the three presets. Losing
     * focus restores the "Monto" hint and centred gravity, hides the field and empties it.
     * Emptying it runs the TextWatcher again.
     */
    fun checkForFocus(hasFocus: Boolean)
    {
        if (hasFocus) {
            otraCantidadAmount.setHint("")
            otraCantidadAmount.setGravity(Gravity.END)
            pagoMinimoButton.isChecked = false;
            pagoSinGenerarInteresesButton.isChecked = false;
            saldoTotalButton.isChecked = false;
            otraCantidadButton.isChecked = true;
            isRadioChecked = true
            isOtraCantidad = true
            checkButtonEnabled()
        } else if (!hasFocus) {
            otraCantidadAmount.setHint("Monto")
            otraCantidadAmount.setGravity(Gravity.CENTER)
            otraCantidadAmount.clearFocus()
            otraCantidadAmount.visibility = View.INVISIBLE
            otraCantidadAmount.setText("")
        }
    }

    /**
     * Checks only the given button and unchecks the other three. isOtraCantidad ends up true only
     * for otraCantidadButton. A button outside these four changes nothing.
     */
    fun checkRadioBtn(button: RadioButton) {
        if(button == pagoMinimoButton) {
            pagoMinimoButton.isChecked = true;
            pagoSinGenerarInteresesButton.isChecked = false;
            saldoTotalButton.isChecked = false;
            otraCantidadButton.isChecked = false;
            isRadioChecked = true
            isOtraCantidad = false
        } else if (button == pagoSinGenerarInteresesButton) {
            pagoMinimoButton.isChecked = false;
            pagoSinGenerarInteresesButton.isChecked = true;
            saldoTotalButton.isChecked = false;
            otraCantidadButton.isChecked = false;
            isRadioChecked = true
            isOtraCantidad = false
        } else if (button == saldoTotalButton) {
            pagoMinimoButton.isChecked = false;
            pagoSinGenerarInteresesButton.isChecked = false;
            saldoTotalButton.isChecked = true;
            otraCantidadButton.isChecked = false;
            isRadioChecked = true
            isOtraCantidad = false
        } else if (button == otraCantidadButton) {
            pagoMinimoButton.isChecked = false;
            pagoSinGenerarInteresesButton.isChecked = false;
            saldoTotalButton.isChecked = false;
            otraCantidadButton.isChecked = true;
            isRadioChecked = true
            isOtraCantidad = true
        }
    }

    /**
     * The same loader is handed to the callback built by getDataCallback, along with the "none"
     * argument.
     */
    fun enteringAmount(Amount: String) {
        loader.visibility = View.VISIBLE
        val cardUtils = CardUtils(this)
        cardUtils.creditTopUp(this.getDataCallback(this, "none", loader), Amount)
    }

    /**
     * Member extension that hides the soft keyboard using the window token of the view it is
     * called on.
     */
    fun View.hideKeyboard() {
        val imm =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(windowToken, 0)
    }

    /**
     * Only the context comes from the receiver. The keyboard is always requested for
     * otraCantidadAmount, whichever view calls it.
     */
    fun View.showKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(otraCantidadAmount, 0)
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pagar_tarjeta)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        window.statusBarColor = Color.TRANSPARENT

        backArrow = findViewById(R.id.backArrowTopUp)
        pagar = findViewById(R.id.pagarButton)
        pagoMinimoAmount = findViewById(R.id.pagoMinimoAmount)
        pagoMinimoButton = findViewById(R.id.pagoMinimoButton)
        pagoSinGenerarInteresesAmount = findViewById(R.id.pagoSinGenerarInteresesAmount)
        pagoSinGenerarInteresesButton = findViewById(R.id.pagoSinGenerarInteresesButton)
        saldoTotalAmount = findViewById(R.id.saldoTotalAmount)
        saldoTotalButton = findViewById(R.id.saldoTotalButton)
        otraCantidadLabel = findViewById(R.id.otraCantidadAmount_container)
        otraCantidadAmount = findViewById(R.id.otraCantidadAmount)
        otraCantidadButton = findViewById(R.id.otraCantidadButton)
        loader = findViewById(R.id.loaderTopUp)
        infoPagoMinimo = findViewById(R.id.infoModal1)
        infoPagoSinIntereses = findViewById(R.id.infoModal2)
        infoSaldo = findViewById(R.id.infoModal3)
        infoOtraCantidad = findViewById(R.id.infoModal4)

        pagoMinimoAmount.text = this.setFormat(CreditData.minPayment)
        pagoSinGenerarInteresesAmount.text = this.setFormat(CreditData.noInterestPayment)
        saldoTotalAmount.text = this.setFormat(CreditData.totalBalance)
        // At this point isOtraCantidad is false and isRadioChecked is true, so the button starts
        // enabled.
        checkButtonEnabled()
        // Defaults amount to the first value whose raw text is not exactly "0.00". For example,
        // with minPayment "0.00" and noInterestPayment "500", amount becomes "500". The loop at
        // 281 then checks the matching button, because the minimum-payment button is disabled.
        for(amountToCheck in arrayOf(CreditData.minPayment, CreditData.noInterestPayment, CreditData.totalBalance)) {
            if ("0.00" != amountToCheck) {
                amount = amountToCheck
                break
            }
        }
        // Maps each amount view to its unformatted value, so a click sends "1234.5" rather than
        // the displayed "$1,234.50".
        val pagoMinCard = mapOf(pagoMinimoAmount to CreditData.minPayment,
            pagoSinGenerarInteresesAmount to CreditData.noInterestPayment,
            saldoTotalAmount to CreditData.totalBalance
        )

        val radioBtnAmount = mapOf(pagoMinimoButton to pagoMinimoAmount,
            pagoSinGenerarInteresesButton to pagoSinGenerarInteresesAmount,
            saldoTotalButton to saldoTotalAmount
        )
        for((button, textView) in radioBtnAmount) {
            // A "$0.00" display comes from a zero, empty or non-numeric value. That option is
            // dimmed, disabled and given no click listener.
            if (textView.text.toString() != "$0.00") {
                // Choosing a preset closes the keyboard and hides the custom-amount container.
                // Clearing focus from the field also drops its cursor.
                button.setOnClickListener {
                    this.checkRadioBtn(button)
                    amount = pagoMinCard[textView].toString()
                    button.hideKeyboard()
                    otraCantidadLabel.visibility = View.INVISIBLE
                    otraCantidadAmount.clearFocus()
                    this.checkButtonEnabled()
                }
            }
            else
            {
                textView.alpha = .5F
                button.alpha = .5F
                button.isEnabled = false
            }
        }
        // Tapping "other amount" shows the container, focuses the field and switches to custom
        // mode through checkForFocus(true). It then opens the keyboard on the field.
        otraCantidadButton.setOnClickListener {
            this.checkRadioBtn(otraCantidadButton)
            otraCantidadLabel.visibility = View.VISIBLE
            otraCantidadAmount.requestFocus()
            this.checkForFocus(true)
            it.showKeyboard()
            this.checkButtonEnabled()
        }

        // Preselects the first enabled option in display order. If all three presets are disabled,
        // the loop reaches otraCantidadButton, and the block below opens the custom field just as
        // a tap would.
        for(button in arrayOf(pagoMinimoButton, pagoSinGenerarInteresesButton, saldoTotalButton, otraCantidadButton)) {
            if (button.isEnabled) {
                this.checkRadioBtn(button)
                break
            }
        }

        if (otraCantidadButton.isChecked) {
            otraCantidadLabel.visibility = View.VISIBLE
            otraCantidadAmount.requestFocus()
            this.checkForFocus(true)
            otraCantidadAmount.showKeyboard()
            this.checkButtonEnabled()
        }

        // Attached to the radio button rather than to the text field. When the button loses focus,
        // the typed amount is hidden and erased.
        otraCantidadButton.setOnFocusChangeListener { v, hasFocus -> this.checkForFocus(hasFocus) }

        otraCantidadAmount.addTextChangedListener(otraCantidadText)

        backArrow.setOnClickListener {
            onBackPressed()
        }

        // Closes the keyboard for whichever view holds focus. In custom mode the first character,
        // the "$", is dropped, so "$250.5" is sent as "250.5".
        pagar.setOnClickListener {
            val focusedView = currentFocus
            if (focusedView != null) {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(focusedView.windowToken, 0)
            }
            val amountToPay = if(isOtraCantidad)
            {
                otraCantidadAmount.text.toString().drop(1)
            } else {
                amount
            }
            this.enteringAmount(amountToPay)
        }

        infoPagoMinimo.setOnClickListener {
            // Each tap creates a new PaymentModal and shows it under its own tag.
            val modal = PaymentModal.newInstance()
            var title = this.getString(R.string.minimum_payment)
            val text = SpannableString(this.getString(R.string.minimum_payment_modal))
            modal.updateInfoText(title, text)
            modal.show(supportFragmentManager, "modal_pago_minimo")
        }

        infoPagoSinIntereses.setOnClickListener {
            val modal = PaymentModal.newInstance()
            val title = this.getString(R.string.payment_without_interest)
            val text = SpannableString(this.getString(R.string.payment_without_interest_modal))
            // The bold ranges are fixed character offsets into the string resource. The resource
            // text must be at least 143 characters long, or setSpan throws.
            text.setSpan(StyleSpan(Typeface.BOLD), 0, 50, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            text.setSpan(StyleSpan(Typeface.BOLD), 143, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            modal.updateInfoText(title, text)
            modal.show(supportFragmentManager, "modal_pago_sin_intereses")
        }

        infoSaldo.setOnClickListener {
            val modal = PaymentModal.newInstance()
            var title = this.getString(R.string.total_balance)
            val text = SpannableString(this.getString(R.string.total_balance_modal))
            modal.updateInfoText(title, text)
            modal.show(supportFragmentManager, "modal_saldo")
        }

        infoOtraCantidad.setOnClickListener {
            val modal = PaymentModal.newInstance()
            var title = this.getString(R.string.another_amount)
            val text = SpannableString(this.getString(R.string.another_amount_modal))
            // Bolds characters 80 to 107, so the another_amount_modal text must be at least 107
            // characters long.
            text.setSpan(StyleSpan(Typeface.BOLD), 80, 107, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            modal.updateInfoText(title, text)
            modal.show(supportFragmentManager, "modal_otra_cantidad")
        }

        // Only makes the blocked-payment container visible. The listeners attached above stay in
        // place.
        if(CreditData.isBlocked())
        {
            findViewById<LinearLayout>(R.id.blockedPaymentContainer).visibility = View.VISIBLE
        }
    }
}
