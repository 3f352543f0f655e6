/*
 * Result screen shown while the credit is still being built. Its single button returns the user to
 * MainActivity.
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

/**
 * The credit is still being built. The button logs a "credit-building" event and then returns to
 * MainActivity.
 */
class BuildingFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_building, container, false)
        val button = view.findViewById<Button>(R.id.closeResult)
        // The cast throws a ClassCastException if the host activity is not an AppCompatActivity.
        val utils = CardUtils(this.activity as AppCompatActivity)

        button.setOnClickListener {
            utils.udt("accept-button", null, "credit-building")
            val intent = Intent(this@BuildingFragment.activity, MainActivity::class.java)
            // With CLEAR_TOP, if MainActivity is already in the task, the activities above it,
            // including this flow, are finished and MainActivity comes back to the front.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }

        return view
    }

    companion object {
        fun getInstance(): BuildingFragment {
            return BuildingFragment()
        }
    }
}
