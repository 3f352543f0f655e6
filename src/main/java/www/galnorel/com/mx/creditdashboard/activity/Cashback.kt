/*
 * Loads the customer's cashback from the card service and shows the total and the current month's
 * amount as dollar strings with a resized sign and decimals. onCreate binds the views and creates
 * utils, then starts the request through CardUtils. The OkHttp callback parses the JSON off the
 * main thread and stores both amounts in CreditData. Back on the UI thread, setTextStyle builds
 * the spans, keeps them in total and monthly, and the callback assigns them to the TextViews. A
 * network failure, or an exception while parsing, shows the generic error sheet flagged to return
 * to the credit dashboard.
 */
package www.galnorel.com.mx.creditdashboard.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.io.IOException
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import www.galnorel.com.mx.R
import www.galnorel.com.mx.helpers.BottomSheetDialogGenericError
import www.galnorel.com.mx.helpers.utils.CardUtils
import www.galnorel.com.mx.helpers.utils.CreditData

class Cashback : AppCompatActivity() {

    private lateinit var backArrow : ImageView;
    private lateinit var totalCashback : TextView;
    private lateinit var monthlyCashback : TextView;
    private lateinit var totalCashbackContainer : LinearLayout;
    private lateinit var bottomSheetDialogGenericError: BottomSheetDialogGenericError
    private lateinit var utils: CardUtils
    private lateinit var monthlyCashbackContainer : LinearLayout;
    /**
     * Written only by setTextStyle, just before the UI-thread block reads them; being lateinit,
     * reading them before that first write throws.
     */
    private lateinit var total: SpannableString;
    private lateinit var monthly: SpannableString;

    /**
     * Returns the current month's English name in lower case, for example "march", which becomes
     * part of the JSON key cashback_march.
     */
    @SuppressLint("SimpleDateFormat")
    fun getMonth(): String{
        val calendar = Calendar.getInstance()
        // Locale.ENGLISH keeps the name in English whatever the device language, so the key built
        // from it does not change with locale.
        val simpleDateFormat = SimpleDateFormat("MMMM", Locale.ENGLISH)
        val month_name: String = simpleDateFormat.format(calendar.time)
        val month_name_lower = month_name.lowercase(Locale.ROOT)
        return month_name_lower;
    }

    /**
     * Returns the current month as 1 to 12; pattern M has no leading zero, so September formats as
     * "9" and parses to 9.
     */
    @SuppressLint("SimpleDateFormat")
    fun getMonthAsNumber(): Int{
        val calendar = Calendar.getInstance()
        val simpleDateFormat = SimpleDateFormat("M")
        val month_name: String? = simpleDateFormat.format(calendar.time)
        val month_int : Int = month_name!!.toInt();
        return month_int;
    }

    /**
     * Returns to CreditDashboard: CLEAR_TOP removes the activities above an existing instance.
     * shouldRefresh is set to false before the start, so it is already false when the dashboard
     * comes back.
     */
    override fun onBackPressed() {
        val intent = Intent(this, CreditDashboard::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        CreditDashboard.shouldRefresh = false
        startActivity(intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cashback)
        val decor: View = window.decorView
        // Dark status bar icons drawn over a transparent status bar.
        decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        window.statusBarColor = Color.TRANSPARENT
        backArrow = findViewById(R.id.backArrowCashback);
        totalCashback = findViewById(R.id.totalCashback)
        monthlyCashback = findViewById(R.id.monthlyCashback);
        totalCashbackContainer = findViewById(R.id.totalCashbackContainer)
        monthlyCashbackContainer = findViewById(R.id.monthlyCashbackContainer)
        bottomSheetDialogGenericError = BottomSheetDialogGenericError()
        utils = CardUtils(this)
        backArrow.setOnClickListener {
            onBackPressed();
        }
        // Runs last because the request goes through utils, which is only assigned a few lines
        // earlier.
        getCashback()
    }

    private fun getCashback() {
        // Both callback methods run on an OkHttp background thread, so every view and dialog
        // change is posted with runOnUiThread.
        getCashback(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    bottomSheetDialogGenericError.shouldGoToCreditDashboard = true
                    bottomSheetDialogGenericError.show(supportFragmentManager, bottomSheetDialogGenericError.tag)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // use closes the response even when parsing throws.
                    response.use {
                        val res = response.body?.string()
                        // A null body throws here; the catch then shows the error sheet.
                        Log.d("Response", res!!)
                        val obj = JSONObject(res)
                        // A missing or false success, a missing payload, a payload that is not an
                        // object, or missing data all leave the screen unchanged, with no error
                        // shown.
                        if (!obj.isNull("success") && obj.getBoolean("success")) {
                            if (!obj.isNull("payload")) {
                                val payload = obj["payload"]
                                if (payload is JSONObject) {
                                    if (!payload.isNull("data")) {
                                        val data = payload.getJSONObject("data")
                                        // A missing or empty total is stored as "0", which
                                        // setFormat later shows as "$0.00".
                                        if (!data.isNull("total_card_cashback") && data.getString("total_card_cashback") != ""){
                                            val total_card_cashback: String = data.getString("total_card_cashback")
                                            CreditData.setCashback(total_card_cashback)
                                        }else{
                                            CreditData.setCashback("0")
                                        }
                                        val month = getMonth();
                                        val monthInt = getMonthAsNumber();
                                        // In March, for example, the key is cashback_march. Its
                                        // object must hold a cashback string, or getString throws
                                        // into the catch. A missing key stores "0" for month 3.
                                        val month_cashback_field = "cashback_$month"
                                        if (!data.isNull(month_cashback_field)) {
                                            val obj_array_cashback = data.getJSONObject(month_cashback_field)
                                            val month_cashback = obj_array_cashback.getString("cashback")
                                            CreditData.setCashbackMonth(monthInt, month_cashback);
                                        }else{
                                            CreditData.setCashbackMonth(monthInt, "0");
                                        }
                                        // Spans are built only after both amounts are stored in
                                        // CreditData, because setTextStyle reads them back from
                                        // there.
                                        runOnUiThread {
                                            setTextStyle()
                                            totalCashback.text = total
                                            monthlyCashback.text = monthly
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.d("Exception", "exception", e)
                    runOnUiThread {
                        bottomSheetDialogGenericError.shouldGoToCreditDashboard = true
                        bottomSheetDialogGenericError.show(supportFragmentManager, bottomSheetDialogGenericError.tag)
                    }
                }
            }
        })
    }

    /**
     * Removes thousands commas and reformats with two decimals, so "1234.5" becomes "$1,234.50".
     * Null, empty or non-numeric input keeps the default "$0.00".
     */
    private fun setFormat(amount: String?): String {
        var string_amount = "$0.00"
        if (!amount.isNullOrEmpty()) {
            try {
                val double_amount = amount.replace(",", "").toDouble()
                val formatter = DecimalFormat("#,##0.00")
                string_amount = "$" + formatter.format(double_amount)
            } catch (numberFormatException: NumberFormatException) {
                Log.d("Exception", "amount string wasn't a number", numberFormatException)
            }
        }
        return string_amount
    }

    /**
     * Resizes the leading "$" and the last three characters of each amount, which hold the dot and
     * two decimals. setFormat always returns at least "$0.00", five characters, so these indexes
     * stay inside the string.
     */
    private fun setTextStyle() {
        val dollar_and_dot_size = resources.getDimensionPixelSize(R.dimen.cashback_money_sign)
        val value_size = resources.getDimensionPixelSize(R.dimen.cashback_decimals)
        var string_amount = setFormat(CreditData.getCashback())
        val spannable_total_cashback = SpannableString(string_amount)

        spannable_total_cashback.setSpan( // dollar sign
            AbsoluteSizeSpan(dollar_and_dot_size, true),
            0,
            1,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        // For "$1,234.50", which has length 9, this span covers indexes 6 to 8, that is ".50".
        spannable_total_cashback.setSpan( // decimal places
            AbsoluteSizeSpan(value_size, true),
            spannable_total_cashback.length - 3,
            spannable_total_cashback.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Uses the same 1 to 12 numbering as getMonthAsNumber, so the getter picked here matches
        // the month passed to setCashbackMonth.
        val simpleDateFormat = SimpleDateFormat("M")
        val month: String? = simpleDateFormat.format(Date())
        // The else branch gives "0" only if the format yields something outside "1" to "12".
        string_amount = when (month) {
            "1" -> CreditData.getCashbackJanuary()
            "2" -> CreditData.getCashbackFebruary()
            "3" -> CreditData.getCashbackMarch()
            "4" -> CreditData.getCashbackApril()
            "5" -> CreditData.getCashbackMay()
            "6" -> CreditData.getCashbackJune()
            "7" -> CreditData.getCashbackJuly()
            "8" -> CreditData.getCashbackAugust()
            "9" -> CreditData.getCashbackSeptember()
            "10" -> CreditData.getCashbackOctober()
            "11" -> CreditData.getCashbackNovember()
            "12" -> CreditData.getCashbackDecember()
            else -> "0"
        }

        string_amount = setFormat(string_amount)
        val spannable_monthly_cashback = SpannableString(string_amount)
        spannable_monthly_cashback.setSpan( // dollar sign
            AbsoluteSizeSpan(dollar_and_dot_size, true),
            0,
            1,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        // The guard keeps the start at zero or above, although setFormat's output is never shorter
        // than five characters.
        spannable_monthly_cashback.setSpan( // decimal places
            AbsoluteSizeSpan(value_size, true),
            if (spannable_monthly_cashback.length - 3 > 0) spannable_monthly_cashback.length - 3 else 0,
            spannable_monthly_cashback.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Only stores the spans; the caller's UI-thread block puts them on the TextViews.
        updateCashback(spannable_total_cashback, spannable_monthly_cashback)
    }

    private fun setTotalCashback(newTotal: SpannableString){
        total = newTotal;
    }

    private fun setMonthlyCashback(newMonthly: SpannableString){
        monthly = newMonthly;
    }

    private fun updateCashback(totalCashback: SpannableString, monthlyCashback: SpannableString){
        setTotalCashback(totalCashback);
        setMonthlyCashback(monthlyCashback);
    }

    /**
     * Sends the customer id taken from CreditData to CardUtils; the callback receives the raw
     * response.
     */
    private fun getCashback(callback: Callback) {
        utils.getCashback(callback, CreditData.getCustomerId())
    }
}
