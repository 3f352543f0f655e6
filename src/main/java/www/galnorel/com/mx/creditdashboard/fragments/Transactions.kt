/*
 * Fetches pages of credit-card transactions through CardUtils, turns each JSON record into list
 * rows for a RecyclerView, and opens a bottom sheet with the details when a row is tapped.
 * onCreateView binds the views, rebuilds the set of known day headers from listTransactions and
 * calls buildTransactionsList. That method's OkHttp callback parses the payload and hands list
 * additions, adapter setup and empty-state visibility to Utils.runOnUiThread. The page number
 * lives in the companion object, so all instances share it; it advances after each successful
 * payload until restartTransactions sets it back to zero. The added flag, set in onAttach and
 * cleared in onDetach, gates every change to the list and to the empty-state view.
 */
package www.galnorel.com.mx.creditdashboard.fragments

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.clevertap.android.sdk.Utils
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import www.galnorel.com.mx.R
import www.galnorel.com.mx.creditdashboard.modals.TransactionModal
import www.galnorel.com.mx.dashboard.adapters.DataModel
import www.galnorel.com.mx.dashboard.adapters.TransactionAdapter
import www.galnorel.com.mx.helpers.utils.CardUtils
import www.galnorel.com.mx.helpers.utils.TransactionConcept
import www.galnorel.com.mx.helpers.utils.TransactionStatus

/**
 * Created through getInstance; its lateinit fields are only assigned in onCreateView, so
 * buildTransactionsList and the click handlers need that method to have run first.
 */
class Transactions : Fragment() {
    private lateinit var utils: CardUtils

    private lateinit var noTransactions: LinearLayout

    /**
     * Loader overlay shown when a request starts and hidden on failure and on any response, before
     * the body is parsed.
     */
    private var transactionsLoader: RelativeLayout? = null
    private lateinit var transactionsLinearContainer: RecyclerView
    /**
     * Holds the most recent dialog built by initBottomDialogTransaction; closeTransactionDialog
     * and onClickTransaction act on it, so it must be assigned before either runs.
     */
    private lateinit var transactionModal: BottomSheetDialog
    /**
     * Day labels that already have a header row, checked before a DataModel.Date is queued so each
     * day gets a single header, even across pages.
     */
    private lateinit var dates: ArrayList<String>
    /**
     * Rows given to the adapter, mixing DataModel.Date headers and DataModel.Transaction items in
     * arrival order; it grows with every page and nothing in this class clears it.
     */
    private val listTransactions = mutableListOf<DataModel>()

    /**
     * True only between onAttach and onDetach; responses that arrive while it is false are parsed
     * but add no rows and change no views.
     */
    private var added = false

    /**
     * Stays true until a transaction row has been queued; while true, an empty or failed response
     * shows noTransactions, so later empty pages never hide rows already listed.
     */
    private var shouldShowNoTransactions = true

    /**
     * Values of the record's type field that are handled specially: UDT_CASHIN, CASHIN and REFUND
     * mark money coming in, while the four interest codes and COMISSION replace the title and
     * subtitle.
     */
    private val UDT_CASHIN = -1
    private val CASHIN = 1
    private val REFUND = 3
    private val INTEREST_1 = 5
    private val INTEREST_2 = 6
    private val INTEREST_3 = 24
    private val INTEREST_4 = 25
    private val COMISSION = 32

    /**
     * Passes the shared page counter along with the callback, so the page requested depends on how
     * many successful payloads came before.
     */
    private fun getTransactions(callback: Callback) {
        utils.getCreditTransactions(callback, transactionsPage)
    }

    /**
     * Builds a fresh dialog for one transaction and stores it in transactionModal; the caller
     * shows it. The amount must contain a dot and the date must have at least two space-separated
     * words, or the indexing below throws.
     */
    private fun initBottomDialogTransaction(concept: TransactionConcept,
                                            title:String,
                                            subtitulo:String,
                                            date: String,
                                            time: String,
                                            amount: String,
                                            category:String,
                                            transactionStatus: TransactionStatus,
                                            place:String,
                                            cashback:String,
                                            id:String
                                            ) {

        val bottomDialog = BottomSheetDialog(requireContext(), R.style.AppBottomSheetDialogTheme3)
        transactionModal = bottomDialog
        val behavior = bottomDialog.behavior
        // With automatic peek height, the sheet opens at a height derived from its content rather
        // than a fixed value.
        behavior.peekHeight = BottomSheetBehavior.PEEK_HEIGHT_AUTO

        // This local view shadows the transactionModal field, which keeps pointing at
        // bottomDialog, so closeTransactionDialog still dismisses the dialog.
        val transactionModal = TransactionModal(requireContext())

        // The minus sign is dropped and the amount is split at the dot, so "-150.00" gives ["150",
        // "00"] for the whole and cent slots.
        val parts = amount.replace("-", "").split(".")


        val splitDate = date.split(" ")

        val dateSplit: MutableList<String> = splitDate.toMutableList()

        // Word 1 is the month name produced by the "dd MMMM yyyy" es-MX pattern; only its first
        // letter is raised, so "dd marzo yyyy" becomes "dd Marzo yyyy".
        dateSplit[1] =   dateSplit[1].replaceFirstChar { it.uppercase() }

        val fecha = dateSplit.joinToString(" ")

        transactionModal.closeIconListener { closeTransactionDialog() }
        // The date slot receives the day followed by the time, and the time is also passed on its
        // own.
        transactionModal.buidlView(
            concept,
            title,
            subtitulo,
            category,
            transactionStatus,
            parts.get(0),
            parts.get(1),
            place,
            fecha+" " +time,
            time,
            cashback,
            id)
        bottomDialog.setContentView(transactionModal)
    }

    private fun closeTransactionDialog() {
        transactionModal.dismiss()
    }

    companion object {
        /**
         * Kept in the companion object, so it outlives any single fragment and is shared by all of
         * them; restartTransactions is the only reset here.
         */
        private var transactionsPage = 0

        /**
         * Returns a new fragment without touching transactionsPage, so a new instance continues
         * from the shared page.
         */
        fun getInstance(): Transactions {
            return Transactions()
        }

        fun restartTransactions() {
            transactionsPage = 0
        }
    }

    /**
     * Requests the next page and turns each record into a header row and a transaction row.
     * Parsing runs inside the callback, while list and view changes go through
     * Utils.runOnUiThread. A successful payload advances the counter before its data is read, so
     * the next call asks for the following page even when data is absent.
     */
    fun buildTransactionsList() {
        transactionsLoader?.visibility = View.VISIBLE
        val localeMX = Locale("es", "MX")
        // The server's "yyyy-MM-dd HH:mm:ss" text is parsed without a locale, while both output
        // formatters use es-MX, so month names and the am/pm marker come out in Spanish.
        val formatterS = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val formatter = SimpleDateFormat("h:mm aa", localeMX)
        val formatterD = SimpleDateFormat("dd MMMM yyyy",localeMX)
        getTransactions(object : Callback {
            // A network failure only hides the loader; the list and the empty-state view stay as
            // they were.
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                Utils.runOnUiThread {
                    transactionsLoader?.visibility = View.GONE
                }
            }

            override fun onResponse(call: okhttp3.Call, response: Response) {
                Utils.runOnUiThread{
                    transactionsLoader?.visibility= View.GONE
                }
                try {
                    response.use {
                        // The body is read once inside use, which closes the response when the
                        // block ends.
                        val responseString = response.body?.string()!!
                        Log.d("Response", responseString)
                        val responseJson = JSONObject(responseString)

                        // success must be present and true. An explicit false takes the else
                        // branch below, while a missing success key only leads to the loader being
                        // hidden.
                        if (!responseJson.isNull("success") && responseJson.getBoolean("success")) {
                            if (!responseJson.isNull("payload")) {
                                transactionsPage += 1
                                val payload = responseJson["payload"]
                                if (payload is JSONObject && !payload.isNull("data")) {
                                    val data = payload.getJSONArray("data")
                                    // Counts headers added in this page only, so Date ids restart
                                    // at 0 on each page.
                                    var idDate = 0
                                    var i = 0
                                    // An empty page shows the empty state only if no row was ever
                                    // queued. Otherwise the loop runs zero times, and the adapter
                                    // is rebuilt over the existing list.
                                    if (data.length() == 0 && shouldShowNoTransactions && added) {
                                        Utils.runOnUiThread{noTransactions.visibility = View.VISIBLE}
                                    } else {
                                        while (i < data.length()) {
                                            val transaction: JSONObject = data.getJSONObject(i)

                                            val id = transaction.getString("transaction_id")

                                            val date = transaction.getString("date")

                                            // The date is split at its space, and the time is cut
                                            // at its first dash, so a time part such as
                                            // "14:30:00-06" is parsed as "14:30:00".
                                            val datesArray = date.split(" ")
                                            val fecha = datesArray[0]

                                            val hora = datesArray[1].split("-")[0]

                                            val dateString ="${fecha} ${hora}"

                                            var dateObj = formatterS.parse(dateString)
                                            var dateFormatted = formatterD.format(dateObj)

                                            var hourFormatted = formatter.format(dateObj)

                                            // Spanish formatting yields markers like "2:30 p. m.",
                                            // which are shortened to "2:30pm"; a string with
                                            // neither form stays unchanged.
                                            if(hourFormatted.contains(" a. m.")){
                                                hourFormatted= hourFormatted.replace(" a. m.", "am")
                                            } else{
                                                hourFormatted= hourFormatted.replace(" p. m.", "pm")
                                            }

                                            var amount = transaction.getString("amount")

                                            var tipo = transaction.getString("category_id")

                                            var category: String
                                            var subtitle: String
                                            // A null or empty category_name falls back to
                                            // "Transacción", and clean_name does the same below;
                                            // that exact text is cleared again for UDT_CASHIN.
                                            category =
                                                if (transaction.isNull("category_name") || transaction.getString("category_name") == "") "Transacción" else transaction.getString(
                                                    "category_name"
                                                )
                                            // Only null gives "Sin Lugar"; an empty description
                                            // stays empty.
                                            subtitle = if (transaction.isNull("description")) "Sin Lugar" else transaction.getString("description")
                                            var title = if (transaction.isNull("clean_name") || transaction.getString("clean_name") == "") "Transacción" else transaction.getString("clean_name")
                                            var comercio = if (transaction.isNull("transaction_method")) "" else transaction.getString("transaction_method")
                                            // These defaults hold when category_id and type match
                                            // no case below: the UDT concept and an outgoing
                                            // amount.
                                            var concept = TransactionConcept.UDT
                                            var isNegative = true

                                            var cashback = if (transaction.isNull("transaction_cashback")) "" else transaction.getString("transaction_cashback")

                                            // Decimals starting with zero are dropped, otherwise at most two are kept
                                            if(cashback.isNotEmpty()) {
                                                if (cashback.contains(".")) {
                                                    // Both tests look anywhere in the string, and
                                                    // takeWhile keeps characters above '.' in code
                                                    // order, which covers the digits: "12.05" becomes
                                                    // "12", "12.5" stays "12.5" and "12.345" becomes
                                                    // "12.34".
                                                    if (cashback.contains(".0")) {
                                                        cashback = cashback.takeWhile { c -> c > '.' }
                                                    } else {
                                                        cashback = cashback.takeWhile { c -> c > '.' } + "." + cashback.takeLastWhile { c -> c > '.' }.take(2)
                                                    }
                                                }
                                            }

                                            // A header is queued the first time a formatted day is
                                            // met, just before that day's first row, so headers
                                            // appear in the order their days first occur in the
                                            // data.
                                            if (!dates.contains(dateFormatted) && added) {
                                                dates.add(dateFormatted)
                                                Utils.runOnUiThread{listTransactions.add(DataModel.Date(dateFormatted, idDate))}
                                                idDate++
                                            }
                                            // Whole amounts get ".00", so "150" becomes "150.00";
                                            // the dialog's split at the dot relies on one being
                                            // present.
                                            if (!amount.contains(".")) amount = "$amount.00"
                                            val statusString = transaction.getString("status")
                                            val typeString = transaction.getString("type")
                                            // Status "1" means SUCCESS, or REFUND when type is
                                            // "3"; any other status string is FAILED, and isFailed
                                            // applies the same test.
                                            val status = when (statusString) {
                                                "1" ->
                                                    if (typeString=="3") {
                                                        TransactionStatus.REFUND
                                                    }
                                                    else {
                                                    TransactionStatus.SUCCESS
                                                }
                                                else -> TransactionStatus.FAILED
                                            }
                                            val isFailed = statusString != "1"
                                            // A type that is not numeric gives null and matches no
                                            // branch, leaving the amount negative and the parsed
                                            // texts unchanged.
                                            when (typeString.toIntOrNull()) {
                                                UDT_CASHIN -> {
                                                    isNegative = false
                                                    if (category == "Transacción") category = ""
                                                }
                                                CASHIN,
                                                REFUND -> isNegative = false
                                                INTEREST_1,
                                                INTEREST_2,
                                                INTEREST_3,
                                                INTEREST_4 -> {
                                                    title = "Intereses"
                                                    subtitle =
                                                        "Cargo por intereses en el periodo"
                                                }
                                                COMISSION -> {
                                                    title = "Comisión"
                                                    subtitle =
                                                        "Comision por retiro"
                                                }
                                            }
                                            // category_id selects the concept. "2", "23" and "24"
                                            // all map to OTROS, and any other value keeps UDT.
                                            when (tipo) {
                                                "1" -> concept = TransactionConcept.MASCOTAS
                                                "2" -> concept = TransactionConcept.OTROS
                                                "3" -> concept = TransactionConcept.SERVICIOS
                                                "4" -> concept = TransactionConcept.SUPERMERCADOS
                                                "5" -> concept = TransactionConcept.COMIDA
                                                "6" -> concept = TransactionConcept.COMPRAS
                                                "7" -> concept = TransactionConcept.TRANSPORTES
                                                "8" -> concept = TransactionConcept.VIAJES
                                                "9" -> concept = TransactionConcept.GASOLINERAS
                                                "10" -> concept = TransactionConcept.BENEFICIENCIA
                                                "11" -> concept = TransactionConcept.SALUD
                                                "12" -> concept = TransactionConcept.TELECOMUNICACIONES
                                                "13" -> concept = TransactionConcept.MANEJO_EFECTIVO
                                                "14" -> concept = TransactionConcept.ENTRETENIMIENTO
                                                "15" -> concept = TransactionConcept.EQUIPO_ELECTRONICO
                                                "16" -> concept = TransactionConcept.MISCELANEAS
                                                "17" -> concept = TransactionConcept.RESTAURANTES
                                                "18" -> concept = TransactionConcept.BARES
                                                "19" -> concept = TransactionConcept.FARMACIAS
                                                "20" -> concept = TransactionConcept.ASEGURADORAS
                                                "21" -> concept = TransactionConcept.EDUCACION_BAS
                                                "22" -> concept = TransactionConcept.COLEGIOS_UNIV
                                                "23" -> concept = TransactionConcept.OTROS
                                                "24" -> concept = TransactionConcept.OTROS
                                            }
                                            // The row and the clearing of shouldShowNoTransactions
                                            // are queued together, so once any row exists, later
                                            // empty responses leave the list visible.
                                            if (added) {
                                                Utils.runOnUiThread{
                                                    listTransactions.add(
                                                        DataModel.Transaction(
                                                            title,
                                                            subtitle,
                                                            amount,
                                                            concept,
                                                            isFailed = isFailed,
                                                            remaining = "$0.00",
                                                            isUdtTrans = false,
                                                            udtTransConcept = "",
                                                            date = dateFormatted,
                                                            hour = hourFormatted,
                                                            category = category,
                                                            isNegative = isNegative,
                                                            status = status,
                                                            place = comercio,
                                                            cashback = cashback,
                                                            id = id
                                                        )
                                                    )

                                                    shouldShowNoTransactions = false
                                                }
                                            }
                                            i++
                                        }
                                        if (added) {
                                            // The adapter is rebuilt over the whole
                                            // listTransactions after each page, rather than being
                                            // told about the new rows; this is requested after the
                                            // row additions above.
                                            Utils.runOnUiThread { initTransaction(listTransactions) }
                                            Utils.runOnUiThread{
                                                noTransactions.visibility = View.GONE
                                                shouldShowNoTransactions = false
                                            }
                                        }
                                    }
                                } else if (shouldShowNoTransactions && added) {
                                    Utils.runOnUiThread{noTransactions.visibility = View.VISIBLE}
                                }
                            }
                        } else if (!responseJson.isNull("success") && !responseJson.getBoolean("success")) {
                            if (shouldShowNoTransactions && added) {
                                Utils.runOnUiThread{noTransactions.visibility = View.VISIBLE}
                            }
                        }
                    }
                } catch (e: JSONException) {
                    Log.d("Exception", "exception", e)
                    if (shouldShowNoTransactions && added) {
                        Utils.runOnUiThread{noTransactions.visibility = View.VISIBLE}
                    }
                }
            }
        })
    }

    /**
     * Sets a new layout manager and adapter on each call; tapping a row passes its
     * DataModel.Transaction to onClickTransaction.
     */
    fun initTransaction(transactions_list: List<DataModel>) {
        transactionsLinearContainer.apply {
            hasFixedSize()
            layoutManager = LinearLayoutManager(this@Transactions.context)
            adapter = TransactionAdapter(transactions_list, requireContext()) {
                onClickTransaction(it)
            }
        }
    }

    /**
     * From here on, responses may add rows and toggle views. Responses that arrive while detached
     * still advance the page counter.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        added = true
    }

    /**
     * Any "$" is removed because the dialog splits the amount at the dot into whole and cent
     * parts. A new dialog is built on each tap and then shown.
     */
    fun onClickTransaction(transaction: DataModel.Transaction) {
        initBottomDialogTransaction(transaction.concept, transaction.title, transaction.subtitle,transaction.date,
            transaction.hour, transaction.amount.replace("$", ""),
            transaction.category, transaction.status, transaction.place,
            transaction.cashback,
            transaction.id
            )
        transactionModal.show()
    }

    /**
     * Each new view rebinds the lateinit fields and fetches the next page from the shared counter,
     * so recreating the view adds another page to listTransactions rather than reloading the
     * first.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val viewer = inflater.inflate(R.layout.fragment_transactions, container, false)
        transactionsLinearContainer = viewer.findViewById(R.id.transactionsContainer)
        transactionsLoader = viewer.findViewById(R.id.transaction_alpha)
        noTransactions = viewer.findViewById(R.id.noTransactions)
        // A new header list is made with each view, holding the days listTransactions already
        // shows, since listTransactions belongs to the fragment and is not cleared here.
        dates = ArrayList(listTransactions.filterIsInstance<DataModel.Date>().map { it.date })
        utils = CardUtils(requireActivity())
        buildTransactionsList()
        return viewer
    }

    /**
     * added is cleared before super runs, so any callback arriving afterwards skips list and view
     * updates.
     */
    override fun onDetach() {
        added = false
        super.onDetach()
    }
}
