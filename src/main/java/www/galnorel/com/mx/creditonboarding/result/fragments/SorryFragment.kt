/*
 * Shows the sorry result screen, whose one button logs an accept-button event through CardUtils
 * and returns to MainActivity.
 */
package www.galnorel.com.mx.creditonboarding.result.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import mx.com.galnorel.galnorel.MainActivity
import www.galnorel.com.mx.R
import www.galnorel.com.mx.helpers.utils.CardUtils

class SorryFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_sorry, container, false)
        val button = view.findViewById<Button>(R.id.closeResult)
        val activity = this.activity as AppCompatActivity
        // The cast requires the host to be an AppCompatActivity.
        val utils = CardUtils(activity)

        button.setOnClickListener {
            // The label "credit-waitlist-added" is what sets this button apart from
            // ReviewingFragment's otherwise identical one.
            utils.udt("accept-button", null, "credit-waitlist-added")
            val intent = Intent(this@SorryFragment.activity, MainActivity::class.java)
            // CLEAR_TOP finishes the activities above an existing MainActivity, ResultActivity
            // included.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }

        return view
    }


    companion object {
        fun getInstance(): SorryFragment {
            // Returns a fresh instance on each call, with no arguments set.
            return SorryFragment()
        }
    }
}
