/*
 * Shows a transition layout, then after three seconds starts either the customize screen or the
 * form, based on a string extra read in onCreate. The delayed Runnable reads screenToLoad only
 * when it fires, so onCreate sets that field before posting it. onDestroy removes the pending
 * callback, so a destroyed activity never launches the next screen. When the launched screen
 * returns with the shared back request code, this activity finishes as well, so it does not stay
 * behind the next step.
 */
package www.galnorel.com.mx.onboarding

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.content.Context
import android.graphics.Color
import android.os.Build

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity

import www.galnorel.com.mx.CardsOnBoardingActivity
import www.galnorel.com.mx.R
import www.galnorel.com.mx.onboarding.customize.OnboardingCustomizeScreen
import www.galnorel.com.mx.onboarding.form.OnBoardingForm

class OnboardingTransition : AppCompatActivity() {
    private val handler = Handler()
    private var screenToLoad = "CUSTOMIZE"
    /**
     * Any value other than the two constants starts nothing, and this screen stays on display.
     */
    private val openNext = Runnable {
        if (screenToLoad == LOAD_CUSTOMIZE) {
            val intent = Intent(this, OnboardingCustomizeScreen::class.java)
            startActivityForResult(intent, CardsOnBoardingActivity.backRequestCode)
        } else if (screenToLoad == LOAD_FORM) {
            val intent = Intent(this, OnBoardingForm::class.java)
            startActivityForResult(intent, CardsOnBoardingActivity.backRequestCode)
        }
    }

    companion object {
        const val ARGUMENT_NAME = "LOAD ACTIVITY"
        const val LOAD_CUSTOMIZE = "CUSTOMIZE"
        const val LOAD_FORM = "FORM"
    }

    override fun attachBaseContext(newBase: Context?) {
        val overrideConfiguration: Configuration? = newBase?.getResources()?.getConfiguration()

        val configurationNormal = Configuration(overrideConfiguration)
        // Pins the font scale to 1.0, so this layout ignores the system font size setting. It is
        // applied before super.attachBaseContext so the activity's resources are built with it.
        configurationNormal.fontScale = 1.0f
        applyOverrideConfiguration(configurationNormal)
        super.attachBaseContext(newBase)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == CardsOnBoardingActivity.backRequestCode) {
            finish()
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_onboarding_transition)
        // A missing extra falls back to the customize screen.
        this.screenToLoad = intent.getStringExtra(ARGUMENT_NAME) ?: LOAD_CUSTOMIZE

        handler.postDelayed(openNext, 3000)

        val decor = getWindow().decorView
        decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        getWindow().statusBarColor = Color.WHITE
    }

    override fun onDestroy() {
        handler.removeCallbacks(openNext)
        super.onDestroy()
    }

}
