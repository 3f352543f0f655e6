/*
 * A toolbar fragment that shows a title and either a back icon or a close icon, and reports each
 * tap through CardUtils.udt along with the host activity's class name. Its companion holds state
 * shared by every instance: close_or_back picks which icon shows, and toolbarTitle is the text
 * applied when a view is made. The companion also keeps the last title view created, so
 * setToolbarTitle changes only the most recently inflated toolbar. Callers must set close_or_back
 * and toolbarTitle before the view is created for them to take effect.
 */
package www.galnorel.com.mx.onboarding

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import mx.com.galnorel.galnorel.MainActivity
import www.galnorel.com.mx.R
import www.galnorel.com.mx.helpers.utils.CardUtils

class OnboardingNewToolbar : Fragment() {

    companion object {
        fun getInstance(): OnboardingNewToolbar {
            return OnboardingNewToolbar()
        }

        /**
         * 0 shows the close icon; any other value shows the back icon.
         */
        var close_or_back = 0

        private const val ARG_POSITION = "ARG_POSITION"

        @SuppressLint("StaticFieldLeak")
        var title: TextView? = null

        /** The title each toolbar shows when its view is made. */
        @set:JvmName("putToolbarTitle")
        var toolbarTitle = ""

        fun setToolbarTitle(text: String) {
            this.title?.text = text;
        }

    }

    var icon: ImageView? = null
    var close: ImageView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_new_toolbar, container, false)

        // If there is no activity, this becomes the text "null", since Kotlin's toString on null
        // returns that.
        var activityName = activity?.javaClass?.getSimpleName().toString();

        icon = view?.findViewById(R.id.return_button)
        close = view.findViewById(R.id.close_button)
        title = view.findViewById(R.id.createCardTitle)
        title?.text = toolbarTitle

        icon?.setOnClickListener {
            CardUtils(activity as AppCompatActivity).udt("back-button",null, activityName)
            activity?.onBackPressed()
        }

        close?.setOnClickListener {
            CardUtils(activity as AppCompatActivity).udt("close-button",null, activityName)
            val main = Intent(activity, MainActivity::class.java)
            // CLEAR_TOP brings back an existing MainActivity and drops the screens above it.
            main.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(main)

        }


        return view;
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if(close_or_back == 0){
            icon?.visibility = View.GONE
            close?.visibility = View.VISIBLE
        } else {
            icon?.visibility = View.VISIBLE
            close?.visibility = View.GONE
        }
    }
}
