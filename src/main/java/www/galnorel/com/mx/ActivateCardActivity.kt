/*
 * Collects the last four card digits through four one-character fields that unlock one after
 * another, sends them in an activation request and routes the user by the JSON reply. Each field's
 * TextWatcher moves focus forward and calls checkButtonEnabled, which submits through
 * callActivateButton once the fields together hold exactly four characters. The key listeners on
 * fields two to four move focus back on delete. callActivateButton stores the digits in Card
 * before CardUtils.activateCard runs the request, and every callback branch touches views only
 * inside runOnUiThread. MainActivity.typeOfCard picks the credit or debit dashboard, both after
 * success and on back.
 */
package www.galnorel.com.mx

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

import mx.com.galnorel.galnorel.MainActivity
import www.galnorel.com.mx.creditdashboard.activity.CreditDashboard
import www.galnorel.com.mx.helpers.BottomSheetDialogGenericError
import www.galnorel.com.mx.helpers.utils.Card
import www.galnorel.com.mx.helpers.utils.CardStatus
import www.galnorel.com.mx.helpers.utils.CardUtils
import www.galnorel.com.mx.helpers.utils.CreditData
import www.galnorel.com.mx.helpers.utils.CreditStatus
import www.galnorel.com.mx.helpers.utils.DeliveryStatus
import www.galnorel.com.mx.helpers.utils.GenericApiResponseInterface
import www.galnorel.com.mx.helpers.utils.HttpRequester
import www.galnorel.com.mx.helpers.utils.NetworkUtils
import www.galnorel.com.mx.onboarding.OnboardingNewToolbar

/**
 * Also receives GenericApiResponseInterface calls, though no member here overrides it; all views
 * are bound in onCreate, so no method may run before it.
 */
class ActivateCardActivity : AppCompatActivity(), GenericApiResponseInterface {

    private lateinit var activarButton: Button

    /**
     * The four digit fields are meant to hold one character each, and only one of them is enabled
     * at a time, so input goes in strict order.
     */
    private lateinit var cardNum1: EditText

    private lateinit var cardNum2: EditText

    private lateinit var cardNum3: EditText

    private lateinit var cardNum4: EditText

    private lateinit var scrollview: ScrollView

    /**
     * One MainActivity Intent with FLAG_ACTIVITY_CLEAR_TOP, reused by the 401 and offline paths;
     * extras stay on it between uses, so a later startActivity also carries keys an earlier path
     * set.
     */
    private lateinit var main: Intent
    /**
     * Assigned at the end of onCreate; it is lateinit, so calling callActivateButton before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var loadingAnim: RelativeLayout

    /**
     * Fixes fontScale at 1.0 on a copy of the incoming configuration, so the system font-size
     * setting does not enlarge the digit boxes; the override must be applied before
     * super.attachBaseContext.
     */
    override fun attachBaseContext(newBase: Context?) {
        val newOverride = Configuration(newBase?.resources?.configuration)
        newOverride.fontScale = 1.0f
        applyOverrideConfiguration(newOverride)
        super.attachBaseContext(newBase)
    }

    /**
     * Locks the form while a request runs: it hides the keyboard, shows the loader, disables the
     * button and clears the wrong-digit message before any network call.
     */
    fun callActivateButton() {
        currentFocus?.let { view ->
            val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
        loadingAnim.visibility = View.VISIBLE
        findViewById<TextView>(R.id.loaderMessage).text = "Activando..."
        findViewById<Button>(R.id.activarButton).isEnabled = false
        findViewById<TextView>(R.id.message_incorrect_digit).visibility = View.GONE

        // Digits are joined in field order, for example "1", "2", "3" and "4" give "1234";
        // activateCard is expected to read them from Card, since only the callback is passed to
        // it.
        Card.setLast4Digits("${cardNum1.text}${cardNum2.text}${cardNum3.text}${cardNum4.text}")

        // OkHttp calls these methods off the main thread, so every view change inside is wrapped
        // in runOnUiThread.
        val callback = object : Callback {
            // On a transport failure the loader is hidden but the button stays disabled; a new
            // attempt comes from changing the fourth digit, which re-runs checkButtonEnabled.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    loadingAnim.visibility = View.INVISIBLE
                    findViewById<Button>(R.id.activarButton).isEnabled = false
                    Toast.makeText(applicationContext, "Error inesperado, intenta de nuevo más tarde.", Toast.LENGTH_LONG).show()
                    HttpRequester(this@ActivateCardActivity).sendLogs("ActivateCard", "IOException")
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response body after this block, including when parsing throws.
                response.use {
                    Log.d("typeOfCard",MainActivity.typeOfCard)
                    val responseString = response.body?.string()
                    try {
                        val jsonResponse = JSONObject(responseString)
                        // Branches are tested top to bottom and the first match wins, so a 401
                        // code is handled before the text field is even read.
                        when {
                            !jsonResponse.isNull("code") && jsonResponse.getString("code") == "401" -> {
                                // Handle Unauthorized (401)
                                runOnUiThread {
                                    main.putExtra("purpose", "tokenExpired")
                                    main.putExtra("returnTo", "activate")
                                    startActivity(main)
                                }
                            }
                            !jsonResponse.isNull("text") && jsonResponse.getString("text") == "Success" -> {
                                // Handle Success
                                runOnUiThread {
                                    // If typeOfCard is neither "Credit" nor "Debit", nothing
                                    // happens here and the loader stays visible.
                                    if(MainActivity.typeOfCard=="Credit"){
                                        // Status updates on CreditData or Card are done before the
                                        // dashboard opens, so it reads the new ACTIVE and
                                        // delivered state; CLEAR_TOP drops activities above an
                                        // existing dashboard instance.
                                        val intent = Intent(this@ActivateCardActivity, CreditDashboard::class.java)
                                        intent.putExtra("purpose", "card_activated")
                                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        CreditData.setStatus(CreditStatus.ACTIVE)
                                        CreditData.setDeliveryStatus(DeliveryStatus.DELIVERY_SUCCESS)
                                        startActivity(intent)
                                    }else if(MainActivity.typeOfCard=="Debit"){
                                        val intent = Intent(this@ActivateCardActivity, DashboardActivity::class.java)
                                        intent.putExtra("purpose", "card_activated")
                                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        Card.setStatus(CardStatus.ACTIVE)
                                        Card.setDeliveryStatus(DeliveryStatus.DELIVERY_SUCCESS)
                                        startActivity(intent)
                                    }
                                }
                            }
                            // When text is "Error" but no "error" object exists, getJSONObject
                            // throws JSONException, which skips every later branch and lands in
                            // the catch below.
                            !jsonResponse.isNull("text") && jsonResponse.getString("text") == "Error" &&
                                    jsonResponse.getJSONObject("error").getString("code") == "4033" -> {
                                // Handle card already activated (4033)
                                runOnUiThread {
                                    loadingAnim.visibility = View.INVISIBLE
                                    findViewById<Button>(R.id.activarButton).isEnabled = false
                                    Toast.makeText(applicationContext, "La tarjeta ya habia sido activada previamente.", Toast.LENGTH_LONG).show()
                                    HttpRequester(this@ActivateCardActivity).sendLogs("ActivateCard", responseString)
                                }
                            }
                            !jsonResponse.isNull("text") && jsonResponse.getString("text") == "Error" &&
                                    (jsonResponse.getJSONObject("error").getString("code") == "4010" || jsonResponse.getJSONObject("error").getString("code") == "4035") -> {
                                // Handle Error (4010 or 4035)
                                runOnUiThread {
                                    loadingAnim.visibility = View.INVISIBLE
                                    findViewById<Button>(R.id.activarButton).isEnabled = false
                                    // Codes 4010 and 4035 only reveal the wrong-digit message; it
                                    // is hidden again by any text change or key press in the
                                    // fields.
                                    findViewById<TextView>(R.id.message_incorrect_digit).visibility = View.VISIBLE
                                    HttpRequester(this@ActivateCardActivity).sendLogs("ActivateCard", responseString)
                                }
                            }
                            else -> {
                                // Handle Generic Error
                                runOnUiThread {
                                    // Any other reply, such as a body with neither "code" nor
                                    // "text", shows both the generic bottom sheet and a toast.
                                    loadingAnim.visibility = View.INVISIBLE
                                    val bottomSheetDialog = BottomSheetDialogGenericError()
                                    bottomSheetDialog.show(supportFragmentManager, bottomSheetDialog.tag)
                                    findViewById<Button>(R.id.activarButton).isEnabled = false
                                    Toast.makeText(applicationContext, "Error inesperado, intenta de nuevo más tarde.", Toast.LENGTH_LONG).show()
                                    HttpRequester(this@ActivateCardActivity).sendLogs("ActivateCard", responseString)
                                }
                            }
                        }
                    } catch (e: JSONException) {
                        // Reached for unparsable bodies and for a missing "error" object; only the
                        // exception name is logged, not the body.
                        runOnUiThread {
                            loadingAnim.visibility = View.INVISIBLE
                            findViewById<Button>(R.id.activarButton).isEnabled = false
                            Toast.makeText(applicationContext, "Error inesperado, intenta de nuevo más tarde.", Toast.LENGTH_LONG).show()
                            HttpRequester(this@ActivateCardActivity).sendLogs("ActivateCard", "JSONException")
                        }
                    }
                }
            }
        }

        // Use the network utility class to check for network connectivity
        if (NetworkUtils.isNetworkAvailable(this)) {
            // The callback is handed over here; the request only starts when a network is
            // available.
            CardUtils(this).activateCard(callback)
        } else {
            // With no connection the button is re-enabled, unlike the failure branches, and the
            // user is sent to MainActivity to load "/index.php".
            loadingAnim.visibility = View.INVISIBLE
            findViewById<Button>(R.id.activarButton).isEnabled = true
            val message = "Verifica tu conexión e intenta de nuevo."
            Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()
            main.putExtra("purpose", "dashboardAction")
            main.putExtra("dashboardUrl", "/index.php")
            startActivity(main)
        }
    }


    /**
     * Runs after each accepted digit; despite the name, it submits the request itself once four
     * characters are present.
     */
    fun checkButtonEnabled() {
        val digits = "${cardNum1.text}${cardNum2.text}${cardNum3.text}${cardNum4.text}"
        // Length counts characters across all fields: "1" + "2" + "3" + "" gives 3 and only greys
        // the button, while a fifth stray character, such as "56" in the last field, also blocks
        // submission.
        if (digits.length != 4) {
            activarButton.setBackgroundResource(R.drawable.udt_button_inactive)
        }else {
            // Posted so the scroll happens after the pending layout pass, keeping the button and
            // loader in view.
            scrollview.post(Runnable {
                scrollview.fullScroll(ScrollView.FOCUS_DOWN)
            })
            activarButton.setBackgroundResource(R.drawable.udt_button)
            callActivateButton()
        }
    }
    /**
     * super is not called, so the activity is not finished here; it starts a fresh dashboard on
     * top, and with any other typeOfCard a back press does nothing.
     */
    override fun onBackPressed() {
        if(MainActivity.typeOfCard=="Credit") {
            val activity = Intent(this@ActivateCardActivity, CreditDashboard::class.java)
            startActivity(activity)
        } else if(MainActivity.typeOfCard=="Debit"){
            val activity = Intent(this@ActivateCardActivity, DashboardActivity::class.java)
            startActivity(activity)
        }
    }
    // onCreate - Parent

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflated Main Layout
        setContentView(R.layout.activity_activate_card_new)

        scrollview = findViewById(R.id.myscrollview)
        main = Intent(this, MainActivity::class.java)
        main.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        val decorView: View = window.decorView
        // Dark status-bar icons are set so they stay visible on the white status bar set below.
        val uiOptions: Int = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        decorView.systemUiVisibility = uiOptions
        window.statusBarColor = Color.WHITE

        cardNum1 = findViewById(R.id.cardNum1)
        cardNum2 = findViewById(R.id.cardNum2)
        cardNum3 = findViewById(R.id.cardNum3)
        cardNum4 = findViewById(R.id.cardNum4)

        // Only the first field starts enabled; each watcher enables the next one and disables its
        // own.
        cardNum1.requestFocus()
        cardNum2.isEnabled = false
        cardNum3.isEnabled = false
        cardNum4.isEnabled = false

        activarButton = findViewById(R.id.activarButton)

        // Customize Toolbar
        OnboardingNewToolbar.setToolbarTitle(getString(R.string.set_activation))

        // Any text change here also hides the wrong-digit message, so a new attempt starts without
        // the old error.
        cardNum1.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(arg0: Editable?) {
            }

            override fun beforeTextChanged(arg0: CharSequence?, arg1: Int, arg2: Int, arg3: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                findViewById<TextView>(R.id.message_incorrect_digit).visibility = View.GONE

                // count is the number of characters just inserted, so 0 means a deletion; here
                // that happens when cardNum2's delete handler clears this field.
                if (count == 0) {
                cardNum1.setBackgroundResource(R.drawable.input_border)
                } else {
                    // Two or more characters at once, for example a paste of "123", keep "1" here
                    // and move "2" to cardNum2; any third character is dropped.
                    if (cardNum1.text.length >= 2) {
                        // Each setText re-enters this watcher or cardNum2's with one character, so
                        // their one-digit path runs before the lines that follow.
                        cardNum1.setText(s.toString()[0].toString())
                        cardNum2.setText(s.toString()[1].toString())

                        cardNum2.setSelection(cardNum2.text.length)
                        cardNum1.setSelection(cardNum1.text.length)
                    }

                    // Enable the next field before requesting focus; a disabled view cannot take
                    // focus.
                    cardNum2.isEnabled = true
                    cardNum2.requestFocus()
                    cardNum1.isEnabled = false
                    checkButtonEnabled()
                    cardNum1.setBackgroundColor(Color.WHITE);
                }
            }
        })

        cardNum2.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(arg0: Editable?) {
            }

            override fun beforeTextChanged(arg0: CharSequence?, arg1: Int, arg2: Int, arg3: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                findViewById<TextView>(R.id.message_incorrect_digit).visibility = View.GONE

                if (count == 0) {
                    // The focus check skips the border when cardNum3's delete handler clears this
                    // field before focusing it; that handler sets the border itself afterwards.
                    if(cardNum2.hasFocus()) {
                        cardNum2.setBackgroundResource(R.drawable.input_border)
                    }
                } else {
                    if (cardNum2.text.length >= 2) {
                        cardNum2.setText(s.toString()[0].toString())
                        cardNum3.setText(s.toString()[1].toString())

                        cardNum3.setSelection(cardNum3.text.length)
                        cardNum2.setSelection(cardNum2.text.length)
                    }

                    cardNum3.isEnabled = true
                    cardNum3.requestFocus()
                    cardNum2.isEnabled = false
                    checkButtonEnabled()
                    cardNum2.setBackgroundColor(Color.WHITE);
                }
            }
        })

        // Backward navigation: delete on an already empty field clears the previous field and
        // hands focus back to it.
        cardNum2.setOnKeyListener { v, keyCode, event ->

            findViewById<TextView>(R.id.message_incorrect_digit).visibility = View.GONE

            if (keyCode == KeyEvent.KEYCODE_DEL) {
                // Only ACTION_DOWN counts, so one delete press does not move back twice on the
                // matching ACTION_UP.
                if (cardNum2.text.isEmpty() && event != null && event.action == KeyEvent.ACTION_DOWN) {
                    cardNum1.isEnabled = true
                    cardNum1.setText("")
                    cardNum1.requestFocus()
                    cardNum2.isEnabled = false
                }
            }
            // Returning false lets the field still process the key normally.
            false
        }

        cardNum3.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(arg0: Editable?) {
            }

            override fun beforeTextChanged(arg0: CharSequence?, arg1: Int, arg2: Int, arg3: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                findViewById<TextView>(R.id.message_incorrect_digit).visibility = View.GONE
                if (count == 0) {
                    if(cardNum3.hasFocus()) {
                        cardNum3.setBackgroundResource(R.drawable.input_border)
                    }
                } else {
                    if (cardNum3.text.length >= 2) {
                        cardNum3.setText(s.toString()[0].toString())
                        cardNum4.setText(s.toString()[1].toString())

                        cardNum4.setSelection(cardNum4.text.length)
                        cardNum3.setSelection(cardNum3.text.length)
                        // Both setText calls re-entered the watchers: cardNum3's moved on to
                        // cardNum4, whose own watcher has already checked and submitted.
                        return
                    }

                    cardNum4.isEnabled = true
                    cardNum4.requestFocus()
                    cardNum3.isEnabled = false
                    checkButtonEnabled()
                    cardNum3.setBackgroundColor(Color.WHITE);
                }
            }
        })

        cardNum3.setOnKeyListener { v, keyCode, event ->

            findViewById<TextView>(R.id.message_incorrect_digit).visibility = View.GONE

            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (cardNum3.text.isEmpty() && event != null && event.action == KeyEvent.ACTION_DOWN) {
                    cardNum2.isEnabled = true
                    cardNum2.setText("")
                    cardNum2.requestFocus()
                    cardNum3.isEnabled = false
                    // Set here because cardNum2's watcher skipped the border while cardNum2 lacked
                    // focus during setText("").
                    cardNum2.setBackgroundResource(R.drawable.input_border)
                }
            }
            false
        }

        // The last field has no two-character split; its watcher checks the total after both
        // insertions and deletions.
        cardNum4.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(arg0: Editable?) {
            }

            override fun beforeTextChanged(arg0: CharSequence?, arg1: Int, arg2: Int, arg3: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                findViewById<TextView>(R.id.message_incorrect_digit).visibility = View.GONE

                // Deleting the fourth digit moves straight back to cardNum3 without clearing it,
                // unlike the other fields, which wait for a delete key on an empty field.
                if (count == 0) {
                    cardNum3.isEnabled = true
                    cardNum3.requestFocus()
                    cardNum4.isEnabled = false
                    cardNum4.setBackgroundResource(R.drawable.input_border)
                } else {
                    cardNum4.setBackgroundColor(Color.WHITE);
                }

                // With four digits present this submits at once, so typing the fourth digit is
                // what starts activation.
                checkButtonEnabled()
            }
        })

        cardNum4.setOnKeyListener { v, keyCode, event ->

            findViewById<TextView>(R.id.message_incorrect_digit).visibility = View.GONE

            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (cardNum4.text.isEmpty() && event.action == KeyEvent.ACTION_DOWN) {
                    cardNum3.isEnabled = true
                    cardNum3.setText("")
                    cardNum3.requestFocus()
                    cardNum4.isEnabled = false
                    cardNum3.setBackgroundResource(R.drawable.input_border)
                }
            }
            false
        }

        // Both known purposes show the same generic error sheet; any other or missing purpose
        // shows nothing.
        val incomingPurpose: String? = intent.getStringExtra("purpose")

        if ("wrongActivationCode" == incomingPurpose) {
            val bottomSheetDialog = BottomSheetDialogGenericError()
            bottomSheetDialog.show(supportFragmentManager, bottomSheetDialog.tag)
        } else if ("genericError" == incomingPurpose) {
            val bottomSheetDialog = BottomSheetDialogGenericError()
            bottomSheetDialog.show(supportFragmentManager, bottomSheetDialog.tag)
        }
        loadingAnim = findViewById<RelativeLayout>(R.id.loaderActivateCard)

        // The button submits whatever the fields hold, with no length check at this point.
        findViewById<Button>(R.id.activarButton).setOnClickListener {
            callActivateButton()
        }
    }
}
