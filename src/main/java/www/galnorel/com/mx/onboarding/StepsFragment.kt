/*
 * Shows the progress image for the current onboarding step. The step comes from the companion's
 * currentStep, which every instance shares, so callers set it before the fragment's view is
 * created.
 */
package www.galnorel.com.mx.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment

import www.galnorel.com.mx.R

class StepsFragment : Fragment() {
    var step: ImageView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_steps, container, false)
        step = view.findViewById(R.id.step1)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Values outside 1 to 4 leave whatever image the layout itself sets.
        when (currentStep) {
            1 -> step?.setImageResource(R.drawable.ic_ordercard_step_0)
            2 -> step?.setImageResource(R.drawable.ic_ordercard_step_1)
            3 -> step?.setImageResource(R.drawable.ic_ordercard_step_2)
            4 -> step?.setImageResource(R.drawable.ic_ordercard_step_3)
        }
    }

    companion object {
        private const val ARG_POSITION = "ARG_POSITION"
        var currentStep = 1
        /**
         * Each read builds a new fragment rather than returning a shared one.
         */
        val instance: StepsFragment
            get() = StepsFragment()
    }
}
