package www.galnorel.com.mx

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import www.galnorel.com.mx.onboarding.OnboardingTransition
import www.galnorel.com.mx.onboarding.StepsFragment

/**
 * The entry of the card order, started with accion=onboarding: it opens the transition to the
 * first step (the card name) and closes, so going back from the flow skips it.
 */
class CardsOnBoardingActivity : AppCompatActivity() {
    companion object {
        /** The request code the flow's screens are started with; a result for it closes the screen below. */
        const val backRequestCode = 1001
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.getStringExtra("accion") == "onboarding") {
            StepsFragment.currentStep = 1
            val transition = Intent(this, OnboardingTransition::class.java)
            transition.putExtra(OnboardingTransition.ARGUMENT_NAME, OnboardingTransition.LOAD_CUSTOMIZE)
            startActivity(transition)
        }
        finish()
    }
}
