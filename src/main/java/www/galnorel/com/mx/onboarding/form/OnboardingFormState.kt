package www.galnorel.com.mx.onboarding.form

/**
 * The values of the address form's fields, by name, shared by the inputs that show them. An input
 * subscribes to its own name; the form subscribes to all updates. Every configured name starts
 * with an empty value.
 */
class OnboardingFormState(configs: List<OnboardingFormConfig>) {
    val data: HashMap<String, OnboardingInputState> = HashMap()
    private val allObservers = ArrayList<OnboardingFormStateObserver>()
    private val namedObservers = ArrayList<Pair<String, OnboardingFormStateObserver>>()

    init {
        for (config in configs) {
            for (strings in config.strings) {
                data.getOrPut(strings.name) { OnboardingInputState() }
            }
        }
    }

    /** all: the observer is told of every update; otherwise only of those for name. */
    fun subscribe(all: Boolean, observer: OnboardingFormStateObserver, name: String) {
        if (all) allObservers.add(observer) else namedObservers.add(name to observer)
    }

    /** Stops all updates to observer, as a destroyed input must no longer get them. */
    fun unsubscribe(observer: OnboardingFormStateObserver) {
        allObservers.remove(observer)
        namedObservers.removeAll { it.second === observer }
    }

    /** Stores a VALUE (String) or ENABLED (Boolean) for name, then tells the observers. */
    fun update(key: FormStateKey, data: Any, name: String) {
        val state = this.data[name]
        if (state != null) {
            when (key) {
                FormStateKey.VALUE -> if (data is String) state.value = data
                FormStateKey.ENABLED -> if (data is Boolean) state.enabled = data
                FormStateKey.FORM_STATUS -> {}
            }
        }
        for ((observedName, observer) in namedObservers.toList()) {
            if (observedName == name) observer.update(key, data, name)
        }
        for (observer in allObservers.toList()) {
            observer.update(key, data, name)
        }
    }
}
