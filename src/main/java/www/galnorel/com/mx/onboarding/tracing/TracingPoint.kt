/*
 * Displays one point of the delivery timeline held in the host activity's TracingData, and keeps
 * it up to date. When the view is created, it reads its position from the "index" argument and
 * draws that point once. It then registers an observer under the same index, so each
 * TracingData.update of the point redraws the view. onDestroyView removes that observer again.
 * Drawing maps the point's fields to text, visibility, an icon and a title colour that depend on
 * its state.
 */
package www.galnorel.com.mx.onboarding.tracing

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import www.galnorel.com.mx.R

/** Shows the point "index" of its OnboardingTracing's timeline and redraws it on every update. */
class TracingPoint : Fragment() {
    /**
     * Read on every access, so it needs an attached activity, and it throws if the host is not an
     * OnboardingTracing.
     */
    private val tracingData: TracingData
        get() = (requireActivity() as OnboardingTracing).tracingData

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tracing_point, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val index = requireArguments().getInt("index")
        show(view, tracingData.data[index])
        // TracingData keeps one observer per index, so a later fragment for the same index
        // replaces this one. The lambda looks up getView() at call time and skips drawing once the
        // view is gone.
        tracingData.observe(index) { point -> getView()?.let { show(it, point) } }
    }

    override fun onDestroyView() {
        // Without this, TracingData keeps the lambda, and through it this fragment, after the view
        // is destroyed.
        tracingData.observe(requireArguments().getInt("index"), null)
        super.onDestroyView()
    }

    private fun show(view: View, point: TracingPointData) {
        val title = view.findViewById<TextView>(R.id.tracingTitle)
        title.text = point.title
        setText(view.findViewById(R.id.tracingSubtitle1), point.subtitle1)
        setText(view.findViewById(R.id.tracingSubtitle2), point.subtitle2)
        // Dots hide with INVISIBLE so they keep their space in the layout, while the button below
        // uses GONE and gives its space up.
        view.findViewById<View>(R.id.upperDots).visibility = if (point.upperDotsVisible) View.VISIBLE else View.INVISIBLE
        view.findViewById<View>(R.id.lowerDots).visibility = if (point.lowerDotsVisible) View.VISIBLE else View.INVISIBLE
        view.findViewById<Button>(R.id.tracingButton).visibility = if (point.buttonVisible) View.VISIBLE else View.GONE
        // Each state picks an icon together with the title colour; for example, ERROR gives
        // ic_failed and udt_red_error.
        val (icon, color) = when (point.tracingState) {
            TracingState.INACTIVE -> R.drawable.ic_tracing_inactive to R.color.udt_disabled
            TracingState.ACTIVE -> R.drawable.ic_seguimiento_1 to R.color.udt_blue_light
            TracingState.SUCCESS -> R.drawable.ic_blue_check to R.color.udt_dark_blue
            TracingState.ERROR -> R.drawable.ic_failed to R.color.udt_red_error
        }
        view.findViewById<ImageView>(R.id.tracingIcon).setImageResource(icon)
        title.setTextColor(ContextCompat.getColor(requireContext(), color))
    }

    private fun setText(textView: TextView, text: CharSequence?) {
        textView.text = text
        // Null and empty text both collapse the line, so a point with no subtitle takes no room.
        textView.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
