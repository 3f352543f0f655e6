/*
 * Lets the user type a deposit amount, keeps it shown with US-style thousands separators, and
 * submits it. Each edit goes through a text watcher that strips commas, parses a Long, rewrites
 * the field and calls isAmountValid. That method is the only shown code that switches the deposit
 * button between enabled and inactive. onResume repeats the same pass for text already in the
 * field. Pressing the button disables it, shows the loader, logs the amount through CardUtils.udt
 * and hands the comma-free string to agregarSubmit, with a callback from getDataCallback. A bottom
 * sheet for a reached limit is built once per created view and offers an email request for a
 * higher level.
 */
package www.galnorel.com.mx.dashboard.fragment

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.google.android.material.bottomsheet.BottomSheetDialog

import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale

import org.json.JSONObject

import www.galnorel.com.mx.R
import www.galnorel.com.mx.helpers.utils.CardUtils
import www.galnorel.com.mx.helpers.utils.GenericApiResponseInterface

/**
 * Deposit amount entry screen. Closing the screen is handed to onDismissRequested, not done here;
 * when the fragment manager recreates the fragment without one, to the sheet that holds it.
 */
class DepositarFragment(private val onDismissRequested: OnDismissRequested? = null): Fragment(),
    GenericApiResponseInterface {
    private lateinit var editText: EditText
    private lateinit var button: Button
    /**
     * Assigned in onCreateView by initBottomDialogFail; being lateinit, reading it before a view
     * has been created throws.
     */
    lateinit var dialogFail: BottomSheetDialog
    private var inflater: LayoutInflater? = null
    private var container: ViewGroup? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }



    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_depositar, container, false)

        val loader: RelativeLayout = view.findViewById(R.id.loaderDepositar)

        button = view.findViewById(R.id.btnDeposit)
        editText = view.findViewById(R.id.cant_deposit)
        // The cast throws ClassCastException if the view's context is not an AppCompatActivity.
        val currentActivity: AppCompatActivity = view.context as AppCompatActivity
        // context!! throws if the fragment is not attached, which holds during onCreateView.
        initBottomDialogFail(context!!, view)
        val utils = CardUtils(currentActivity)

        // Back hides the keyboard and logs the tap before closing. If there is neither a callback
        // nor a parent implementing OnDismissRequested, nothing closes.
        view.findViewById<ImageView>(R.id.idBtnBackDeposit).setOnClickListener {
            hiddeKeyboard()
            utils.udt("back-button", null, "deposit")
            (onDismissRequested ?: parentFragment as? OnDismissRequested)?.dismiss()
        }

        button.setOnClickListener {
            hiddeKeyboard()
            val amount = editText.text.toString()
            // Disabled before the request starts so further taps cannot submit again while it
            // runs.
            button.isEnabled = false
            button.setBackgroundResource(R.drawable.udt_button_inactive)
            //Removemos las comas
            var amountToSend = amount.replace(",","")

            val cUtilsCardSelectedDeposit = CardUtils(currentActivity)

            loader.visibility = View.VISIBLE

            //Preparamos este json para el udt que tendra la cantidad a depositar
            val transactionObject = JSONObject()
            // The amount goes out as a string without separators, for example "1,500" becomes
            // "1500".
            transactionObject.put("amount", amountToSend)
            utils.udt("add-button",transactionObject,"deposit")

            // The same comma-free string is given both to the callback and as the submitted
            // amount.
            cUtilsCardSelectedDeposit.agregarSubmit(
                getDataCallback(currentActivity, "depositarRequest", loader, amountToSend),
                amountToSend
            )
        }


        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // The listener is detached because the setText below would otherwise fire
                // afterTextChanged again without end; it is attached again at the end of this
                // method.
                editText.removeTextChangedListener(this)
                try {
                    //Número con comas guardadas 1000 / sin comas 1000
                    var numberToFormat = s.toString()
                    if (numberToFormat.contains(",")){
                        numberToFormat = numberToFormat.replace(",","")
                    }

                    //Formateamos el numero con comas
                    val givenstring = numberToFormat
                    // toLong throws NumberFormatException for an empty field, a decimal like
                    // "12.5" or a value beyond Long range. The catch then leaves the text as typed
                    // and makes the button inactive.
                    val longval = givenstring.toLong()
                    val formatter: NumberFormat = NumberFormat.getInstance(Locale.US)
                    val formatting: DecimalFormat = formatter as DecimalFormat
                    // Groups digits by threes and drops leading zeros, so "0012345" becomes
                    // "12,345". Locale.US makes the separator a comma, which the later strip
                    // relies on.
                    formatting.applyPattern("#,###,###,###")
                    val formattedString = formatting.format(longval)

                    //Dejamos en el edit text el numero formateado con comas
                    editText.setText(formattedString)
                    // setText puts the cursor at the start, so it is moved back to the end for
                    // continued typing.
                    editText.setSelection(editText.text.length)

                    //Los retornamos sin comas
                    val amountToCompare = formattedString.replace(",", "")
                    isAmountValid(amountToCompare)

                } catch (nfe: java.lang.NumberFormatException) {
                    isAmountValid(null)
                }
                editText.addTextChangedListener(this)
            }
        })

        return view
    }

    /**
     * Focuses the field and raises the keyboard, then reformats any existing text. On first
     * display the field is empty, the parse throws, and the button starts inactive.
     */
    override fun onResume() {
        super.onResume()
        editText.requestFocus()
        showKeyboard()
        try {
            //retiramos las comas para el valor a comparar
            var amountToCompare = editText.text.toString()
            if(amountToCompare.contains(",")){
               amountToCompare = amountToCompare.replace(",", "")
            }

            //Formateamos con comas
            val longval = amountToCompare.toLong()
            val formatter: NumberFormat = NumberFormat.getInstance(Locale.US)
            val formatting: DecimalFormat = formatter as DecimalFormat
            formatting.applyPattern("#,###,###,###")
            val formattedString = formatting.format(longval)

            //Dejamos en el edittext el formateado con comas
            editText.setText(formattedString)
            editText.setSelection(editText.text.length)

            //Verificamos si el numero es valido
            val amountFromEditText = formattedString.replace(",", "")

            isAmountValid(amountFromEditText)
        } catch (nfe: NumberFormatException) {
            isAmountValid(null)
        }
    }

    /**
     * Hides the soft keyboard using the window token of editText.
     */
    private fun hiddeKeyboard() {
        val inputMethodManager: InputMethodManager = context?.getSystemService(
            Context.INPUT_METHOD_SERVICE
        ) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(
            editText.windowToken,
            0
        )
    }

    private fun showKeyboard() {
        val inputMethodManager: InputMethodManager = context?.getSystemService(
            Context.INPUT_METHOD_SERVICE
        ) as InputMethodManager
        // Flag 0 requests a normal show; the field was focused just before in onResume.
        inputMethodManager.showSoftInput(editText, 0)
    }

    private fun isAmountValid(amount: String?) {
        if (amount == null || amount.toDouble() <= 0.0) {
            button.isEnabled = false
            button.setBackgroundResource(R.drawable.udt_button_inactive)
        } else {
            button.isEnabled = true
            button.setBackgroundResource(R.drawable.udt_button)
        }
    }

    /**
     * Opens a mail composer with a prefilled subject and body asking for a higher account level.
     * Catching ActivityNotFoundException keeps the fragment from crashing when nothing handles
     * mailto.
     */
    override fun show_upgrade_waas(app: AppCompatActivity, tag: String) {
        val i = Intent(Intent.ACTION_SENDTO)
        i.data = Uri.parse(
            "mailto:help@wallet.example?cc=&subject=Solicitud aumento de nivel."
                    + "&body=Hola, me gustaría aumentar al siguiente nivel en mi cuenta."
        )
        try {
            startActivity(i)
        } catch (e: ActivityNotFoundException) {
            // No mail app is installed: nothing opens.
        }
    }

    /**
     * Builds the limit-reached sheet with its increase and close actions but does not show it.
     */
    private fun initBottomDialogFail(context: Context, viewInfl: View) {
        dialogFail = BottomSheetDialog(context)
        val viewFail: View = this.layoutInflater.inflate(
            R.layout.bottom_dialog_sorry_limit_reached,
            viewInfl.findViewById(R.id.cvbottomsheetToTransfer)
        )
        val btnIncrease = viewFail.findViewById<Button>(R.id.btnIncrease)
        val closeView = viewFail.findViewById<ImageView>(R.id.close_went_wrong)
        btnIncrease.setOnClickListener {
            val i = Intent(Intent.ACTION_SENDTO)
            i.data = Uri.parse(
                "mailto:help@wallet.example?cc=&subject=Solicitud aumento de nivel."
                        + "&body=Hola, me gustaría aumentar al siguiente nivel en mi cuenta."
            )
            try {
                startActivity(i)
            } catch (e: ActivityNotFoundException) {
                // No mail app is installed: the sheet only closes.
            }
            // The sheet closes whether or not a mail app opened.
            dialogFail.dismiss()
        }
        closeView.setOnClickListener { dialogFail.dismiss() }
        dialogFail.setContentView(viewFail)
        // A transparent window background lets the layout's own card shape show instead of the
        // dialog's default backdrop.
        dialogFail.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val window = dialogFail.window
        val wlp = window?.attributes
        wlp?.dimAmount = .5f
    }
}
