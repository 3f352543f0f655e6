package www.galnorel.com.mx.creditdashboard.fragments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment

/**
 * A side of the credit card in the dashboard's slider. The dashboard dims the side that is not
 * shown, possibly before this view exists, so the state is kept and applied in onViewCreated.
 */
abstract class DimmableCard : Fragment() {
    private var dimmed = false

    fun dimCard() {
        dimmed = true
        view?.alpha = 0.4f
    }

    fun undimCard() {
        dimmed = false
        view?.alpha = 1f
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.alpha = if (dimmed) 0.4f else 1f
    }
}
