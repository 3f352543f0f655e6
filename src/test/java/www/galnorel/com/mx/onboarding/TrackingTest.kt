/*
 * Robolectric tests that open the card-tracking screens against a local WalletApiServer and check
 * the text, colors and visibility each delivery status produces. tracker() sets the status the
 * server will answer with, builds TracingActivity and polls the main looper until the fragment in
 * R.id.tracingFragment has a view. Which fragment appears and what it shows also depend on the
 * static MainActivity.typeOfCard and DeliveryData fields, so each test sets them before calling
 * tracker(), and the @Before and @After hooks reset them. The last test drives OnboardingTracing
 * directly through its main button.
 */
package www.galnorel.com.mx.onboarding

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import mx.com.galnorel.galnorel.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import www.galnorel.com.mx.R
import www.galnorel.com.mx.helpers.utils.DeliveryData
import www.galnorel.com.mx.onboarding.tracing.FirstFragment
import www.galnorel.com.mx.onboarding.tracing.OnboardingTracing
import www.galnorel.com.mx.onboarding.tracing.SecondFragment
import www.galnorel.com.mx.onboarding.tracing.TracingActivity
import www.galnorel.com.mx.onboarding.tracing.TracingState
import www.galnorel.com.mx.standin.WalletApiServer

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own server, started
     * in start and shut down in stop.
     */
    private val api = WalletApiServer()

    /**
     * DeliveryData is static and outlives a test, so the name is cleared before each one.
     */
    @Before fun start() { api.start(); DeliveryData.firstName = "" }
    /**
     * typeOfCard is static too; clearing it keeps a "Credit" set in one test from changing the
     * fragment chosen in the next.
     */
    @After fun stop() { api.shutdown(); MainActivity.typeOfCard = "" }

    /**
     * Checks the condition, then sleeps 20 ms and idles the main looper so work posted to the main
     * thread runs before the next check; fails with "timed out" once 10 s have passed.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Opens the tracker as the app does and returns its fragment once the stand-in has answered. */
    private fun tracker(status: String): Fragment {
        // Set before the activity is built, so the request it sends during setup is answered with
        // this status.
        api.deliveryStatus = status
        val activity = Robolectric.buildActivity(TracingActivity::class.java).setup().get()
        var fragment: Fragment? = null
        // Loops until a fragment sits in the container and has created its view, so later
        // requireView calls do not throw.
        waitFor {
            fragment = activity.supportFragmentManager.findFragmentById(R.id.tracingFragment)
            fragment?.view != null
        }
        // The loop ends only when both fragment and its view are non-null, so !! cannot throw
        // here.
        return fragment!!
    }

    private fun Fragment.text(id: Int) = requireView().findViewById<TextView>(id)
    /**
     * Resolves a color resource to the ARGB int that currentTextColor returns, so the two can be
     * compared directly.
     */
    private fun color(id: Int) = ContextCompat.getColor(org.robolectric.RuntimeEnvironment.getApplication(), id)

    @Test
    fun trackerFollowsTheDeliveryStatus() {
        MainActivity.typeOfCard = "Debit"
        api.orderCardDate = "2026-01-01"
        DeliveryData.firstName = "Ana"
        DeliveryData.street = "Insurgentes"

        // Each of "2", "5" and "6" gives FirstFragment with the first step in light blue.
        for (status in listOf("2", "5", "6")) {
            val first = tracker(status)
            assertTrue(first is FirstFragment)
            assertEquals(color(R.color.udt_blue_light), first.text(R.id.text_tracing_1).currentTextColor)
        }
        // At "3" the first step turns dark blue and the second light blue, and textView6 joins
        // name and street, so "Ana" and "Insurgentes" give "Ana\n en Insurgentes".
        val onTheWay = tracker("3")
        assertEquals(color(R.color.udt_dark_blue), onTheWay.text(R.id.text_tracing_1).currentTextColor)
        assertEquals(color(R.color.udt_blue_light), onTheWay.text(R.id.text_tracing_2).currentTextColor)
        assertTrue(onTheWay.text(R.id.textView6).text.contains("Ana\n en Insurgentes"))
        // Spanish month names, so a date reads, for example, "Fecha estimada 05 marzo 2026":
        // two-digit day, month name, four-digit year.
        val months = "(enero|febrero|marzo|abril|mayo|junio|julio|agosto|septiembre|octubre|noviembre|diciembre)"
        assertTrue(onTheWay.text(R.id.textEstimatedDate).text.matches(Regex("Fecha estimada \\d{2} $months \\d{4}")))

        val arriving = tracker("4")
        assertEquals(color(R.color.udt_blue_light), arriving.text(R.id.text_tracing_3).currentTextColor)
        // At "8" the fourth step is dark blue, textView6 is INVISIBLE, so it still keeps its
        // space, and the date has no "Fecha estimada" prefix.
        val delivered = tracker("8")
        assertEquals(color(R.color.udt_dark_blue), delivered.text(R.id.text_tracing_4).currentTextColor)
        assertEquals(View.INVISIBLE, delivered.text(R.id.textView6).visibility)
        assertTrue(delivered.text(R.id.textEstimatedDate).text.matches(Regex("\\d{2} $months \\d{4}")))
        // For a debit card, "7" keeps FirstFragment and relabels steps 3 and 4.
        val failed = tracker("7")
        assertEquals("No pudimos entregarla", failed.text(R.id.text_tracing_3).text.toString())
        assertEquals("Preparando el reenvío", failed.text(R.id.text_tracing_4).text.toString())

        // For a credit card the same status "7" gives SecondFragment instead, with its error
        // message shown.
        MainActivity.typeOfCard = "Credit"
        val credit = tracker("7")
        assertTrue(credit is SecondFragment)
        assertEquals(View.VISIBLE, credit.requireView().findViewById<View>(R.id.error_msg_status3).visibility)
        assertTrue(credit.text(R.id.textEstimatedDate).text.startsWith("Nueva fecha estimada "))
    }

    @Test
    fun contactSupportOpensAMailAndNoDateHidesTheLine() {
        MainActivity.typeOfCard = "Debit"
        val fragment = tracker("3")
        // orderCardDate is left unset on this server, so the estimated-date line is GONE, which
        // removes its space.
        assertEquals(View.GONE, fragment.text(R.id.textEstimatedDate).visibility)
        fragment.text(R.id.contactSoporte).performClick()
        // nextStartedActivity returns the intent the tap tried to start; it must be a mailto
        // SENDTO whose URI carries the address and "débito" for a debit card.
        val mail = shadowOf(fragment.requireActivity()).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        assertTrue(mail.data.toString().contains("tarjeta@cards.example"))
        assertTrue(mail.data.toString().contains("débito"))

        // With no mail app a tap opens nothing, and the screen stays.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(true)
        tracker("3").text(R.id.contactSoporte).performClick()
        MainActivity.typeOfCard = "Credit"
        // Covers the contact button of SecondFragment, reached through a credit card and status
        // "7".
        tracker("7").text(R.id.contactSoporte).performClick()
    }

    @Test
    fun onboardingTracingStepsItsTimeline() {
        // Recreated (a rotation), it shows one timeline: five points and the address, the sixth hidden.
        val activity = Robolectric.buildActivity(OnboardingTracing::class.java).setup().recreate().get()
        // Seven is the six timeline fragments plus the address fragment; a second set added on
        // recreate would raise the count.
        assertEquals(7, activity.supportFragmentManager.fragments.count { it.id == R.id.tracingContainer })
        // Reads the title of the i-th timeline fragment.
        fun title(i: Int) = activity.tracingFragments[i].requireView().findViewById<TextView>(R.id.tracingTitle)
        val next = activity.findViewById<View>(R.id.tracingMainButton)
        assertEquals(color(R.color.udt_blue_light), title(0).currentTextColor)
        assertTrue(activity.tracingFragments[4].isHidden)

        // After three taps the third point is titled "Ya enviamos tu tarjeta", the fourth is
        // ACTIVE, and the third point's button is shown.
        repeat(3) { next.performClick() }
        assertEquals("Ya enviamos tu tarjeta", title(2).text.toString())
        assertEquals(TracingState.ACTIVE, activity.tracingData.data[3].tracingState)
        assertEquals(View.VISIBLE, activity.tracingFragments[2].requireView().findViewById<View>(R.id.tracingButton).visibility)

        next.performClick()
        // Idling lets the show and hide transactions from the tap run before their results are
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        // The fourth tap marks point four as failed, in red, and shows the fifth point and the
        // address fragment.
        assertEquals(color(R.color.udt_red_error), title(3).currentTextColor)
        assertEquals("No pudimos entregarla", title(3).text.toString())
        assertTrue(activity.tracingFragments[4].isVisible && activity.addressFragment.isVisible)

        next.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The fifth tap swaps the address fragment for the sixth point and marks data[4] as
        // SUCCESS.
        assertTrue(activity.tracingFragments[5].isVisible && activity.addressFragment.isHidden)
        assertEquals(TracingState.SUCCESS, activity.tracingData.data[4].tracingState)
    }
}
