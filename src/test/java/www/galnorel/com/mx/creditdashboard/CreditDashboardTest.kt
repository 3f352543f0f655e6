/*
 * Runs the CreditDashboard activity and the screens it leads to against a local WalletApiServer.
 * Before each test the credit data is marked as loaded and static setup is switched off, unless a
 * test turns it back on to feed intent extras. The dashboard helper waits until the pager has an
 * adapter and the first transactions page has come back. Tests then read the toolbar amounts, the
 * CreditData statics the activity fills, the started intents, and the requests the server
 * recorded. The transaction tests build the server's list themselves and follow paging, date
 * headers, row reuse and the detail sheet.
 */
package www.galnorel.com.mx.creditdashboard

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import mx.com.galnorel.galnorel.MainActivity
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import www.galnorel.com.mx.ActivateCardActivity
import www.galnorel.com.mx.DashboardActivity
import www.galnorel.com.mx.R
import www.galnorel.com.mx.creditdashboard.activity.Cashback
import www.galnorel.com.mx.creditdashboard.activity.CreditDashboard
import www.galnorel.com.mx.creditdashboard.activity.CreditTopUp
import www.galnorel.com.mx.creditdashboard.activity.LegalSection
import www.galnorel.com.mx.creditdashboard.fragments.FrontCard
import www.galnorel.com.mx.creditdashboard.fragments.Transactions
import www.galnorel.com.mx.dashboard.adapters.DataModel
import www.galnorel.com.mx.dashboard.adapters.TransactionAdapter
import www.galnorel.com.mx.helpers.kycInformationModal1
import www.galnorel.com.mx.helpers.kycInformationmodal2
import www.galnorel.com.mx.helpers.utils.CardUtils
import www.galnorel.com.mx.helpers.utils.CreditData
import www.galnorel.com.mx.helpers.utils.CreditStatus
import www.galnorel.com.mx.helpers.utils.DeliveryStatus
import www.galnorel.com.mx.onboarding.tracing.SecondFragment
import www.galnorel.com.mx.onboarding.tracing.TracingActivity
import www.galnorel.com.mx.standin.WalletApiServer
import www.galnorel.com.mx.waitUntil

@RunWith(RobolectricTestRunner::class)
class CreditDashboardTest {
    private val api = WalletApiServer()

    @Before fun start() {
        api.start()
        // Credit data already loaded, so onResume does not load a second time
        CreditData.creditLimit = "1"
        CreditDashboard.shouldInitStaticObjects = false
    }

    /**
     * Restores CardUtils.requestTo, which code reached from the dashboard can switch, so later
     * tests again send requests to the default target.
     */
    @After fun stop() { api.shutdown(); CardUtils.requestTo = CardUtils.requestWaas }

    /**
     * The wait stops once either the transaction list has an adapter or the empty-state view is
     * shown. This way no request is still running when assertions start or the server shuts down.
     */
    private fun dashboard(intent: Intent? = null): CreditDashboard {
        val activity = Robolectric.buildActivity(CreditDashboard::class.java, intent).setup().get()
        // Loaded, and the first page of transactions answered, so no call is left running
        waitUntil { activity.findViewById<ViewPager2>(R.id.dashboardViewPager).adapter != null &&
            (activity.findViewById<RecyclerView>(R.id.transactionsContainer)?.adapter != null ||
                activity.findViewById<View>(R.id.noTransactions)?.visibility == View.VISIBLE) }
        return activity
    }

    private fun AppCompatActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Removes and returns the next queued started intent, or null once the queue is empty.
     */
    private fun started(activity: AppCompatActivity) = shadowOf(activity).nextStartedActivity

    @Test
    fun dashboardLoadsTheCreditLineAndLeadsToItsScreens() {
        // These server values feed the dashboard. The toolbar shows the available credit split
        // into a whole part with a thousands comma and a separate decimal part.
        api.creditUsed = 2500.5
        api.creditDeliveryStatus = "3"
        CreditData.customerId = api.customerId
        CreditData.cardId = api.creditCardId
        var activity = dashboard()
        assertEquals("Credit", MainActivity.typeOfCard)
        assertEquals("7,499", activity.text(R.id.toolbarCurrentAmount))
        assertEquals(".50", activity.text(R.id.toolbarCurrentAmountDecimal))
        assertEquals(CreditStatus.ACTIVE, CreditData.status)
        // The test expects delivery status "3" from the server to map to IN_PROGRESS.
        assertEquals(DeliveryStatus.IN_PROGRESS, CreditData.deliveryStatus)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.kycModal).visibility)

        // The buttons open their screens; settings turns the three pagers to the card's back
        for ((button, screen) in listOf(R.id.payButton to CreditTopUp::class.java, R.id.cashbackButton to Cashback::class.java,
                R.id.legalButton to LegalSection::class.java)) {
            activity.findViewById<View>(button).performClick()
            assertEquals(screen.name, started(activity).component!!.className)
        }
        val slider = activity.findViewById<ViewPager2>(R.id.dashboardViewPager)
        assertEquals(2, slider.adapter!!.itemCount)
        activity.findViewById<View>(R.id.settingsButton).performClick()
        // The pagers turn with animation, so the test waits on two of them and then reads the
        // third.
        waitUntil { slider.currentItem == 1 && activity.findViewById<ViewPager2>(R.id.buttonsSlider).currentItem == 1 }
        assertEquals(1, activity.findViewById<ViewPager2>(R.id.transactionsViewPager).currentItem)
        activity.findViewById<View>(R.id.blockCreditCard).performClick()
        waitUntil { CreditData.status == CreditStatus.BLOCKED }
        // After blocking, the server records card status "5", and the status dot turns blue and
        // the front card fades to 0.4 alpha.
        assertEquals("5", api.creditCardStatus)
        assertEquals(drawableColor(R.drawable.dot_blue, activity), dotColor(activity, R.id.ivcirclerightCredit))
        val front = activity.supportFragmentManager.fragments.filterIsInstance<FrontCard>().first()
        assertEquals(0.4f, front.requireView().alpha)
        // The back of the card shows the number in groups of four digits separated by spaces.
        assertEquals(api.creditCardNumber.chunked(4).joinToString(" "), activity.text(R.id.backCardNumber))
        assertTrue(activity.text(R.id.payDate).matches(Regex("\\d{4}-\\d{2}-\\d{2}")))

        // Home -> MainActivity; wallet -> shareParamsToNative -> DashboardActivity with its extras
        val menu = activity.findViewById<BottomNavigationView>(R.id.bottomFragmentCredit).getChildAt(0) as BottomNavigationMenuView
        // The bottom navigation's first child is clicked directly, and it starts MainActivity at
        // once.
        menu.getChildAt(0).performClick()
        assertEquals(MainActivity::class.java.name, started(activity).component!!.className)
        // The wallet item starts DashboardActivity only after a network round trip, so the test
        // waits for the intent.
        menu.getChildAt(1).performClick()
        var next: Intent? = null
        waitUntil { next = started(activity); next != null }
        assertEquals(DashboardActivity::class.java.name, next!!.component!!.className)
        assertEquals("1500.00", next!!.getStringExtra("amount"))
        assertEquals(api.clabe, next!!.getStringExtra("clabe"))
        assertEquals("notUsed", next!!.getStringExtra("cardStatus"))
        // The CLABE is passed to the next screen as an extra, but it must not appear in any log
        // line.
        assertTrue(ShadowLog.getLogs().none { api.clabe in it.msg })

        // KYC banner: at the alert limit modal 1, at the monthly limit modal 2
        for ((cashin, modal) in listOf(15000.0 to kycInformationModal1::class.java, 18000.0 to kycInformationmodal2::class.java)) {
            api.monthTopUp = cashin
            activity = dashboard()
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.kycModal).visibility)
            activity.findViewById<View>(R.id.kycModalOpen).performClick()
            // Idling the main looper lets the modal's fragment transaction commit before the last
            // fragment is read.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(modal, activity.supportFragmentManager.fragments.last().javaClass)
        }
        // After the loop the banner text belongs to the higher amount's case.
        assertEquals(activity.getString(R.string.kyc_modal_text_montlyCashin_greater_than_montlyLimit), activity.text(R.id.kycModalOpen))
    }

    private fun drawableColor(id: Int, activity: AppCompatActivity) = (ContextCompat.getDrawable(activity, id) as GradientDrawable).color
    private fun dotColor(activity: AppCompatActivity, id: Int) = (activity.findViewById<ImageView>(id).drawable as GradientDrawable).color

    @Test
    fun expiredSessionOrBrokenReplyLogsOut() {
        // When the session has expired, the dashboard sends the user to MainActivity with purpose
        // tokenExpired.
        api.sessionExpired = true
        val expired = Robolectric.buildActivity(CreditDashboard::class.java).setup().get()
        var next: Intent? = null
        waitUntil { next = started(expired); next != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        assertEquals("tokenExpired", next!!.getStringExtra("purpose"))

        // From here on every request gets a non-JSON body, and the test expects the same
        // tokenExpired logout as for an expired session.
        api.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody("<html>")
        }
        val broken = Robolectric.buildActivity(CreditDashboard::class.java).setup().get()
        next = null
        waitUntil { next = started(broken); next != null }
        assertEquals("tokenExpired", next!!.getStringExtra("purpose"))
    }

    @Test
    fun intentDataAndRedirects() {
        for ((redirect, screen) in listOf("activate_card" to ActivateCardActivity::class.java,
                "tracing_activity" to TracingActivity::class.java, "pay_card" to CreditTopUp::class.java)) {
            // Static setup is turned on for each pass, so the extras below are read in place of
            // the server's data.
            CreditDashboard.shouldInitStaticObjects = true
            val intent = Intent().putExtra("creditLimit", "5000").putExtra("creditAmount", "1000")
                .putExtra("creditStatus", "5").putExtra("deliveryStatus", "9").putExtra("redirectTo", redirect)
            val activity = dashboard(intent)
            assertEquals(screen.name, started(activity).component!!.className)
            // With limit 5000 and amount 1000 the toolbar shows 4,000, the limit minus the amount.
            assertEquals("4,000", activity.text(R.id.toolbarCurrentAmount))
            // Credit status "5" maps to BLOCKED and also sets the blocked flag. Delivery status
            // "9" maps to ALL_ATEMPTS_FAILED.
            assertEquals(CreditStatus.BLOCKED, CreditData.status)
            assertTrue(CreditData.blocked)
            assertEquals(DeliveryStatus.ALL_ATEMPTS_FAILED, CreditData.deliveryStatus)
        }
    }

    @Test
    fun trackerShowsTheCreditCardsDeliveryStep() {
        // With these two delivery statuses the tracker is expected to show SecondFragment with its
        // third step in light blue.
        api.creditDeliveryStatus = "4"
        api.deliveryStatus = "2"
        CreditDashboard.shouldInitStaticObjects = true
        val activity = dashboard(Intent().putExtra("redirectTo", "tracing_activity"))
        // The tracing screen is built from the intent the dashboard started, so it gets the same
        // extras.
        val tracing = Robolectric.buildActivity(TracingActivity::class.java, started(activity)).setup().get()
        var tracker: Fragment? = null
        waitUntil { tracker = tracing.supportFragmentManager.findFragmentById(R.id.tracingFragment); tracker?.view != null }
        assertTrue(tracker is SecondFragment)
        assertEquals(ContextCompat.getColor(activity, R.color.udt_blue_light),
            tracker!!.requireView().findViewById<TextView>(R.id.text_tracing_3).currentTextColor)
    }

    @Test
    fun transactionsLoadPageByPageWithHeadersStatusAndDetail() {
        api.creditTransactions.clear()
        // Builds one server transaction. The day, status, type and category chosen for each call
        // decide which header, label and icon the row gets.
        fun add(id: String, day: String, amount: String, category: String, status: String, type: String, cashback: String = "") =
            api.creditTransactions.add(JSONObject().put("transaction_id", id).put("date", "2026-03-$day 15:07:00-06")
                .put("amount", amount).put("category_id", category).put("category_name", "Compras").put("description", "Lugar")
                .put("clean_name", "Comercio $id").put("transaction_method", "Tarjeta").put("transaction_cashback", cashback)
                .put("status", status).put("type", type))
        // There are 12 transactions in all. The first page holds 10: I, R, F, M and P8 to P3.
        for (i in 1..8) add("P$i", "04", "10.00", "5", "1", "2")
        add("M", "05", "99.5", "1", "1", "2", "12.345")
        add("F", "05", "150.00", "6", "0", "2")
        add("R", "06", "80.00", "6", "1", "3")
        add("I", "06", "45.00", "24", "1", "5")
        val activity = dashboard()
        val list = activity.findViewById<RecyclerView>(R.id.transactionsContainer)
        // Newest first, page 0: 06 (I, R), 05 (F, M), 04 (P8..P3)
        waitUntil { list.adapter?.itemCount == 13 }
        fun row(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView
        fun TextView.str() = text.toString()
        assertEquals("06 Marzo 2026", (row(0) as TextView).str())
        assertEquals("Intereses", row(1).findViewById<TextView>(R.id.transactionTitle).str())
        assertEquals("Cargo por intereses en el periodo", row(1).findViewById<TextView>(R.id.transactionConcept).str())
        // F has status "0" and is labelled as failed.
        assertEquals("Fallida", row(4).findViewById<TextView>(R.id.transactionRemain).str())
        // M's cashback of 12.345 is shown as +$12.34 with padding spaces, and its category "1"
        // picks the ic_mascotas icon.
        assertEquals("    + $12.34    ", row(5).findViewById<TextView>(R.id.transactionRemain).str())
        assertEquals((ContextCompat.getDrawable(activity, R.drawable.ic_mascotas) as ColorDrawable).color,
            (row(5).findViewById<ImageView>(R.id.transactionConceptIcon).drawable as ColorDrawable).color)

        // The detail sheet of the refund
        row(2).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        assertEquals("Reembolso", sheet.findViewById<TextView>(R.id.textViewStatus).str())
        assertEquals("80", sheet.findViewById<TextView>(R.id.textViewAmount).str())
        assertEquals("Comercio R", sheet.findViewById<TextView>(R.id.textViewTitle).str())
        // Report, on a phone with a mail app other than Gmail
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val mail = ComponentName("org.example.mail", "org.example.mail.Compose")
        shadowOf(activity.packageManager).addActivityIfNotPresent(mail)
        shadowOf(activity.packageManager).addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_SEND).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataType("text/plain") })
        sheet.findViewById<View>(R.id.transactionReport).performClick()
        assertEquals(Intent.ACTION_SEND, started(activity).action)

        // Reaching the end asks for the next page: P2 and P1 join the 04 header
        activity.supportFragmentManager.fragments.filterIsInstance<Transactions>().first().buildTransactionsList()
        waitUntil { list.adapter?.itemCount == 15 }
        // Reads every recorded request in order, keeps those sent to the transactions endpoint,
        // and collects the page field of each body.
        val pages = (1..api.server.requestCount).map { api.server.takeRequest() }
            .filter { it.path == "/api/v1/app/creditTransactions" }.map { JSONObject(it.body.clone().readUtf8()).getString("page") }
        assertEquals(listOf("0", "1"), pages)

        api.creditTransactions.clear()
        // With the server's list empty, the dashboard shows the no-transactions view instead of a
        // list.
        val empty = dashboard()
        waitUntil { empty.findViewById<View>(R.id.noTransactions).visibility == View.VISIBLE }
    }

    /** The transaction list reuses one row for another transaction. */
    @Test
    fun aReusedRowShowsOnlyItsOwnTransaction() {
        // All three transactions fall on one day, so the list holds one header and three rows,
        // four items in all.
        api.creditTransactions.clear()
        // a deposit without cashback, a failed purchase, a purchase
        for ((id, status, type) in listOf(Triple("Abono", "1", "1"), Triple("Fallida", "0", "2"), Triple("Compra", "1", "2")))
            api.creditTransactions.add(JSONObject().put("transaction_id", id).put("date", "2026-03-05 15:07:00-06")
                .put("amount", "10.00").put("category_id", "5").put("category_name", "Compras").put("description", "Lugar")
                .put("clean_name", id).put("transaction_method", "Tarjeta").put("transaction_cashback", "")
                .put("status", status).put("type", type))
        val activity = dashboard()
        var list: RecyclerView? = null
        waitUntil { list = activity.findViewById(R.id.transactionsContainer); list?.adapter?.itemCount == 4 }
        val adapter = list!!.adapter as TransactionAdapter
        // View type 1 is the type used for transaction rows, and this one holder is bound again
        // and again.
        val row = adapter.createViewHolder(list!!, 1)
        fun show(title: String): View {
            // Binds the shared holder to the adapter position of the transaction whose title
            // matches.
            adapter.bindViewHolder(row, adapter.transactions.indexOfFirst { (it as? DataModel.Transaction)?.title == title })
            return row.itemView
        }

        // The deposit and the failed purchase are bound first. This way a failed icon or colour
        // they leave on the view would still be there for the purchase.
        show("Abono")
        assertEquals(View.VISIBLE, show("Fallida").findViewById<View>(R.id.transactionRemain).visibility)
        val bought = show("Compra")
        assertEquals(View.GONE, bought.findViewById<View>(R.id.transactionFailedIcon).visibility)
        assertEquals(ContextCompat.getColor(activity, R.color.udt_dark_text),
            bought.findViewById<TextView>(R.id.transactionTotal).currentTextColor)
    }
}
