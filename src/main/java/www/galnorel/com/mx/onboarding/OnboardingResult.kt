/*
 * Places the card order as soon as the screen opens and answers with a full-height success or
 * failure bottom sheet. onCreate builds the shared MainActivity intent, both sheets and utils,
 * then calls confirmarDatos. That method sends the user back to redo the card name, PIN or
 * delivery data when any is missing, and otherwise hands a callback to CardUtils.orderCard. The
 * callback runs off the main thread, so every UI change it makes goes through runOnUiThread. On
 * success it also marks the shared Card as inactive, with delivery in progress and today's order
 * date.
 */
package www.galnorel.com.mx.onboarding

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import www.galnorel.com.mx.DashboardActivity
import www.galnorel.com.mx.DeliveryFormActivity
import mx.com.galnorel.galnorel.MainActivity
import www.galnorel.com.mx.R
import www.galnorel.com.mx.helpers.utils.Card
import www.galnorel.com.mx.helpers.utils.CardStatus
import www.galnorel.com.mx.helpers.utils.CardUtils
import www.galnorel.com.mx.helpers.utils.DeliveryData
import www.galnorel.com.mx.helpers.utils.DeliveryStatus
import www.galnorel.com.mx.helpers.utils.NetworkUtils
import www.galnorel.com.mx.onboarding.customize.OnboardingCustomizeScreen
import www.galnorel.com.mx.onboarding.summary.OnboardingSummary
import www.galnorel.com.mx.onboarding.tracing.TracingActivity

class OnboardingResult : AppCompatActivity() {
    /**
     * Built once in onCreate with CLEAR_TOP; the 401 branch adds extras to this same object, so
     * they stay on it if the success sheet's close icon starts it later.
     */
    private lateinit var main: Intent
    lateinit var utils: CardUtils
    private var dialogSucces: BottomSheetDialog? = null
    private var dialogFail: BottomSheetDialog? = null

    private fun continueOrderCardProcess(callback: Callback) {
        CardUtils(this).orderCard(callback)
    }

    /**
     * The sheet can't be cancelled by back or an outside tap, so its close icon, which opens
     * OnboardingSummary with error set to true, is the way out.
     */
    private fun initBottomDialogFail(context: Context) {
        dialogFail = BottomSheetDialog(context)
        val view: View =
            layoutInflater.inflate(R.layout.bottom_dialog_something_went_wrong, findViewById(R.id.cvbottomsheetFail))
        val close =view.findViewById<ImageView>(R.id.close_went_wrong)

        close.setOnClickListener {
            utils.udt("close-button", null, "onboarding_something-wrong")
            var summary = Intent(this, OnboardingSummary::class.java)
            summary.putExtra("error",true)
            startActivity(summary)
        }
        dialogFail?.setCancelable(false)
        dialogFail?.setContentView(view)
        dialogFail?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // A transparent window background and zero dim leave the activity behind the sheet
        // undimmed.
        dialogFail?.window?.attributes?.dimAmount = 0.0f
        // Once shown, the sheet is stretched to full height, locked expanded and made not
        // draggable; with isFitToContents off, expandedOffset places its top 20 pixels below the
        // top of its container.
        dialogFail?.setOnShowListener { dialog: DialogInterface ->
            val bottomSheetDialog: BottomSheetDialog = dialog as BottomSheetDialog
            val bottomSheet: View? =
                bottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet)
            if (bottomSheet != null) {
                val behavior: BottomSheetBehavior<*> = BottomSheetBehavior.from(
                    bottomSheet
                )
                setupFullHeight(bottomSheet)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                behavior.isDraggable = false
                behavior.isFitToContents = false
                behavior.expandedOffset = 20
            }
        }
    }

    /**
     * Built the same way as the failure sheet; its follow-up button opens TracingActivity, and its
     * close icon dismisses it and starts the shared main intent.
     */
    private fun initBottomDialogSucces(context: Context) {
        dialogSucces = BottomSheetDialog(context)
        val view: View =
            layoutInflater.inflate(R.layout.bottom_dialog_card_requested, findViewById(R.id.cvbottomsheetSucces))
        val close = view.findViewById<ImageView>(R.id.close_succes)
        val btn: Button = view.findViewById(R.id.follow_up_button)
        btn.setOnClickListener {
            utils.udt("follow-up-button", null, "onboarding_success")
            startActivity(Intent(this, TracingActivity::class.java))
        }
        close.setOnClickListener {
            utils.udt("close-button", null, "onboarding_success")
            dialogSucces?.dismiss()
            startActivity(main)
        }
        dialogSucces?.setCancelable(false)
        dialogSucces?.setContentView(view)
        dialogSucces?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogSucces?.window?.attributes?.dimAmount = 0.0f
        dialogSucces?.setOnShowListener { dialog: DialogInterface ->
            val bottomSheetDialog: BottomSheetDialog = dialog as BottomSheetDialog
            val bottomSheet: View? =
                bottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet)
            if (bottomSheet != null) {
                val behavior: BottomSheetBehavior<*> = BottomSheetBehavior.from(
                    bottomSheet
                )
                setupFullHeight(bottomSheet)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                behavior.isDraggable = false
                behavior.isFitToContents = false
                behavior.expandedOffset = 20
            }
        }
    }

    /**
     * Each of the three redo helpers sets the shared StepsFragment.currentStep and passes a marker
     * extra whose key and value are the same string.
     */
    private fun setCardNameAgain() {
        StepsFragment.currentStep = 4
        val intent = Intent(this, OnboardingCustomizeScreen::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra("EmptyCardName", "EmptyCardName")
        startActivity(intent)
    }

    /**
     * Unlike the other two helpers, this intent has no CLEAR_TOP flag, and the DeliveryData and
     * DeliveryFormActivity flags are set after startActivity is called.
     */
    private fun setDeliveryDataAgain() {
        StepsFragment.currentStep = 4
        val intent = Intent(this, DeliveryFormActivity::class.java)
        intent.putExtra("EmptyValueOfDataDelivery", "EmptyValueOfDataDelivery")
        startActivity(intent)
        DeliveryData.shouldShowModal = true;
        DeliveryFormActivity.editing = true;
    }

    private fun setPINAgain() {
        StepsFragment.currentStep = 2
        val intent = Intent(this, PinActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra("EmptyPIN", "EmptyPIN")
        startActivity(intent)
    }

    /**
     * Reads the sheet's own layout params and assigns them back so the MATCH_PARENT height takes
     * effect.
     */
    private fun setupFullHeight(bottomSheet: View) {
        val layoutParams: ViewGroup.LayoutParams = bottomSheet.layoutParams
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        bottomSheet.layoutParams = layoutParams
    }

    /**
     * Pins fontScale at 1.0 so the system font-size setting does not enlarge this screen's text;
     * the override is applied before the base context is attached, ahead of any resource lookup.
     */
    override fun attachBaseContext(newBase: Context?) {
        val overrideConfiguration = Configuration(newBase?.resources?.configuration)
        overrideConfiguration.fontScale = 1.0f
        applyOverrideConfiguration(overrideConfiguration)
        super.attachBaseContext(newBase)
    }

    /**
     * Checks run in order: network and valid delivery data, then an empty card name, then an empty
     * PIN; the order is sent only when all pass. With no network but valid delivery data, no
     * branch runs and nothing happens.
     */
    fun confirmarDatos() {
        val callback: Callback = object : Callback {
            // A transport failure, with no HTTP answer at all, shows the failure sheet.
            override fun onFailure(call: Call, e: IOException) {
                Log.d("ResponseFailure", "$e")
                runOnUiThread { dialogFail?.show() }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                try {
                    // use closes the response when the block ends, including when an exception is
                    // thrown.
                    response.use {
                        val res = response.body!!.string()
                        Log.d("Response", res)

                        // The body is parsed before the status is checked, so a 401 whose body is
                        // not a JSON object ends in the JSONException catch and shows the failure
                        // sheet.
                        val jsonObject = JSONObject(res)

                        // An expired token sends the user to MainActivity with purpose set to
                        // tokenExpired; for a Debit card it also adds returnTo set to onboarding.
                        if (response.code == 401) {
                            runOnUiThread {
                                main.putExtra("purpose", "tokenExpired")
                                if(MainActivity.typeOfCard == "Debit") {
                                    main.putExtra("returnTo", "onboarding")
                                }
                                startActivity(main)
                            }

                        } else if (jsonObject.isNull("text") || jsonObject.getString("text") != "Success") {
                            // Any other answer, one without "text" included, is a failure.
                            runOnUiThread { dialogFail?.show() }
                        } else if (!jsonObject.isNull("text") && jsonObject.getString("text") == "Success") {
                            runOnUiThread {
                                Card.status = CardStatus.INACTIVE
                                Card.deliveryStatus = DeliveryStatus.IN_PROGRESS
                                // The order date is stored as a four-digit year, two-digit month
                                // and two-digit day, taken in the device's default time zone.
                                val formatter: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
                                val date = Date()
                                Card.orderCardDate = formatter.format(date)
                                dialogSucces?.show()
                            }
                        }
                    }

                } catch (e: JSONException) {
                    runOnUiThread { dialogFail?.show() }
                }
            }
        }

        if (NetworkUtils.isNetworkAvailable(this) && DeliveryData.isValid()) {
            if (Card.name == "") {
                setCardNameAgain()
            } else if (Card.pin == "") {
                setPINAgain()
            } else {
                continueOrderCardProcess(callback)
            }
        } else if (!DeliveryData.isValid()) {
            setDeliveryDataAgain()
        }
    }

    /**
     * super is not called, so back never just finishes this screen; a Credit card returns to
     * MainActivity and any other type goes to DashboardActivity, both clearing the screens above.
     */
    override fun onBackPressed() {
        if(MainActivity.typeOfCard == "Credit") {
            val main = Intent(this, MainActivity::class.java)
            main.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(main)
        } else {
            val dash = Intent(this, DashboardActivity::class.java)
            dash.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(dash)
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding_result)
        main = Intent(this, MainActivity::class.java)
        main.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

        // The sheets and utils must exist before confirmarDatos runs, since its callback and the
        // sheets' click handlers use them.
        initBottomDialogSucces(this)
        initBottomDialogFail(this)
        this.utils = CardUtils(this);

        val imageView: ImageView = findViewById(R.id.imageView3)
        Glide.with(this).load(resources.getDrawable(R.drawable.sending)).into(imageView)

        confirmarDatos()

        val decorView = window.decorView;
        // Dark status bar icons stay readable on the white status bar set on the next line.
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        window.statusBarColor = Color.WHITE

    }
}
