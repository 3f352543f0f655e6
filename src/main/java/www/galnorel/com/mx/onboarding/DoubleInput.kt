/*
 * Shows two text inputs separated by a delimiter and binds each one to a named field in the form
 * state of the hosting OnBoardingForm. onAttach keeps the host, and onCreate reads the field
 * names, hints and delimiter from the arguments and subscribes under both names. After that,
 * typing pushes VALUE updates to the form state, and the form state calls update to set text or
 * enabled state. update changes an input only when the new value differs, so a change does not
 * bounce back and forth. onDestroy removes the subscriptions.
 */
package www.galnorel.com.mx.onboarding

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import www.galnorel.com.mx.R
import www.galnorel.com.mx.onboarding.form.FormStateKey
import www.galnorel.com.mx.onboarding.form.OnBoardingForm
import www.galnorel.com.mx.onboarding.form.OnboardingFormStateObserver

class DoubleInput: Fragment(), OnboardingFormStateObserver {
    /**
     * Set only in onAttach, when the host implements OnBoardingForm. If it stays null, every
     * form-state call guarded by a safe call is skipped.
     */
    var context: OnBoardingForm? = null
    /**
     * These are the field names the two inputs are registered under. Both must be present in the
     * arguments, because onCreate and the text listeners apply !! to them.
     */
    var leftName: String? = null
    var rightName: String? = null
    var leftHint: String? = null
    var rightHint: String? = null
    var delimiter: String? = null
    /**
     * Kept so that update can write into the inputs. They are null until onViewCreated runs, so an
     * update arriving earlier does nothing.
     */
    var leftTextInput: TextInputEditText? = null
    var rightTextInput: TextInputEditText? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnBoardingForm) {
            this.context = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        leftName = arguments?.getString(NAME_L_ARG)
        rightName = arguments?.getString(NAME_R_ARG)
        leftHint = arguments?.getString(HINT_L_ARG)
        rightHint = arguments?.getString(HINT_R_ARG)
        delimiter = arguments?.getString(DELIMITER_ARG)
        // Subscribes once per field name, so this single observer receives changes for both fields
        // and tells them apart by the name passed to update.
        context?.formState?.subscribe(false, this, this.leftName!!)
        context?.formState?.subscribe(false, this, this.rightName!!)
    }

    override fun onDestroy() {
        // Drops the subscriptions made in onCreate so the form state stops calling into a
        // destroyed fragment.
        context?.formState?.unsubscribe(this)
        super.onDestroy()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_double_input, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val leftInputLayout = view.findViewById<TextInputLayout>(R.id.leftInputLayout)
        val rightInputLayout = view.findViewById<TextInputLayout>(R.id.rightInputLayout)
        leftTextInput = view.findViewById(R.id.leftTextInput)
        rightTextInput = view.findViewById(R.id.rightTextInput)
        view.findViewById<TextView>(R.id.delimiter).text = delimiter
        leftInputLayout.hint = leftHint
        rightInputLayout.hint = rightHint
        // Every edit is sent to the form state under the left field's name. A null Editable
        // becomes the text "null" through toString.
        leftTextInput?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                context?.formState?.update(FormStateKey.VALUE, s.toString(), leftName!!)
            }
        })
        rightTextInput?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                context?.formState?.update(FormStateKey.VALUE, s.toString(), rightName!!)
            }
        })
    }

    /**
     * A change applies only to the input whose name matches, and only when it differs from what
     * that input already shows.
     */
    override fun update(key: FormStateKey, data: Any, name: String) {
        when (key) {
            FormStateKey.VALUE -> {
                // setText fires afterTextChanged, which sends the same value back to the form
                // state. This comparison keeps a passed-back value from being set again; for
                // example, after "12" is typed, an incoming "12" already equals the text, so
                // nothing changes.
                if (name == leftName && data is String && leftTextInput?.text.toString() != data) {
                    leftTextInput?.setText(data)
                }
                if (name == rightName && data is String && rightTextInput?.text.toString() != data) {
                    rightTextInput?.setText(data)
                }
            }
            FormStateKey.ENABLED -> {
                // Toggling also recolors the text, dark blue when enabled and the disabled color
                // otherwise. The cast to Context holds because context was assigned from the
                // Context given to onAttach.
                if (name == leftName && data is Boolean && leftTextInput?.isEnabled != data) {
                    leftTextInput?.isEnabled = data
                    leftTextInput?.setTextColor(ContextCompat.getColor(context as Context,
                        if (data) R.color.udt_dark_blue else R.color.udt_disabled))
                }
                if (name == rightName && data is Boolean && rightTextInput?.isEnabled != data) {
                    rightTextInput?.isEnabled = data
                    rightTextInput?.setTextColor(ContextCompat.getColor(context as Context,
                        if (data) R.color.udt_dark_blue else R.color.udt_disabled))
                }
            }
            else -> {}
        }
    }

    /**
     * Keys a caller puts into the arguments Bundle before the fragment is created. onCreate reads
     * each value back under the same key.
     */
    companion object {
        val NAME_L_ARG = "left_name"
        val NAME_R_ARG = "right_name"
        val HINT_L_ARG = "left_hint"
        val HINT_R_ARG = "right_hint"
        val DELIMITER_ARG = "delimiter"
    }
}
