/*
 * One form row: input kind, names with hints, visibility per status, and separator.
 */
package www.galnorel.com.mx.onboarding.form

data class OnboardingFormConfig(
    val type: FormInputType,
    val strings: Array<InputStrings>,
    val visibilityAtBeginning: Boolean = false,
    val visibilityExtended: Boolean = true,
    val delimiter: String = ""
)
