/*
 * Shows a list that mixes date headers with transaction rows in a RecyclerView. getItemViewType
 * maps each DataModel subtype to an int code, onCreateViewHolder inflates the holder for that
 * code, and onBindViewHolder casts the item at the same position to the type that holder expects.
 * Transaction holders send row clicks to the onClick callback passed into the adapter. Each
 * transaction row sets its amount color from the sign and failure flags, shows a failure label or
 * cashback badge, and picks a label and icon from the transaction's concept.
 */
package www.galnorel.com.mx.dashboard.adapters

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import www.galnorel.com.mx.R
import www.galnorel.com.mx.helpers.utils.TransactionConcept

/**
 * The adapter reads transactions by position and never changes the list; context is kept only to
 * look up color resources when transaction rows are bound.
 */
class TransactionAdapter(
    val transactions: List<DataModel>,
    var context: Context,
    private val onClick: (DataModel.Transaction) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_DATE = 0
        private const val TYPE_TRANSACTION = 1
    }
    
    override fun getItemCount(): Int {
        return transactions.size
    }

    /**
     * Must return the same codes onCreateViewHolder switches on: TYPE_DATE for dates,
     * TYPE_TRANSACTION for transactions.
     */
    override fun getItemViewType(position: Int): Int {
        return when (transactions[position]) {
            is DataModel.Date -> TYPE_DATE
            is DataModel.Transaction -> TYPE_TRANSACTION
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = transactions[position]
        // The casts depend on getItemViewType and onCreateViewHolder agreeing for the same
        // position: a DateViewHolder is only created for a Date item, so each cast here matches.
        // If an item's type changed without the adapter being notified, the cast would throw
        // ClassCastException.
        when (holder) {
            is TransactionViewHolder -> holder.bind(item as DataModel.Transaction, context)
            is DateViewHolder -> holder.bind(item as DataModel.Date)
        }
    }

    /**
     * Any view type other than TYPE_DATE or TYPE_TRANSACTION throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_DATE -> DateViewHolder.create(parent)
            // The adapter's onClick is handed to every transaction holder, so all rows report
            // clicks through one callback.
            TYPE_TRANSACTION -> TransactionViewHolder.create(parent, onClick)
            else -> throw IllegalArgumentException("Invalid view type")
        }
    }


    class TransactionViewHolder(view: View, val onClick: (DataModel.Transaction) -> Unit) :
        RecyclerView.ViewHolder(view) {

        private val icon: ImageView
        private val concept: TextView
        private val title: TextView
        private val amount: TextView
        private val failedIcon: ImageView
        private val udtFlag: ImageView
        private val remaining: TextView
        private val container: LinearLayout
        private val dollar: TextView
        /**
         * Set on each bind and read by the click listener, which lets a recycled holder report the
         * item it currently shows rather than the one it was first built for.
         */
        private var currentTransaction: DataModel.Transaction? = null

        init {
            icon = view.findViewById(R.id.transactionConceptIcon)
            concept = view.findViewById(R.id.transactionConcept)
            title = view.findViewById(R.id.transactionTitle)
            amount = view.findViewById(R.id.transactionTotal)
            failedIcon = view.findViewById(R.id.transactionFailedIcon)
            udtFlag = view.findViewById(R.id.transactionUdtFlag)
            remaining = view.findViewById(R.id.transactionRemain)
            container = view.findViewById(R.id.transactionViewContainer)
            dollar = view.findViewById(R.id.dollar)
            // The listener is set once per holder and reads currentTransaction at click time, so it
            // always reports the most recently bound transaction. Clicks before the first bind do
            // nothing.
            container.setOnClickListener {
                currentTransaction?.let {
                    onClick(it)
                }
            }
        }

        fun bind(transaction: DataModel.Transaction, context: Context) {
            currentTransaction = transaction
            title.text = transaction.title
            amount.text = transaction.amount
            // Non-negative amounts and their dollar sign are green, negative ones use the dark
            // text color. The failed branch below can recolor both to red after this.
            if(!transaction.isNegative){
                amount.setTextColor(context.resources.getColor(R.color.udt_green))
                dollar.setTextColor(context.resources.getColor(R.color.udt_green))
            }else {
                amount.setTextColor(context.resources.getColor(R.color.udt_dark_text))
                dollar.setTextColor(context.resources.getColor(R.color.udt_dark_text))
            }
            // Holders are reused, so the failure icon is hidden on every bind and shown again only
            // by the failed branch.
            failedIcon.visibility = View.GONE
            // Only one of three states applies. A failed transaction shows "Fallida" in red with
            // no background. An empty cashback string hides the label. Any other cashback value
            // shows a blue badge.
            if(transaction.isFailed){
                remaining.text = "Fallida"
                remaining.setTextColor(Color.RED)
                remaining.background = null
                remaining.visibility = View.VISIBLE
                failedIcon.visibility = View.VISIBLE
                amount.setTextColor(Color.RED)
                dollar.setTextColor(Color.RED)
            }else if (transaction.cashback == ""){
                // INVISIBLE, not GONE, keeps the label's space in the layout, so rows with and
                // without a badge line up.
                remaining.visibility = View.INVISIBLE
            }else {
                // The padding spaces widen the badge around the text; cashback "12.50" gives "
                // + $12.50    ".
                val remainText = "    + $${transaction.cashback}    "
                remaining.text = remainText
                remaining.setTextColor(Color.WHITE)
                remaining.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f);
                remaining.setBackgroundResource(R.drawable.button_blue)
                remaining.visibility = View.VISIBLE
            }
            // The UDT flag is shown or hidden on every bind, so a recycled row never keeps the
            // previous item's flag.
            if(transaction.isUdtTrans){
                udtFlag.visibility = View.VISIBLE
                concept.text = transaction.udtTransConcept
            }else {
                udtFlag.visibility = View.GONE
            }
            setConcept(transaction.concept, transaction.category, transaction.subtitle)
        }

        /**
         * The label is set before the icon. Two exact subtitle strings are shown as they are. Any
         * other subtitle falls back to the category, or "Transacción" when the category is empty,
         * so "Cargo por intereses en el periodo" shows itself while an empty category with another
         * subtitle shows "Transacción". The icon comes from one drawable per listed
         * TransactionConcept. The else branch sets nothing, so an unlisted concept leaves whatever
         * icon the view last had.
         */
        fun setConcept(concept: TransactionConcept, category: String, subtitle: String) {
            if(subtitle == "Cargo por intereses en el periodo") {
                this.concept.text = subtitle
            }
            else if(subtitle == "Comision por retiro") {
                this.concept.text = subtitle
            }
            else {
                val c = if (category.length > 0) category else "Transacción"
                this.concept.text = c
            }
            when (concept) {
                TransactionConcept.ASEGURADORAS -> {
                    icon.setImageResource(R.drawable.ic_aseguradoras)
                }
                TransactionConcept.BARES -> {
                    icon.setImageResource(R.drawable.ic_bares)
                }
                TransactionConcept.BENEFICIENCIA -> {
                    icon.setImageResource(R.drawable.ic_beneficiencia)
                }
                TransactionConcept.COLEGIOS_UNIV -> {
                    icon.setImageResource(R.drawable.ic_colegios_universidades)
                }
                TransactionConcept.COMIDA -> {
                    icon.setImageResource(R.drawable.ic_comida)
                }
                TransactionConcept.COMPRAS -> {
                    icon.setImageResource(R.drawable.ic_compras)
                }
                TransactionConcept.EDUCACION_BAS -> {
                    icon.setImageResource(R.drawable.ic_educacion_basica)
                }
                TransactionConcept.ENTRETENIMIENTO -> {
                    icon.setImageResource(R.drawable.ic_entretenimiento)
                }
                TransactionConcept.EQUIPO_ELECTRONICO -> {
                    icon.setImageResource(R.drawable.ic_equipo_electronico)
                }
                TransactionConcept.FARMACIAS -> {
                    icon.setImageResource(R.drawable.ic_farmacias)
                }
                TransactionConcept.GASOLINERAS -> {
                    icon.setImageResource(R.drawable.ic_gasolineras)
                }
                TransactionConcept.MANEJO_EFECTIVO -> {
                    icon.setImageResource(R.drawable.ic_manejo_efectivo)
                }
                TransactionConcept.MASCOTAS -> {
                    icon.setImageResource(R.drawable.ic_mascotas)
                }
                TransactionConcept.MISCELANEAS -> {
                    icon.setImageResource(R.drawable.ic_miscelaneas)
                }
                TransactionConcept.OTROS -> {
                    icon.setImageResource(R.drawable.ic_otros)
                }
                TransactionConcept.RESTAURANTES -> {
                    icon.setImageResource(R.drawable.ic_restaurantes)
                }
                TransactionConcept.SALUD -> {
                    icon.setImageResource(R.drawable.ic_salud)
                }
                TransactionConcept.SERVICIOS -> {
                    icon.setImageResource(R.drawable.ic_servicios)
                }
                TransactionConcept.SUPERMERCADOS -> {
                    icon.setImageResource(R.drawable.ic_supermercados)
                }
                TransactionConcept.TELECOMUNICACIONES -> {
                    icon.setImageResource(R.drawable.ic_telecomunicaciones)
                }
                TransactionConcept.TRANSPORTES -> {
                    icon.setImageResource(R.drawable.ic_transportes)
                }
                TransactionConcept.VIAJES -> {
                    icon.setImageResource(R.drawable.ic_viajes)
                }
                TransactionConcept.UDT -> {
                    icon.setImageResource(R.drawable.ic_udt_trans)
                }
                else -> {}

            }
        }

        /**
         * The view is inflated with attachToRoot false because the RecyclerView attaches holder
         * views itself. Using parent's context lets the layout take the parent's theme.
         */
        companion object {
            fun create(parent: ViewGroup, onClick: (DataModel.Transaction) -> Unit): TransactionViewHolder {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.transaction_view, parent, false)
                return TransactionViewHolder(view, onClick)
            }
        }
    }

    /**
     * Holds a single date header row, with one TextView filled from DataModel.Date.
     */
    class DateViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val date: TextView

        init {
            date = view.findViewById(R.id.transactionDate)
        }

        fun bind(newDate: DataModel.Date) {
            // Keeps the first three characters, upper-cases the fourth and appends the rest
            // unchanged, so "01 marzo" becomes "01 Marzo". A date string shorter than four
            // characters makes substring throw StringIndexOutOfBoundsException.
            this.date.text = "${newDate.date.substring(0, 3)}${newDate.date.substring(3,4).uppercase()}${newDate.date.substring(4)}"
        }

        companion object {
            /**
             * Inflates the date header layout without attaching it, as
             * TransactionViewHolder.create does, and wraps it in a new holder.
             */
            fun create(parent: ViewGroup): DateViewHolder {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.transactions_date_view, parent, false)
                return DateViewHolder(view)
            }
        }
    }
}
