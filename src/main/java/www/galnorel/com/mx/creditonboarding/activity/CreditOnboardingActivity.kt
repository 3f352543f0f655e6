/*
 * Runs a credit onboarding flow as a five-step wizard inside one activity: personal information,
 * verification code, LinkedIn profile, a better-service message and app permissions. changeView
 * places each step's fragment in the container, updates the title and step indicator, and wires
 * the step's FragmentCallback so finishing it opens the next step. The last step submits
 * everything through sendInformation. Data moves between steps through CreditData companion
 * fields, which are seeded from the launching intent in onCreate. System and toolbar back presses
 * both go through decideReturn, which maps the current step to the previous one, and a UXCam
 * session runs between onStart and onStop.
 */
package www.galnorel.com.mx.creditonboarding.activity

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import com.uxcam.UXCam
import com.uxcam.datamodel.UXConfig
import java.io.IOException
import java.util.Objects
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import www.galnorel.com.mx.ActivateCardByUrlActivity
import mx.com.galnorel.galnorel.MainActivity
import www.galnorel.com.mx.R
import www.galnorel.com.mx.creditonboarding.callback.CreditGenericCallback
import www.galnorel.com.mx.creditonboarding.callback.FragmentCallback
import www.galnorel.com.mx.creditonboarding.fragments.AskPermissionFragment
import www.galnorel.com.mx.creditonboarding.fragments.BetterServiceMessageFragment
import www.galnorel.com.mx.creditonboarding.fragments.CreditOnboardingLinkedInFragment
import www.galnorel.com.mx.creditonboarding.fragments.OTPCodeViewFragment
import www.galnorel.com.mx.creditonboarding.fragments.PersonalInfoOnboarding
import www.galnorel.com.mx.creditonboarding.fragments.VerificationCodeViewFragment
import www.galnorel.com.mx.creditonboarding.fragments.WebviewForBanksFragment
import www.galnorel.com.mx.creditonboarding.loader.Loader
import www.galnorel.com.mx.creditonboarding.steps.CreditStepsFragment
import www.galnorel.com.mx.creditonboarding.toolbar.CreditOnboardingToolbar
import www.galnorel.com.mx.helpers.BottomSheetDialogGenericError
import www.galnorel.com.mx.helpers.utils.CardUtils
import www.galnorel.com.mx.helpers.utils.CreditData.Companion.amount
import www.galnorel.com.mx.helpers.utils.CreditData.Companion.calle
import www.galnorel.com.mx.helpers.utils.CreditData.Companion.colonia
import www.galnorel.com.mx.helpers.utils.CreditData.Companion.email
import www.galnorel.com.mx.helpers.utils.CreditData.Companion.estado
import www.galnorel.com.mx.helpers.utils.CreditData.Companion.firstSurname
import www.galnorel.com.mx.helpers.utils.CreditData.Companion.gender
import www.galnorel.com.mx.helpers.utils.CreditData.Companion.hasEmail
import www.galnorel.com.mx.helpers.utils.CreditData.Companion.hasMobile
import www.galnorel.com.mx.helpers.utils.CreditData.Companion.lastSurname
import www.galnorel.com.mx.helpers.utils.CreditData.Companion.linkedInLink
import www.galnorel.com.mx.helpers.utils.CreditData.Companion.municipio
import www.galnorel.com.mx.helpers.utils.CreditData.Companion.name
import www.galnorel.com.mx.helpers.utils.CreditData.Companion.noExterior
import www.galnorel.com.mx.helpers.utils.CreditData.Companion.otpKey
import www.galnorel.com.mx.helpers.utils.CreditData.Companion.phone
import www.galnorel.com.mx.helpers.utils.CreditData.Companion.postalCode
import www.galnorel.com.mx.helpers.utils.CreditData.Companion.rfc
import www.galnorel.com.mx.helpers.utils.CreditData.Companion.rfcBadWords
import www.galnorel.com.mx.helpers.utils.CreditData.Companion.screenOnPause
import www.galnorel.com.mx.helpers.utils.CreditData.Companion.status
import www.galnorel.com.mx.helpers.utils.CreditData.Companion.timeAvisoAndAutorizoCheck
import www.galnorel.com.mx.helpers.utils.CreditData.Companion.timeOtpValidation
import www.galnorel.com.mx.helpers.utils.CreditData.Companion.timeTermsAndConditionsCheck
import www.galnorel.com.mx.helpers.utils.CreditStatus

/**
 * Keeps only the current step index and screen tag as its own state; the per-step data lives in
 * the CreditData companion fields, which the fragments also read and write.
 */
class CreditOnboardingActivity : AppCompatActivity() {
    private var action = 0
    private var actionParams = ""
    /**
     * Holds one of the step constants from the companion object and starts at PERSONAL_INFO_VIEW
     * (0). decideReturn and onResume both rely on it to know which step is showing.
     */
    private var currentFragmentId = 0
    /**
     * Holds the screen tag that onBackPressed sends to utils.udt along with the back-button event.
     */
    private var currentFragment = "credit-onboarding_main"
    private lateinit var title: TextView
    private lateinit var fragmentsContainer: FrameLayout
    private lateinit var steps: CreditStepsFragment
    private lateinit var utils: CardUtils

    /**
     * These step fragments are held as fields for the activity's lifetime, so changeView and the
     * nested callbacks replace the same objects each time and only reassign their callbacks.
     */
    private val betterServiceMessageFragment = BetterServiceMessageFragment.getInstance()
    private val creditOnboardingLinkedInFragment =
        CreditOnboardingLinkedInFragment.getInstance()
    private val webviewForBanksFragment =
        WebviewForBanksFragment.instance
    private val verificationCodeViewFragment =
        VerificationCodeViewFragment.instance
    private val askPermissionFragment = AskPermissionFragment.instance
    private val otpCodeViewFragment = OTPCodeViewFragment.getInstance()

    /**
     * Shows one onboarding step and records it in currentFragmentId. Every call adds a back-stack
     * entry, but onBackPressed goes through decideReturn instead of popping that stack. onResume
     * re-shows the current step through this method while no step is in the container yet.
     */
    private fun changeView(position: Int) {
        val transaction = supportFragmentManager.beginTransaction()
        steps.changeView(position)
        currentFragmentId = position
        when (position) {
            PERSONAL_INFO_VIEW -> {
                title.text = "Información personal"
                currentFragment = "credit-onboarding_personal-info"
                // Posting through runOnUiThread keeps the fragment transaction on the main thread
                // whichever thread the fragment calls action() from.
                val callback: FragmentCallback = object : FragmentCallback {
                    override fun action() {
                        runOnUiThread { changeView(VERIFICATION_CODE_VIEW) }
                    }
                }
                // Unlike the other steps, personal info gets a new fragment on every visit.
                val onboarding = PersonalInfoOnboarding()
                onboarding.callback = callback
                transaction.replace(R.id.creditOnboardingFragments, onboarding)
            }
            VERIFICATION_CODE_VIEW -> {
                title.text = "Código de verificación"
                currentFragment = "credit-onboarding_verification-code"
                // The OTP screen is a sub-screen of this step. The callback swaps it in without
                // calling changeView, so currentFragmentId stays VERIFICATION_CODE_VIEW, and a
                // back press from the OTP screen goes to PERSONAL_INFO_VIEW.
                verificationCodeViewFragment.setCallback(object : FragmentCallback {
                    override fun action() {
                        val ft = supportFragmentManager.beginTransaction()
                        ft.replace(R.id.creditOnboardingFragments, otpCodeViewFragment)
                        ft.addToBackStack(null)
                        ft.commit()
                    }
                })
                // Once the OTP is accepted, the flow moves to PROFILE_VIEW. This is the only way
                // out of the verification step.
                this.otpCodeViewFragment.callback = object : FragmentCallback {
                    override fun action() {
                        changeView(PROFILE_VIEW)
                    }
                }
                transaction.replace(R.id.creditOnboardingFragments, verificationCodeViewFragment)

                // When screenOnPause is set, the second replace in the same transaction wins, so
                // the OTP screen opens directly instead of the code-request screen. Clearing the
                // flag makes this jump happen only once per pause.
                if (screenOnPause) {
                    transaction.replace(R.id.creditOnboardingFragments, otpCodeViewFragment)
                    screenOnPause = false
                }
            }
            PROFILE_VIEW -> {
                title.text = "Tu perfil de Linkedin"
                currentFragment = "credit-onboarding_profile-view"
                val callback: FragmentCallback = object : FragmentCallback {
                    override fun action() {
                        runOnUiThread { changeView(BETTER_SERVICE_VIEW) }
                    }
                }
                creditOnboardingLinkedInFragment.callback = callback
                transaction.replace(
                    R.id.creditOnboardingFragments,
                    creditOnboardingLinkedInFragment
                )
            }
            BETTER_SERVICE_VIEW -> {
                title.text = "Queremos ofrecerte un mejor servicio"
                currentFragment = "credit-onboarding_better-service-view"
                // Both ways out of this step end at APP_PERMISSIONS_VIEW: skipping directly, or
                // leaving the bank web page, which gets the same skipCallback.
                val skipCallback: FragmentCallback = object : FragmentCallback {
                    override fun action() {
                        runOnUiThread { changeView(APP_PERMISSIONS_VIEW) }
                    }
                }
                val betterServiceCallback: FragmentCallback = object : FragmentCallback {
                    override fun action() {
                        runOnUiThread {
                            // The bank web view is a sub-screen added without changeView, so
                            // currentFragmentId stays BETTER_SERVICE_VIEW while it is shown.
                            val ft = supportFragmentManager.beginTransaction()
                            ft.replace(
                                R.id.creditOnboardingFragments,
                                webviewForBanksFragment
                            )
                            ft.addToBackStack(null)
                            ft.commit()

                            webviewForBanksFragment.setCallback(skipCallback)
                        }
                    }
                }
                betterServiceMessageFragment.callback = betterServiceCallback
                betterServiceMessageFragment.skipCallback = skipCallback
                transaction.replace(
                    R.id.creditOnboardingFragments,
                    betterServiceMessageFragment
                )
            }
            APP_PERMISSIONS_VIEW -> {
                title.text = "Permisos de la App"

                val callback: FragmentCallback = object : FragmentCallback {
                    override fun action() {
                        // Accepting the permissions step is the end of the wizard and triggers the
                        // submission of all collected data.
                        sendInformation()
                    }
                }
                askPermissionFragment.callback = callback
                transaction.replace(
                    R.id.creditOnboardingFragments,
                    askPermissionFragment
                )
            }
        }
        transaction.addToBackStack(null)
        transaction.commit()
    }

    /**
     * Maps the current step to the step before it. From the first step, it opens MainActivity with
     * dashboard extras and FLAG_ACTIVITY_CLEAR_TOP rather than leaving through the fragment stack.
     */
    private fun decideReturn() {
        when (currentFragmentId) {
            PERSONAL_INFO_VIEW -> {
                val revision = Intent(this, MainActivity::class.java)
                revision.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                revision.putExtra("purpose", "dashboardAction")
                revision.putExtra("dashboardUrl", "/index.php")
                startActivity(revision)
            }
            VERIFICATION_CODE_VIEW -> changeView(PERSONAL_INFO_VIEW)
            PROFILE_VIEW -> changeView(VERIFICATION_CODE_VIEW)
            // If the bank page was visited, the first back press re-shows the better-service
            // message and clears the flag, so a second back press goes on to PROFILE_VIEW.
            BETTER_SERVICE_VIEW -> if (betterServiceMessageFragment.bankPageVisited) {
                changeView(BETTER_SERVICE_VIEW)
                betterServiceMessageFragment.bankPageVisited = false
            } else {
                changeView(PROFILE_VIEW)
            }
            APP_PERMISSIONS_VIEW -> changeView(BETTER_SERVICE_VIEW)
        }
    }

    /**
     * super.onBackPressed is not called, so the system back button never pops the fragment back
     * stack. The button is logged with the current screen tag, and the previous step is then
     * shown.
     */
    override fun onBackPressed() {
        utils = CardUtils(this)
        utils.udt("back-button", null, currentFragment)
        decideReturn()
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_credit_onboarding)

        val decorView = window.decorView
        // A light status bar draws dark icons, so they stay visible on the white status bar color
        // set next.
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        window.statusBarColor = Color.WHITE

        // The layout must hold a CreditStepsFragment under creditStepsFragment; otherwise this
        // cast throws and onCreate fails.
        steps = supportFragmentManager.findFragmentById(R.id.creditStepsFragment) as CreditStepsFragment
        title = findViewById(R.id.viewTitle)
        fragmentsContainer = findViewById(R.id.creditOnboardingFragments)

        // Loader works through static views, so it is bound here before requestRFCBadWords calls
        // Loader.show below.
        Loader.setLoaderView(findViewById(R.id.loaderOnboarding))
        Loader.setMessage(findViewById(R.id.loaderMessage))
        Loader.setProgress(findViewById(R.id.progressIndicator))

        if (intent != null) {
            // CreditData is filled before the first changeView, so the personal info step reads
            // values from this launch rather than a previous one.
            initializeStaticObjects(intent)
            changeView(PERSONAL_INFO_VIEW)
            requestRFCBadWords(false)
        }

        // With goto set to activateCardByUrlActivity, the activation code is forwarded to
        // ActivateCardByUrlActivity, which opens on top of the onboarding already started above.
        if (intent != null
            && intent.getStringExtra("goto") != null
            && intent.getStringExtra("goto").equals("activateCardByUrlActivity")
        ) {
            val intentActivation = intent.getStringExtra("activationCode")
            // This local intent shadows the activity's intent for the rest of the block.
            val intent = Intent(this, ActivateCardByUrlActivity::class.java)
            intent.putExtra("activationCode", intentActivation)
            startActivity(intent)
        }

        val callback: FragmentCallback = object : FragmentCallback {
            override fun action() {
                decideReturn()
            }
        }
        // The toolbar's back action shares decideReturn but, unlike onBackPressed, logs no
        // back-button event.
        val creditOnboardingToolbar = supportFragmentManager
            .findFragmentById(R.id.toolbarFragment) as CreditOnboardingToolbar
        creditOnboardingToolbar.callback = callback
    }

    override fun onResume() {
        super.onResume()
        // A step (or its sub-screen) still shown is kept, with what the user typed in it
        if (supportFragmentManager.findFragmentById(R.id.creditOnboardingFragments) == null)
            changeView(currentFragmentId)
    }

    /**
     * Resets CreditData first, then copies only the extras that are present, so any missing extra
     * keeps its reset default. Each !! and requireNonNull throws if a key is present but holds no
     * String value.
     */
    private fun initializeStaticObjects(incomeIntent: Intent) {
        resetCreditDataValues()
        if (incomeIntent.hasExtra("name")) {
            name = incomeIntent.getStringExtra("name")!!
        }
        if (incomeIntent.hasExtra("surname_first")) {
            firstSurname = incomeIntent.getStringExtra("surname_first")!!
        }
        if (incomeIntent.hasExtra("surname_second")) {
            lastSurname = incomeIntent.getStringExtra("surname_second")!!
        }
        if (incomeIntent.hasExtra("rfc")) {
            rfc = incomeIntent.getStringExtra("rfc")!!
        }
        if (incomeIntent.hasExtra("status")) {
            status = CreditStatus.INACTIVE
        }
        if (incomeIntent.hasExtra("hasMobile")) {
            // Only the exact string "1" counts as having a mobile number; any other value sets it
            // to false.
            hasMobile = incomeIntent.getStringExtra("hasMobile") == "1"
        }
        if (incomeIntent.hasExtra("email")) {
            email = incomeIntent.getStringExtra("email")!!
            // hasEmail is true only when the email extra is a non-empty string.
            hasEmail = !(incomeIntent.getStringExtra("email") == null
                    || Objects.requireNonNull(incomeIntent.getStringExtra("email")).length == 0)
        }
        if (incomeIntent.hasExtra("userMobile")) {
            phone = incomeIntent.getStringExtra("userMobile")!!
        }
        if (incomeIntent.hasExtra("action")) {
            // A non-numeric action extra makes toInt throw NumberFormatException during onCreate.
            action = Objects.requireNonNull(incomeIntent.getStringExtra("action")).toInt()
            if (incomeIntent.hasExtra("actionParams")) {
                actionParams = Objects.requireNonNull(incomeIntent.getStringExtra("actionParams"))
            }
        }
        // linkedInLink is cleared here because resetCreditDataValues leaves it alone.
        linkedInLink = ""
    }

    private fun initiateUXCamSDK() {
        // The UXCam app key comes from string resources, and screens are tagged automatically by
        // name.
        val UXCAM_APP_KEY = getString(R.string.uxcam_app_key)
        val config = UXConfig.Builder(UXCAM_APP_KEY)
            .enableAutomaticScreenNameTagging(true)
            .enableImprovedScreenCapture(true)
            .build()
        UXCam.startWithConfiguration(config)
    }

    override fun onStart() {
        super.onStart()
        // A session starts on every onStart and is stopped and uploaded on the matching onStop, so
        // each visible period is recorded separately.
        initiateUXCamSDK()
    }

    override fun onStop() {
        super.onStop()
        UXCam.stopSessionAndUploadData()
    }

    /**
     * Clears the identity and contact fields and sets gender to "2". otpKey, email, linkedInLink,
     * the address fields and the check timestamps are not touched here, so they keep values from
     * any earlier run until overwritten.
     */
    fun resetCreditDataValues() {
        name = ""
        firstSurname = ""
        lastSurname = ""
        rfc = ""
        status = CreditStatus.INACTIVE
        hasMobile = false
        hasEmail = false
        phone = ""
        postalCode = ""
        gender = "2"
        amount = ""
    }

    /**
     * These values are the step order used by decideReturn and the positions passed to
     * steps.changeView.
     */
    companion object {
        private const val PERSONAL_INFO_VIEW = 0
        private const val VERIFICATION_CODE_VIEW = 1
        private const val PROFILE_VIEW = 2
        private const val BETTER_SERVICE_VIEW = 3
        private const val APP_PERMISSIONS_VIEW = 4
    }

    /**
     * Fetches the RFC bad-words list into CreditData.rfcBadWords and retries once on error. The
     * first call passes false, so a failure calls requestRFCBadWords(true), and a second failure
     * shows the error sheet instead of retrying again.
     */
    private fun requestRFCBadWords(showDialog: Boolean) {
        Loader.show()
        val errorSheet = BottomSheetDialogGenericError()
        val callback: Callback = object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Loader.hide()
                    if (showDialog) {
                        errorSheet.show(supportFragmentManager, errorSheet.tag)
                    } else {
                        requestRFCBadWords(true)
                    }
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The response arrives on OkHttp's thread, so Loader and the error sheet are
                // handled on the UI thread.
                runOnUiThread {
                    try {
                        Loader.hide()
                        val r = JSONObject(response.body?.string())
                        // The list is stored before success is checked. A missing data array
                        // throws JSONException and takes the same retry path as a failure.
                        rfcBadWords = r.getJSONArray("data").toList() as ArrayList<Any>?
                        if (!r.getBoolean("success")) {
                            if (showDialog) {
                                errorSheet.show(supportFragmentManager, errorSheet.tag)
                            } else {
                                requestRFCBadWords(true)
                            }
                        }
                    } catch (e: JSONException) {
                        Loader.hide()
                        if (showDialog) {
                            errorSheet.show(supportFragmentManager, errorSheet.tag)
                        } else {
                            requestRFCBadWords(true)
                        }
                    }
                }
            }
        }
        // A new CardUtils is built for each request with this activity as its context.
        utils = CardUtils(this)
        utils.getRFCBadWords(callback)
    }

    /**
     * Convert a JSONArray to a native Kotlin/Java List by parsing them recursively
     */
    @Throws(JSONException::class)
    fun JSONArray.toList(): List<Any> {
        val list = arrayListOf<Any>()
        for (i in 0 until this.length()) {
            // Nested arrays are converted recursively, but JSONObject elements are added as they
            // are. For example, [1,[2,3]] becomes a list holding 1 and the list [2,3].
            var value = this[i]
            if (value is JSONArray) {
                value = value.toList()
            }

            list.add(value)
        }
        return list
    }

    private fun sendInformation() {
        // The loader is shown on the UI thread because this runs from a fragment callback.
        runOnUiThread {
            Loader.show()
            Loader.setLoaderMessage("Enviando tu solicitud... ")
        }
        utils = CardUtils(this)
        // The arguments are positional and must keep createUser's order. The server response is
        // handled by the wrapper from CreditGenericCallback, not by this activity.
        utils.createUser(
            CreditGenericCallback().getDataCallbackWrapper(this@CreditOnboardingActivity),
            name,
            firstSurname,
            lastSurname,
            postalCode,
            rfc,
            gender,
            otpKey,
            phone,
            linkedInLink,
            colonia,
            calle,
            noExterior,
            municipio,
            estado,
            timeTermsAndConditionsCheck,
            timeAvisoAndAutorizoCheck,
            timeOtpValidation
        )
    }

    // Instance state is intentionally not saved.
    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
    }
}
