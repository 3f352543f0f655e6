/*
 * A SingleInput with a half-width layout; only the inflated layout differs, all other behaviour is
 * inherited.
 */
package www.galnorel.com.mx.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import www.galnorel.com.mx.R

/** A SingleInput whose field takes half of the line. */
class HalfLineInput : SingleInput() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflated without attaching; the fragment system adds it to container.
        return inflater.inflate(R.layout.fragment_half_line_input, container, false)
    }
}
