/*
 * Fills the back of the credit card once, when its view is created, from the values held in
 * CreditData. Later changes there appear only when the view is built again.
 */
package www.galnorel.com.mx.creditdashboard.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import www.galnorel.com.mx.R
import www.galnorel.com.mx.helpers.utils.CreditData

/** The back of the credit card: its number, expiry and CVC. */
class BackCard : DimmableCard() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_credit_back_card, container, false)
        // Groups of four digits, e.g. "5312 9000 0098 7654".
        view.findViewById<TextView>(R.id.backCardNumber).text = CreditData.creditCardNumber.chunked(4).joinToString(" ")
        view.findViewById<TextView>(R.id.backCardExpiry).text = CreditData.expiry
        view.findViewById<TextView>(R.id.backCardCvc).text = CreditData.cvc
        return view
    }

    companion object {
        /**
         * Returns a new fragment on every call. It needs no arguments, because all of its data
         * comes from CreditData.
         */
        fun getInstance(): BackCard = BackCard()
    }
}
