/*
 * Walks the credit onboarding activity from step to step under Robolectric, against a
 * WalletApiServer that is started before each test and shut down after it. Each test opens the
 * activity with string extras, then types, clicks and waits with waitFor, which idles the main
 * looper until a condition holds because server replies arrive on other threads. The current step
 * is read from the title view. Results are checked in the shared CreditData and Card objects and
 * in the intents the activity starts. The helpers build on one another: toPermissions chains
 * openSignedUp, fillAddress, verifyCode and the two LinkedIn-stage screens.
 */
package www.galnorel.com.mx.creditonboarding

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import java.time.Duration
import java.util.concurrent.TimeUnit
import mx.com.galnorel.galnorel.MainActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import www.galnorel.com.mx.R
import www.galnorel.com.mx.answerWith
import www.galnorel.com.mx.creditonboarding.activity.CreditOnboardingActivity
import www.galnorel.com.mx.creditonboarding.result.activity.ResultActivity
import www.galnorel.com.mx.helpers.BottomSheetDialogGenericError
import www.galnorel.com.mx.helpers.utils.Card
import www.galnorel.com.mx.helpers.utils.CreditData
import www.galnorel.com.mx.standin.WalletApiServer

@RunWith(RobolectricTestRunner::class)
class CreditOnboardingActivityTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own server.
     */
    private val api = WalletApiServer()
    private lateinit var activity: CreditOnboardingActivity
    private lateinit var controller: ActivityController<CreditOnboardingActivity>

    // CreditData outlives an activity, as it does in the app's process
    @Before fun start() {
        api.start()
        // open waits for rfcBadWords to become non-null, so a value left over from an earlier test
        // would let it return before this activity had loaded the list.
        CreditData.screenOnPause = false
        CreditData.rfcBadWords = null
    }
    @After fun stop() { api.shutdown() }

    /**
     * Each pair becomes a string extra. setup() runs the activity through create, start and
     * resume, and the wait then covers the bad-word list, which startSeedsCreditData compares with
     * the server's list.
     */
    private fun open(vararg extras: Pair<String, String>) {
        val intent = Intent(RuntimeEnvironment.getApplication(), CreditOnboardingActivity::class.java)
        extras.forEach { intent.putExtra(it.first, it.second) }
        controller = Robolectric.buildActivity(CreditOnboardingActivity::class.java, intent).setup()
        activity = controller.get()
        waitFor { CreditData.rfcBadWords != null }
    }

    /**
     * This user arrives with an RFC, a phone and an email. The first test checks that these extras
     * set both CreditData.hasMobile and hasEmail.
     */
    private fun openSignedUp() = open("name" to "Juan", "surname_first" to "Pérez", "surname_second" to "López",
        "rfc" to "PELJ900115AB1", "hasMobile" to "1", "email" to "juan@example.com", "userMobile" to "5512345678")

    private fun title() = activity.findViewById<TextView>(R.id.viewTitle).text.toString()
    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    private fun type(id: Int, text: String) = view<EditText>(id).setText(text)
    /**
     * Idling after each click lets posted work, such as a step change, run before the next check.
     */
    private fun click(id: Int) { view<View>(id).performClick(); idle() }
    /**
     * The looper is idled before the lookup because the transaction that adds the "bottom_form"
     * sheet only commits on it.
     */
    private fun sheet(id: Int) {
        idle()
        activity.supportFragmentManager.findFragmentByTag("bottom_form")!!.requireView().findViewById<View>(id).performClick()
        idle()
    }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Typing the postal code starts a server lookup. CreditData.postalCode is only set once a
     * reply that names the place arrives, so the wait lets that reply land before the street and
     * number are typed.
     */
    private fun fillAddress() {
        type(R.id.postal_input, "06700")
        waitFor { CreditData.postalCode == "06700" }
        type(R.id.calle_input, "Orizaba")
        type(R.id.no_exterior_input, "12-B")
        // Selecting this button makes CreditData.gender "1", as personalInfoIsCheckedBeforeNext
        // checks.
        view<RadioButton>(R.id.female).isChecked = true
    }

    /**
     * Sending stays disabled until the terms box is checked. The code typed is the one the server
     * recorded as sent, one digit per box in OTP_BOXES order, and verifying also needs the radio
     * button checked.
     */
    private fun verifyCode() {
        view<CheckBox>(R.id.termsCheck).isChecked = true
        click(R.id.sendCodeBtn)
        waitFor { activity.findViewById<View>(R.id.otpNum1) != null }
        api.otpSent!!.forEachIndexed { i, digit -> type(OTP_BOXES[i], digit.toString()) }
        click(R.id.radioCheckButton)
        click(R.id.verificarBtn)
        waitFor { title() == "Tu perfil de Linkedin" }
    }

    /**
     * Reaches the permissions step by the shortest route: a mx.linkedin.com URL is accepted, and
     * the following step is skipped through the sheet's confirm button.
     */
    private fun toPermissions() {
        openSignedUp()
        fillAddress()
        click(R.id.nextBtnPersonalInfoForm)
        verifyCode()
        type(R.id.linkedin_url_input, "https://mx.linkedin.com/in/juan")
        click(R.id.continueLinkedIn)
        click(R.id.skip)
        sheet(R.id.linkedinSkipConfirm)
        assertEquals("Permisos de la App", title())
    }

    @Test
    fun startSeedsCreditDataAndBackLeavesToMain() {
        openSignedUp()
        assertEquals("Pérez", CreditData.firstSurname)
        assertEquals("5512345678", CreditData.phone)
        assertTrue(CreditData.hasMobile && CreditData.hasEmail)
        assertEquals(api.rfcBadWords, CreditData.rfcBadWords)
        assertEquals("Información personal", title())

        // Back from the first step starts MainActivity with purpose "dashboardAction". The flags
        // are compared whole, so CLEAR_TOP must be the only one set.
        activity.onBackPressed()
        val main = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals("dashboardAction", main.getStringExtra("purpose"))
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, main.flags)
        click(R.id.return_button)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun personalInfoIsCheckedBeforeNext() {
        // With hasMobile "0" and no email or RFC extras, both the email and the phone fields are
        // shown.
        open("name" to "Juan", "surname_first" to "Pérez", "surname_second" to "López", "hasMobile" to "0")
        val next = view<Button>(R.id.nextBtnPersonalInfoForm)
        assertEquals(View.VISIBLE, view<View>(R.id.email_container).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.phone_container).visibility)
        // Every field starts invalid: an email without a domain ending, nine phone digits, an RFC
        // that differs from the accepted one in its fourth letter, and a postal code that fills no
        // place.
        type(R.id.email_input, "juan@example")
        type(R.id.phone_input, "551234567")
        type(R.id.rfc_input, "PELA900115AB1")
        type(R.id.postal_input, "99999")
        waitFor { view<View>(R.id.loaderOnboarding).visibility == View.GONE }
        fillAddress()
        assertEquals("Roma Norte", view<EditText>(R.id.colonia_input).text.toString())
        // The button stays disabled while all three fields are wrong, and still after email and
        // phone are corrected. Only the RFC correction enables it, and an empty street disables it
        // again.
        assertFalse(next.isEnabled)
        type(R.id.email_input, "juan@example.com")
        type(R.id.phone_input, "5512345678")
        assertFalse(next.isEnabled)
        type(R.id.rfc_input, "PELJ900115AB1")
        assertTrue(next.isEnabled)
        type(R.id.calle_input, "")
        assertFalse(next.isEnabled)
        type(R.id.calle_input, "Orizaba")

        // Next copies the form into CreditData. The municipio comes from the postal lookup, and
        // noExterior keeps the hyphen exactly as typed.
        click(R.id.nextBtnPersonalInfoForm)
        assertEquals("Código de verificación", title())
        assertEquals("juan@example.com", CreditData.email)
        assertEquals("5512345678", CreditData.phone)
        assertEquals("PELJ900115AB1", CreditData.rfc)
        assertEquals("Cuauhtémoc", CreditData.municipio)
        assertEquals("1", CreditData.gender)
        assertEquals("12-B", CreditData.noExterior)
    }

    @Test
    fun postalReplyWithoutThePlaceLeavesTheCodeUnconfirmed() {
        openSignedUp()
        // Here the reply for 06700 carries only a success status and no place data.
        api.answerWith("06700", "{\"status\":\"success\"}")
        type(R.id.postal_input, "06700")
        waitFor { view<View>(R.id.loaderOnboarding).visibility == View.GONE }
        assertEquals("", CreditData.postalCode)
    }

    @Test
    fun verificationCodeAllowsThreeTriesUntilAResend() {
        openSignedUp()
        fillAddress()
        click(R.id.nextBtnPersonalInfoForm)
        assertEquals("5512345678", view<TextView>(R.id.mobileNumber).text.toString())
        // Checking the terms box both enables sending and stamps
        // CreditData.timeTermsAndConditionsCheck.
        assertFalse(view<Button>(R.id.sendCodeBtn).isEnabled)
        view<CheckBox>(R.id.termsCheck).isChecked = true
        assertNotEquals("", CreditData.timeTermsAndConditionsCheck)
        click(R.id.sendCodeBtn)
        waitFor { activity.findViewById<View>(R.id.otpNum1) != null }
        // Card.otpTimeReceived is 30, which is why the looper clock is moved 31 seconds below
        // before resend becomes enabled.
        assertEquals(30, Card.otpTimeReceived)

        // Before typing, the second box refuses input. After all six digits are typed, even the
        // first box is disabled.
        assertFalse(view<EditText>(R.id.otpNum2).isEnabled)
        // This code is sure to differ from the sent one: it is 000000, unless that is the code
        // that was sent, in which case it is 111111.
        val wrong = if (api.otpSent == "000000") "111111" else "000000"
        wrong.forEachIndexed { i, digit -> type(OTP_BOXES[i], digit.toString()) }
        assertFalse(view<EditText>(R.id.otpNum1).isEnabled)
        assertFalse(view<Button>(R.id.verificarBtn).isEnabled)
        click(R.id.radioCheckButton)
        val verify = view<Button>(R.id.verificarBtn)
        val error = view<TextView>(R.id.verificarErrorMessage)
        // Each wrong try lowers the count shown in the message, 2, then 1, then 0, and after the
        // last one verifying stays disabled.
        for (left in listOf(2, 1, 0)) {
            click(R.id.verificarBtn)
            waitFor { error.text.toString() == "El código no coincide, tienes $left intentos" }
        }
        assertFalse(verify.isEnabled)

        val resend = view<TextView>(R.id.reenviarBtn)
        assertFalse(resend.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertTrue(resend.isEnabled)
        val first = api.otpSent
        click(R.id.reenviarBtn)
        // Resending clears the boxes and makes the server send a second, different code. That new
        // code then passes and stamps timeOtpValidation.
        waitFor { api.otpSends == 2 && view<EditText>(R.id.otpNum1).text.isEmpty() }
        assertNotEquals(first, api.otpSent)
        api.otpSent!!.forEachIndexed { i, digit -> type(OTP_BOXES[i], digit.toString()) }
        click(R.id.radioCheckButton)
        click(R.id.verificarBtn)
        waitFor { title() == "Tu perfil de Linkedin" }
        assertNotEquals("", CreditData.timeOtpValidation)
    }

    @Test
    fun linkedInBetterServiceAndPermissionSteps() {
        openSignedUp()
        fillAddress()
        click(R.id.nextBtnPersonalInfoForm)
        verifyCode()
        val next = view<Button>(R.id.continueLinkedIn)
        type(R.id.linkedin_url_input, "https://example.com/in/juan")
        assertFalse(next.isEnabled)
        type(R.id.linkedin_url_input, "https://www.LinkedIn.com/in/juan")
        click(R.id.continueLinkedIn)
        assertEquals("https://www.LinkedIn.com/in/juan", CreditData.linkedInLink)
        assertEquals("Queremos ofrecerte un mejor servicio", title())

        // Back returns to the LinkedIn step, where skipping clears the stored link. The sheet's
        // back button stays on that step, while its confirm button moves on.
        activity.onBackPressed(); idle()
        click(R.id.linkedinSkip)
        assertEquals("", CreditData.linkedInLink)
        sheet(R.id.backLinkedinModal)
        assertEquals("Tu perfil de Linkedin", title())
        click(R.id.linkedinSkip)
        sheet(R.id.linkedinSkipConfirm)
        assertEquals("Queremos ofrecerte un mejor servicio", title())

        click(R.id.continueFlow)
        // Leaving the app a moment keeps the bank page open
        controller.pause().stop().start().resume(); idle()
        click(R.id.banksContinue)
        assertEquals("Permisos de la App", title())
        // Two back presses from the permissions step land on the "better service" step again.
        activity.onBackPressed(); idle()
        activity.onBackPressed(); idle()
        assertEquals("Queremos ofrecerte un mejor servicio", title())
        click(R.id.skip)
        sheet(R.id.linkedinSkipConfirm)
        assertEquals("Permisos de la App", title())
    }

    @Test
    fun accountCreationLeadsToTheResult() {
        toPermissions()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // With the session marked expired, allowing permissions starts an intent whose purpose is
        // "tokenExpired".
        api.sessionExpired = true
        click(R.id.allowPermissions)
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("tokenExpired", shadowOf(activity).nextStartedActivity.getStringExtra("purpose"))

        api.sessionExpired = false
        click(R.id.allowPermissions)
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val result = shadowOf(activity).nextStartedActivity
        assertEquals(ResultActivity::class.java.name, result.component!!.className)
        // A successful account creation hands result code 2 to ResultActivity.
        assertEquals(2, result.getIntExtra("Result", -1))
        assertTrue(api.accountCreated)
        // Drains every recorded request without waiting and keeps the last one whose envelope url
        // is the account-create path. Its data field holds the payload as a JSON string, which is
        // parsed a second time.
        val create = generateSequence { api.server.takeRequest(0, TimeUnit.SECONDS) }
            .map { JSONObject(it.body.readUtf8()) }.last { it.optString("url") == "/user/v1/account/create" }
            .let { JSONObject(it.getString("data")) }
        assertEquals("PELJ900115AB1", create.getString("rfc"))
        assertEquals(5512345678L, create.getLong("mobile"))
        // The number typed as "12-B" is sent as "12B", and the mobile is sent as a number rather
        // than a string.
        assertEquals("12B", create.getJSONObject("extra_info").getString("ext_number"))
        assertEquals("https://mx.linkedin.com/in/juan", create.getString("linked_in_url"))

        // With the server down the request fails, and the activity shows a
        // BottomSheetDialogGenericError.
        api.server.shutdown()
        click(R.id.allowPermissions)
        waitFor { activity.supportFragmentManager.fragments.any { it is BottomSheetDialogGenericError } }
    }

    companion object {
        /**
         * The box ids are listed in digit order, so digit i of a code is typed into box i.
         */
        val OTP_BOXES = listOf(R.id.otpNum1, R.id.otpNum2, R.id.otpNum3, R.id.otpNum4, R.id.otpNum5, R.id.otpNum6)
    }
}
