package www.galnorel.com.mx.creditdashboard.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import www.galnorel.com.mx.R
import www.galnorel.com.mx.helpers.utils.CreditData

/** The back of the credit card: its number, expiry and CVC. */
class BackCard : Fragment() {
    /**
     * The dashboard dims the side that is not shown, possibly before this view exists, so the
     * state is kept and applied in onViewCreated.
     */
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

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_credit_back_card, container, false)
        // Groups of four digits, e.g. "5312 9000 0098 7654".
        view.findViewById<TextView>(R.id.backCardNumber).text = CreditData.creditCardNumber.chunked(4).joinToString(" ")
        view.findViewById<TextView>(R.id.backCardExpiry).text = CreditData.expiry
        view.findViewById<TextView>(R.id.backCardCvc).text = CreditData.cvc
        return view
    }

    companion object {
        fun getInstance(): BackCard = BackCard()
    }
}
