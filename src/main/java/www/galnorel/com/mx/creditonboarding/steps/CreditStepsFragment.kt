package www.galnorel.com.mx.creditonboarding.steps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import www.galnorel.com.mx.R

/**
 * The progress bar of the credit onboarding: one segment per step, filled up to the current one.
 * changeView may run before the view exists; the position is then shown once it does.
 */
class CreditStepsFragment : Fragment() {
    private var position = 0
    private var segments: List<View> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_credit_steps, container, false)
        segments = listOf(R.id.step0, R.id.step1, R.id.step2, R.id.step3, R.id.step4).map { view.findViewById(it) }
        show()
        return view
    }

    fun changeView(position: Int) {
        this.position = position
        show()
    }

    private fun show() {
        segments.forEachIndexed { index, segment ->
            val color = if (index <= position) R.color.udt_blue else R.color.udt_light_gray
            segment.setBackgroundColor(ContextCompat.getColor(segment.context, color))
        }
    }
}
