package www.galnorel.com.mx.onboarding.summary

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import www.galnorel.com.mx.DeliveryFormActivity
import www.galnorel.com.mx.R
import www.galnorel.com.mx.helpers.utils.Card
import www.galnorel.com.mx.onboarding.OnboardingNewToolbar
import www.galnorel.com.mx.onboarding.OnboardingResult
import www.galnorel.com.mx.onboarding.PinActivity
import www.galnorel.com.mx.onboarding.StepsFragment
import www.galnorel.com.mx.onboarding.customize.OnboardingCustomizeScreen

/**
 * Step 4 of the card order: the card name, the PIN step and the delivery address (AddressSummary),
 * each with its edit link back to its step (which returns here, step 4), and the confirmation that
 * orders the card (OnboardingResult). Extra "error" = true: the last order failed.
 */
class OnboardingSummary : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StepsFragment.currentStep = 4
        OnboardingNewToolbar.toolbarTitle = getString(R.string.summary_title)
        OnboardingNewToolbar.close_or_back = 1
        setContentView(R.layout.activity_onboarding_summary)
        if (intent.getBooleanExtra("error", false)) {
            Toast.makeText(this, R.string.error_order_card, Toast.LENGTH_LONG).show()
        }
        findViewById<TextView>(R.id.summaryCardName).text = Card.name
        findViewById<TextView>(R.id.summaryPin).setText(
            if (Card.pin.isEmpty()) R.string.summary_pin_missing else R.string.summary_pin_done)
        edit(R.id.editCardName, Intent(this, OnboardingCustomizeScreen::class.java))
        edit(R.id.editPin, Intent(this, PinActivity::class.java))
        findViewById<View>(R.id.editAddress).setOnClickListener {
            DeliveryFormActivity.editing = true
            startActivity(Intent(this, DeliveryFormActivity::class.java))
        }
        findViewById<Button>(R.id.confirmOrderButton).setOnClickListener {
            startActivity(Intent(this, OnboardingResult::class.java))
        }
    }

    private fun edit(id: Int, intent: Intent) {
        findViewById<View>(id).setOnClickListener {
            StepsFragment.currentStep = 4
            startActivity(intent)
        }
    }
}
