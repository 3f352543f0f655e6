/*
 * Runs the onboarding address form: it turns the static config list into one input fragment per
 * row inside formContainer, stacked in config order. It keeps a parallel fragments list in which
 * fragments[i] belongs to configs[i]. It observes the shared OnboardingFormState, and when a
 * FORM_STATUS update arrives it builds one transaction that toggles the map fragment and shows or
 * hides rows for the START, MAP_HIDDEN or OPTION_SELECTED status. The fragments must exist before
 * the state subscription in onCreate, because update indexes into that list. A test button feeds
 * staged values into the state, and the send button opens the summary screen.
 */
package www.galnorel.com.mx.onboarding.form

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import www.galnorel.com.mx.R
import www.galnorel.com.mx.onboarding.DoubleInput
import www.galnorel.com.mx.onboarding.HalfLineInput
import www.galnorel.com.mx.onboarding.OnboardingNewToolbar
import www.galnorel.com.mx.onboarding.SingleInput
import www.galnorel.com.mx.onboarding.summary.OnboardingSummary

class OnBoardingForm : AppCompatActivity(),
    OnboardingFormStateObserver {
    companion object {
        /**
         * Row keys serve both as the names in InputStrings and as the names in formState updates.
         * INTERIOR_KEY is used by two rows, a full-line row and the right half of a double row,
         * and the OPTION_SELECTED logic relies on this to show only one of them.
         */
        const val STREET_KEY = "street"
        const val INTERIOR_KEY = "interior_number"
        const val POSTAL_CODE_KEY = "postal_code"
        const val CITY_NEIGHBORHOOD_KEY = "col_mun_city"
        const val CITY_STATE_KEY = "city_st"
        const val EXTERIOR_KEY = "exterior_number"
        const val BETWEEN_1_KEY = "street_in_between_1"
        const val BETWEEN_2_KEY = "street_in_between_2"
        const val REF_KEY = "reference"
        const val NAME_KEY = "number"
        const val LAST_NAME_KEY = "last_name"
        const val PHONE_KEY = "phone"


        /**
         * Row order here fixes both the order on screen and the index that update uses. Rows
         * default to hidden at START and shown once the map is hidden. The four rows with
         * visibilityAtBeginning (interior number, name, last name, phone) are the START set, and
         * only the first row opts out of the extended view.
         */
        val configs: ArrayList<OnboardingFormConfig> = arrayListOf(
            OnboardingFormConfig(FormInputType.FULL_LINE_INPUT, arrayOf(InputStrings(INTERIOR_KEY, "Número interior")), visibilityAtBeginning = true, visibilityExtended = false),
            OnboardingFormConfig(FormInputType.HALF_LINE_INPUT, arrayOf(InputStrings(POSTAL_CODE_KEY, "Código postal"))),
            OnboardingFormConfig(FormInputType.FULL_LINE_INPUT, arrayOf(InputStrings(CITY_NEIGHBORHOOD_KEY, "Colonia, municipio/alcaldia"))),
            OnboardingFormConfig(FormInputType.FULL_LINE_INPUT, arrayOf(InputStrings(CITY_STATE_KEY, "Ciudad/estado"))),
            OnboardingFormConfig(FormInputType.FULL_LINE_INPUT, arrayOf(InputStrings(STREET_KEY, "Calle"))),
            OnboardingFormConfig(FormInputType.DOUBLE_INPUT, arrayOf(InputStrings(EXTERIOR_KEY, "No. Exterior"), InputStrings(INTERIOR_KEY, "No. Interior"))),
            OnboardingFormConfig(FormInputType.DOUBLE_INPUT, arrayOf(InputStrings(BETWEEN_1_KEY, "Entre calle"), InputStrings(BETWEEN_2_KEY, "Calle")), delimiter = "y"),
            OnboardingFormConfig(FormInputType.FULL_LINE_INPUT, arrayOf(InputStrings(REF_KEY, "Referencia"))),
            OnboardingFormConfig(FormInputType.FULL_LINE_INPUT, arrayOf(InputStrings(NAME_KEY, "Nombre(s) de quien recibe")), visibilityAtBeginning = true),
            OnboardingFormConfig(FormInputType.FULL_LINE_INPUT, arrayOf(InputStrings(LAST_NAME_KEY, "Apellidos de quien recibe")), visibilityAtBeginning = true),
            OnboardingFormConfig(FormInputType.FULL_LINE_INPUT, arrayOf(InputStrings(PHONE_KEY, "Teléfono de quien recibe")), visibilityAtBeginning = true),
        )
    }
    /**
     * Shared state that this activity subscribes to and writes through the test button; update
     * reads its data map by row name.
     */
    val formState: OnboardingFormState = OnboardingFormState(configs)
    /**
     * Parallel to configs: it is filled in config order, either by buildInputFragments or from the
     * fragments the manager restored.
     */
    val fragments: ArrayList<Fragment> = ArrayList()

    /**
     * Map fragment declared in the layout; it may be null, so every use goes through a safe call.
     */
    var mapFragment: Fragment? = null

    private fun buildInputFragments() {

            // All rows are added in one transaction, so rows hidden at start are hidden before
            // anything is drawn.
            val ft = supportFragmentManager.beginTransaction()
            // Skips the loop when the config list is empty.
            if (configs.size - 1 >= 0) {
                for (i in 0..configs.size - 1) {
                    when (configs[i].type) {
                        FormInputType.FULL_LINE_INPUT -> {
                            val bundle = Bundle()
                            // Single rows read only strings[0].
                            bundle.putString(SingleInput.NAME_ARG, configs[i].strings[0].name)
                            bundle.putString(SingleInput.HINT_ARG, configs[i].strings[0].hint)
                            fragments.add(create(ft, bundle, SingleInput(), configs[i].visibilityAtBeginning))
                        }
                        FormInputType.DOUBLE_INPUT -> {
                            val bundle = Bundle()
                            // Double rows read strings[0] and strings[1], so their config must
                            // carry at least two InputStrings.
                            bundle.putString(DoubleInput.NAME_L_ARG, configs[i].strings[0].name)
                            bundle.putString(DoubleInput.NAME_R_ARG, configs[i].strings[1].name)
                            bundle.putString(DoubleInput.HINT_L_ARG, configs[i].strings[0].hint)
                            bundle.putString(DoubleInput.HINT_R_ARG, configs[i].strings[1].hint)
                            bundle.putString(DoubleInput.DELIMITER_ARG, configs[i].delimiter)
                            fragments.add(create(ft, bundle, DoubleInput(), configs[i].visibilityAtBeginning))
                        }
                        FormInputType.HALF_LINE_INPUT -> {
                            val bundle = Bundle()
                            // Half-line rows reuse the argument keys of SingleInput.
                            bundle.putString(SingleInput.NAME_ARG, configs[i].strings[0].name)
                            bundle.putString(SingleInput.HINT_ARG, configs[i].strings[0].hint)
                            fragments.add(create(ft, bundle, HalfLineInput(), configs[i].visibilityAtBeginning))
                        }
                    }
                }
            }
            ft.commit()

    }

    /**
     * Attaches the arguments and appends the fragment to formContainer. Rows not visible at start
     * are hidden in the same transaction. Returns the fragment so the caller can add it to the
     * parallel list.
     */
    private fun create(ft: FragmentTransaction, bundle: Bundle, fragment: Fragment, visible: Boolean): Fragment {
        fragment.arguments = bundle
        ft.add(R.id.formContainer, fragment)
        if(!visible) {
            ft.hide(fragment)
        }
        return fragment
    }

    private fun initListeners() {
        findViewById<Button>(R.id.formSendButton).setOnClickListener {
            // Resets the shared toolbar flag to 0 before opening the summary screen.
            OnboardingNewToolbar.close_or_back = 0
            startActivity(Intent(this, OnboardingSummary::class.java))
        }
        findViewById<Button>(R.id.onboardingFromPrev).setOnClickListener {
            // Going back only closes this activity.
            finish()
        }
        // Click counter captured by the test button's listener. Click 1 sends stage 0, click 2
        // fills and disables four fields, and click 3 changes and re-enables three of them. Later
        // clicks only enable the send button.
        var stage = 0;
        findViewById<Button>(R.id.testButton).setOnClickListener {
            findViewById<Button>(R.id.formSendButton).isEnabled = true
            when(stage) {
                0 -> {
                    formState.update(key = FormStateKey.FORM_STATUS, data = false, name = "")
                }
                1 -> {
                    formState.update(key = FormStateKey.VALUE, data = "Test Street", name = STREET_KEY)
                    formState.update(key = FormStateKey.ENABLED, data = false, name = STREET_KEY)
                    formState.update(key = FormStateKey.VALUE, data = "123", name = INTERIOR_KEY)
                    formState.update(key = FormStateKey.ENABLED, data = false, name = INTERIOR_KEY)
                    formState.update(key = FormStateKey.VALUE, data = "456", name = EXTERIOR_KEY)
                    formState.update(key = FormStateKey.ENABLED, data = false, name = EXTERIOR_KEY)
                    formState.update(key = FormStateKey.VALUE, data = "Mocked in between", name = BETWEEN_2_KEY)
                    formState.update(key = FormStateKey.ENABLED, data = false, name = BETWEEN_2_KEY)
                }
                2 -> {
                    formState.update(key = FormStateKey.VALUE, data = "Test Street Changed", name = STREET_KEY)
                    formState.update(key = FormStateKey.ENABLED, data = true, name = STREET_KEY)
                    formState.update(key = FormStateKey.VALUE, data = "456 - ed", name = EXTERIOR_KEY)
                    formState.update(key = FormStateKey.ENABLED, data = true, name = EXTERIOR_KEY)
                    formState.update(key = FormStateKey.VALUE, data = "Mocked in between - ed", name = BETWEEN_2_KEY)
                    formState.update(key = FormStateKey.ENABLED, data = true, name = BETWEEN_2_KEY)
                }
            }
            stage++
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        // Copies the incoming configuration with the font scale forced to 1.0, so text sizes
        // ignore the system font setting. The override is applied before super.attachBaseContext,
        // while the resources are not yet created.
        val extraConfig = Configuration(newBase?.resources?.configuration)
        extraConfig.fontScale = 1.0f // Disable scaling of sp.
        applyOverrideConfiguration(extraConfig)
        super.attachBaseContext(newBase)
    }


    /**
     * Lollipop is required for setting statusBarColor.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_on_boarding_form)
        // The light status bar flag gives dark icons, which stay readable on the white bar set
        // next.
        this.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        this.window.statusBarColor = Color.WHITE

        mapFragment = supportFragmentManager.findFragmentById(R.id.mapForm)

        // On recreation the fragment manager restores the added fragments itself; building them
        // again would add duplicates to formContainer, so the list is taken from them in order.
        if (savedInstanceState == null) {
            buildInputFragments()
        } else {
            fragments.addAll(supportFragmentManager.fragments.filter { it.id == R.id.formContainer })
        }
        initListeners()
        // Subscribes only after fragments is filled, because any status callback indexes fragments
        // by config position.
        formState.subscribe(true, this, "")
    }

    /**
     * Only FORM_STATUS changes visibility. Each such call queues all changes in one transaction
     * and commits it at the end. Data that is not a FormStatuses value is ignored.
     */
    override fun update(key: FormStateKey, data: Any, name: String) {
        when(key) {
            FormStateKey.FORM_STATUS -> {
                if(data !is FormStatuses) return
                val ft = supportFragmentManager.beginTransaction()

                // The map is shown for every status except MAP_HIDDEN. The isVisible checks avoid
                // queuing a show or hide for a fragment already in that state.
                mapFragment?.let { fragment ->
                    if(data != FormStatuses.MAP_HIDDEN && !fragment.isVisible) {
                        ft.show(fragment)
                    }
                    if(data == FormStatuses.MAP_HIDDEN && fragment.isVisible) {
                        ft.hide(fragment)
                    }
                }

                when(data) {
                    FormStatuses.MAP_HIDDEN -> {
                        // With the map hidden, rows follow visibilityExtended. With the current
                        // configs, every row is shown except the first, the interior-number row.
                        if (configs.size - 1 >= 0) {
                            for (i in 0..configs.size - 1) {
                                if(configs[i].visibilityExtended && !fragments[i].isVisible) {
                                    ft.show(fragments[i])
                                }
                                if(!configs[i].visibilityExtended && fragments[i].isVisible) {
                                    ft.hide(fragments[i])
                                }
                            }
                        }
                    }
                    FormStatuses.START -> {
                        // START restores the beginning layout: with the current configs, only rows
                        // 0, 8, 9 and 10 stay visible.
                        if (configs.size - 1 >= 0) {
                            for (i in 0..configs.size - 1) {
                                if(configs[i].visibilityAtBeginning && !fragments[i].isVisible) {
                                    ft.show(fragments[i])
                                }
                                if(!configs[i].visibilityAtBeginning && fragments[i].isVisible) {
                                    ft.hide(fragments[i])
                                }
                            }
                        }
                    }
                    FormStatuses.OPTION_SELECTED -> {
                        // shown records which row names already have a visible fragment, so a name
                        // shared by two rows is shown once. Double rows are settled first and take
                        // precedence over single rows.
                        val shown = LinkedHashMap<String, Any>()
                        // double input
                        if (configs.size - 1 >= 0) {
                            for (i in 0..configs.size - 1) {
                                // Every row starts as hidden in this pass, single rows included.
                                // The second pass may show those again within the same
                                // transaction.
                                var shouldHide = true
                                if(configs[i].type == FormInputType.DOUBLE_INPUT) {
                                    // left input
                                    val leftName = configs[i].strings[0].name
                                    if(!shown.containsKey(leftName)) {
                                        val leftParameter = formState.data[leftName]
                                        // Only an existing value of length 0 counts as missing. A
                                        // null entry fails the == 0 check, so the row is not shown
                                        // for that name.
                                        if(leftParameter?.value?.length == 0) {
                                            shown[configs[i].strings[0].name] = fragments[i]
                                            ft.show(fragments[i])
                                            shouldHide = false
                                        }


                                    }

                                    // right input
                                    val rightName = configs[i].strings[1].name
                                    if(!shown.containsKey(rightName)) {
                                        val rightParameter = formState.data[rightName]
                                        if(rightParameter?.value?.length == 0){
                                            shown[configs[i].strings[1].name] = fragments[i]
                                            ft.show(fragments[i])
                                            shouldHide = false
                                        }
                                    }
                                }
                                if (shouldHide) {
                                    ft.hide(fragments[i])
                                }
                            }
                        }

                        // single inputs
                        if (configs.size - 1 >= 0) {
                            // For single rows, a name already shown by a double row is hidden
                            // here. Rows visible at start are always shown, and the others are
                            // shown only when their value is an empty string.
                            loop@ for (i in 0..configs.size - 1) {
                                if(configs[i].type == FormInputType.FULL_LINE_INPUT || configs[i].type == FormInputType.HALF_LINE_INPUT) {
                                    val key = configs[i].strings[0].name
                                    // Example: if INTERIOR_KEY holds an empty value, the double
                                    // row at index 5 claims it in the first pass, and the
                                    // full-line row at index 0 is hidden here. If it holds "123",
                                    // the double row is not shown for it, and row 0, being visible
                                    // at start, is shown.
                                    if(!shown.containsKey(key)) {
                                        if(configs[i].visibilityAtBeginning) {
                                            shown[configs[i].strings[0].name] = fragments[i]
                                            ft.show(fragments[i])
                                        } else {
                                            val parameter = formState.data[key]
                                            // A null entry makes length != 0 true, so an absent
                                            // value hides the row just as a filled one does.
                                            if(parameter?.value?.length != 0) {
                                                ft.hide(fragments[i])
                                                continue@loop
                                            } else {
                                                shown[configs[i].strings[0].name] = fragments[i]
                                                ft.show(fragments[i])
                                            }
                                        }
                                    } else {
                                        ft.hide(fragments[i])
                                    }
                                }
                            }
                        }
                    }
                }
                ft.commit()
            }
            // ENABLED and VALUE need no work at activity level.
            FormStateKey.ENABLED -> {}
            FormStateKey.VALUE -> {}
            else -> {}
        }
    }
}
