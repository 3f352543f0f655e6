package www.galnorel.com.mx.creditdashboard.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import www.galnorel.com.mx.R
import www.galnorel.com.mx.helpers.utils.CreditData
import www.galnorel.com.mx.helpers.utils.CreditStatus

/** The front of the credit card: the holder's name, the last digits and the card's state. */
class FrontCard : Fragment() {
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
        val view = inflater.inflate(R.layout.fragment_credit_front_card, container, false)
        view.findViewById<TextView>(R.id.frontCardName).text = CreditData.fullName
        view.findViewById<TextView>(R.id.frontCardDigits).text = "**** " + CreditData.creditCardNumber.takeLast(4)
        val state = view.findViewById<TextView>(R.id.frontCardStatus)
        when {
            CreditData.blocked || CreditData.status == CreditStatus.BLOCKED -> state.setText(R.string.credit_card_blocked)
            CreditData.status == CreditStatus.INACTIVE -> state.setText(R.string.credit_card_inactive)
            else -> state.visibility = View.GONE
        }
        return view
    }

    companion object {
        fun getInstance(): FrontCard = FrontCard()
    }
}
