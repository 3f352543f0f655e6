/*
 * Runs a form for sending money to a new CLABE, taking the CLABE, beneficiary, alias, amount and
 * concept. Watchers on the CLABE, amount and beneficiary fields set three flags and call
 * ValidateForm, which enables the send button only when all three are true. An 18-character CLABE
 * starts getClabeValidation, and onSaveData handles answers tagged "clabeValidation" by showing
 * the bank name or an error. Tapping the button copies the fields into TransferClabeData and calls
 * saveNewClabe, and an answer tagged "cashoutCommission" stores the account id. State shared with
 * other screens lives in the TransferClabeData, Card and Guardado objects.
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
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.google.android.material.bottomsheet.BottomSheetDialog

import org.json.JSONObject

import www.galnorel.com.mx.R
import www.galnorel.com.mx.common.inputs.UDTInput
import www.galnorel.com.mx.helpers.Guardado
import www.galnorel.com.mx.helpers.utils.Card
import www.galnorel.com.mx.helpers.utils.CardUtils
import www.galnorel.com.mx.helpers.utils.Constants
import www.galnorel.com.mx.helpers.utils.GenericApiResponseInterface
import www.galnorel.com.mx.helpers.utils.NetworkUtils
import www.galnorel.com.mx.helpers.utils.TransferClabeData

/**
 * The constructor callback is used for the back button, with the parent fragment as a fallback. A
 * Guardado whose number is not empty prefills the CLABE, beneficiary and alias fields.
 */
class TransferNewClabeFragment(
    private val onShowTransferClabeFragmentRequested: OnShowTransferClabeFragmentRequested? = null,
    private val guardado: Guardado = Guardado()
) : Fragment(),
    GenericApiResponseInterface {
    //Loader and button
    lateinit var loader: RelativeLayout

    /**
     * This is assigned twice in onCreateView, and the second lookup returns the same view.
     */
    private lateinit var btnTransferClabe: Button

    //TextView
    lateinit var textView_banco: TextView
    /**
     * Shown only when a validation answer reports the CLABE as invalid, and hidden again by a
     * valid answer.
     */
    lateinit var textView_clabe_error: TextView
    lateinit var dollarSign: TextView

    //Container
    lateinit var container_banco: LinearLayout

    //Input
    lateinit var input_CLABE: UDTInput
    /**
     * The alias and concept inputs get no watcher, so their contents never change the button
     * state. saveClabe only copies them.
     */
    lateinit var input_alias: UDTInput
    lateinit var input_beneficiario: UDTInput
    lateinit var input_concepto: UDTInput
    lateinit var input_monto: UDTInput

    //Available balance
    lateinit var saldo_disponible: TextView

    //Bottom dialog sheet cannot procces transfer
    lateinit var dialogFail: BottomSheetDialog

    //Field validation state
    private var clabeValid = false
    /**
     * The amount, CLABE and beneficiary flags are the only inputs ValidateForm reads. All three
     * start false, so the button begins disabled once a watcher or answer calls ValidateForm.
     */
    private var amountValid = false
    private var beneficiarioValid = false
    /**
     * True while the CLABE text is exactly 18 characters long. onSaveData reads it so that a late
     * answer cannot validate an entry that has since changed length.
     */
    private var isClabelength = false

    /**
     * Attached to the CLABE AutoCompleteTextView through initChildsAutocomplete in onCreateView.
     */
    private val clabeTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            // Any edit clears clabeValid until a lookup, run only when the entry is exactly 18
            // characters, sets it again in onSaveData.
            isClabelength = s?.length == 18
            clabeValid = false
            ValidateForm()
            if (isClabelength) {
                // The loader is hidden again in onSaveData, on both the valid and the invalid
                // branch of the "clabeValidation" response, or in validateClabe when offline.
                loader.visibility = View.VISIBLE
                validateClabe()
            }
        }
    }
    /**
     * Parses the amount after removing "$". Only a value above zero makes the amount valid and is
     * written to TransferClabeData.monto. An invalid entry leaves the last positive value stored
     * there.
     */
    private val montoTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            // interrupcion del flujo si s es null, vacio o empieza con "."
            if (s == null || s.toString() == "" || s.startsWith(".")) {
                amountValid = false
                ValidateForm()
                return
            }


            // For example, "$150.50" becomes 150.5f, and "0" parses to 0.0f, which fails the check
            // below.
            val value = s.toString().replace("$", "").toFloat()

            if (value > 0) {
                // Float.toString keeps a decimal point, so an entry of "100" is stored as "100.0".
                TransferClabeData.monto = value.toString()
                amountValid = true
            } else {
                amountValid = false
            }

            ValidateForm()
        }
    }

    /**
     * Any non-empty text, even spaces alone, makes the beneficiary valid.
     */
    private val beneficiarioTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            // interrupcion del flujo si s es null o vacio
            if (s == null || s.toString() == "") {
                beneficiarioValid = false
                ValidateForm()
                return
            }

            beneficiarioValid = true
            ValidateForm()
        }
    }

    /**
     * Sets the drawable together with isEnabled so the button's look always matches its state.
     * Called by every watcher, by onSaveData after a validation answer, and by saveClabe when
     * offline.
     */
    private fun ValidateForm() {
        // Habilita el botón solo si todos los campos son válidos
        if (amountValid && clabeValid && beneficiarioValid) {
            btnTransferClabe.isEnabled = true
            btnTransferClabe.setBackgroundResource(R.drawable.udt_button)
        } else {
            btnTransferClabe.isEnabled = false
            btnTransferClabe.setBackgroundResource(R.drawable.udt_button_inactive)
        }
    }

    /**
     * Builds dialogFail with its contact button, a transparent window background and half dimming.
     * It uses layoutInflater, so it must run while the fragment is attached; onCreateView calls it
     * last.
     */
    private fun initBottomDialogFail(context: Context, viewInfl: View) {

        dialogFail = BottomSheetDialog(context)

        // Inflar el diseño para el BottomSheetDialog
        val viewDialogFail = layoutInflater.inflate(
            R.layout.bottom_dialog_sorry_cannot_procces,
            viewInfl.findViewById(R.id.cvbottomsheetToTransfer)
        )

        //BUTTON
        val btnContactToCare = viewDialogFail.findViewById<Button>(R.id.btnContactToCare)
        btnContactToCare.setOnClickListener {
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse("mailto:care@company.example")
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // No mail app is installed: the sheet only closes.
            }
            // Runs whether or not a mail app was started, so the sheet always closes after a tap.
            dialogFail.dismiss()
        }

        // Configurar el diseño en el BottomSheetDialog
        dialogFail.setContentView(viewDialogFail)

        // Fondo transparente y atenuación del 50%
        dialogFail.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // A dimAmount of 0.5 darkens the content behind the sheet to half.
        dialogFail.window?.attributes?.dimAmount = 0.5f
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Order matters here: views are found and the inputs wired to their watchers, then the saved
     * data is filled in. After that the soft-block override may lock the amount, and the back
     * button and fail sheet are set up last.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The host must be an AppCompatActivity, or this cast throws ClassCastException.
        val activity: AppCompatActivity = activity as AppCompatActivity
        val utils = CardUtils(activity)

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_transfer_new_clabe, container, false)

        // Button "next" for setup CLABE
        loader = view.findViewById(R.id.loader)
        val loaderTransferNewClabe: RelativeLayout =
            view.findViewById(R.id.loaderTransferNewClabe)
        btnTransferClabe = view.findViewById(R.id.btnTransferClabe)

        // Disables the button before saving so a second tap cannot start a second save while the
        // first is running.
        btnTransferClabe.setOnClickListener {
            btnTransferClabe.isEnabled = false
            btnTransferClabe.setBackgroundResource(R.drawable.udt_button_inactive)
            loaderTransferNewClabe.visibility = View.VISIBLE
            saveClabe(loaderTransferNewClabe)
        }

        //Field CLABE
        input_CLABE = view.findViewById(R.id.container_clabe)
        val clabeInput: AutoCompleteTextView = view.findViewById(R.id.clabeInput)
        val clabePlaceholder: TextView = view.findViewById(R.id.clabePlaceholder)
        input_CLABE.initChildsAutocomplete(
            clabeInput,
            clabePlaceholder,
            view,
            false,
            false,
            clabeTextWatcher,
            true
        )

        //Field beneficiary
        input_beneficiario = view.findViewById(R.id.container_benefits)
        val benefitsInput: EditText = view.findViewById(R.id.benefitsInput)
        val benefitsPlaceholder: TextView = view.findViewById(R.id.benefitsPlaceholder)
        input_beneficiario.initChilds(
            benefitsInput,
            benefitsPlaceholder,
            view,
            false,
            false,
            beneficiarioTextWatcher,
            false
        )


        //Field alias
        input_alias = view.findViewById(R.id.container_alias)
        val aliasInput: EditText = view.findViewById(R.id.aliasInput)
        val aliasPlaceholder: TextView = view.findViewById(R.id.aliasPlaceholder)
        input_alias.initChilds(
            aliasInput,
            aliasPlaceholder,
            view
        )


        //Field amount
        input_monto = view.findViewById(R.id.container_monto)
        val montoInput: EditText = view.findViewById(R.id.montoInput)
        val montoPlaceholder: TextView = view.findViewById(R.id.montoPlaceholder)
        input_monto.initChilds(
            montoInput,
            montoPlaceholder,
            view,
            false,
            false,
            montoTextWatcher,
            true
        )


        //Field concept
        input_concepto = view.findViewById(R.id.container_concepto)
        val conceptoInput: EditText = view.findViewById(R.id.conceptoInput)
        val conceptoPlaceholder: TextView = view.findViewById(R.id.conceptoPlaceholder)
        input_concepto.initChilds(
            conceptoInput,
            conceptoPlaceholder,
            view
        )

        //TextView show bank name
        textView_banco = view.findViewById(R.id.bbva)
        container_banco = view.findViewById(R.id.container_banco)

        //Amount in view
        saldo_disponible = view.findViewById(R.id.saldoDisponible)


        //Text view for invalid CLABE error
        textView_clabe_error = view.findViewById(R.id.wrong_clabe_msg)

        //Dollar amount sign
        dollarSign = view.findViewById(R.id.dollarSign)


        // Card.amount is shown unchanged as the available balance.
        saldo_disponible.text = Card.amount

        //Obtiene data de clabe guardada para rellenar formulario si es que hay una
        if (guardado.number != "") {
            input_CLABE.setText(guardado.number)
            input_beneficiario.setText(guardado.beneficiary)
            input_alias.setText(guardado.name)
        }

        //Al presionar el boton
        btnTransferClabe = view.findViewById(R.id.btnTransferClabe)
        // This listener replaces the one set above, because a View keeps a single click listener.
        // On tap it disables the button, logs the five field values under "transfer-button", shows
        // the loader and then saves the CLABE.
        btnTransferClabe.setOnClickListener {
            btnTransferClabe.isEnabled = false
            btnTransferClabe.setBackgroundResource(R.drawable.udt_button_inactive)

            val jsoneData = JSONObject().apply {
                put("clabe", input_CLABE.getText())
                put("beneficiary", input_beneficiario.getText())
                put("alias", input_alias.getText())
                put("amount", input_monto.getText())
                put("concept", input_concepto.getText())
            }

            utils.udt("transfer-button", jsoneData, "transfer-new-CLABE")
            loaderTransferNewClabe.visibility = View.VISIBLE
            saveClabe(loaderTransferNewClabe)
        }

        // For a wallet whose status equals walletStatusCancelledSoftBlocked, the amount is fixed
        // to Card.maxCashoutAmount. TYPE_NULL stops the keyboard from editing it.
        if (Card.wstat.toInt() == Constants.walletStatusCancelledSoftBlocked) {
            input_monto.input.inputType = InputType.TYPE_NULL
            input_monto.setText(Card.maxCashoutAmount)
            TransferClabeData.monto = Card.maxCashoutAmount
            // Set directly so the button depends only on the CLABE and beneficiary once the amount
            // is fixed.
            amountValid = true
        }

        // Calls showTransferClabeFragment(true) on the constructor callback, or on the parent
        // fragment if that implements the interface. With neither present, a tap only reports the
        // back-button event.
        val btnBack = view.findViewById<ImageView>(R.id.idBtnBackTransferClabe)
        btnBack.setOnClickListener {
            utils.udt("back-button", null, "transfer-new-CLABE")
            (onShowTransferClabeFragmentRequested ?: parentFragment as? OnShowTransferClabeFragmentRequested)?.showTransferClabeFragment(
                true
            )
        }
        initBottomDialogFail(requireContext(), view)
        return view
    }

    /**
     * Only JSONObject data tagged "clabeValidation" or "cashoutCommission" is handled, and
     * anything else is ignored. A missing key makes the org.json getters throw JSONException.
     */
    override fun onSaveData(data: Any, tag: String) {
        if (tag == "clabeValidation" && data is JSONObject) {
            // The "valid" flag decides which of the two branches below runs. Because exactly one
            // of them runs, the loader is always hidden.
            TransferClabeData.isClabe = data.getBoolean("valid")

            if (TransferClabeData.isClabe) {
                // The bank id and name are stored for later steps, and the name is shown in
                // container_banco.
                TransferClabeData.banco.id = data.getInt("bank_id")
                TransferClabeData.banco.show = data.getString("bank_name")
                loader.visibility = View.GONE
                textView_clabe_error.visibility = View.GONE
                input_CLABE.setBackgroundResource(R.drawable.rounded_edit_text)
                textView_banco.text = TransferClabeData.banco.show
                container_banco.visibility = View.VISIBLE
                // An answer that arrives after the entry was shortened leaves it unvalidated.
                clabeValid = isClabelength
            }
            // An invalid CLABE shows the error text and error background, hides the bank row and
            // clears clabeValid, so the button stays disabled.
            if (!TransferClabeData.isClabe) {
                textView_clabe_error.visibility = View.VISIBLE
                input_CLABE.setBackgroundResource(R.drawable.rounded_edit_text_error)
                loader.visibility = View.GONE
                container_banco.visibility = View.GONE
                clabeValid = false
            }

            ValidateForm()
        }

        // Stores the id from the save answer. Nothing in this branch hides loaderTransferNewClabe
        // or re-enables the button.
        if (tag == "cashoutCommission" && data is JSONObject) {
            TransferClabeData.cashOutAccountId = data.getInt("id")
        }
    }

    /**
     * Copies the CLABE, beneficiary, concept and alias into TransferClabeData; the amount is
     * already there from montoTextWatcher. The loader parameter is loaderTransferNewClabe, not the
     * CLABE loader field.
     */
    private fun saveClabe(loader: RelativeLayout) {
        TransferClabeData.CLABE = input_CLABE.getText().toString()
        TransferClabeData.beneficiario = input_beneficiario.getText().toString()
        TransferClabeData.concepto = input_concepto.getText().toString()
        TransferClabeData.alias = input_alias.getText().toString()

        val activity: AppCompatActivity = activity as AppCompatActivity
        // Without a connection no request is made: the loader is hidden, the button state is
        // rechecked and a toast is shown.
        if (NetworkUtils.isNetworkAvailable(requireContext())) {
            val methods = CardUtils(activity)
            // The loader is handed to getDataCallback with the "cashoutCommission" tag that
            // onSaveData checks.
            methods.saveNewClabe(getDataCallback(activity, "cashoutCommission", loader))
        } else {
            loader.visibility = View.GONE
            // Calling ValidateForm here turns the button back on if all three flags are still
            // true.
            ValidateForm()
            Toast.makeText(
                requireContext(),
                "Verifica tu conexión e intenta de nuevo.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Sends the current CLABE text for checking, under the "clabeValidation" tag that onSaveData
     * handles. The CLABE watcher calls it only when the text is exactly 18 characters long.
     */
    private fun validateClabe() {
        val activity: AppCompatActivity = activity as AppCompatActivity
        // Without a connection no request is made: the loader is hidden and a toast is shown.
        if (NetworkUtils.isNetworkAvailable(requireContext())) {
            val cardUtils = CardUtils(activity)
            cardUtils.getClabeValidation(
                getDataCallback(
                    activity,
                    "clabeValidation"
                ), input_CLABE.getText().toString()
            )
        } else {
            loader.visibility = View.GONE
            Toast.makeText(
                requireContext(),
                "Verifica tu conexión e intenta de nuevo.",
                Toast.LENGTH_LONG
            ).show()
        }

    }

    private fun rebuildState() {
    }


}
