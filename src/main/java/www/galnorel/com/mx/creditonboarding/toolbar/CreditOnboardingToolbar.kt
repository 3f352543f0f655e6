/*
 * Toolbar for the credit onboarding, whose return button calls the host's callback.
 */
package www.galnorel.com.mx.creditonboarding.toolbar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import www.galnorel.com.mx.R
import www.galnorel.com.mx.creditonboarding.callback.FragmentCallback

/**
 * The credit onboarding's toolbar: its back control hands control to the host's callback.
 */
class CreditOnboardingToolbar : Fragment() {
    /**
     * Assigned by the host; while it is null, the return button does nothing.
     */
    var callback: FragmentCallback? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_credit_onboarding_toolbar, container, false)
        view.findViewById<ImageView>(R.id.return_button).setOnClickListener {
            callback?.action()
        }
        return view
    }
}
