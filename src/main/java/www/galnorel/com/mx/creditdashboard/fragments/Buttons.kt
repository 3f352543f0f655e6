/*
 * Wires four buttons when the view is created. Three of them start activities through open, while
 * the settings button goes through CreditDashboard.goToSettings instead of an intent made here.
 */
package www.galnorel.com.mx.creditdashboard.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import www.galnorel.com.mx.R
import www.galnorel.com.mx.creditdashboard.activity.Cashback
import www.galnorel.com.mx.creditdashboard.activity.CreditDashboard
import www.galnorel.com.mx.creditdashboard.activity.CreditTopUp
import www.galnorel.com.mx.creditdashboard.activity.LegalSection

/** The dashboard's actions under the card's front: pay, cashback, legal section and settings. */
class Buttons : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_credit_buttons, container, false)
        view.findViewById<View>(R.id.payButton).setOnClickListener { open(CreditTopUp::class.java) }
        view.findViewById<View>(R.id.cashbackButton).setOnClickListener { open(Cashback::class.java) }
        view.findViewById<View>(R.id.legalButton).setOnClickListener { open(LegalSection::class.java) }
        view.findViewById<View>(R.id.settingsButton).setOnClickListener { CreditDashboard.goToSettings() }
        return view
    }

    /**
     * requireContext throws IllegalStateException if the fragment is no longer attached when a
     * click arrives. The intent carries no extras, so the opened screens get nothing from here.
     */
    private fun open(screen: Class<*>) {
        startActivity(Intent(requireContext(), screen))
    }

    companion object {
        /**
         * Each call makes a new fragment with no arguments.
         */
        fun getInstance(): Buttons = Buttons()
    }
}
