/*
 * Checks which fragment ResultActivity places in resultFragmentContainer for each "Result" extra,
 * and where its close and back actions lead. Each call to show builds a fresh activity from an
 * intent that carries an extra only when the argument is non-null, so the missing-extra case can
 * be tested too.
 */
package www.galnorel.com.mx.creditonboarding.result

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import mx.com.galnorel.galnorel.MainActivity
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
import www.galnorel.com.mx.R
import www.galnorel.com.mx.creditonboarding.result.activity.ResultActivity
import www.galnorel.com.mx.creditonboarding.result.fragments.BuildingFragment
import www.galnorel.com.mx.creditonboarding.result.fragments.CongratulationsFragment
import www.galnorel.com.mx.creditonboarding.result.fragments.ReviewingFragment
import www.galnorel.com.mx.creditonboarding.result.fragments.SorryFragment
import www.galnorel.com.mx.onboarding.customize.OnboardingCustomizeScreen
import www.galnorel.com.mx.standin.WalletApiServer

@RunWith(RobolectricTestRunner::class)
class ResultActivityTest {
    private val api = WalletApiServer()

    @Before fun start() { api.start() }
    @After fun stop() { api.shutdown() }

    private fun show(result: Int?, amount: String? = null): ResultActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ResultActivity::class.java)
        if (result != null) intent.putExtra("Result", result)
        if (amount != null) intent.putExtra("creditApprovedAmount", amount)
        return Robolectric.buildActivity(ResultActivity::class.java, intent).setup().get()
    }

    private fun shown(activity: ResultActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.resultFragmentContainer)!!

    @Test
    fun eachResultHasItsScreen() {
        // Result 0 shows congratulations. The amount "12500.75" becomes "$12,500", with a
        // thousands separator and the cents cut off rather than rounded, since rounding would give
        // $12,501.
        val congrats = show(0, "12500.75")
        assertTrue(shown(congrats) is CongratulationsFragment)
        assertEquals("$12,500", congrats.findViewById<TextView>(R.id.amount).text.toString())
        congrats.findViewById<Button>(R.id.closeResult).performClick()
        val customize = shadowOf(congrats).nextStartedActivity
        assertEquals(OnboardingCustomizeScreen::class.java.name, customize.component!!.className)
        // Closing congratulations opens the customize screen with isCredit set to true.
        assertTrue(customize.getBooleanExtra("isCredit", false))
        // An amount that cannot be read as a number shows as "$0".
        assertEquals("$0", show(0, "mucho").findViewById<TextView>(R.id.amount).text.toString())

        // Result 1 shows the sorry screen, a missing extra shows the reviewing screen, and 3 shows
        // the building screen.
        assertTrue(shown(show(1)) is SorryFragment)
        assertTrue(shown(show(null)) is ReviewingFragment)
        val building = show(3)
        assertTrue(shown(building) is BuildingFragment)
        // On the building screen, close starts MainActivity, and back sends it with purpose
        // "dashboardAction".
        building.findViewById<Button>(R.id.closeResult).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(building).nextStartedActivity.component!!.className)
        building.onBackPressed()
        assertEquals("dashboardAction", shadowOf(building).nextStartedActivity.getStringExtra("purpose"))
    }
}
