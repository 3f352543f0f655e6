/*
 * Runs the onboarding step where the user picks a suggested card name from a swipeable carousel.
 * On creation it shows the shared step indicator, then either reuses the names cached in
 * Card.listNamesSugest or asks CardUtils.suggestValidName for them, and the reply comes back
 * through onSaveData, which formats and caches the list before building the carousel. Each page
 * change copies the shown name into cardName, and the next button stores it in Card.name. It then
 * opens the summary when StepsFragment.currentStep is 4 and the PIN screen otherwise. It reads and
 * writes static state in StepsFragment, OnboardingNewToolbar, Card and MainActivity.
 */
package www.galnorel.com.mx.onboarding.customize

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.viewpager2.widget.ViewPager2

import java.util.Locale

import kotlin.math.abs

import org.json.JSONArray
import org.json.JSONObject

import www.galnorel.com.mx.DashboardActivity
import mx.com.galnorel.galnorel.MainActivity
import www.galnorel.com.mx.R
import www.galnorel.com.mx.helpers.utils.Card
import www.galnorel.com.mx.helpers.utils.CardUtils
import www.galnorel.com.mx.helpers.utils.GenericApiResponseInterface
import www.galnorel.com.mx.helpers.utils.NetworkUtils
import www.galnorel.com.mx.onboarding.OnboardingNewToolbar
import www.galnorel.com.mx.onboarding.PinActivity
import www.galnorel.com.mx.onboarding.StepsFragment
import www.galnorel.com.mx.onboarding.summary.OnboardingSummary

/**
 * Implements GenericApiResponseInterface so that CardUtils can hand the suggested-name response to
 * onSaveData.
 */
class OnboardingCustomizeScreen : AppCompatActivity(), GenericApiResponseInterface {

    lateinit var viewpager2: ViewPager2

    var part1: ConstraintLayout? = null
    var part2: ConstraintLayout? = null
    var listobutton: Button? = null
    /**
     * Reports the next and close events through udt, sending body and the screen name.
     */
    val utils = CardUtils(this)
    var buttonSiguiente: Button? = null
    var cardName: TextView? = null
    /**
     * Holds the last chosen cardName, so a back press after a next press sends that name with the
     * close event.
     */
    var body = JSONObject()

    private fun askForPin() {
        // Sets the step indicator to step 2 before the PIN screen opens.
        StepsFragment.currentStep = 2
        val intent = Intent(this, PinActivity::class.java)
        startActivity(intent)
    }

    private fun initViewPager2(context: Context, names: MutableList<String>) {
        viewpager2 = findViewById(R.id.selectname)
        val adapter = OnBoardingCustomizeNameAdapter(names)
        viewpager2.setClipToPadding(false)
        viewpager2.setClipChildren(false)
        // Keeping three pages alive on each side lets the transformer draw the neighbouring names
        // beside the current one.
        viewpager2.setOffscreenPageLimit(3)
        val pageMarginPx = resources.getDimensionPixelOffset(R.dimen.pageMargin)
        var offsetPx = resources.getDimensionPixelOffset(R.dimen.offset_5x5)
        // Shows neighbouring pages, faded and shrunk, with spacing based on the name lengths
        viewpager2.setPageTransformer { page, position ->
            offsetPx = resources.getDimensionPixelOffset(offsetPages(page))
            val viewPager = page.parent.parent as ViewPager2
            // Example: a page one step to the right (position 1) with offsetPx 10 and pageMarginPx
            // 8 is moved by -28 px toward the centre, its alpha is 0.25 and its scale is 0.6.
            val offset = position * -(2 * offsetPx + pageMarginPx).toFloat()
            if (viewPager.orientation == ViewPager2.ORIENTATION_HORIZONTAL) {
                // In right-to-left layouts the translation is negated so that neighbours are still
                // pulled toward the centre.
                if (ViewCompat.getLayoutDirection(viewPager) == ViewCompat.LAYOUT_DIRECTION_RTL) {
                    page.translationX = -offset
                    page.alpha = 1f - abs(position) + 0.25f
                    page.scaleY = 1f - abs(position) * 0.4f
                    page.scaleX = 1f - abs(position) * 0.4f
                } else {
                    page.translationX = offset
                    page.alpha = 1f - abs(position) + 0.25f
                    page.scaleY = 1f - abs(position) * 0.4f
                    page.scaleX = 1f - abs(position) * 0.4f
                }
            }
        }
        viewpager2.adapter = adapter
        val leftarrow = findViewById<ImageView>(R.id.arrowleft)
        val rightarrow = findViewById<ImageView>(R.id.arrowrigth)
        leftarrow.setOnClickListener {
            viewpager2.currentItem = viewpager2.currentItem - 1
        }
        rightarrow.setOnClickListener {
            viewpager2.currentItem = viewpager2.currentItem + 1
        }
        viewpager2.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // cardName is what the next button saves and what offsetPages measures against.
                cardName?.text = names[position]
                // The arrows turn grey on the first and last pages.
                if (position == 0) leftarrow.setImageResource(R.drawable.ic_gray_arrow_l)
                else leftarrow.setImageResource(R.drawable.ic_blue_arrow_l)
                if (position == names.size - 1) rightarrow.setImageResource(R.drawable.ic_gray_arrow_r)
                else rightarrow.setImageResource(R.drawable.ic_blue_arrow_r)
            }
        })
        // At step 4 the user came back from the summary, so the carousel reselects the name chosen
        // earlier.
        if (StepsFragment.currentStep == 4) {
            val posit = names.indexOf(Card.name)
            viewpager2.currentItem = posit
        }
        // The next button is enabled only once there are names to choose from.
        buttonSiguiente?.isEnabled = true
    }

    override fun attachBaseContext(newBase: Context?) {
        // Pins fontScale to 1.0 so that the user's system text size does not change the text
        // widths that the offset dimensions were chosen for.
        val override = Configuration(newBase?.resources?.configuration)
        override.fontScale = 1.0f
        applyOverrideConfiguration(override)
        super.attachBaseContext(newBase)
    }

    fun getNamesRequest(app: AppCompatActivity) {

        if (NetworkUtils.isNetworkAvailable(this)) {
            val utils = CardUtils(this)
            // The isCredit flag defaults to false when the extra is missing.
            val isCredit = if (this.intent != null && this.intent.hasExtra("isCredit"))
                    this.intent.getBooleanExtra("isCredit", false) else false
            // The result arrives asynchronously in onSaveData, tagged "Names".
            utils.suggestValidName(getDataCallback(app, "Names"), isCredit)
        } else {
            Toast.makeText(
                applicationContext,
                "Verifica tu conexi\u00f3n e intenta de nuevo.",
                Toast.LENGTH_LONG
            ).show()

            // Without a network connection the user is sent back to MainActivity to open the
            // dashboard page instead.
            val myIntent = Intent(this, MainActivity::class.java)
            myIntent.putExtra("purpose", "dashboardAction")
            myIntent.putExtra("dashboardUrl", "/index.php")
            startActivity(myIntent)
        }
    }

    // Picks the page offset dimension from the lengths of the page's name and the selected card name
    fun offsetPages(page: View): Int {
        if (page.findViewById<TextView>(R.id.optionName).text.length < 20) {
            if (page.findViewById<TextView>(R.id.optionName).text.length < 15){
                if (page.findViewById<TextView>(R.id.optionName).text.length < 10){
                    if (cardName?.text?.length!! >= 20) return R.dimen.offset_20x5_15x10
                    if (cardName?.text?.length!! >= 15) return R.dimen.offset_5x15_10x10
                    if (cardName?.text?.length!! >= 10) return R.dimen.offset_5x10
                    return R.dimen.offset_5x5
                }
                else {
                    if (cardName?.text?.length!! >= 20) return R.dimen.offset_20x10_15x15
                    if (cardName?.text?.length!! >= 15) return R.dimen.offset_20x5_15x10
                    if (cardName?.text?.length!! >= 10) return R.dimen.offset_5x15_10x10
                    return R.dimen.offset_5x10
                }
            } else {
                if (cardName?.text?.length!! >= 20) return R.dimen.offset_20x15
                if (cardName?.text?.length!! >= 15) return R.dimen.offset_20x10_15x15
                if (cardName?.text?.length!! >= 10) return R.dimen.offset_20x5_15x10
                return R.dimen.offset_5x15_10x10
            }
        } else {
            if (cardName?.text?.length!! >= 20) return R.dimen.offset_20x20
            if (cardName?.text?.length!! >= 15) return R.dimen.offset_20x15
            if (cardName?.text?.length!! >= 10) return R.dimen.offset_20x10_15x15
            return R.dimen.offset_20x5_15x10
        }
    }

    override fun onBackPressed() {
            // The close event is reported before leaving. super is not called, so navigation goes
            // only to the screens below.
            utils.udt("close-button", body, "cards-onboarding_customize-screen")
            // Credit flows return to MainActivity and all others return to the dashboard, with
            // CLEAR_TOP dropping the activities above the target.
            if (MainActivity.typeOfCard == "Credit") {
                val intent = Intent(this, MainActivity::class.java)
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            }
            else {
                val intent = Intent(this, DashboardActivity::class.java)
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Resets the toolbar mode here, and it is set to 1 only just before the PIN step.
        OnboardingNewToolbar.close_or_back = 0
        setContentView(R.layout.fragment_onboarding_customize_screen)
        buttonSiguiente = findViewById(R.id.siguienteCustomizePart1)
        cardName = findViewById(R.id.cardName)

        // Dark status bar icons keep them readable on the white bar.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        window.statusBarColor = Color.WHITE
        OnboardingNewToolbar.toolbarTitle = getString(R.string.customize_label_1)
        val frag = StepsFragment.instance
        // Replaces the step indicator with the shared StepsFragment instance.
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.fragment3, frag)
            commit()
        }
        // Cached names avoid a second request when this screen is reopened.
        if (Card.listNamesSugest.isEmpty()) {
            getNamesRequest(this)
        } else initViewPager2(this, Card.listNamesSugest)
        // The EmptyCardName extra asks this screen to explain why the user was sent back.
        val error = intent.getStringExtra("EmptyCardName")
        if (error != null) {
            Toast.makeText(this, R.string.error_empty_cardName, Toast.LENGTH_SHORT).show()
        }
        buttonSiguiente?.setOnClickListener {
            // Saves the name currently shown, not the page index.
            Card.name = cardName?.text.toString()
            body.put("cardName", Card.name)
                if (StepsFragment.currentStep == 4) startActivity(Intent(this, OnboardingSummary::class.java))
                else {
                    OnboardingNewToolbar.close_or_back = 1
                    askForPin()
                }
                // The next event is reported after navigation has started.
                utils.udt("next-button", body, "cards-onboarding_customize-screen")
        }
    }

    /**
     * Only a JSONArray is handled, and the tag is not checked.
     */
    override fun onSaveData(data: Any, tag: String) {
        if (data is JSONArray) {
            val validNames = mutableListOf<String>()
            for (i in 0 until data.length()) {
                var str = data.getString(i)
                // Capitalises each space-separated word with the default locale, so "mi tarjeta"
                // becomes "Mi Tarjeta".
                str = str.split(" ").joinToString(" ") {
                    it.capitalize(
                        Locale.getDefault()
                    )
                }
                validNames.add(str)
            }
            // Caches the list so that later visits skip the request.
            Card.listNamesSugest = validNames
            initViewPager2(applicationContext, validNames)
        }
    }
}
