/*
 * Robolectric tests of the card-ordering onboarding. They cover the entry and transition screens,
 * the card-name carousel, the PIN, the manual and receiver address sheets, the generic address
 * form, the summary and the order result. Screens share static state in Card, DeliveryData,
 * DeliveryFormActivity.editing and StepsFragment.currentStep. The @Before method resets all of it,
 * because each screen reads what the previous one stored. Each test starts screens directly with
 * the intent a step would send, and started() pops the next launched intent so the flow can be
 * followed one screen at a time. Network replies from WalletApiServer come back on other threads,
 * so waitFor idles the main looper between polls.
 */
package www.galnorel.com.mx.onboarding

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.viewpager2.widget.ViewPager2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import www.galnorel.com.mx.CardsOnBoardingActivity
import www.galnorel.com.mx.DeliveryFormActivity
import www.galnorel.com.mx.R
import www.galnorel.com.mx.answerWith
import www.galnorel.com.mx.helpers.utils.Card
import www.galnorel.com.mx.helpers.utils.CardStatus
import www.galnorel.com.mx.helpers.utils.DeliveryData
import www.galnorel.com.mx.helpers.utils.DeliveryStatus
import www.galnorel.com.mx.onboarding.customize.OnboardingCustomizeScreen
import www.galnorel.com.mx.onboarding.form.AlterBottomForm
import www.galnorel.com.mx.onboarding.form.FormStateKey
import www.galnorel.com.mx.onboarding.form.FormStatuses
import www.galnorel.com.mx.onboarding.form.OnBoardingForm
import www.galnorel.com.mx.onboarding.summary.OnboardingSummary
import www.galnorel.com.mx.onboarding.tracing.TracingActivity
import www.galnorel.com.mx.standin.WalletApiServer

@RunWith(RobolectricTestRunner::class)
class OrderFlowTest {
    private val api = WalletApiServer()

    @Before fun start() {
        api.start()
        // An empty name and PIN and NOT_USED statuses put the order back at its start. OrderFlow
        // tests rely on these blanks to reach the "missing step" branches.
        Card.name = ""; Card.pin = ""; Card.listNamesSugest = mutableListOf()
        Card.status = CardStatus.NOT_USED; Card.deliveryStatus = DeliveryStatus.NOT_USED
        DeliveryData.street = ""; DeliveryData.extNum = ""; DeliveryData.col = ""; DeliveryData.city = ""
        DeliveryData.state = ""; DeliveryData.postalCode = ""; DeliveryData.phone = ""
        DeliveryData.firstName = ""; DeliveryData.lastName = ""; DeliveryData.refer = ""
        DeliveryFormActivity.editing = false; DeliveryData.shouldShowModal = false
        // Step 1 is the card name; other tests set 2 or 4 to change where a screen leads.
        StepsFragment.currentStep = 1
    }

    @After fun stop() { api.shutdown() }

    /**
     * Fails with "timed out" after 10 seconds instead of hanging. Each pass idles the main looper,
     * so callbacks posted from network threads get handled.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().get()

    /**
     * Pops the next started intent. If nothing was started this returns null, and the !! on
     * component in the callers throws.
     */
    private fun started(activity: Activity): Intent = shadowOf(activity).nextStartedActivity

    /**
     * Fills every field that the summary, sheets and order read. Only the zip varies: 64000 is
     * found by the lookup, 99999 is not, and 76001 leads to a rejected order.
     */
    private fun address(zip: String) {
        DeliveryData.street = "Morelos"; DeliveryData.extNum = "12"; DeliveryData.col = "Centro"
        DeliveryData.city = "Monterrey"; DeliveryData.state = "Nuevo León"; DeliveryData.postalCode = zip
        DeliveryData.firstName = "Ana"; DeliveryData.lastName = "Ruiz"; DeliveryData.phone = "8112345678"
    }

    /**
     * Finds the EditText by id under this view and sets its text, which fires the field's text
     * watchers.
     */
    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    @Test
    fun entryLeadsThroughTheTransitionToTheCardName() {
        val entry = start(CardsOnBoardingActivity::class.java, Intent().putExtra("accion", "onboarding"))
        val transition = started(entry)
        assertEquals(OnboardingTransition::class.java.name, transition.component!!.className)
        // The entry screen finishes itself once it has launched the transition.
        assertTrue(entry.isFinishing)
        val waiting = start(OnboardingTransition::class.java, transition)
        // Advances the looper clock by 3 seconds, so the transition's delayed launch runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val opened = shadowOf(waiting).nextStartedActivityForResult
        assertEquals(OnboardingCustomizeScreen::class.java.name, opened.intent.component!!.className)
        // The customize screen is started for a result with backRequestCode, so returning from it
        // reaches the entry flow.
        assertEquals(CardsOnBoardingActivity.backRequestCode, opened.requestCode)
    }

    @Test
    fun cardNameCarouselStoresTheChosenName() {
        val screen = start(OnboardingCustomizeScreen::class.java)
        val pager = screen.findViewById<ViewPager2>(R.id.selectname)
        // The name suggestions arrive from the server, so the test waits until the pager has an
        // adapter.
        waitFor { pager.adapter != null }
        assertEquals(listOf("Juan Perez", "Juan Perez Lopez", "J Perez Lopez", "Juan Perez L"), Card.listNamesSugest)
        // The right arrow moves the carousel from suggestion 0 to suggestion 1.
        screen.findViewById<ImageView>(R.id.arrowrigth).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Juan Perez Lopez", screen.findViewById<TextView>(R.id.cardName).text.toString())
        screen.findViewById<Button>(R.id.siguienteCustomizePart1).performClick()
        assertEquals("Juan Perez Lopez", Card.name)
        assertEquals(PinActivity::class.java.name, started(screen).component!!.className)
        // Choosing the name moves the step indicator from 1 to 2.
        assertEquals(2, StepsFragment.currentStep)

        // The EmptyCardName extra is how the result screen sends the user back; it is expected to
        // show error_empty_cardName.
        start(OnboardingCustomizeScreen::class.java, Intent().putExtra("EmptyCardName", "EmptyCardName"))
        assertEquals(screen.getString(R.string.error_empty_cardName), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pinIsStoredAndTheFlowGoesOnToTheAddress() {
        StepsFragment.currentStep = 2
        val pin = start(PinActivity::class.java, Intent().putExtra("EmptyPIN", "EmptyPIN"))
        assertEquals(pin.getString(R.string.error_empty_pin), ShadowToast.getTextOfLatestToast())
        assertEquals(pin.getString(R.string.pin_title), pin.findViewById<TextView>(R.id.createCardTitle).text.toString())
        val next = pin.findViewById<Button>(R.id.pinNextButton)
        pin.findViewById<EditText>(R.id.pinInput).setText("12")
        // Two digits keep the button disabled; four enable it.
        assertFalse(next.isEnabled)
        pin.findViewById<EditText>(R.id.pinInput).setText("4321")
        next.performClick()
        assertEquals("4321", Card.pin)
        assertEquals(DeliveryFormActivity::class.java.name, started(pin).component!!.className)
        assertEquals(3, StepsFragment.currentStep)

        // Step 4 means the PIN is being edited from the summary, so next leads back to the summary
        // instead of the address form.
        StepsFragment.currentStep = 4
        val again = start(PinActivity::class.java)
        again.findViewById<EditText>(R.id.pinInput).setText("1111")
        again.findViewById<Button>(R.id.pinNextButton).performClick()
        assertEquals(OnboardingSummary::class.java.name, started(again).component!!.className)
    }

    @Test
    fun manualAddressLooksUpTheZipAndGoesOnWhenValid() {
        val host = start(DeliveryFormActivity::class.java)
        // With no saved address, the host is expected to show the manual sheet tagged
        // AlterBottomForm.
        val sheet = host.supportFragmentManager.findFragmentByTag("AlterBottomForm") as DialogFragment
        val form = sheet.requireView()
        assertEquals(View.VISIBLE, host.findViewById<View>(R.id.manualAddressForm).visibility)
        form.type(R.id.zipCodeInput, "99999")
        // An unknown zip shows failedZipCode and clears the static AlterBottomForm.isNextEnabled.
        waitFor { form.findViewById<View>(R.id.failedZipCode).visibility == View.VISIBLE }
        assertFalse(AlterBottomForm.isNextEnabled)

        form.type(R.id.zipCodeInput, "64000")
        // A known zip fills the colony and puts "city, state" in the neighborhood field.
        waitFor { form.findViewById<EditText>(R.id.colonyInput).text.toString() == "Centro" }
        assertEquals("Monterrey, Nuevo León", form.findViewById<EditText>(R.id.neighborhoodInput).text.toString())
        assertTrue(AlterBottomForm.isNextEnabled)
        val next = form.findViewById<Button>(R.id.siguienteMapsActive)
        form.type(R.id.streetInput, "Morelos"); form.type(R.id.exteriorNumberInput, "12")
        form.type(R.id.recNameAlterInput, "Ana"); form.type(R.id.recLastNameAlterInput, "Ruiz")
        // A 5-digit phone shows failedPhoneMessage and keeps next disabled until the number has 10
        // digits.
        form.type(R.id.recPhoneAlterInput, "81123")
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.failedPhoneMessage).visibility)
        assertFalse(next.isEnabled)
        form.type(R.id.recPhoneAlterInput, "8112345678")
        assertTrue(next.isEnabled)
        next.performClick()
        assertEquals(OnboardingSummary::class.java.name, started(host).component!!.className)
        assertEquals("Nuevo León", DeliveryData.state)

        // returnMap brings the map view back on the host.
        form.findViewById<View>(R.id.returnMap).performClick()
        assertEquals(View.VISIBLE, host.findViewById<View>(R.id.map).visibility)

        // Edits write through to DeliveryData as they are typed: the neighborhood field sets city.
        // A 4-digit zip is stored as typed but disables next.
        form.type(R.id.neighborhoodInput, "Apodaca")
        assertEquals("Apodaca", DeliveryData.city)
        form.type(R.id.zipCodeInput, "6400")
        assertEquals("6400", DeliveryData.postalCode)
        assertFalse(next.isEnabled)
    }

    @Test
    fun manualAddressReopensWithTheSavedColony() {
        address("76001") // not covered: the lookup leaves the colony as it is
        DeliveryFormActivity.editing = true
        val host = start(DeliveryFormActivity::class.java)
        val form = (host.supportFragmentManager.findFragmentByTag("AlterBottomForm") as DialogFragment).requireView()
        form.type(R.id.streetInput, "Juárez")
        // The saved colony survives because the 76001 lookup leaves the colony as it is; only the
        // edited street changes.
        assertEquals("Centro", DeliveryData.col)
        assertEquals("Juárez", DeliveryData.street)
    }

    @Test
    fun receiverSheetNeedsItsFieldsAndAKnownZip() {
        address("99999")
        val host = start(DeliveryFormActivity::class.java)
        // With a full address already saved, the host is expected to open the receiver sheet
        // tagged BottomForm instead of the manual one.
        val form = (host.supportFragmentManager.findFragmentByTag("BottomForm") as DialogFragment).requireView()
        val next = form.findViewById<Button>(R.id.siguienteMapsActive)
        form.type(R.id.recReferenceInput, "")
        assertFalse(next.isEnabled)
        form.type(R.id.recPhoneInput, "81")
        assertEquals(View.VISIBLE, form.findViewById<LinearLayout>(R.id.failedPhoneMessage).visibility)
        form.type(R.id.recPhoneInput, "8112345678"); form.type(R.id.recReferenceInput, "Portón negro")
        assertTrue(next.isEnabled)
        next.performClick()
        // The zip is looked up only when next is tapped. 99999 gives the not-found toast and
        // disables next again.
        waitFor { ShadowToast.getTextOfLatestToast() == "El código postal no fue encontrado." }
        assertFalse(next.isEnabled)

        // A lookup without the city is an error; an answer after the sheet closed still goes on.
        api.answerWith("06701", "{\"status\":\"success\"}")
        DeliveryData.postalCode = "06701"
        form.type(R.id.recReferenceInput, "Portón")
        next.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Error inesperado, intenta de nuevo más tarde." }

        DeliveryData.postalCode = "06700"
        form.type(R.id.recReferenceInput, "Portón gris")
        next.performClick()
        (host.supportFragmentManager.findFragmentByTag("BottomForm") as DialogFragment).dismissNow()
        waitFor { shadowOf(host).peekNextStartedActivity() != null }
        assertEquals(OnboardingSummary::class.java.name, started(host).component!!.className)
        assertEquals("Cuauhtémoc", DeliveryData.city)
        assertEquals("Portón gris", DeliveryData.refer)
    }

    @Test
    fun addressFormShowsItsFieldsByStatusAndSharesValues() {
        // OnBoardingForm keeps 11 field fragments in its fragments list. Their visibility follows
        // FORM_STATUS updates made through formState.
        val form = start(OnBoardingForm::class.java)
        shadowOf(Looper.getMainLooper()).idle()
        val shown = { form.fragments.map { it.isVisible } }
        // At first only the first field and the last three are visible.
        assertEquals(listOf(true, false, false, false, false, false, false, false, true, true, true), shown())
        // MAP_HIDDEN hides the first field and shows the other ten.
        form.formState.update(FormStateKey.FORM_STATUS, FormStatuses.MAP_HIDDEN, "")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(false) + List(10) { true }, shown())

        val interior = form.fragments[0] as SingleInput
        // Fragment 0 and the right side of fragment 5 are both tied to INTERIOR_KEY, so typing in
        // one updates the other and the state.
        interior.textInput!!.setText("4B")
        val pair = form.fragments[5] as DoubleInput
        assertEquals("4B", pair.rightTextInput!!.text.toString())
        assertEquals("4B", form.formState.data[OnBoardingForm.INTERIOR_KEY]!!.value)

        val street = form.fragments[4] as SingleInput
        // A VALUE update for STREET_KEY is pushed into the street field's text.
        form.formState.update(FormStateKey.VALUE, "Calle 5", OnBoardingForm.STREET_KEY)
        assertEquals("Calle 5", street.textInput!!.text.toString())
        // OPTION_SELECTED hides the street field while the interior pair and the single interior
        // field stay visible.
        form.formState.update(FormStateKey.FORM_STATUS, FormStatuses.OPTION_SELECTED, "")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(street.isHidden && pair.isVisible && interior.isVisible)

        val test = form.findViewById<Button>(R.id.testButton)
        // Two taps on the test button are expected to fill the street with "Test Street", lock
        // that field and enable send.
        test.performClick(); test.performClick()
        assertEquals("Test Street", street.textInput!!.text.toString())
        assertFalse(street.textInput!!.isEnabled)
        assertTrue(form.findViewById<Button>(R.id.formSendButton).isEnabled)

        // Recreated (a rotation): the same fields, still following the state, and the buttons work.
        val again = Robolectric.buildActivity(OnBoardingForm::class.java).setup().recreate().get()
        assertEquals(11, again.supportFragmentManager.fragments.count { it.id == R.id.formContainer })
        again.formState.update(FormStateKey.FORM_STATUS, FormStatuses.MAP_HIDDEN, "")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(false) + List(10) { true }, again.fragments.map { it.isVisible })
        again.findViewById<Button>(R.id.testButton).performClick()
        assertTrue(again.findViewById<Button>(R.id.formSendButton).isEnabled)
    }

    @Test
    fun summaryShowsTheOrderAndEditsEachStep() {
        Card.name = "Ana Ruiz"; Card.pin = "1234"; address("64000")
        // The error extra, sent by the result screen after a failed order, is expected to show
        // error_order_card.
        val summary = start(OnboardingSummary::class.java, Intent().putExtra("error", true))
        assertEquals(summary.getString(R.string.error_order_card), ShadowToast.getTextOfLatestToast())
        assertEquals("Ana Ruiz", summary.findViewById<TextView>(R.id.summaryCardName).text.toString())
        assertEquals(summary.getString(R.string.summary_pin_done), summary.findViewById<TextView>(R.id.summaryPin).text.toString())
        // The delivery line is built from the receiver's first and last names.
        assertEquals("Se entregará a Ana Ruiz", summary.findViewById<TextView>(R.id.addressLine1).text.toString())
        summary.findViewById<View>(R.id.editCardName).performClick()
        assertEquals(OnboardingCustomizeScreen::class.java.name, started(summary).component!!.className)
        summary.findViewById<View>(R.id.editAddress).performClick()
        assertEquals(DeliveryFormActivity::class.java.name, started(summary).component!!.className)
        // Editing the address from the summary sets the static editing flag, so the form reopens
        // with the saved data.
        assertTrue(DeliveryFormActivity.editing)
        summary.findViewById<View>(R.id.confirmOrderButton).performClick()
        assertEquals(OnboardingResult::class.java.name, started(summary).component!!.className)
        // Confirming moves the step indicator to 4.
        assertEquals(4, StepsFragment.currentStep)
    }

    @Test
    fun orderSendsBackToTheMissingStep() {
        // With nothing saved, the address is checked first. The result screen sends the user to
        // the address form with a flag and sets editing and shouldShowModal.
        val noAddress = start(OnboardingResult::class.java)
        val back = started(noAddress)
        assertEquals(DeliveryFormActivity::class.java.name, back.component!!.className)
        assertTrue(back.hasExtra("EmptyValueOfDataDelivery") && DeliveryFormActivity.editing && DeliveryData.shouldShowModal)

        address("64000")
        // With an address but no name, the result screen sends the user to the name screen; a
        // missing PIN is checked only after that.
        val noName = started(start(OnboardingResult::class.java))
        assertEquals(OnboardingCustomizeScreen::class.java.name, noName.component!!.className)
        assertTrue(noName.hasExtra("EmptyCardName"))

        Card.name = "Ana Ruiz"
        val noPin = started(start(OnboardingResult::class.java))
        assertEquals(PinActivity::class.java.name, noPin.component!!.className)
        assertTrue(noPin.hasExtra("EmptyPIN"))
        // Waits up to 200 ms for a request. It passes if none arrives or if the one that arrives
        // is not orderCard. clone() reads the body without consuming it.
        assertNull(api.server.takeRequest(200, java.util.concurrent.TimeUnit.MILLISECONDS)?.takeIf {
            it.body.clone().readUtf8().contains("orderCard") })
    }

    @Test
    fun orderingTheCardShowsTheSuccessSheetAndLeadsToTracking() {
        Card.name = "Ana Ruiz"; Card.pin = "1234"; address("64000")
        val result = start(OnboardingResult::class.java)
        // The outcome sheet appears once the order reply has been handled on the main thread.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(CardStatus.INACTIVE, Card.status)
        assertEquals(DeliveryStatus.IN_PROGRESS, Card.deliveryStatus)
        // The server is expected to hold card status "0" and the PIN sent with the order.
        assertEquals("0", api.cardStatus)
        assertEquals("1234", api.pin)
        // The success sheet's follow-up button opens tracking.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.follow_up_button).performClick()
        assertEquals(TracingActivity::class.java.name, started(result).component!!.className)
    }

    @Test
    fun failedOrderShowsTheFailSheetAndGoesBackToTheSummary() {
        Card.name = "Ana Ruiz"; Card.pin = "1234"; address("76001")
        val rejected = start(OnboardingResult::class.java)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        // A rejected order leaves the card NOT_USED.
        assertEquals(CardStatus.NOT_USED, Card.status)
        ShadowDialog.getLatestDialog().findViewById<ImageView>(R.id.close_went_wrong).performClick()
        val summary = started(rejected)
        assertEquals(OnboardingSummary::class.java.name, summary.component!!.className)
        // error=true on the summary triggers the error_order_card toast that
        // summaryShowsTheOrderAndEditsEachStep checks.
        assertTrue(summary.getBooleanExtra("error", false))

        // reset() forgets the earlier dialogs, so getLatestDialog only reports a sheet shown by
        // the next attempt.
        ShadowDialog.reset()
        // A 500 reply with success false should also end in a sheet.
        api.answerWith("orderCard", "{\"success\":false,\"message\":\"Internal error\"}", 500)
        start(OnboardingResult::class.java)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }

        ShadowDialog.reset()
        // With the server down the order call fails to connect, and a sheet is still expected.
        api.server.shutdown()
        start(OnboardingResult::class.java)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
    }
}
