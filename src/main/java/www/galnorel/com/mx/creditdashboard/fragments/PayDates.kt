/*
 * Fills the pay date and cut date views from CreditData when the view is created.
 */
package www.galnorel.com.mx.creditdashboard.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import www.galnorel.com.mx.R
import www.galnorel.com.mx.helpers.utils.CreditData

/** Shown under the card's back: the card's pay date and cut date. */
class PayDates : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The texts are read once here, so later changes to CreditData show only when the view is
        // created again.
        val view = inflater.inflate(R.layout.fragment_credit_pay_dates, container, false)
        view.findViewById<TextView>(R.id.payDate).text = CreditData.payDate
        view.findViewById<TextView>(R.id.cutDate).text = CreditData.cutDate
        return view
    }

    companion object {
        fun getInstance(): PayDates = PayDates()
    }
}
