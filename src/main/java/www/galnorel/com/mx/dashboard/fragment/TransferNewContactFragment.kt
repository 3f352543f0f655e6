/*
 * Collects a phone number, name, amount and optional message for a transfer to a new contact, and
 * enables the submit button only while three flags, set by the text watchers, are all true. The
 * phone and name can come from the device address book: the select icon checks READ_CONTACTS, asks
 * for it through the fragment if needed, then opens a picker whose result is read in
 * onActivityResult. Submitting copies the fields into the shared CobrarContactData object and
 * reports them through CardUtils.udt. If a network is available it then calls saveMobileContacts,
 * and onSaveData stores the returned id in TransferClabeData.
 */
package www.galnorel.com.mx.dashboard.fragment

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.material.bottomsheet.BottomSheetDialog

import org.json.JSONObject

import www.galnorel.com.mx.R
import www.galnorel.com.mx.common.inputs.UDTInput
import www.galnorel.com.mx.helpers.Guardado
import www.galnorel.com.mx.helpers.utils.Card
import www.galnorel.com.mx.helpers.utils.CardUtils
import www.galnorel.com.mx.helpers.utils.CobrarContactData
import www.galnorel.com.mx.helpers.utils.GenericApiResponseInterface
import www.galnorel.com.mx.helpers.utils.NetworkUtils
import www.galnorel.com.mx.helpers.utils.TransferClabeData

/**
 * The optional callback handles the back button; when it is null, the parent fragment is used if
 * it implements the same interface. When guardado holds a non-empty number, its number and name
 * prefill the form.
 */
class TransferNewContactFragment (
    private val onShowTransferContactFragmentRequested: OnShowTransferContactFragmentRequested? = null,
    val guardado: Guardado = Guardado()
) : Fragment(), GenericApiResponseInterface {

    /**
     * These views are assigned in onCreateView, and the watchers and validateForm read them. The
     * views must therefore be assigned before any watcher can run.
     */
    lateinit var input_number_cell: UDTInput
    lateinit var selectContact: ImageView
    lateinit var input_nombre: UDTInput
    lateinit var input_monto: UDTInput
    lateinit var input_mensaje: UDTInput
    lateinit var saldo_disponible: TextView
    lateinit var button: Button
    lateinit var loader: RelativeLayout
    lateinit var dialogFail: BottomSheetDialog
    lateinit var textView_monto_error: TextView
    /**
     * The two request codes tell the permission answer apart from the contact picker result.
     */
    private val CONTACT_PERMISSION_CODE = 101
    private val CONTACT_PICK_CODE = 102

    /**
     * All three flags start false, so the button stays disabled until each field's watcher has
     * accepted its input.
     */
    private var isMobileValid = false
    private var isNameValid = false
    private var isMontoValid = false

    private val mobileTextWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            // Only exactly ten characters pass: nine or eleven both give false.
            isMobileValid = s?.length == 10
            validateForm()
        }
    }

    private val nombreTextWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            // Any non-empty text counts as a name, including a single space.
            isNameValid = s?.length != 0
            validateForm()
        }
    }
    private val montoTextWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            // Empty text, or text starting with a dot, returns before parsing, so isMontoValid and
            // the error styling keep their previous values.
            if (s == null || s.length <= 0 || s.startsWith(".")) return
            // Validity needs only a value above zero, while the error hint uses a threshold of 10.
            // For example, "5" sets isMontoValid true and still shows the error, and "10" hides
            // it.
            isMontoValid = s.toString().toDouble() > 0
            if (s.toString().toDouble() < 10) {
                textView_monto_error.visibility = View.VISIBLE
                input_monto.setBackgroundResource(R.drawable.rounded_edit_text_error)
            }else {
                textView_monto_error.visibility = View.GONE
                input_monto.setBackgroundResource(R.drawable.rounded_edit_text)
            }
            validateForm()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // This local loader, not the field, is the one shown on submit and passed to saveContacts.
        val view = inflater.inflate(R.layout.fragment_transfer_new_contact, container, false)
        val loader = view.findViewById<RelativeLayout>(R.id.loaderTransferNewContact)
        val utils = CardUtils(activity as AppCompatActivity)

        input_number_cell = view.findViewById(R.id.container_celular)
        val edit_text_mobile_number = view.findViewById<EditText>(R.id.celularInput)
        val text_mobile_number = view.findViewById<TextView>(R.id.celularPlaceholder)
        // Each watcher is attached through initChilds. The message input gets none, so it never
        // affects the button state.
        input_number_cell.initChilds(edit_text_mobile_number, text_mobile_number,view, false,false,mobileTextWatcher)

        input_nombre = view.findViewById(R.id.container_nombre)
        val edit_text_mobile_nombre = view.findViewById<EditText>(R.id.nombreInput)
        val text_mobile_nombre = view.findViewById<TextView>(R.id.nombrePlaceholder)
        input_nombre.initChilds(edit_text_mobile_nombre, text_mobile_nombre, view, false,false,nombreTextWatcher)

        input_monto = view.findViewById(R.id.container_monto)
        val edit_text_monto = view.findViewById<EditText>(R.id.montoInput)
        val text_monto = view.findViewById<TextView>(R.id.montoPlaceholder)
        input_monto.initChilds(edit_text_monto, text_monto, view, false, false, montoTextWatcher,true)

        input_mensaje = view.findViewById(R.id.container_mensaje)
        val edit_text_monto_mensaje = view.findViewById<EditText>(R.id.mensajeInput)
        val text_monto_mensaje = view.findViewById<TextView>(R.id.mensajePlaceholder)
        input_mensaje.initChilds(edit_text_monto_mensaje, text_monto_mensaje, view)

        selectContact = view.findViewById(R.id.selecContact)
        saldo_disponible = view.findViewById(R.id.saldoDisponible)
        textView_monto_error = view.findViewById(R.id.wrong_monto_msg)
        button = view.findViewById(R.id.btnTransferContact)

        // The available balance is shown from Card.amount when the view is created.
        saldo_disponible.text = Card.amount

        // A saved contact prefills the phone and name; otherwise rebuildState is called.
        if(guardado.number !=""){
            input_number_cell.setText(guardado.number)
            input_nombre.setText(guardado.name)
        }else{
            this.rebuildState()
        }

        view.findViewById<ImageView>(R.id.idBtnBackTransfer).setOnClickListener {
            utils.udt("back-button", null,"transfer-new-contact")
            (this.onShowTransferContactFragmentRequested ?: parentFragment as? OnShowTransferContactFragmentRequested)?.showTransferContactFragment(true)
        }
        // The failure sheet is rebuilt on every view creation, so dialogFail always belongs to the
        // current view.
        this.initBottomDialogFail(context!!, view)
        selectContact.setOnClickListener {
            utils.udt("select-contact-button", null,"transfer-new-contact")
            if (checkContactPermission()) {
                pickContact()
            } else {
                requestContactPermission()
            }
        }

        button.setOnClickListener {
            // The button is disabled at once, so repeated taps cannot start a second request while
            // one is pending.
            button.isEnabled = false
            button.setBackgroundResource(R.drawable.udt_button_inactive)
            // The shared object is written before the check below, so it holds the typed values
            // even when no request is made.
            CobrarContactData.celular = input_number_cell.getText().toString()
            CobrarContactData.nombre = input_nombre.getText().toString()
            CobrarContactData.monto = input_monto.getText().toString()
            CobrarContactData.mensaje = input_mensaje.getText().toString()
            
            val properties = JSONObject()
            properties.put("phone",  CobrarContactData.celular)
            properties.put("name",  CobrarContactData.nombre)
            properties.put("amount", CobrarContactData.monto)
            properties.put("message", CobrarContactData.mensaje)
            utils.udt("transfer-button", properties,"transfer-new-contact")

            // The phone, name and amount must be non-blank after trimming, and the message is
            // optional. If the check fails, the button stays disabled until a watcher calls
            // validateForm again.
            if (input_nombre.getText().toString().trim() != "" && input_number_cell.getText().toString().trim() != "" && input_monto.getText().toString().trim() != "") {
                loader.visibility = View.VISIBLE
                this.saveContacts(loader)
            }
        }
        return view
    }
    private fun checkContactPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            context!!,
            Manifest.permission.READ_CONTACTS
        ) == PackageManager.PERMISSION_GRANTED
    }
    /**
     * Actualizar data para bottomsheet fail
     */
    private fun initBottomDialogFail(context: Context, viewInfl: View) {
        dialogFail = BottomSheetDialog(context)

        var viewFail = layoutInflater.inflate(
            R.layout.bottom_dialog_sorry_cannot_procces,
            viewInfl.findViewById(R.id.cvbottomsheetToTransfer)
        )

        val button = viewFail.findViewById<Button>(R.id.btnContactToCare)

        // The button opens a mail composer through ACTION_SENDTO and then dismisses the sheet,
        // whether or not an app handled the intent.
        button.setOnClickListener {
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto:support@help.example")
            }
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // No mail app is installed: the sheet only closes.
            }
            dialogFail.dismiss()
        }
        dialogFail.setContentView(viewFail)
        // A transparent window background lets the sheet layout's own shape show, and a dimAmount
        // of 0.5 half-darkens the screen behind it.
        dialogFail.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialogFail.window?.attributes?.let {
            it.dimAmount = 0.5f
        }
    }

    private fun pickContact() {
        val contactIntent =
            Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
        // The picked contact comes back to onActivityResult under CONTACT_PICK_CODE.
        startActivityForResult(contactIntent, CONTACT_PICK_CODE)

    }

    private fun requestContactPermission() {
        // Asked through the fragment, so the answer reaches its onRequestPermissionsResult.
        requestPermissions(
            arrayOf(Manifest.permission.READ_CONTACTS),
            CONTACT_PERMISSION_CODE
        )
    }

    private fun saveContacts(loader: View) {
        val act = activity as AppCompatActivity
        // Without a connection no request is made: the loader is hidden, the button state is
        // rechecked so the user can retry, and a toast is shown.
        if (NetworkUtils.isNetworkAvailable(context!!)) {
            val apiUtils = CardUtils(act)
            // The tag given here is the one onSaveData checks before it reads the id.
            apiUtils.saveMobileContacts(getDataCallback(act,"cashoutCommission",loader))
        } else {
            loader.visibility = View.GONE
            validateForm()
            Toast.makeText(
                context,
                "Verifica tu conexión e intenta de nuevo.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun onSaveData(data: Any, tag: String) {
        // Other tags or payload types are ignored. On a matching JSONObject, getInt throws
        // JSONException if "id" is absent.
        if (tag == "cashoutCommission" && data is JSONObject) {
            TransferClabeData.cashOutAccountId = data.getInt("id")
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CONTACT_PERMISSION_CODE) {
            // An empty grantResults array means the request was interrupted, and it is treated the
            // same as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickContact()
            } else {
                Toast.makeText(context, "Permiso Denegado", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result other than RESULT_OK shows the cancelled toast, whatever the request code
        // was.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CONTACT_PICK_CODE) {
                val uri = data!!.data
                val cursor =
                    context!!.contentResolver.query(uri!!, null, null, null, null)
                // Only the first row of the picked contact is read, and the name is filled even
                // when the contact has no phone.
                if (cursor!!.moveToFirst()) {
                    val contactId =
                        cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID))
                    val contractName =
                        cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
                    val hasPhNumber =
                        cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))
                    // HAS_PHONE_NUMBER comes back as the text "0" or "1", so it is converted
                    // before the comparison.
                    val hasPhoneNumber = hasPhNumber.toInt()
                    input_nombre.setText("$contractName")
                    if (hasPhoneNumber == 1) {
                        // The Phone table is filtered by the picked contact's id to list every
                        // number stored for that contact.
                        val phoneCursor =  context!!.contentResolver.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                        + " = " + contactId,null,null)
                            // Each row overwrites the phone field, so with several numbers the
                            // last one returned is kept.
                            while (phoneCursor!!.moveToNext()) {
                                val phoneNumber =
                                    phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                                // Non-digits are removed and the last ten digits are kept. For
                                // example, "+1 (555) 123-4567" becomes "15551234567" and then
                                // "5551234567", which passes the ten-character check.
                                input_number_cell.setText("${phoneNumber.replace("+","").replace("[^0-9]".toRegex(), "").takeLast(10)}")
                        }
                        phoneCursor.close()
                    }
                    cursor.close()
                }
            }
        } else {
            Toast.makeText(context, "Cancelado", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * This is the single place that sets the button's enabled state and background. It is called
     * by every watcher and by the offline path in saveContacts.
     */
    private fun validateForm() {
        if (isMontoValid && isMobileValid && isNameValid) {
            button.isEnabled = true
            button.setBackgroundResource(R.drawable.udt_button)
        } else {
            button.isEnabled = false
            button.setBackgroundResource(R.drawable.udt_button_inactive)
        }

    }

    private fun rebuildState(){
    }
}
