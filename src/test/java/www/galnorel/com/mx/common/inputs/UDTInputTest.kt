/*
 * Checks how UDTInput cleans up typed text and runs a zip code lookup against a local
 * WalletApiServer. Each test builds a form of hidden views whose ids UDTInput looks up inside the
 * parent passed to initChilds. The input shows or hides those views and fills their fields. The
 * test reads these changes either at once or, for network answers, through waitUntil.
 */
package www.galnorel.com.mx.common.inputs

import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.json.JSONObject
import www.galnorel.com.mx.R
import www.galnorel.com.mx.answerWith
import www.galnorel.com.mx.onboarding.form.AlterBottomForm
import www.galnorel.com.mx.standin.WalletApiServer
import www.galnorel.com.mx.waitUntil

@RunWith(RobolectricTestRunner::class)
class UDTInputTest {
    /**
     * The server starts before each test and shuts down after it, so no lookup answer is carried
     * into the next test.
     */
    private val api = WalletApiServer()
    private lateinit var activity: AppCompatActivity
    private lateinit var form: LinearLayout

    /**
     * Every helper view starts out GONE, so a VISIBLE state seen later can only have come from the
     * input.
     */
    @Before fun start() {
        api.start()
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        form = LinearLayout(activity)
        form.addView(RelativeLayout(activity).apply { id = R.id.zipCodeLoad; visibility = View.GONE })
        for (container in listOf(R.id.failedZipCode, R.id.failedPhoneMessage)) {
            form.addView(LinearLayout(activity).apply { id = container; visibility = View.GONE })
        }
        for ((container, input) in listOf(R.id.neighborhoodContainer to R.id.neighborhoodInput, R.id.colonyContainer to R.id.colonyInput)) {
            form.addView(LinearLayout(activity).apply { id = container; visibility = View.GONE; addView(EditText(activity).apply { id = input }) })
        }
        activity.setContentView(form)
    }

    @After fun stop() { api.shutdown() }

    /**
     * Wraps a fresh EditText in a UDTInput, adds it to the form, and turns on only the rules
     * chosen by the flags. The returned EditText is where the test types.
     */
    private fun field(isZipCode: Boolean = false, isPhone: Boolean = false, isAmount: Boolean = false, isCard: Boolean = false): EditText {
        val input = UDTInput(activity)
        val edit = EditText(activity)
        input.addView(edit)
        form.addView(input)
        input.initChilds(edit, TextView(activity).apply { text = "*Campo" }, form, isZipCode, isPhone, null, isAmount, isCard)
        return edit
    }


    @Test
    fun fieldRulesNormaliseWhatIsTyped() {
        val clabe = UDTInput(activity)
        val auto = AutoCompleteTextView(activity)
        clabe.addView(auto)
        clabe.initChildsAutocomplete(auto, TextView(activity), form, isCLABE = true)
        // The text holds 22 digits once the dashes and spaces are gone, and only the first 18 are
        // kept.
        auto.setText("0121-8000 1234 5678 9012 34")
        assertEquals("012180001234567890", clabe.getText().toString())

        val card = field(isCard = true)
        // The 19 digits typed are cut to the first 16.
        card.setText("4169 1600 0012 3456 789")
        assertEquals("4169160000123456", card.text.toString())

        val amount = field(isAmount = true)
        // Leading zeros are dropped and a bare decimal point gets a leading 0. The long case keeps
        // all 11 whole digits and its two decimals.
        amount.setText("007.25")
        assertEquals("7.25", amount.text.toString())
        amount.setText(".5")
        assertEquals("0.5", amount.text.toString())
        amount.setText("0012345678901.50")
        assertEquals("12345678901.50", amount.text.toString())

        val phone = field(isPhone = true)
        val phoneError = form.findViewById<View>(R.id.failedPhoneMessage)
        // A five-digit number shows the phone error, and ten digits hide it again.
        phone.setText("55123")
        assertEquals(View.VISIBLE, phoneError.visibility)
        phone.setText("5512345678")
        assertEquals(View.GONE, phoneError.visibility)
    }

    @Test
    fun zipCodeIsLookedUp() {
        val zip = field(isZipCode = true)
        // An answer without the colony is ignored; the next lookup still fills the form.
        api.answerWith("06701", JSONObject().put("status", "success").put("municipio", "Cuauhtémoc").put("estado", "Ciudad de México").toString())
        zip.setText("06701")
        waitUntil { form.findViewById<View>(R.id.zipCodeLoad).visibility == View.GONE }
        zip.setText("06700")
        waitUntil { form.findViewById<View>(R.id.colonyContainer).visibility == View.VISIBLE }
        assertEquals("Cuauhtémoc, Ciudad de México", form.findViewById<EditText>(R.id.neighborhoodInput).text.toString())
        assertEquals("Roma Norte", form.findViewById<EditText>(R.id.colonyInput).text.toString())
        // The lookup also sets the static flag that enables the form's next step. A failing zip
        // code clears it again.
        assertTrue(AlterBottomForm.isNextEnabled)

        zip.setText("99999")
        waitUntil { form.findViewById<View>(R.id.failedZipCode).visibility == View.VISIBLE }
        assertFalse(AlterBottomForm.isNextEnabled)
    }
}
