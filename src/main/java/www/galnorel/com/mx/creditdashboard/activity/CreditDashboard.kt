/*
 * Hosts the credit-card dashboard screen: a card pager showing the front and back of the card, a
 * pager switching between transactions and settings, and a pager switching between action buttons
 * and pay dates. Credit data is loaded into the shared CreditData object, either from the
 * launching intent's extras or from a network request through CardUtils. After either source fills
 * it, the pagers, the KYC notice, the bottom menu and the available-credit toolbar are rebuilt
 * from it on the main thread. Static view references in the companion let other classes toggle
 * pull-to-refresh, the loader and the settings page. onResume decides whether to reload, based on
 * the companion flags and whether CreditData is empty.
 */
package www.galnorel.com.mx.creditdashboard.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.viewpager2.widget.MarginPageTransformer
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView

import java.io.IOException
import java.util.ArrayList
import java.util.Date

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

import www.galnorel.com.mx.ActivateCardActivity
import www.galnorel.com.mx.DashboardActivity
import mx.com.galnorel.galnorel.MainActivity
import www.galnorel.com.mx.R
import www.galnorel.com.mx.creditdashboard.fragments.BackCard
import www.galnorel.com.mx.creditdashboard.fragments.Buttons
import www.galnorel.com.mx.creditdashboard.fragments.FrontCard
import www.galnorel.com.mx.creditdashboard.fragments.PayDates
import www.galnorel.com.mx.creditdashboard.fragments.Settings
import www.galnorel.com.mx.creditdashboard.fragments.Transactions
import www.galnorel.com.mx.creditdashboard.views.UDTSwipeRefresh
import www.galnorel.com.mx.dashboard.modals.ActivateCardModal
import www.galnorel.com.mx.helpers.BottomSheetDialogGenericError
import www.galnorel.com.mx.helpers.kycInformationModal1
import www.galnorel.com.mx.helpers.kycInformationmodal2
import www.galnorel.com.mx.helpers.utils.CardUtils
import www.galnorel.com.mx.helpers.utils.CreditData
import www.galnorel.com.mx.helpers.utils.CreditStatus
import www.galnorel.com.mx.helpers.utils.DeliveryStatus
import www.galnorel.com.mx.onboarding.OnBoardingSliderAdapter
import www.galnorel.com.mx.onboarding.tracing.TracingActivity

/**
 * Activity for the credit dashboard; RestrictedApi is suppressed because initBottomMenu works
 * directly with BottomNavigationMenuView and BottomNavigationItemView.
 */
@SuppressLint("RestrictedApi")
class CreditDashboard : AppCompatActivity() {

    /**
     * Single Intent to MainActivity with FLAG_ACTIVITY_CLEAR_TOP, reused by the home button, back
     * press and token-expiry paths; extras put on it while handling a 401 stay on it for every
     * later launch.
     */
    private lateinit var main: Intent

    /**
     * Page fragments, reassigned on every initSlider call; updateCircleMarker and the scroll
     * listener use them, so they must not run before the first initSlider.
     */
    private lateinit var frontCard: FrontCard
    private lateinit var backCard: BackCard
    private lateinit var transactions: Transactions
    private lateinit var settings: Settings
    private lateinit var buttons: Buttons
    private lateinit var payDates: PayDates

    private lateinit var frontCardContainer: LinearLayout

    /**
     * Two page-indicator dots under the card pager; the blue one marks the selected page (0 is
     * left, 1 is right).
     */
    private lateinit var ivCircleLeft: ImageView
    private lateinit var ivCircleRight: ImageView

    private lateinit var bottomSheetDialogGenericError: BottomSheetDialogGenericError

    private lateinit var dates: ArrayList<String>

    private lateinit var currentDateToAsk: Date

    private lateinit var utils: CardUtils

    /**
     * Stays false until the first onResume, so that resume does not reload data onCreate has just
     * requested.
     */
    private var onCreateFinished = false

    /**
     * Compared with ViewPager2 scroll states: 0 is SCROLL_STATE_IDLE and 1 is
     * SCROLL_STATE_DRAGGING, so SCROLL_STATE_SETTLING (2) leaves the refresh setting unchanged.
     */
    private val FINISH_SCROLL = 0
    private val DURING_SCROLL = 1

    /**
     * Furthest scrollY reached in the transactions scroll view while scrolling down; it never
     * decreases, so a check for the end of the list only happens after scrolling past this point.
     */
    private var lastCordinateY = 0
    // The card pager's callback, replaced on each initSlider so only one is registered
    private var sliderCallback: ViewPager2.OnPageChangeCallback? = null
    // Modal KYC
    private lateinit var modalTriggerKYCText: TextView
    private lateinit var dismissKycNotice: ImageView
    private lateinit var modalTriggerKYC: LinearLayout

    /**
     * Static view references and flags, so fragments and other screens can reach this activity's
     * views without holding it; every function here assumes onCreate has already assigned the
     * lateinit views, or it throws UninitializedPropertyAccessException.
     */
    companion object {
        /**
         * Called when the card pager goes idle, and from outside, to allow pull-to-refresh again.
         */
        fun activateRefresh() {
            refresh.isEnabled = true
        }

        fun disableRefresh() {
            refresh.isEnabled = false
        }

        /**
         * Moves all three pagers to page 1 together, which shows the back card, the settings page
         * and the pay dates at once.
         */
        fun goToSettings(){
            slider.setCurrentItem(1, true)
            transactionsSlider.setCurrentItem(1, true)
            buttonsSlider.setCurrentItem(1, true)
        }

        @SuppressLint("StaticFieldLeak")
        private lateinit var loader: RelativeLayout
        private lateinit var slider: ViewPager2
        private lateinit var transactionsSlider: ViewPager2
        private lateinit var buttonsSlider: ViewPager2

        /**
         * Lets other classes show the full-screen loader during their own requests.
         */
        fun showLoaderForExternal(){
            loader.visibility = View.VISIBLE
        }

        fun hideLoaderForExternal(){
            loader.visibility = View.GONE
        }
        @SuppressLint("StaticFieldLeak")
        private lateinit var refresh: UDTSwipeRefresh
        /**
         * When true, the next loadInfo builds the screen from intent extras without a network
         * call; loadInfo clears it after a single use.
         */
        var shouldInitStaticObjects = false
        /**
         * When false, the next onResume skips its refresh and sets this back to true, so exactly
         * one resume is skipped.
         */
        var shouldRefresh = true

        private var isUserInWaas = true
    }

    /**
     * Order matters: the card type and request target are set first, the views are bound before
     * loadInfo uses them, and loadInfo runs before the listeners are attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_credit_dashboard)
        MainActivity.typeOfCard = "Credit"
        // Chooses the request target CardUtils uses; it is set before loadInfo can start a request
        // through utils.
        CardUtils.requestTo = CardUtils.requestCaas
        main = Intent(this, MainActivity::class.java)
        main.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        val decorView = window.decorView
        // Dark status-bar icons on a white status bar.
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        window.statusBarColor = Color.WHITE

        loader = findViewById(R.id.loaderDashboard)
        modalTriggerKYCText = findViewById(R.id.kycModalOpen)
        modalTriggerKYC = findViewById(R.id.kycModal)
        dismissKycNotice = findViewById(R.id.subtract)
        frontCardContainer = findViewById(R.id.frontCardContainer)
        bottomSheetDialogGenericError = BottomSheetDialogGenericError()

        // Transactions
        currentDateToAsk = Date()

        slider = findViewById(R.id.dashboardViewPager)
        transactionsSlider = findViewById(R.id.transactionsViewPager)
        buttonsSlider = findViewById(R.id.buttonsSlider)
        ivCircleLeft = findViewById(R.id.ivcircleleftCredit)
        ivCircleRight = findViewById(R.id.ivcirclerightCredit)
        refresh = findViewById(R.id.refreshLayout)

        dates = ArrayList()

        utils = CardUtils(this)

        // First load, showing the full-screen loader rather than the swipe spinner.
        loadInfo(false)

        refresh.setColorSchemeColors(resources.getColor(R.color.udt_blue))
        // A pull-to-refresh always takes the network path unless shouldInitStaticObjects is set,
        // and keeps the loader hidden because the swipe spinner is already showing.
        refresh.setOnRefreshListener {
            loadInfo(true)
        }

        // Pull-to-refresh is enabled only when the app bar is fully expanded (offset 0), so a
        // downward drag first expands the collapsing bar instead of refreshing.
        findViewById<AppBarLayout>(R.id.app_bar).addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { layout, i ->
            refresh.isEnabled = i == 0
        })

        // Infinite scroll: asks Transactions to build more rows when a downward scroll reaches the
        // bottom.
        findViewById<NestedScrollView>(R.id.transactionScroll).setOnScrollChangeListener { view: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->
            view.apply {
                if (lastCordinateY < scrollY) {
                    // canScrollVertically(1) is false only when no content is left below, so the
                    // list grows only at its end.
                    if (!view.canScrollVertically(1)) {
                        transactions.buildTransactionsList()
                    }
                    lastCordinateY = scrollY
                }
            }
        }
        // Activate new card message
        val intent = this.intent
        // A one-time "card_activated" flag in the launching intent shows the activation
        // confirmation modal.
        if ("card_activated" == intent.getStringExtra("purpose")) {
            // The extra is removed once consumed, so it is not acted on again from this intent.
            intent.removeExtra("purpose")
            ActivateCardModal.newInstance().show(supportFragmentManager, "ActivateCard_button")
        }
    }

    /**
     * Values of the "redirectTo" extra that initStaticObjects handles by opening another screen
     * above this one.
     */
    private val ACTIVATE_CARD = "activate_card"
    private val TRACING_ACTIVITY = "tracing_activity"
    private val PAY_CARD = "pay_card"

    /**
     * Fills CreditData and refreshes the UI, using one of two sources depending on
     * shouldInitStaticObjects.
     */
    private fun loadInfo(isRefreshing: Boolean) {
        // Extras path: everything is synchronous on the main thread, so the swipe spinner can be
        // stopped right away.
        if (shouldInitStaticObjects) {
            initStaticObjects()
            initSlider()

            // Cleared after the pager is built, so every later load or refresh goes to the
            // network.
            shouldInitStaticObjects = false

            initKYCModal()
            initBottomMenu()
            updateCreditUsed(
                CreditData.creditAmount,
                CreditData.creditLimit,
                CreditData.payDate,
                CreditData.cutDate
            )
            refresh.isRefreshing = false
        } else {
            // On the network path the loader and swipe spinner are both hidden in retrieveInfo's
            // callbacks.
            if (!isRefreshing) loader.visibility = View.VISIBLE
            retrieveInfo()
        }
    }

    /**
     * Shows available credit (limit minus used amount) in the toolbar, split into the whole part
     * and the cents; payDate and cutDate are accepted but not read.
     */
    @SuppressLint("SetTextI18n")
    private fun updateCreditUsed(
        amount: String?, limitAmount: String?, payDate: String?, cutDate: String?
    ) {
        // Stays 0 when either string is null or empty, so the toolbar then shows "0" and ".00".
        var currentAmount = 0.0f
        if (!limitAmount.isNullOrEmpty() && !amount.isNullOrEmpty()) {
            currentAmount = limitAmount.toFloat() - amount.toFloat()
        }
        // Example: limit "10000" and amount "2500.5" give 7499.5, formatted as "7,499.50" with
        // grouping and two decimals, in a default locale that uses "." as the decimal point.
        val format = String.format("%,.2f", currentAmount)

        var decimal = "0"
        var centsDigits = "0"
        try {
            // Continuing the example, the text before the "." is "7,499", commas kept.
            decimal = format.split(".")[0]
        } catch (e: Exception) {

        }
        try {
            // The cents are "50"; when the formatted text has no ".", indexing [1] throws, the
            // exception is caught and the default "0" is kept.
            centsDigits = format.split(".")[1]
        } catch (e: Exception) {

        }
        // Toolbar
        findViewById<TextView>(R.id.toolbarCurrentAmount).text = decimal
        findViewById<TextView>(R.id.toolbarCurrentAmountDecimal).text = ".$centsDigits"
    }

    /**
     * Requests credit info, copies each non-null JSON field into CreditData, then rebuilds the UI
     * on the main thread.
     */
    private fun retrieveInfo() {
        utils.getCreditInfo(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // The callbacks may run off the main thread, so view changes are posted with
                // runOnUiThread; on failure the error is only logged and CreditData is left as it
                // was.
                runOnUiThread {
                    loader.visibility = View.GONE
                    refresh.isRefreshing = false
                }
                Log.d("ResponseFailureRetrieveInfo", e.toString())
            }

            // The loader and spinner are hidden before parsing, so they also disappear when
            // parsing fails.
            override fun onResponse(call: Call, response: Response) {
                runOnUiThread {
                    loader.visibility = View.GONE
                    refresh.isRefreshing = false
                }
                try {
                    val res = response.body!!.string()
                    Log.d("Response", "credit info received")
                    val credit = JSONObject(res)

                    // An error body with code "401" sends the user to MainActivity marked as token
                    // expired, and nothing is parsed.
                    if (!credit.isNull("code")) {
                        if (credit.getString("code")
                                .equals("401")
                        ) { //token expired
                            runOnUiThread {
                                main.putExtra("purpose", "tokenExpired")
                                main.putExtra("returnTo", "activate")
                                startActivity(main)
                            }
                            return
                        }
                    }
                    // Each field is copied only when present and non-null, so missing fields keep
                    // whatever CreditData already held, whether from the extras or an earlier
                    // load.
                    if (!credit.isNull("creditCardNumber")) {
                        CreditData.creditCardNumber = credit.getString("creditCardNumber")
                    }
                    if (!credit.isNull("expiry")) {
                        CreditData.expiry = credit.getString("expiry")
                    }
                    if (!credit.isNull("cvc")) {
                        CreditData.cvc = credit.getString("cvc")
                    }
                    if (!credit.isNull("credit_limit")) {
                        CreditData.creditLimit = credit.getString("credit_limit")
                    }
                    if (!credit.isNull("credit_amount")) {
                        CreditData.creditAmount = credit.getString("credit_amount")
                    }
                    if (!credit.isNull("pay_date")) {
                        CreditData.payDate = credit.getString("pay_date")
                    }
                    if (!credit.isNull("cut_date")) {
                        CreditData.cutDate = credit.getString("cut_date")
                    }
                    // Numeric limits are parsed to Float; text that is not a number becomes 0f
                    // rather than failing the whole response.
                    if (!credit.isNull("alert_monthly_limit")) {
                        CreditData.alertMonthlyLimit = try {
                            credit.getString("alert_monthly_limit").toFloat()
                        } catch (e: NumberFormatException) {
                            0f
                        }
                    }
                    if (!credit.isNull("monthly_limit")) {
                        CreditData.monthlyLimit = try {
                            credit.getString("monthly_limit").toFloat()
                        } catch (e: NumberFormatException) {
                            0f
                        }
                    }
                    if (!credit.isNull("monthly_cashin")) {
                        CreditData.monthlyCashin = try {
                            credit.getString("monthly_cashin").toFloat()
                        } catch (e: NumberFormatException) {
                            0f
                        }
                    }
                    // Maps the server's delivery code to a DeliveryStatus; "7" and any code not
                    // listed leave the previous value unchanged.
                    if (!credit.isNull("delivery_status")) {
                        when (credit.getString("delivery_status")) {
                            "0", "1" -> {
                                CreditData.deliveryStatus = DeliveryStatus.NOT_USED
                            }
                            "2", "3", "4", "5", "6" -> {
                                CreditData.deliveryStatus = DeliveryStatus.IN_PROGRESS
                            }
                            "8", "12", "13" -> {
                                CreditData.deliveryStatus = DeliveryStatus.DELIVERY_SUCCESS
                            }
                            "9", "10", "11" -> {
                                CreditData.deliveryStatus = DeliveryStatus.ALL_ATEMPTS_FAILED
                            }
                        }
                    }
                    if (!credit.isNull("delivery_start_date")) {
                        CreditData.orderCardDate = credit.getString("delivery_start_date")
                    }
                    // "1" is active, "0" inactive and "noCardAvailable" unused; any other value
                    // counts as blocked, and "5" also sets the blocked flag.
                    if (!credit.isNull("card_status")) {
                        when (credit.getString("card_status")) {
                            "1" -> {
                                CreditData.status = CreditStatus.ACTIVE
                            }
                            "0" -> {
                                CreditData.status = CreditStatus.INACTIVE
                            }
                            "noCardAvailable" -> {
                                CreditData.status = CreditStatus.NOT_USED
                            }
                            else -> {
                                CreditData.status = CreditStatus.BLOCKED
                                if ("5" == credit.getString("card_status")) {
                                    CreditData.blocked = true
                                }
                            }
                        }
                    }
                    // Any value other than "1" means no native wallet, which hides the wallet
                    // button's click handler in initBottomMenu.
                    if (!credit.isNull("hasNativeWallet")) {
                        if (credit.getString("hasNativeWallet") == "1")
                            CreditData.hasNativeWallet = 1
                        else
                            CreditData.hasNativeWallet = 0
                    }
                    if (!credit.isNull("min_payment")) {
                        CreditData.minPayment = credit.getString("min_payment")
                    }
                    if (!credit.isNull("no_interest_payment")) {
                        CreditData.noInterestPayment = credit.getString("no_interest_payment")
                    }

                    if (!credit.isNull("total_balance")) {
                        CreditData.totalBalance = credit.getString("total_balance")
                    }
                    // Parsed after card_status, so it overrides that flag: card_status "5" with
                    // blocked_by_min_payment "0" ends with blocked = false.
                    if (!credit.isNull("blocked_by_min_payment")) {
                        CreditData.blocked = "1" == credit.getString("blocked_by_min_payment")
                    }
                    // Contract info
                    if (!credit.isNull("contract_CAT")) {
                        CreditData.contractCAT = credit.getString("contract_CAT")
                    }
                    if (!credit.isNull("contract_credit_limit")) {
                        CreditData.contractCreditLimit = credit.getString("contract_credit_limit")
                    }
                    if (!credit.isNull("contract_minimum_payment")) {
                        CreditData.contractMinimumPayment =
                            credit.getString("contract_minimum_payment")
                    }
                    if (!credit.isNull("contract_cut_date")) {
                        CreditData.contractCutDate = credit.getString("contract_cut_date")
                    }
                    if (!credit.isNull("contract_interest_free_period")) {
                        CreditData.contractInterestFreePeriod =
                            credit.getString("contract_interest_free_period")
                    }
                    if (!credit.isNull("contract_additional_card_fee")) {
                        CreditData.contractAdditionalCardFee =
                            credit.getString("contract_additional_card_fee")
                    }
                    if (!credit.isNull("contract_card_replacement_fee")) {
                        CreditData.contractCardReplacementFee =
                            credit.getString("contract_card_replacement_fee")
                    }
                    if (!credit.isNull("contract_ATM_disposals_fee")) {
                        CreditData.contractATMDisposalsFee =
                            credit.getString("contract_ATM_disposals_fee")
                    }
                    if (!credit.isNull("contract_collection_fee")) {
                        CreditData.contractCollectionFee =
                            credit.getString("contract_collection_fee")
                    }
                    if (!credit.isNull("contract_annual_interest_rate_ordinary")) {
                        CreditData.contractAnnualInterestRateOrdinary =
                            credit.getString("contract_annual_interest_rate_ordinary")
                    }
                    if (!credit.isNull("contract_annual_interest_rate_moratorium")) {
                        CreditData.contractAnnualInterestRateMoratorium =
                            credit.getString("contract_annual_interest_rate_moratorium")
                    }
                    if (!credit.isNull("contract_number")) {
                        CreditData.contractNumber = credit.getString("contract_number")
                    }

                    // All UI rebuilding runs after CreditData is fully updated; initSlider
                    // replaces the pager adapters, so the fragments are created again on every
                    // load.
                    runOnUiThread {
                        initSlider()
                        initKYCModal()
                        initBottomMenu()
                        updateCreditUsed(
                            CreditData.creditAmount,
                            CreditData.creditLimit,
                            CreditData.payDate,
                            CreditData.cutDate
                        )
                    }
                } catch (e: JSONException) {
                    // Any JSON parse error, including a body that is not JSON, is handled like an
                    // expired token and sends the user to MainActivity.
                    Log.d("ExceptionRetrieveInfo", "tokenExpired", e)
                    runOnUiThread {
                        //token expired
                        main.putExtra("purpose", "tokenExpired")
                        main.putExtra("returnTo", "activate")
                        startActivity(main)
                    }

                    return
                } catch (e: Exception) {
                    // Other errors, such as a number that cannot be parsed in updateCreditUsed,
                    // are only logged; the UI rebuild is skipped and the loader is already hidden.
                    Log.d("ExceptionRetrieveInfo", "exception", e)
                }
            }
        })
    }

    /**
     * Fetches wallet info and opens DashboardActivity with the wallet fields as string extras;
     * this activity stays in the back stack.
     */
    private fun retrieveInfoWallet() {
        // Network failures are only logged, so a tap on the wallet button then does nothing
        // visible.
        utils.getWalletInfo(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.d("ResponseFailureRetrieveInfo", e.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val res = response.body!!.string()
                    val user = JSONObject(res)

                    Log.d("retrieveInfo", "wallet info received")

                    // Same 401 handling as retrieveInfo, so the wallet dashboard is not opened.
                    if (!user.isNull("code")) {
                        if (user.getString("code")
                                .equals("401")
                        ) { //token expired
                            runOnUiThread {
                                main.putExtra("purpose", "tokenExpired")
                                main.putExtra("returnTo", "activate")
                                startActivity(main)
                            }
                            return
                        }
                    }

                    // Move to the dashboard, passing Wallet information
                    val dashboard =
                        Intent(applicationContext, DashboardActivity::class.java)
                    // Every extra falls back to a fixed default string when its JSON field is
                    // missing or null, so DashboardActivity always receives all of these keys.
                    dashboard.putExtra(
                        "isUserInWaas",
                        if (user.isNull("is_register_in_waas")) "0" else user.getString("is_register_in_waas")
                    )

                    dashboard.putExtra(
                        "cardStatus",
                        if (user.isNull("card_status")) "notUsed" else user.getString("card_status")
                    )

                    dashboard.putExtra(
                        "monthly_limit",
                        if (user.isNull("monthly_limit")) "0" else user.getString("monthly_limit")
                    )

                    dashboard.putExtra(
                        "current_month_top_up",
                        if (user.isNull("current_month_top_up")) "0" else user.getString("current_month_top_up")
                    )

                    dashboard.putExtra(
                        "deliveryStatus",
                        if (user.isNull("delivery_status")) "0" else user.getString("delivery_status")
                    )
                    dashboard.putExtra(
                        "card_id",
                        if (user.isNull("card_id")) "0" else user.getString("card_id")
                    )

                    dashboard.putExtra(
                        "name",
                        if (user.isNull("name")) "" else user.getString("name")
                    )

                    dashboard.putExtra(
                        "cashback",
                        if (user.isNull("promo_amount")) "0" else user.getString("promo_amount")
                    )

                    dashboard.putExtra(
                        "amount",
                        if (user.isNull("real_amount")) "0" else user.getString("real_amount")
                    )
                    dashboard.putExtra(
                        "clabe",
                        if (user.isNull("clabe")) "" else user.getString("clabe")
                    )

                    dashboard.putExtra(
                        "orderCardDate",
                        if (user.isNull("order_card_date")) "" else user.getString("order_card_date")
                    )

                    dashboard.putExtra(
                        "wstat",
                        if (user.isNull("wallet_status")) "" else user.getString("wallet_status")
                    )
                    dashboard.putExtra(
                        "compoundStatus",
                        if (user.isNull("compound_status")) "" else user.getString("compound_status")
                    )
                    dashboard.putExtra(
                        "waasStatus", if ((user.isNull("waas_status"))) "" else user.getString(
                            "waas_status"
                        )
                    )
                    dashboard.putExtra(
                        "userCanUseCards",
                        if (user.isNull("user_can_use_cards")) "0" else user.getString("user_can_use_cards")
                    )
                    dashboard.putExtra(
                        "min_balance_to_cashout",
                        if (user.isNull("min_balance_to_cashout")) "-4" else user.getString("min_balance_to_cashout")
                    )
                    dashboard.putExtra(
                        "max_cashout_amount",
                        if (user.isNull("max_cashout_amount")) "0" else user.getString("max_cashout_amount")
                    )
                    // Passed from CreditData instead of from the response, so the wallet screen
                    // reuses this screen's user agent.
                    dashboard.putExtra("custom_user_agent", CreditData.customUserAgent)
                    dashboard.putExtra(
                        "is_waiting_list",
                        if (user.isNull("is_waiting_list")) "-1" else user.getString("is_waiting_list")
                    )
                    dashboard.putExtra(
                        "is_vip",
                        if (user.isNull("is_vip")) "-1" else user.getString("is_vip")
                    )
                    // Started straight from the callback; a JSON error before this point leaves
                    // the user on this screen with the error only logged.
                    startActivity(dashboard)
                } catch (e: JSONException) {
                    Log.d("ExceptionRetrieve", "ExceptionWallet", e)
                }
            }
        })
    }


    /**
     * Builds the three pagers from new adapters and links them so that the card pager alone drives
     * the other two.
     */
    private fun initSlider() {
        frontCard = FrontCard.getInstance()
        backCard = BackCard.getInstance()
        transactions = Transactions.getInstance()
        settings = Settings.getInstance()
        buttons = Buttons.getInstance()
        payDates = PayDates.getInstance()

        // Called before the transactions fragment is attached to its new adapter.
        Transactions.restartTransactions()

        // Front or back card
        val cardSliderAdapter = OnBoardingSliderAdapter(this)
        // Page 0 is the front of the card and page 1 the back; updateCircleMarker and goToSettings
        // rely on this order.
        cardSliderAdapter.addFragment(frontCard)

        cardSliderAdapter.addFragment(backCard)
        slider.adapter = cardSliderAdapter

        // An inactive card cannot be swiped to its back, so the other two pagers also stay on page
        // 0 unless goToSettings moves them.
        if (CreditData.status === CreditStatus.INACTIVE) {
            slider.isUserInputEnabled = false
        }

        // Transactions or settings
        val transactionsAdapter = OnBoardingSliderAdapter(this)
        transactionsAdapter.addFragment(transactions)
        transactionsAdapter.addFragment(settings)
        transactionsSlider.adapter = transactionsAdapter
        // Input is disabled on the other two pagers so they change page only through the card
        // pager's callback or goToSettings.
        transactionsSlider.isUserInputEnabled = false

        // Buttons
        val buttonsAdapter = OnBoardingSliderAdapter(this)
        buttonsAdapter.addFragment(buttons)
        buttonsAdapter.addFragment(payDates)
        buttonsSlider.adapter = buttonsAdapter
        buttonsSlider.isUserInputEnabled = false

        // initSlider runs on every load, so the old callback is removed first; otherwise each
        // refresh would add another copy.
        sliderCallback?.let { slider.unregisterOnPageChangeCallback(it) }
        // Selecting a card page moves the other two pagers to the same index, so the back card
        // always comes with settings and pay dates.
        sliderCallback = object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                transactionsSlider.setCurrentItem(position, true)
                buttonsSlider.setCurrentItem(position, true)
                updateCircleMarker(position)
            }
            @SuppressLint("SwitchIntDef")
            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
                // A horizontal drag disables pull-to-refresh so the gesture is not also read as a
                // vertical refresh; it is enabled again once the pager is idle.
                if(state == DURING_SCROLL) disableRefresh() else
                if(state == FINISH_SCROLL) activateRefresh()
            }
        }
        slider.registerOnPageChangeCallback(sliderCallback!!)

        // 20dp of each neighbouring page peeks in on both sides, with 4dp between pages.
        showHorizontalPreview(slider, 20, 20, 4)
    }

    /**
     * Lets neighbouring pages show inside the pager's padding; the offsets and margin are in dp.
     */
    private fun showHorizontalPreview(
        viewPager: ViewPager2,
        offsetDpLeft: Int,
        offsetDpRight: Int,
        marginBtwItems: Int
    ) {
        // Without turning off clipping, content in the padding area would be cut off and the
        // neighbouring pages would not be visible.
        viewPager.clipToPadding = false
        viewPager.clipChildren = false

        // Keeps both card pages attached, so the one not selected is already drawn in the peek
        // area.
        viewPager.offscreenPageLimit = 2

        // Set padding for the preview
        val paddingLeft = toPx(offsetDpLeft)
        // On a device with density 2.0, 20dp becomes 40px of padding on each side.
        val paddingRight = toPx(offsetDpRight)
        viewPager.setPadding(paddingLeft, 0, paddingRight, 0)

        // Set a MarginPageTransformer to add a margin between items
        val pageMarginPx = toPx(marginBtwItems)
        viewPager.setPageTransformer(MarginPageTransformer(pageMarginPx))
    }

    /**
     * Converts dp to pixels, truncating: 4dp at density 2.75 is 11.0, so 11px.
     */
    private fun toPx(dp: Int) = (dp * resources.displayMetrics.density).toInt()

    /**
     * Marks the selected dot and dims the card that is not selected; positions other than 0 and 1
     * change nothing.
     */
    private fun updateCircleMarker(position: Int) {
        when (position) {
            0 -> {
                ivCircleLeft.setImageResource(R.drawable.dot_blue)
                ivCircleRight.setImageResource(R.drawable.dot)

                frontCard.undimCard()
                backCard.dimCard()
            }
            1 -> {
                ivCircleLeft.setImageResource(R.drawable.dot)
                ivCircleRight.setImageResource(R.drawable.dot_blue)

                frontCard.dimCard()
                backCard.undimCard()
            }
        }
    }

    /**
     * Shows the KYC notice when monthly cash-in has reached the alert threshold or the hard limit,
     * and decides which modal a tap opens.
     */
    private fun initKYCModal() {
        // Example: limit 1000, alert 800 and cash-in 900 show the notice with its default text. If
        // both limits are 0 (missing or unparseable), cash-in 0 also shows it.
        if (CreditData.monthlyCashin >= CreditData.monthlyLimit
            || CreditData.monthlyCashin >= CreditData.alertMonthlyLimit
        ) {
            modalTriggerKYC.visibility = View.VISIBLE
        } else {
            modalTriggerKYC.visibility = View.GONE
        }
        // Once cash-in reaches the hard limit, the notice text is replaced with the limit-reached
        // message; both SDK branches set the same string.
        if (CreditData.monthlyCashin >= CreditData.monthlyLimit) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                modalTriggerKYCText.setText(R.string.kyc_modal_text_montlyCashin_greater_than_montlyLimit)
            } else modalTriggerKYCText.setText(R.string.kyc_modal_text_montlyCashin_greater_than_montlyLimit)
        }

        // Open modal
        modalTriggerKYCText.setOnClickListener {
            // A tap opens nothing below the alert threshold, kycInformationModal1 between the
            // alert threshold and the limit, and kycInformationmodal2 at or above the limit.
            if (CreditData.monthlyCashin >= CreditData.alertMonthlyLimit) {
                if (CreditData.monthlyCashin >= CreditData.monthlyLimit) {
                    val dialog = kycInformationmodal2()
                    dialog.show(
                        this@CreditDashboard.supportFragmentManager, dialog.tag
                    )
                } else {
                    val dialog = kycInformationModal1()
                    dialog.show(
                        this@CreditDashboard.supportFragmentManager, dialog.tag
                    )
                }
            }
        }

        // Close modal
        dismissKycNotice.setOnClickListener {
            // Only hides the notice for now; the next initKYCModal (on any load) shows it again if
            // the thresholds are still met.
            modalTriggerKYC.visibility = View.GONE
        }
    }

    /**
     * Adds custom layouts to the bottom navigation items and wires their clicks; it assumes at
     * least three items, at indexes 0 (home), 1 (wallet) and 2 (credit).
     */
    private fun initBottomMenu() {
        val bottomNavigationView =
            findViewById<BottomNavigationView>(R.id.bottomFragmentCredit)
        // The BottomNavigationView's first child is its menu view; the casts fail if that
        // structure or the item count changes.
        val activeMenuView = bottomNavigationView.getChildAt(0) as BottomNavigationMenuView

        val menuItem = activeMenuView.getChildAt(0)
        // The wallet item gets its layout and click handler only when the user has a native
        // wallet; otherwise it stays as the menu defined it.
        if(CreditData.hasNativeWallet == 1) {
            val walletButton =
                activeMenuView.getChildAt(1) as BottomNavigationItemView
            val walletButtonLayout = LayoutInflater.from(this)
                .inflate(
                    R.layout.wallet_button,
                    activeMenuView, false
                )
            walletButtonLayout.findViewById<ImageView>(R.id.ic_wallet_off)
                .visibility = View.VISIBLE
            walletButtonLayout.findViewById<ImageView>(R.id.ic_wallet_on)
                .visibility = View.GONE
            // The inflated layout is added to the item each time this runs, on top of any layout
            // already there.
            walletButton.addView(walletButtonLayout)
            // Tapping the wallet fetches wallet data first and then opens DashboardActivity.
            walletButton.setOnClickListener { retrieveInfoWallet() }
        }

        // Switch to Credit button
        val creditButton =
            activeMenuView.getChildAt(2) as BottomNavigationItemView
        val creditButtonLayout = LayoutInflater.from(this)
            .inflate(R.layout.credit_button, activeMenuView, false)
        // The credit item gets only its custom layout and no click handler, because this screen is
        // already the credit one.
        creditButton.addView(creditButtonLayout)

        // Switch to GalnoRel button
        val homeButton = menuItem as BottomNavigationItemView
        val homeButtonLayout = LayoutInflater.from(this)
            .inflate(R.layout.home_button, activeMenuView, false)
        homeButton.addView(homeButtonLayout)
        // Home goes back to MainActivity; with CLEAR_TOP, activities above an existing
        // MainActivity in the task are removed.
        homeButton.setOnClickListener {
            startActivity(main)
        }
    }

    /**
     * Copies the launching intent's string extras into CreditData, keeping current values for
     * extras that are missing, then follows an optional redirect.
     */
    private fun initStaticObjects() {
        val credit = intent
        // Each getStringExtra is null-checked before the !! assertion, so missing extras never
        // throw here.
        if (credit.getStringExtra("cardId") != null) {
            CreditData.cardId = credit.getStringExtra("cardId")!!
        }
        if (credit.getStringExtra("customerId") != null) {
            CreditData.customerId = credit.getStringExtra("customerId")!!
        }
        if (credit.getStringExtra("creditAmount") != null) {
            CreditData.creditAmount = credit.getStringExtra("creditAmount")!!
        }
        if (credit.getStringExtra("creditLimit") != null) {
            CreditData.creditLimit = credit.getStringExtra("creditLimit")!!
        }
        if (credit.getStringExtra("payDate") != null) {
            CreditData.payDate = credit.getStringExtra("payDate")!!
        }
        if (credit.getStringExtra("cutDate") != null) {
            CreditData.cutDate = credit.getStringExtra("cutDate")!!
        }
        if (credit.getStringExtra("alertMonthlyLimit") != null) {
            CreditData.alertMonthlyLimit = try {
                credit.getStringExtra("alertMonthlyLimit")!!.toFloat()
            } catch (e: NumberFormatException) {
                0f
            }
        }
        // Always overwritten, defaulting to false; a creditStatus of "5" further down can still
        // set it to true.
        CreditData.blocked = credit.getBooleanExtra("isBlocked", false)
        if (credit.getStringExtra("monthlyLimit") != null) {
            CreditData.monthlyLimit = try {
                credit.getStringExtra("monthlyLimit")!!.toFloat()
            } catch (e: NumberFormatException) {
                0f
            }
        }
        if (credit.getStringExtra("monthlyCashin") != null) {
            CreditData.monthlyCashin = try {
                credit.getStringExtra("monthlyCashin")!!.toFloat()
            } catch (e: NumberFormatException) {
                0f
            }
        }

        // Same mapping as card_status in retrieveInfo; it must run before deliveryStatus, whose
        // fallback reads this status.
        if (credit.getStringExtra("creditStatus") != null) {
            when (credit.getStringExtra("creditStatus")) {
                "1" -> {
                    CreditData.status = CreditStatus.ACTIVE
                }
                "0" -> {
                    CreditData.status = CreditStatus.INACTIVE
                }
                "noCardAvailable" -> {
                    CreditData.status = CreditStatus.NOT_USED
                }
                else -> {
                    CreditData.status = CreditStatus.BLOCKED
                    if ("5" == credit.getStringExtra("creditStatus")) {
                        CreditData.blocked = true
                    }
                }
            }
        }
        // Unlike retrieveInfo, "0" is not mapped to NOT_USED here; it and any other unlisted code
        // fall into the fallback.
        if (credit.getStringExtra("deliveryStatus") != null) {
            when (credit.getStringExtra("deliveryStatus")) {
                "1" -> {
                    CreditData.deliveryStatus = DeliveryStatus.NOT_USED
                }
                "2", "3", "4", "5", "6" -> {
                    CreditData.deliveryStatus = DeliveryStatus.IN_PROGRESS
                }
                "8", "12", "13" -> {
                    CreditData.deliveryStatus = DeliveryStatus.DELIVERY_SUCCESS
                }
                "9", "10", "11" -> {
                    CreditData.deliveryStatus = DeliveryStatus.ALL_ATEMPTS_FAILED
                }
                else -> {
                    // Example: deliveryStatus "0" with creditStatus "0" (inactive) gives
                    // IN_PROGRESS; with an active card, CreditData keeps its previous delivery
                    // status.
                    if (CreditData.status === CreditStatus.INACTIVE) {
                        CreditData.deliveryStatus = DeliveryStatus.IN_PROGRESS
                    }
                }
            }
        }
        // The null check above means the elvis fallback never applies; the previous value is kept
        // only when the extra is missing.
        if (credit.getStringExtra("orderDate") != null) {
            CreditData.orderCardDate =
                credit.getStringExtra("orderDate") ?: CreditData.orderCardDate
        }

        if (credit.getStringExtra("hasNativeWallet") != null) {
            if (credit.getStringExtra("hasNativeWallet") == "1")
                CreditData.hasNativeWallet = 1
            else
                CreditData.hasNativeWallet = 0
        }

        if (credit.getStringExtra("fullName") != null) {
            CreditData.fullName = credit.getStringExtra("fullName")!!
        }

        if (credit.getStringExtra("creditCardNumber") != null) {
            CreditData.creditCardNumber = credit.getStringExtra("creditCardNumber")!!
        }

        if (credit.getStringExtra("name") != null) {
            CreditData.name = credit.getStringExtra("name")!!
        }

        if (credit.getStringExtra("firstSurname") != null) {
            CreditData.firstSurname = credit.getStringExtra("firstSurname")!!
        }

        if (credit.getStringExtra("lastSurname") != null) {
            CreditData.lastSurname = credit.getStringExtra("lastSurname")!!
        }

        if (credit.getStringExtra("min_payment") != null) {
            CreditData.minPayment = credit.getStringExtra("min_payment")!!
        }

        if (credit.getStringExtra("no_interest_payment") != null) {
            CreditData.noInterestPayment = credit.getStringExtra("no_interest_payment")!!
        }

        if (credit.getStringExtra("total_balance") != null) {
            CreditData.totalBalance = credit.getStringExtra("total_balance")!!
        }

        if (credit.getStringExtra("cvc") != null) {
            CreditData.cvc = credit.getStringExtra("cvc")!!
        }

        if (credit.getStringExtra("expiry") != null) {
            CreditData.expiry = credit.getStringExtra("expiry")!!
        }

        if (credit.getStringExtra("contractCAT") != null) {
            CreditData.contractCAT = credit.getStringExtra("contractCAT")!!
        }
        if (credit.getStringExtra("contractCreditLimit") != null) {
            CreditData.contractCreditLimit = credit.getStringExtra("contractCreditLimit")!!
        }
        if (credit.getStringExtra("contractMinimumPayment") != null) {
            CreditData.contractMinimumPayment = credit.getStringExtra("contractMinimumPayment")!!
        }
        if (credit.getStringExtra("contractCutDate") != null) {
            CreditData.contractCutDate = credit.getStringExtra("contractCutDate")!!
        }
        if (credit.getStringExtra("contractInterestFreePeriod") != null) {
            CreditData.contractInterestFreePeriod =
                credit.getStringExtra("contractInterestFreePeriod")!!
        }
        if (credit.getStringExtra("contractAdditionalCardFee") != null) {
            CreditData.contractAdditionalCardFee = credit.getStringExtra("contractAdditionalCardFee")!!
        }
        if (credit.getStringExtra("contractCardReplacementFee") != null) {
            CreditData.contractCardReplacementFee =
                credit.getStringExtra("contractCardReplacementFee")!!
        }
        if (credit.getStringExtra("contractATMDisposalsFee") != null) {
            CreditData.contractATMDisposalsFee = credit.getStringExtra("contractATMDisposalsFee")!!
        }
        if (credit.getStringExtra("contractCollectionFee") != null) {
            CreditData.contractCollectionFee = credit.getStringExtra("contractCollectionFee")!!
        }
        if (credit.getStringExtra("contractAnnualInterestRateOrdinary") != null) {
            CreditData.contractAnnualInterestRateOrdinary =
                credit.getStringExtra("contractAnnualInterestRateOrdinary")!!
        }
        if (credit.getStringExtra("contractAnnualInterestRateMoratorium") != null) {
            CreditData.contractAnnualInterestRateMoratorium =
                credit.getStringExtra("contractAnnualInterestRateMoratorium")!!
        }
        if (credit.getStringExtra("contractNumber") != null) {
            CreditData.contractNumber = credit.getStringExtra("contractNumber")!!
        }
        // A redirect opens another screen above this dashboard during loadInfo, after the extras
        // are stored but before initSlider builds the pagers.
        if (credit.hasExtra("redirectTo")) {
            val redirectTo = credit.getStringExtra("redirectTo")
            if (redirectTo == ACTIVATE_CARD) {
                startActivity(Intent(this, ActivateCardActivity::class.java))
            } else if (redirectTo == TRACING_ACTIVITY) {
                startActivity(Intent(this, TracingActivity::class.java))
            } else if (redirectTo == PAY_CARD) {
                startActivity(Intent(this, CreditTopUp::class.java))
            }
        }
    }

    /**
     * Chooses between a full reload, a refresh, or skipping, based on the companion flags and
     * onCreateFinished.
     */
    override fun onResume() {
        super.onResume()
        // Reload when the credit data is empty
        if (CreditData.isCreditDataEmpty()) {
            shouldInitStaticObjects = false
            loadInfo(false)
        } else if (onCreateFinished) {
            if (shouldRefresh) {
                loadInfo(true)
            } else {
                shouldRefresh = true
            }
        } else {
            // The first resume comes straight after onCreate, which has already started a load, so
            // it only records that onCreate is done.
            onCreateFinished = true
        }
    }

    /**
     * Fixes fontScale at 1.0, so the system font-size setting does not scale this screen's text;
     * any error is logged and the default configuration is kept.
     */
    override fun attachBaseContext(newBase: Context?) {
        try {
            val overrideConfiguration = Configuration(newBase?.resources?.configuration)
            overrideConfiguration.fontScale = 1.0f
            applyOverrideConfiguration(overrideConfiguration)
        } catch (e: Exception) {
            Log.d("Exception", "exception", e)
        }
        // Called after the override is applied.
        super.attachBaseContext(newBase)
    }

    /**
     * Back always opens MainActivity through the shared CLEAR_TOP intent and never calls super, so
     * the default back handling does not run.
     */
    override fun onBackPressed() {
        startActivity(main)
    }
}
