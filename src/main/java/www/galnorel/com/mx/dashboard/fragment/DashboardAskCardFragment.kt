/*
 * Inflates a card summary view that shows the total balance (Card.amount plus Card.cashback) and
 * the cashback on its own, and opens CardsOnBoardingActivity when the get-card button is tapped.
 * The values are read once, when the view is created, so they stay as they were until the view is
 * inflated again.
 */
package www.galnorel.com.mx.dashboard.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import www.galnorel.com.mx.CardsOnBoardingActivity
import www.galnorel.com.mx.R
import www.galnorel.com.mx.helpers.utils.Card

class DashboardAskCardFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val vista = inflater.inflate(R.layout.fragment_ask_card, container, false)

        val textView1 = vista.findViewById<TextView>(R.id.saldoTotalText)
        // Both values become Float before the sum, so the text uses Float formatting: amounts 100
        // and 0 give "$100.0". The first $ is a literal sign and ${ starts the template.
        textView1?.text = "$${Card.amount.toFloat()+Card.cashback.toFloat()}"
        val textView2 = vista.findViewById<TextView>(R.id.cashbackTotal)
        textView2?.text = "$${Card.cashback.toFloat()}"
        val buttonGetCard = vista.findViewById<Button>(R.id.getCard)
        buttonGetCard?.setOnClickListener {
            // The string "onboarding" goes under the key "accion". Because of activity?, nothing
            // starts if the fragment has no activity.
            val intent = Intent(activity, CardsOnBoardingActivity::class.java)
            intent.putExtra("accion", "onboarding")
            activity?.startActivity(intent)

        }
        return vista
    }
}
