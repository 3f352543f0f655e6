package www.galnorel.com.mx.onboarding.form

/** What an update to the form state carries: a field's text, whether it is editable, or the form's status. */
enum class FormStateKey {
    VALUE,
    ENABLED,
    FORM_STATUS
}

/** Which fields the address form shows (see OnBoardingForm.update). */
enum class FormStatuses {
    START,
    MAP_HIDDEN,
    OPTION_SELECTED
}

/** How a config's fields are laid out: a full line, half a line, or two fields side by side. */
enum class FormInputType {
    FULL_LINE_INPUT,
    HALF_LINE_INPUT,
    DOUBLE_INPUT
}

/** A field's name in the form state and the hint it shows. */
data class InputStrings(val name: String, val hint: String)

/** The state of one named field. */
class OnboardingInputState(var value: String = "", var enabled: Boolean = true)

/** Told of every form-state update it subscribed to. */
interface OnboardingFormStateObserver {
    fun update(key: FormStateKey, data: Any, name: String)
}
