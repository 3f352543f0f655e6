package www.galnorel.com.mx.dashboard.adapters

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import www.galnorel.com.mx.R
import www.galnorel.com.mx.creditdashboard.activity.CreditDashboard
import www.galnorel.com.mx.helpers.utils.CardUtils
import www.galnorel.com.mx.helpers.utils.CreditData
import www.galnorel.com.mx.standin.WalletApiServer
import www.galnorel.com.mx.waitUntil

/** The credit dashboard's transaction rows, as its list reuses one row for another transaction. */
@RunWith(RobolectricTestRunner::class)
class TransactionAdapterTest {
    private val api = WalletApiServer()

    @Before fun start() {
        api.start()
        CreditData.creditLimit = "1"
        CreditDashboard.shouldInitStaticObjects = false
    }

    @After fun stop() { api.shutdown(); CardUtils.requestTo = CardUtils.requestWaas }

    @Test
    fun aReusedRowShowsOnlyItsOwnTransaction() {
        api.creditTransactions.clear()
        // a deposit without cashback, a failed purchase, a purchase
        for ((id, status, type) in listOf(Triple("Abono", "1", "1"), Triple("Fallida", "0", "2"), Triple("Compra", "1", "2")))
            api.creditTransactions.add(JSONObject().put("transaction_id", id).put("date", "2026-03-05 15:07:00-06")
                .put("amount", "10.00").put("category_id", "5").put("category_name", "Compras").put("description", "Lugar")
                .put("clean_name", id).put("transaction_method", "Tarjeta").put("transaction_cashback", "")
                .put("status", status).put("type", type))
        val activity = Robolectric.buildActivity(CreditDashboard::class.java).setup().get()
        var list: RecyclerView? = null
        waitUntil { list = activity.findViewById(R.id.transactionsContainer); list?.adapter?.itemCount == 4 }
        val adapter = list!!.adapter as TransactionAdapter
        val row = adapter.createViewHolder(list!!, 1)
        fun show(title: String): View {
            adapter.bindViewHolder(row, adapter.transactions.indexOfFirst { (it as? DataModel.Transaction)?.title == title })
            return row.itemView
        }

        show("Abono")
        assertEquals(View.VISIBLE, show("Fallida").findViewById<View>(R.id.transactionRemain).visibility)
        val bought = show("Compra")
        assertEquals(View.GONE, bought.findViewById<View>(R.id.transactionFailedIcon).visibility)
        assertEquals(ContextCompat.getColor(activity, R.color.udt_dark_text),
            bought.findViewById<TextView>(R.id.transactionTotal).currentTextColor)
    }
}
