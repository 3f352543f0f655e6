package www.galnorel.com.mx.onboarding.tracing

/** Where a point of the delivery timeline stands. */
enum class TracingState {
    INACTIVE,
    ACTIVE,
    SUCCESS,
    ERROR
}

/** The parts of a point that OnboardingTracing changes. */
enum class TracingDataKeys {
    TRACING_STATE,
    TITLE,
    SUBTITLE_1,
    SUBTITLE_2,
    BUTTON_VISIBLE,
    LOWER_DOTS_VISIBLE
}

/** One point of the timeline; id is its position in TracingData.data. */
class TracingPointData(
    val id: Int,
    var title: CharSequence,
    var subtitle1: CharSequence? = null,
    var subtitle2: CharSequence? = null,
    var upperDotsVisible: Boolean = true,
    var lowerDotsVisible: Boolean = true,
    var buttonVisible: Boolean = false,
    var fragmentVisible: Boolean = true,
    var tracingState: TracingState = TracingState.INACTIVE
)

/** The timeline's points; update changes one part of a point and redraws the point that shows it. */
class TracingData(val data: ArrayList<TracingPointData>) {
    private val observers = HashMap<Int, (TracingPointData) -> Unit>()

    fun observe(index: Int, observer: ((TracingPointData) -> Unit)?) {
        if (observer == null) observers.remove(index) else observers[index] = observer
    }

    fun update(index: Int, key: TracingDataKeys, value: Any) {
        val point = data[index]
        when (key) {
            TracingDataKeys.TRACING_STATE -> point.tracingState = value as TracingState
            TracingDataKeys.TITLE -> point.title = value as CharSequence
            TracingDataKeys.SUBTITLE_1 -> point.subtitle1 = value as CharSequence
            TracingDataKeys.SUBTITLE_2 -> point.subtitle2 = value as CharSequence
            TracingDataKeys.BUTTON_VISIBLE -> point.buttonVisible = value as Boolean
            TracingDataKeys.LOWER_DOTS_VISIBLE -> point.lowerDotsVisible = value as Boolean
        }
        observers[index]?.invoke(point)
    }
}
