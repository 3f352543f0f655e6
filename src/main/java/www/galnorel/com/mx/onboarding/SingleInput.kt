/*
 * Binds one text field to an entry in the host form's shared state, keyed by the name given in the
 * fragment arguments. Typing pushes the text into the state under that name. The observer callback
 * update sets the text or toggles the enabled look. The fragment joins the state only when its
 * host is an OnBoardingForm. It subscribes in onCreate and unsubscribes in onDestroy, so callbacks
 * can arrive before the view exists. At that point textInput is still null, and the safe calls do
 * nothing.
 */
package www.galnorel.com.mx.onboarding

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import www.galnorel.com.mx.R
import www.galnorel.com.mx.onboarding.form.FormStateKey
import www.galnorel.com.mx.onboarding.form.OnBoardingForm
import www.galnorel.com.mx.onboarding.form.OnboardingFormState
import www.galnorel.com.mx.onboarding.form.OnboardingFormStateObserver

open class SingleInput : Fragment(), OnboardingFormStateObserver {
    companion object {
        val NAME_ARG = "name"
        val HINT_ARG = "hint"
        val enabledInputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        val disabledInputType = InputType.TYPE_NULL
    }

    var name: String?= null
    var hint: String?= null
    var textInput: TextInputEditText? = null

    /**
     * Set only when the host is an OnBoardingForm. Otherwise it stays null, and every form-state
     * call below is skipped.
     */
    var context: OnBoardingForm? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is OnBoardingForm) {
            this.context = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        name = arguments?.getString(NAME_ARG)
        hint = arguments?.getString(HINT_ARG)
        // When context is null, the safe call skips the whole call, including its arguments. So
        // name!! is evaluated only when a form is attached, and then it throws if the name
        // argument is missing.
        context?.formState?.subscribe(
            false,
            this, name!!
        )
    }

    override fun onDestroy() {
        context?.formState?.unsubscribe(this)
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(
            R.layout.fragment_single_input, container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val inputLayout = view.findViewById<TextInputLayout>(R.id.inputLayout)
        textInput = view.findViewById(R.id.inputText)
        textInput?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Push the typed value into the shared form state
                context?.formState?.update(
                    FormStateKey.VALUE, s.toString(),
                    name!!
                )
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int,
                                           after: Int) { }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int,
                                       count: Int) {}
        })
        inputLayout.hint = hint
    }

    override fun update(key: FormStateKey, data: Any, name: String) {
        when(key) {
            FormStateKey.VALUE -> {
                if (data is String) {
                    // Skipping equal text stops an echo. setText would fire afterTextChanged,
                    // which would write the same value back into the state.
                    if (textInput?.text.toString() != data) {
                        textInput?.setText(data)
                    }
                }
            }
            FormStateKey.ENABLED -> {
                if (data is Boolean) {
                    textInput?.isEnabled = data
                    // context!! assumes the host is an OnBoardingForm whenever an ENABLED update
                    // arrives.
                    textInput?.setTextColor(ContextCompat.getColor(context!! ,
                        if (data) R.color.udt_dark_blue else R.color.udt_disabled
                    ))
                }
            }
            else -> {}
        }
    }
}
