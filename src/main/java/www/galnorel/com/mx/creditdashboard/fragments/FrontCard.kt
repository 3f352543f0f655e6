/*
 * Fills the front side of the dashboard's card from CreditData at view creation, so later changes
 * to CreditData show only once the view is created again.
 */
package www.galnorel.com.mx.creditdashboard.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import www.galnorel.com.mx.R
import www.galnorel.com.mx.helpers.utils.CreditData
import www.galnorel.com.mx.helpers.utils.CreditStatus

/** The front of the credit card: the holder's name, the last digits and the card's state. */
class FrontCard : DimmableCard() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_credit_front_card, container, false)
        view.findViewById<TextView>(R.id.frontCardName).text = CreditData.fullName
        // takeLast keeps the final four characters, so "1234567890123456" shows as "**** 3456",
        // and a number shorter than four characters is shown whole.
        view.findViewById<TextView>(R.id.frontCardDigits).text = "**** " + CreditData.creditCardNumber.takeLast(4)
        val state = view.findViewById<TextView>(R.id.frontCardStatus)
        // The blocked flag and a BLOCKED status both show the blocked text and take priority over
        // INACTIVE; any other state hides the label.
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
