/*
 * Shows the details of one credit card transaction in a ConstraintLayout that inflates
 * bottom_dialog_transaction into itself. Each constructor calls initView, which binds the lateinit
 * child views, so buidlView and closeIconListener can be used right after construction. buidlView
 * sets the header icon and the status look from the two enums, writes the text fields, hides empty
 * rows, and makes the report row start an email built by sendEmail from the same values. The
 * caller decides how the view closes by passing a listener for the close icon.
 */
package www.galnorel.com.mx.creditdashboard.modals

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import de.hdodenhof.circleimageview.CircleImageView

import www.galnorel.com.mx.R
import www.galnorel.com.mx.helpers.utils.CreditData
import www.galnorel.com.mx.helpers.utils.TransactionConcept
import www.galnorel.com.mx.helpers.utils.TransactionStatus

class TransactionModal: ConstraintLayout {
    /**
     * Assigned only in initView; reading any of these fields before initView has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var headerIcon: CircleImageView
    private lateinit var title: TextView
    private lateinit var subtitle: TextView
    private lateinit var concept: TextView
    private lateinit var closeIcon: ImageView
    private lateinit var status: TextView
    private lateinit var statusIcon: ImageView
    private lateinit var dollarSign: TextView
    private lateinit var amount: TextView
    private lateinit var decimal: TextView
    private lateinit var place: TextView
    private lateinit var date: TextView
    private lateinit var cashback: TextView
    /**
     * Clickable row whose listener buidlView replaces on each call, so it always reports the most
     * recently shown transaction.
     */
    private lateinit var report: LinearLayout
    /**
     * Container for the cashback message, hidden by buidlView when the cashback text is empty.
     */
    private lateinit var msgCashback: LinearLayout

    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        initView()
    }

    private fun initView() {
        // Passing this as the root attaches the inflated children to this layout, so the
        // findViewById calls below search those children.
        val view = ViewGroup.inflate(context, R.layout.bottom_dialog_transaction, this)
        headerIcon = view.findViewById(R.id.transactionModalIcon)

        title = view.findViewById(R.id.textViewTitle)
        subtitle = view.findViewById(R.id.textViewSubtitle)
        concept = view.findViewById(R.id.textViewConcept)

        closeIcon = view.findViewById(R.id.close_transaction_modal)

        status = view.findViewById(R.id.textViewStatus)
        statusIcon = view.findViewById(R.id.transaction_icon)
        dollarSign = view.findViewById(R.id.textViewDollar)
        amount = view.findViewById(R.id.textViewAmount)
        decimal = view.findViewById(R.id.textViewAmountDecimal)

        place = view.findViewById(R.id.textViewPlace)
        date = view.findViewById(R.id.textViewDate)

        report = view.findViewById(R.id.transactionReport)

        cashback = view.findViewById(R.id.textViewCash)
        msgCashback = view.findViewById(R.id.textCashback)
    }

    // Opens Gmail, or any app that sends text when Gmail is missing, with a prefilled report of the transaction
    private fun sendEmail(amount: String, decimal: String, date: String, title: String, id: String) {
        // Passed under EXTRA_EMAIL, which takes an array of addresses rather than a single string.
        val EMAILUS: Array<String> = arrayOf("support@cards.example")
        val intent = Intent(Intent.ACTION_SEND)
        // Pinning the package sends the intent straight to Gmail; if Gmail cannot handle it,
        // startActivity throws and the catch block below clears the package.
        intent.`package` = "com.google.android.gm"
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_EMAIL, EMAILUS)
        intent.putExtra(Intent.EXTRA_SUBJECT, "Reportar transacción de mi Tarjeta de Crédito")
        // In "$$amount" the first $ is a literal dollar sign and the second starts the template,
        // so amount "150" and decimal "50" give the line "$150.50".
        val textEmail = "Hola ExampleApp\n\n" +
                "quiero reportar la transacción con número de folio $id porque no la reconozco o es un cargo doble.\n\n" +
                "Detalles de transacción\n" +
                "\n-Nombre de la transacción:" +
                "\n$title" +
                "\n\n-Fecha y hora:" +
                "\n$date" +
                "\n\n-Monto:" +
                "\n$$amount.$decimal" +
                "\n\nQuedo pendiente de su respuesta.\n" +
                "Muchas gracias.\n\n${CreditData.fullName}"
        intent.putExtra(Intent.EXTRA_TEXT, textEmail)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // With the package cleared, the intent can go to any app that handles ACTION_SEND with
            // text/plain, keeping the same recipient, subject and body.
            intent.`package` = null
            context.startActivity(intent)
        }
    }

    private fun setHeaderIcon(concept: TransactionConcept) {
        // Each listed concept sets one drawable on the circular header image; a concept not
        // matched here leaves the header image unchanged.
        when(concept) {
            TransactionConcept.ASEGURADORAS -> headerIcon.setImageResource(R.drawable.ic_aseguradoras)
            TransactionConcept.BARES -> headerIcon.setImageResource(R.drawable.ic_bares)
            TransactionConcept.BENEFICIENCIA -> headerIcon.setImageResource(R.drawable.ic_beneficiencia)
            TransactionConcept.COLEGIOS_UNIV -> headerIcon.setImageResource(R.drawable.ic_colegios_universidades)
            TransactionConcept.COMIDA -> headerIcon.setImageResource(R.drawable.ic_comida)
            TransactionConcept.COMPRAS -> headerIcon.setImageResource(R.drawable.ic_compras)
            TransactionConcept.EDUCACION_BAS -> headerIcon.setImageResource(R.drawable.ic_educacion_basica)
            TransactionConcept.ENTRETENIMIENTO -> headerIcon.setImageResource(R.drawable.ic_entretenimiento)
            TransactionConcept.EQUIPO_ELECTRONICO -> headerIcon.setImageResource(R.drawable.ic_equipo_electronico)
            TransactionConcept.FARMACIAS -> headerIcon.setImageResource(R.drawable.ic_farmacias)
            TransactionConcept.GASOLINERAS -> headerIcon.setImageResource(R.drawable.ic_gasolineras)
            TransactionConcept.MANEJO_EFECTIVO -> headerIcon.setImageResource(R.drawable.ic_manejo_efectivo)
            TransactionConcept.MASCOTAS -> headerIcon.setImageResource(R.drawable.ic_mascotas)
            TransactionConcept.MISCELANEAS -> headerIcon.setImageResource(R.drawable.ic_miscelaneas)
            TransactionConcept.OTROS -> headerIcon.setImageResource(R.drawable.ic_otros)
            TransactionConcept.RESTAURANTES -> headerIcon.setImageResource(R.drawable.ic_restaurantes)
            TransactionConcept.SALUD -> headerIcon.setImageResource(R.drawable.ic_salud)
            TransactionConcept.SERVICIOS -> headerIcon.setImageResource(R.drawable.ic_servicios)
            TransactionConcept.SUPERMERCADOS -> headerIcon.setImageResource(R.drawable.ic_supermercados)
            TransactionConcept.TELECOMUNICACIONES -> headerIcon.setImageResource(R.drawable.ic_telecomunicaciones)
            TransactionConcept.TRANSPORTES -> headerIcon.setImageResource(R.drawable.ic_transportes)
            TransactionConcept.VIAJES -> headerIcon.setImageResource(R.drawable.ic_viajes)
            TransactionConcept.UDT -> headerIcon.setImageResource(R.drawable.ic_udt_trans)
        }
    }

    /**
     * Sets the label text, its colour and the small status icon together, so the three always
     * match.
     */
    private fun setStatus(status: TransactionStatus) {
        when (status) {
            TransactionStatus.SUCCESS -> {
                this.status.text = "¡Exitosa!"
                this.status.setTextColor(resources.getColor(R.color.udt_dark_green))
                statusIcon.setImageResource(R.drawable.transaction_success)
            }
            TransactionStatus.IN_PROCESS -> {
                this.status.text = "En proceso"
                this.status.setTextColor(resources.getColor(R.color.udt_dark_orange))
                statusIcon.setImageResource(R.drawable.transaction_in_process)
            }
            TransactionStatus.FAILED -> {
                this.status.text = "Fallida"
                this.status.setTextColor(resources.getColor(R.color.udt_light_red))
                // Only the failed state recolours the dollar sign, amount and decimals, and no
                // other branch sets them back, so a reused instance that once showed a failed
                // transaction keeps the red amount.
                dollarSign.setTextColor(resources.getColor(R.color.udt_light_red))
                amount.setTextColor(resources.getColor(R.color.udt_light_red))
                decimal.setTextColor(resources.getColor(R.color.udt_light_red))
                statusIcon.setImageResource(R.drawable.transaction_failed)
            }
            TransactionStatus.REFUND -> {
                this.status.text = "Reembolso"
                this.status.setTextColor(resources.getColor(R.color.udt_dark_green))
                statusIcon.setImageResource(R.drawable.transaction_refund)
            }
        }
    }

    /**
     * Fills the whole view in one pass and takes the amount already split into integer and decimal
     * parts, which are shown in separate TextViews and joined again in the email.
     */
    public fun buidlView(concept: TransactionConcept,
                         title: String,
                         subtitle: String,
                         conceptTxt: String,
                         status: TransactionStatus,
                         amount: String,
                         decimal: String,
                         place: String,
                         date: String,
                         time: String,
                         cashback: String,
                         id: String) {
        // The enums are applied first; the text assignments after them do not depend on this
        // order.
        setHeaderIcon(concept)
        setStatus(status)
        this.title.text = title
        this.subtitle.text = subtitle
        this.concept.text = conceptTxt
        // INVISIBLE keeps the empty concept row's space in the layout, so the views below it do
        // not shift; nothing in this class sets it back to visible.
        if(conceptTxt.length == 0) this.concept.visibility = View.INVISIBLE
        // An empty cashback string hides the whole message container, not only the amount text, so
        // no label is left without a value.
        if (cashback.equals("")) msgCashback.visibility = View.INVISIBLE
        this.amount.text = amount
        this.decimal.text = decimal
        this.place.text = place
        this.date.text = date
        this.cashback.text = cashback
        // The lambda captures this call's arguments, so the report email uses these values even if
        // the TextViews are changed later.
        this.report.setOnClickListener {
            sendEmail(amount, decimal, date, title, id)
        }
    }

    /**
     * The modal does not close itself; the host passes the listener that dismisses whatever dialog
     * holds this view.
     */
    fun closeIconListener(listener: View.OnClickListener) {
        closeIcon.setOnClickListener(listener)
    }
}
