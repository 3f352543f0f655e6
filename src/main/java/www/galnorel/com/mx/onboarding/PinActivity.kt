/*
 * Collects the four-digit PIN. Each text change re-checks the input, and the button is enabled
 * only when it is exactly four digits. On tap, the PIN is stored in Card.pin and
 * StepsFragment.currentStep decides the next screen. A value of 4 means the user came from the
 * summary's edit link and goes back there. Any other value advances the step to 3 and opens the
 * delivery form. This screen is not finished, so back returns here.
 */
package www.galnorel.com.mx.onboarding

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import www.galnorel.com.mx.DeliveryFormActivity
import www.galnorel.com.mx.R
import www.galnorel.com.mx.helpers.utils.Card
import www.galnorel.com.mx.onboarding.summary.OnboardingSummary

/**
 * Step 2 of the card order: the card's four-digit PIN goes into Card.pin, then the delivery
 * address follows (or the summary, when the PIN is changed from there, step 4).
 */
class PinActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OnboardingNewToolbar.toolbarTitle = getString(R.string.pin_title)
        OnboardingNewToolbar.close_or_back = 1
        setContentView(R.layout.activity_pin)
        // Only the extra's presence counts; any string value, even an empty one, shows the toast.
        if (intent.getStringExtra("EmptyPIN") != null) {
            Toast.makeText(this, R.string.error_empty_pin, Toast.LENGTH_SHORT).show()
        }
        val pin = findViewById<EditText>(R.id.pinInput)
        val next = findViewById<Button>(R.id.pinNextButton)
        // Only the enabled state is set here; the inactive background is applied on the first text
        // change.
        next.isEnabled = false
        pin.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Exactly four digits: "1234" enables the button, while "123" or "12345" disables
                // it.
                val valid = s.toString().matches(Regex("\\d{4}"))
                next.isEnabled = valid
                next.setBackgroundResource(if (valid) R.drawable.udt_button else R.drawable.udt_button_inactive)
            }
        })
        next.setOnClickListener {
            // Safe to store as is, because the button is only enabled for a four-digit text.
            Card.pin = pin.text.toString()
            // OnboardingSummary's edit links set step 4 before opening this screen.
            if (StepsFragment.currentStep == 4) {
                startActivity(Intent(this, OnboardingSummary::class.java))
            } else {
                StepsFragment.currentStep = 3
                startActivity(Intent(this, DeliveryFormActivity::class.java))
            }
        }
    }
}
