/*
 * Shows the outcome of a credit application by placing one of four result fragments in a single
 * container, chosen by the integer "Result" extra. Before that, onCreate copies the applicant name
 * and approved amount from the launching intent into CreditData, where CongratulationsFragment
 * reads the amount. Back presses and three header views all leave through goToMain, which reopens
 * MainActivity on the dashboard.
 */
package www.galnorel.com.mx.creditonboarding.result.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import mx.com.galnorel.galnorel.MainActivity
import www.galnorel.com.mx.R
import www.galnorel.com.mx.creditonboarding.result.fragments.BuildingFragment
import www.galnorel.com.mx.creditonboarding.result.fragments.CongratulationsFragment
import www.galnorel.com.mx.creditonboarding.result.fragments.ReviewingFragment
import www.galnorel.com.mx.creditonboarding.result.fragments.SorryFragment
import www.galnorel.com.mx.helpers.utils.CreditData

class ResultActivity : AppCompatActivity() {

    /**
     * All four fragments are built with the activity, though changeView attaches only one of them
     * per onCreate.
     */
    private val congratulationsFragment = CongratulationsFragment.getInstance()
    private val sorryFragment = SorryFragment.getInstance()
    private val reviewingFragment = ReviewingFragment.getInstance()
    private val buildingFragment = BuildingFragment.getInstance()

    private fun changeView(result: Int) {
        val transaction = supportFragmentManager.beginTransaction()
        // A value outside 0 to 3 matches no branch, so the transaction replaces nothing and the
        // container stays empty.
        when (result) {
            CONGRATULATIONS -> transaction.replace(R.id.resultFragmentContainer, congratulationsFragment)
            SORRY -> transaction.replace(R.id.resultFragmentContainer, sorryFragment)
            REVIEWING -> transaction.replace(R.id.resultFragmentContainer, reviewingFragment)
            BUILDING -> transaction.replace(R.id.resultFragmentContainer, buildingFragment)
        }
        transaction.addToBackStack(null)
        transaction.commit()
    }

    private fun goToMain() {
        val intent = Intent(this@ResultActivity, MainActivity::class.java)
        // With CLEAR_TOP, if MainActivity is already in the task, the activities above it, this
        // one included, are finished.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra("purpose", "dashboardAction")
        intent.putExtra("dashboardUrl", "/index.php")
        startActivity(intent)
    }

    /**
     * super is not called, so back never pops the fragment back stack that changeView adds to and
     * always goes to the dashboard.
     */
    override fun onBackPressed() {
        goToMain()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_credit_result)

        val decorView = window.decorView
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR // dark icons on a white status bar
        window.statusBarColor = Color.WHITE

        findViewById<ImageView>(R.id.return_button).setOnClickListener {
            goToMain()
        }

        findViewById<ImageView>(R.id.udtToolbarLogo).setOnClickListener {
            goToMain()
        }

        findViewById<TextView>(R.id.creditResultSubtitle).setOnClickListener {
            goToMain()
        }

        if (intent != null) {

            // Only "name" is checked. A missing surname extra is left out of the name.
            if (intent.hasExtra("name"))
                CreditData.name = listOfNotNull(intent.getStringExtra("name"), intent.getStringExtra("surname_first"), intent.getStringExtra("surname_second")).joinToString(" ")

            // When the extra is missing or null, CreditData keeps whatever amount it already held.
            if (intent.hasExtra("creditApprovedAmount") && intent.getStringExtra("creditApprovedAmount") != null)
                CreditData.approvedAmount = intent.getStringExtra("creditApprovedAmount")!!

            // A missing "Result" extra falls back to REVIEWING (2).
            changeView(intent.getIntExtra("Result", REVIEWING))
        }
    }

    companion object {
        /**
         * These values are the codes expected in the "Result" extra.
         */
        private const val CONGRATULATIONS = 0
        private const val SORRY = 1
        private const val REVIEWING = 2
        private const val BUILDING = 3
    }
}
