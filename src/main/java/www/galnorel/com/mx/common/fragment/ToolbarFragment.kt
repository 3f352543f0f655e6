/*
 * Inflates a toolbar whose return icon triggers the host activity's back handling, then sets that
 * icon's image and visibility from the shared close_or_chat mode. The mode is read once, in
 * onViewCreated, after onCreateView has bound the icons. Callers must therefore set close_or_chat
 * before the fragment's view is created, and changing it later has no effect on a toolbar already
 * shown.
 */
package www.galnorel.com.mx.common.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import www.galnorel.com.mx.R

class ToolbarFragment : Fragment() {

    var icon: ImageView? = null
    var iconChat: ImageView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_toolbar, container, false)
        icon = view.findViewById(R.id.return_button)
        iconChat = view.findViewById(R.id.chat_icon)
        // A tap calls the host activity's onBackPressed, so any override in that activity decides
        // where the tap leads; with no attached activity the safe call does nothing.
        icon?.setOnClickListener(View.OnClickListener { activity?.onBackPressed() })
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Values other than 1 to 4 match no branch and leave the icon exactly as the layout
        // inflated it.
        when (close_or_chat) {
            ONLY_BACK_ICON -> {
                icon?.setImageResource(R.drawable.ic_new_back_arrow)
                icon?.setVisibility(View.VISIBLE)
            }
            ONLY_CHAT_ICON -> icon?.setVisibility(View.INVISIBLE)
            ONLY_CLOSE_ICON -> {
                icon?.setImageResource(R.drawable.ic_baseline_close_24)
                icon?.setVisibility(View.VISIBLE)
            }
            BACK_AND_CHAT -> {
                icon?.setVisibility(View.VISIBLE)
                icon?.setImageResource(R.drawable.ic_new_back_arrow)
            }
        }
    }

    companion object {
        private const val ARG_POSITION = "ARG_POSITION"
        val ONLY_BACK_ICON = 1
        val ONLY_CHAT_ICON = 2
        val ONLY_CLOSE_ICON = 3
        val BACK_AND_CHAT = 4
        // icon mode applied in onViewCreated
        var close_or_chat = ONLY_BACK_ICON
        /**
         * Each read builds a new fragment instead of returning a shared one.
         */
        val instance: ToolbarFragment
            get() {
                return ToolbarFragment()
            }
    }
}
