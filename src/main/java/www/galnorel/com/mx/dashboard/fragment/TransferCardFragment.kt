/*
 * Runs a card-transfer form. Each field handler updates one of four validity flags and then calls
 * validateForm, which enables the transfer button only when all four hold. A 16-character card
 * number is checked by the server through CardUtils, and the reply comes back through onSaveData
 * under the tag "cardValidation". The bank list uses the same callback under the tag "Bancos", is
 * cached in TransferCardData.listBancos and is shown in a drop-down popup. Pressing transfer logs
 * a masked summary, copies the fields into TransferCardData and requests the cash-out commission,
 * while Card supplies the balance, limits and wallet status that shape the form.
 */
package www.galnorel.com.mx.dashboard.fragment

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.clevertap.android.sdk.Utils
import com.google.android.material.bottomsheet.BottomSheetDialog

import org.json.JSONArray
import org.json.JSONObject

import www.galnorel.com.mx.R
import www.galnorel.com.mx.common.inputs.UDTInput
import www.galnorel.com.mx.helpers.Banco
import www.galnorel.com.mx.helpers.BancosPopupAdapter
import www.galnorel.com.mx.helpers.utils.Card
import www.galnorel.com.mx.helpers.utils.CardUtils
import www.galnorel.com.mx.helpers.utils.Constants
import www.galnorel.com.mx.helpers.utils.GenericApiResponseInterface
import www.galnorel.com.mx.helpers.utils.NetworkUtils
import www.galnorel.com.mx.helpers.utils.TransferCardData

/**
 * Card-transfer form. The transfer button is enabled only while all four validity flags below are
 * true, and the entered values are mirrored into TransferCardData as they become valid. When the
 * fragment manager recreates the fragment without its listeners, the sheet that holds it takes them.
 */
class TransferCardFragment(private val onShowNotEnoughToTransferFragmentRequested: OnShowNotEnoughToTransferFragmentRequested? = null, private val onShowTransferFragmentRequested: OnShowTransferFragmentRequested? = null) : Fragment(), RecyclerViewClickListener,
    GenericApiResponseInterface {
    /**
     * Assigned in onCreateView before any watcher or callback can touch them; popup is the
     * exception and exists only after the bank container's first layout with a nonzero width.
     */
    lateinit var textView_banco : TextView;
    lateinit var textView_card_error : TextView;
    lateinit var recyclerViewBancos: RecyclerView;
    lateinit var container_banco : LinearLayout;
    lateinit var saldo_disponible : TextView;
    lateinit var popup : PopupWindow;
    lateinit var input_number_card: UDTInput;
    lateinit var cardNumber: EditText;
    lateinit var input_concepto: UDTInput;
    lateinit var input_monto: UDTInput;
    lateinit var dialogFail : BottomSheetDialog
    lateinit var input_beneficiario: UDTInput;
    lateinit var loader : RelativeLayout;
    /**
     * True only while the card text is exactly 16 characters; onSaveData reads it so that a reply
     * arriving after the user edited the number cannot mark it valid.
     */
    private var isCardLength = false;

    /**
     * The four flags that validateForm combines; each starts false, so the button is disabled
     * until every field has been satisfied.
     */
    private var isCardNumberValid = false
    private var isBancoValid = false
    private var isBeneficiarioValid = false
    private var isMontoValid = false

    private lateinit var transferButton: Button


    private val cardTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            // Only an exact 16-character entry triggers a server check, and the loader stays
            // visible until the response arrives. Every edit that lands back on 16 characters
            // sends another request; any other length clears an earlier validation.
            isCardLength = s?.length == 16
            if (isCardLength) {
                loader.visibility = View.VISIBLE
                validateCard()
            } else {
                isCardNumberValid = false
                validateForm()
            }
        }
    }

    private val beneficiarioTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            if (s?.toString()?.equals("") != true) {
                TransferCardData.beneficiario = s.toString()
                isBeneficiarioValid = true
            } else {
                isBeneficiarioValid = false
            }
            validateForm()
        }
    }

    private val montoTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            // Rejects a null or empty entry, one that is only "$", and one that starts with "."
            // before any parsing.
            if (s == null || s.toString().replace("$", "") == "" || s.startsWith(".")) {
                isMontoValid = false
            }
            else if (s.toString().replace("$", "").toFloat() > 0.00) {
                val amount = s.toString().replace("$", "").toFloat()
                TransferCardData.monto = amount.toString()
                isMontoValid = true
            } else {
                isMontoValid = false
            }
            validateForm()
        }
    }


    /**
     * Builds the failure sheet once per view. Its only button tries to open a mail composer and
     * then closes the sheet whether or not an app handled the intent.
     */
    private fun initBottomDialogFail(context: Context, viewInfl : View) {
        dialogFail = BottomSheetDialog(context)

        val view: View = layoutInflater.inflate(
            R.layout.bottom_dialog_sorry_cannot_procces
            , viewInfl.findViewById(R.id.cvbottomsheetToTransfer)
        )

        view.findViewById<Button>(R.id.btnContactToCare).setOnClickListener {
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto:support@mail.example") // Solo apps de correo reciben esto
            }
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // No mail app is installed: the sheet only closes.
            }
            dialogFail.dismiss()
        }

        dialogFail.setContentView(view)
        // The transparent window background lets the inflated layout's own shape show, and the dim
        // amount darkens what lies behind the sheet.
        dialogFail.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val param: WindowManager.LayoutParams? = dialogFail.window?.attributes
        param?.dimAmount = 0.5f
    }

    private fun rebuildState() {}

    /**
     * Sends the current card text for validation. When offline it hides the loader that the card
     * watcher showed and leaves isCardNumberValid as it was.
     */
    private fun validateCard() {
        val activ = activity as AppCompatActivity;
        val u = CardUtils(activ);
        val ctx = requireContext();

        if(NetworkUtils.isNetworkAvailable(ctx)){
            u.getCardValidation(getDataCallback(activ, "cardValidation"), input_number_card.getText().toString());
        }else{
            loader.visibility = View.GONE
            Toast.makeText(ctx, "Verifica tu conexión e intenta de nuevo.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The single place where the button state is derived. The background is swapped together with
     * isEnabled so the look always matches the state.
     */
    private fun validateForm() {
        if (isCardNumberValid && isBancoValid && isBeneficiarioValid && isMontoValid) {
            transferButton.isEnabled = true
            transferButton.setBackgroundResource(R.drawable.udt_button)
        } else {
            transferButton.isEnabled = false
            transferButton.setBackgroundResource(R.drawable.udt_button_inactive)
        }
    }

    /**
     * Requests the bank list under the tag "Bancos". When offline it only shows a toast, so the
     * popup list stays empty until a later view creation retries.
     */
    fun getBancosRequest(app: AppCompatActivity){
        val ctx = requireContext();
        val u = CardUtils(app);
        if(NetworkUtils.isNetworkAvailable(ctx)){
            u.getBancoFormat(getDataCallback(app, "Bancos"));
        }else{
            Toast.makeText(app, "Verifica tu conexión e intenta de nuevo.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Passes this fragment as the click listener, so a tap on a row in the list returns through
     * onClickBanco.
     */
    fun initSelectBanco(bancos_list : List<Banco>){
        recyclerViewBancos.setHasFixedSize(true);
        recyclerViewBancos.layoutManager = LinearLayoutManager(context);
        recyclerViewBancos.adapter = BancosPopupAdapter(bancos_list, recyclerViewBancos.context, this)
    }

    /**
     * Shows the bank's display name, stores the whole Banco for the transfer, sets its flag and
     * closes the drop-down.
     */
    override fun onClickBanco(banco: Banco) {
        textView_banco.text = banco.show;
        TransferCardData.banco = banco;
        isBancoValid = true;
        validateForm();
        if(popup != null){
            popup.dismiss();
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_transfer_card, container, false)

        //It's validation before a get fees request call about the user balance
        val statusAmount = Card.min_balance_to_cashout.toFloat();
        // Example: with min_balance_to_cashout "50" and amount "50", the check below is true and
        // the not-enough screen is requested. The rest of the view is still built and returned.
        val balanceCard = Card.amount.toFloat();

        if(statusAmount >= balanceCard){
            (onShowNotEnoughToTransferFragmentRequested ?: parentFragment as? OnShowNotEnoughToTransferFragmentRequested)?.showNotEnoughToTransferFragment();
        }

        val fullLoader = root.findViewById<RelativeLayout>(R.id.loaderTransferCard)
        val activ = activity as AppCompatActivity;
        val u = CardUtils(activ);

        //INPUT CARD
        input_number_card = root.findViewById(R.id.container_card_number);
        val inputCardNumber = root.findViewById<EditText>(R.id.cardNumberInput)
        val inputCardNumberPLaceholder = root.findViewById<TextView>(R.id.card_numberPlaceholder)
        // Only the card field gets cardTextWatcher, so each edit there can start a server check.
        input_number_card.initChilds(inputCardNumber, inputCardNumberPLaceholder, root, false,  false, cardTextWatcher, false, true)


        //INPUT BENEFICIARIO
        input_beneficiario = root.findViewById(R.id.container_benefits);
        val input_beneficiario_input = root.findViewById<EditText>(R.id.benefitsInput)
        val input_beneficiario_placeholder = root.findViewById<TextView>(R.id.benefitsPlaceholder)
        input_beneficiario.initChilds(input_beneficiario_input, input_beneficiario_placeholder, root, false, false, beneficiarioTextWatcher)


        //INPUT TXT/MONTO
        input_monto = root.findViewById(R.id.container_monto);
        val input_monto_input = root.findViewById<EditText>(R.id.montoInput)
        val input_monto_placeholder = root.findViewById<TextView>(R.id.montoPlaceholder)
        input_monto.initChilds(input_monto_input, input_monto_placeholder, root, false, false, montoTextWatcher, true)

        //INPUT TXT/CONCEPTO
        input_concepto = root.findViewById(R.id.container_concepto);
        val input_concepto_input = root.findViewById<EditText>(R.id.conceptoInput)
        val input_concepto_placeholder = root.findViewById<TextView>(R.id.conceptoPlaceholder)
        // Concepto has no watcher, so it never affects the button and is read only when transfer
        // is pressed.
        input_concepto.initChilds(input_concepto_input, input_concepto_placeholder, root)

        textView_banco = root.findViewById(R.id.bbva);
        container_banco = root.findViewById(R.id.container_banco);

        saldo_disponible = root.findViewById(R.id.saldoDisponible);
        loader = root.findViewById(R.id.loader);
        transferButton = root.findViewById(R.id.btnTransferCard);

        textView_card_error = root.findViewById(R.id.wrong_card_msg);

        // The balance is shown exactly as Card stores it, with no formatting.
        saldo_disponible.text = Card.amount

        initBottomDialogFail(requireContext(), root);

        root.findViewById<ImageView>(R.id.idBtnBackTransfer).setOnClickListener(){
            // The back press is logged before the navigation request, and it falls back to the
            // parent fragment as the listener in the same way as the not-enough check above.
            u.udt("back-button", null, "transfer-card");
            (onShowTransferFragmentRequested ?: parentFragment as? OnShowTransferFragmentRequested)?.showTransferFragment(true);
        }

        rebuildState()

        transferButton.setOnClickListener {
            // The button is enabled only after a 16-character entry was accepted by the server, so
            // both substrings below stay within range.
            val original = input_number_card.getText().toString()

            // Extraer primeros 6 y últimos 4 dígitos
            val startLength = 6
            val endLength = 4

            // Example: "1234567890123456" gives "123456", then "3456", and the masked value
            // "123456******3456".
            val firstDigits = original.substring(0, startLength)
            val lastDigits = original.substring(original.length - endLength)

            // Armar máscara personalizada
            val middleMask = "******"

            val maskedCard = firstDigits + middleMask + lastDigits
            val analyticsData = JSONObject();
            analyticsData.put("cardNumber", maskedCard)
            analyticsData.put("beneficiary", input_beneficiario.getText())
            analyticsData.put("amount", input_monto.getText())
            analyticsData.put("concept", input_concepto.getText())

            u.udt("transfer-button", analyticsData, "transfer-card");

            // These overwrite the watcher values with the field text, so monto is sent as typed
            // less any "$", rather than in its parsed form.
            TransferCardData.beneficiario = input_beneficiario.getText().toString();
            TransferCardData.monto = input_monto.getText().toString().replace("$", "");
            TransferCardData.concepto = input_concepto.getText().toString();

            // Disabled at once so a second tap cannot start another commission request. Only a
            // later validateForm call, from a field edit or a card reply, turns it back on.
            transferButton.isEnabled = false
            transferButton.setBackgroundResource(R.drawable.udt_button_inactive)

            // fullLoader is the screen-wide loader, separate from the small loader that the card
            // check uses.
            fullLoader.visibility = View.VISIBLE;
            transferButtonfunction(fullLoader);
        }

        //POPUP
        val ctx = requireContext();
        val inflater = LayoutInflater.from(ctx)
        // The popup content is inflated with no parent because it belongs to the PopupWindow and
        // not to the fragment's view tree.
        val b: View = inflater.inflate(R.layout.layout_popup_bancos , null);

        recyclerViewBancos = b.findViewById(R.id.recyclerView);

        // A list cached by an earlier view creation is reused; only an empty cache triggers a
        // network request.
        if(TransferCardData.listBancos.isEmpty()){
            getBancosRequest(activity as AppCompatActivity);
        }else{
            initSelectBanco(TransferCardData.listBancos)
        }

        container_banco.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Layout can pass with zero width. Waiting for a real width lets the popup match
                // the container, and removing the listener ensures only one popup is built.
                if(container_banco.width > 0){
                    container_banco.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    // PopupWindow sizes are in pixels, so the height is a fixed 380 px whatever
                    // the screen density.
                    popup = PopupWindow(b, container_banco.width, 380)
                    popup.isOutsideTouchable = true;
                    popup.isFocusable = true;
                    popup.setBackgroundDrawable(ColorDrawable(Color.WHITE));
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        popup.setElevation(20.0F);
                    }

                    // The tap handler exists only after the popup is built, so taps before the
                    // first sized layout do nothing.
                    container_banco.setOnClickListener({
                        // The keyboard is hidden first so it does not cover or shift the
                        // drop-down.
                        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(root.windowToken, 0)
                        popup.showAsDropDown(root.findViewById<View>(R.id.container_banco));
                    })
                }
            }
        })

        // Billetera cancelada con bloqueo suave: monto fijo al máximo transferible
        if(Card.wstat.toInt() == Constants.walletStatusCancelledSoftBlocked){
            // TYPE_NULL blocks keyboard entry, which fixes the amount at the maximum cash-out
            // value. Only the amount flag is forced; the card, bank and beneficiary still have to
            // be filled in.
            input_monto.input.inputType = InputType.TYPE_NULL
            input_monto.setText(Card.maxCashoutAmount)
            TransferCardData.monto = Card.maxCashoutAmount
            isMontoValid = true
        }

        return root;
    }

    /**
     * Handles replies by tag. Any other tag, or a payload of an unexpected type, is ignored.
     */
    override fun onSaveData(data: Any, tag: String) {
        if(tag.equals("Bancos") && data is JSONArray){
            val bancos = data;
            val bancos_list : MutableList<Banco> = mutableListOf();
            var lenArray = bancos.length();
            var i : Int = 0;

            // The do-while would read index 0 even on an empty array, which this length check
            // prevents.
            if(lenArray > 0){
                do{
                    val obj = bancos.getJSONObject(i++);
                    // Every key of each array element maps to one bank object with id, image, show
                    // and isCard. Entries whose show is "Pruebas" are left out.
                    for(key in obj.keys()){
                        val value = obj.get(key) as JSONObject
                        if(!value.getString("show").equals("Pruebas")){
                            val banco = Banco(
                                value.getInt("id"),
                                value.getString("image"),
                                value.getString("show"),
                                value.getBoolean("isCard")
                            );
                            bancos_list.add(banco);
                        }
                    }
                }while(i < lenArray)
            }

            // Both the cache and the adapter are set inside one UI-thread block, so the
            // RecyclerView is changed only there.
            Utils.runOnUiThread {
                TransferCardData.listBancos = bancos_list;
                initSelectBanco(bancos_list);
            }
        } else if (tag.equals("cardValidation") && data is JSONObject) {
            // The result is stored on Card as well as used here, so other code reading
            // Card.isValid sees the latest check.
            Card.isValid = data.getBoolean("valid");

            if (Card.isValid) {
                loader.visibility = View.GONE
                textView_card_error.visibility = View.GONE
                input_number_card.setBackgroundResource(R.drawable.rounded_edit_text)
                TransferCardData.numberCard = input_number_card.getText().toString()
                // A reply that arrives after the number was shortened does not validate it.
                isCardNumberValid = isCardLength
            } else {
                // A rejected number shows the error text and border, and it clears the stored
                // number so no stale value remains in TransferCardData.
                textView_card_error.visibility = View.VISIBLE
                input_number_card.setBackgroundResource(R.drawable.rounded_edit_text_error)
                loader.visibility = View.GONE
                TransferCardData.numberCard = ""
                isCardNumberValid = false
            }

            validateForm()
        }
    }

    /**
     * Sends TransferCardData.monto, which at this point is the typed text without "$", with the
     * type "card". The loader goes to the callback so the reply can hide it; when offline it is
     * hidden here instead.
     */
    fun transferButtonfunction(loader: View){
        val activ = activity as AppCompatActivity;
        if(NetworkUtils.isNetworkAvailable(activ)){
            CardUtils(activ).cashoutCommission(getDataCallback(activ, "cashoutCommission", loader), TransferCardData.monto, "card"); // Cash-out a tarjeta
        }else{
            loader.visibility = View.GONE
            Toast.makeText(activ, "Verifica tu conexión e intenta de nuevo.", Toast.LENGTH_LONG).show()
        }
    }
}
