/*
 * Drives a card-delivery tracking timeline as a scripted sequence. A fixed TracingData list of six
 * entries backs six TracingPoint fragments, each given its position through an "index" argument,
 * plus one AddressSummary fragment. onCreate sets the layout, locks and bottom-scrolls the
 * ScrollView, and adds all fragments in one transaction before wiring the main button. Each press
 * advances a local step counter and rewrites entries through tracingData.update, moving states
 * from ACTIVE to SUCCESS or ERROR and changing texts. Presses four and five also show or hide
 * fragments, and later presses change nothing.
 */
package www.galnorel.com.mx.onboarding.tracing

import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.View
import android.widget.Button
import android.widget.ScrollView
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import www.galnorel.com.mx.R
import www.galnorel.com.mx.onboarding.AddressSummary

class OnboardingTracing : AppCompatActivity() {

    var scrollView: ScrollView? = null
    /**
     * Entry i feeds the TracingPoint created with index i. Entry 0 starts ACTIVE. Entries 4 and 5
     * start with fragmentVisible false, so their fragments begin hidden, and entry 5 has
     * buttonVisible true from the outset.
     */
    var tracingData = TracingData(arrayListOf(
        TracingPointData(0, SpannableStringBuilder("Tu tarjeta se está creando"), upperDotsVisible = false, tracingState = TracingState.ACTIVE),
        TracingPointData(1, SpannableStringBuilder("La estamos personalizando")),
        TracingPointData(2, SpannableStringBuilder("Ya está en camino")),
        TracingPointData(3, SpannableStringBuilder("Entregamos tu tarjeta"), SpannableStringBuilder("Fecha estimada 03 Marzo 2021"), lowerDotsVisible = false),
        TracingPointData(4, SpannableStringBuilder("Preparando el reenvío"), SpannableStringBuilder("Asegúrate que alguien pueda recibirla"), SpannableStringBuilder("Nueva fecha estimada 10 Marzo 2021"), lowerDotsVisible = false, fragmentVisible = false),
        TracingPointData(5, SpannableStringBuilder("Tu tarjeta ha sido reenviada"), SpannableStringBuilder("Salió el 8 Marzo 2021"), lowerDotsVisible = false, buttonVisible = true, fragmentVisible = false)
    ))
    /**
     * Holds only TracingPoint fragments, filled in order 0 to 5, so tracingFragments[i] is the
     * point for data entry i. The address fragment is kept apart in addressFragment.
     */
    var tracingFragments: ArrayList<Fragment> = arrayListOf()
    var addressFragment: Fragment = AddressSummary()

    private fun initFragments() {
        val fragmentTransaction = supportFragmentManager.beginTransaction()

        // All adds and hides go into one transaction committed at the end, so each fragment starts
        // in its initial visible or hidden state. The loop runs over 0 to 4, and index 5 is added
        // inside the i == 4 branch.
        for (i in 0..4) {

            val tracingPointFragment = TracingPoint()
            tracingPointFragment.arguments = Bundle().apply { putInt("index", i) }

            fragmentTransaction.add(R.id.tracingContainer, tracingPointFragment)
            if(!tracingData.data[i].fragmentVisible) fragmentTransaction.hide(tracingPointFragment)
            tracingFragments.add(tracingPointFragment)
            // After point 4, the address summary and then point 5 are added, both hidden. In
            // container add order the address fragment falls between points 4 and 5, while
            // tracingFragments skips it.
            if(i == 4) {
                fragmentTransaction.add(R.id.tracingContainer, addressFragment)
                fragmentTransaction.hide(addressFragment)

                val tracingPointFragment2 = TracingPoint()
                tracingPointFragment2.arguments = Bundle().apply { putInt("index", 5) }
                fragmentTransaction.add(R.id.tracingContainer, tracingPointFragment2)
                fragmentTransaction.hide(tracingPointFragment2)
                tracingFragments.add(tracingPointFragment2)
            }
        }

        fragmentTransaction.commit()
    }

    private fun scrollSetup() {
        scrollView = findViewById(R.id.tracingScrollView)
        // Consume touches so the user cannot scroll manually
        scrollView?.setOnTouchListener { _, _ -> true }
        // post defers the scroll until the view has been laid out, rather than running it during
        // onCreate.
        scrollView?.post { scrollView?.fullScroll(ScrollView.FOCUS_DOWN) }
    }

    /**
     * The window.statusBarColor call below needs Lollipop.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onCreate(savedInstanceState: Bundle?) {
        // The timeline, its data and its step start over on every create, and initFragments adds
        // every fragment afresh, so no saved fragment is restored beside them.
        super.onCreate(null)
        setContentView(R.layout.fragment_onboarding_tracing)

        // Both calls look up views by id, so they must come after setContentView.
        scrollSetup()
        initFragments()

        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        window.statusBarColor = Color.WHITE

        // step lives only in this closure: it restarts at 0 with each onCreate and is not saved.
        // Presses beyond the fifth match no branch.
        var step = 0
        findViewById<Button>(R.id.tracingMainButton).setOnClickListener {
            step++

            when(step) {
                1 -> {
                    tracingData.update(0, TracingDataKeys.TRACING_STATE, TracingState.SUCCESS)
                    tracingData.update(1, TracingDataKeys.TRACING_STATE, TracingState.ACTIVE)
                }

                2 -> {
                    tracingData.update(1, TracingDataKeys.TRACING_STATE, TracingState.SUCCESS)
                    tracingData.update(2, TracingDataKeys.TRACING_STATE, TracingState.ACTIVE)
                    tracingData.update(2, TracingDataKeys.TITLE, SpannableStringBuilder("Estamos preparando el envío"))
                }

                3 -> {
                    tracingData.update(2, TracingDataKeys.TRACING_STATE, TracingState.SUCCESS)
                    tracingData.update(2, TracingDataKeys.TITLE, SpannableStringBuilder("Ya enviamos tu tarjeta"))
                    tracingData.update(2, TracingDataKeys.SUBTITLE_1, SpannableStringBuilder("Salió el 02 Marzo 2021"))
                    tracingData.update(2, TracingDataKeys.BUTTON_VISIBLE, true)
                    tracingData.update(3, TracingDataKeys.TRACING_STATE, TracingState.ACTIVE)
                    tracingData.update(3, TracingDataKeys.TITLE, SpannableStringBuilder("Llegará pronto"))

                    val subtitle = SpannableStringBuilder("Fecha estimada 03 Marzo 2021")
                    // "Fecha estimada " is 15 characters and the string is 28 long, so the span
                    // from 15 to 28 bolds only "03 Marzo 2021".
                    subtitle.setSpan(StyleSpan(Typeface.BOLD), 15, 28, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                    tracingData.update(3, TracingDataKeys.SUBTITLE_1, subtitle)
                    // Each step that adds content ends by scrolling to the bottom again.
                    scrollView?.post { scrollView?.fullScroll(ScrollView.FOCUS_DOWN) }
                }

                4 -> {
                    // Point 4 and the address summary become visible together. Both were added
                    // hidden in initFragments.
                    supportFragmentManager
                        .beginTransaction()
                        .show(tracingFragments[4])
                        .show(addressFragment)
                        .commit()

                    tracingData.update(2, TracingDataKeys.BUTTON_VISIBLE, false)
                    // Entry 3 turns from ACTIVE to ERROR with failure texts, and its
                    // LOWER_DOTS_VISIBLE, false since creation, is set true.
                    tracingData.update(3, TracingDataKeys.TRACING_STATE, TracingState.ERROR)
                    tracingData.update(3, TracingDataKeys.TITLE, SpannableStringBuilder("No pudimos entregarla"))
                    tracingData.update(3, TracingDataKeys.SUBTITLE_1, SpannableStringBuilder("Nadie recibió la tarjeta en la dirección indicada"))
                    tracingData.update(3, TracingDataKeys.SUBTITLE_2, SpannableStringBuilder("Fecha 03 Marzo 2021"))
                    tracingData.update(3, TracingDataKeys.LOWER_DOTS_VISIBLE, true)

                    tracingData.update(4, TracingDataKeys.TRACING_STATE, TracingState.ACTIVE)
                    tracingData.update(4, TracingDataKeys.TITLE, SpannableStringBuilder("Preparando el reenvío"))
                    tracingData.update(4, TracingDataKeys.SUBTITLE_1, SpannableStringBuilder("Asegurate que alguien pueda recibirla"))

                    val subtitle = SpannableStringBuilder("Nueva fecha estimada 03 Marzo 2021")
                    // Same bolding as step 3: "Nueva fecha estimada " is 21 characters, so 21 to
                    // 34 covers the 13-character date.
                    subtitle.setSpan(StyleSpan(Typeface.BOLD), 21, 34, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                    tracingData.update(4, TracingDataKeys.SUBTITLE_2, subtitle)
                    scrollView?.post { scrollView?.fullScroll(ScrollView.FOCUS_DOWN) }
                }

                5 -> {
                    // The address summary shown in step 4 is hidden again as point 5 appears.
                    supportFragmentManager
                        .beginTransaction()
                        .show(tracingFragments[5])
                        .hide(addressFragment)
                        .commit()

                    tracingData.update(4, TracingDataKeys.TRACING_STATE, TracingState.SUCCESS)
                    tracingData.update(4, TracingDataKeys.LOWER_DOTS_VISIBLE, true)
                    // This replaces entry 4's bolded subtitle with a plain builder holding the
                    // same text, so the date is no longer bold.
                    tracingData.update(4, TracingDataKeys.SUBTITLE_2, SpannableStringBuilder("Nueva fecha estimada 03 Marzo 2021"))
                    tracingData.update(5, TracingDataKeys.TRACING_STATE, TracingState.ACTIVE)
                    tracingData.update(5, TracingDataKeys.TITLE, SpannableStringBuilder("Tu tarjeta ha sido reenviada"))
                    tracingData.update(5, TracingDataKeys.SUBTITLE_1, SpannableStringBuilder("Salió el 08 Marzo 2021"))
                    tracingData.update(5, TracingDataKeys.BUTTON_VISIBLE, true)
                    scrollView?.post { scrollView?.fullScroll(ScrollView.FOCUS_DOWN) }
                }
            }
        }
    }
}
