/*
 * Shows the back of the card: the clabe and a masked card number. One tap target switches the
 * number, vigencia and cvv between their full values and placeholders, and another copies the
 * clabe to the clipboard. The isHiddenData flag records which state is on screen, and each toggle
 * tap reads it to choose a branch and then flips it. All values come from Card's fields at the
 * moment each is read.
 */
package www.galnorel.com.mx.dashboard.fragment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import www.galnorel.com.mx.R
import www.galnorel.com.mx.helpers.utils.Card

class DashboardBackCardFragment : Fragment() {
    /**
     * True means the masked values are showing, which matches the text set in onCreateView, so the
     * first tap reveals the data.
     */
    private var isHiddenData:Boolean = true
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val vista = inflater.inflate(R.layout.fragment_back_card, container, false)

        val textViewClabe = vista.findViewById<TextView>(R.id.clabeContent)
        textViewClabe?.text = Card.clabe
        val textViewCardOffuscated = vista.findViewById<TextView>(R.id.cardContent)
        // Only the last four characters are kept: "1234567890" becomes "**** **** **** 7890". A
        // shorter string is kept whole by takeLast.
        textViewCardOffuscated?.text = "**** **** **** "+Card.last10Digits.takeLast(4)


        val hideButton = vista.findViewById<FrameLayout>(R.id.hideData)
        // Toggles between the full card details and the masked ones
        hideButton?.setOnClickListener {
            if (isHiddenData) {
                val textViewCard = vista.findViewById<TextView>(R.id.cardContent)
                textViewCard?.text = Card.cardNumber
                val textViewVigencia = vista.findViewById<TextView>(R.id.vigenciaContent)
                textViewVigencia?.text = Card.vigencia
                val textViewCvv = vista.findViewById<TextView>(R.id.cvvContent)
                textViewCvv?.text = Card.cvv
                isHiddenData = false
                // The icon follows the state: ic_hide while the data is visible and ic_show while
                // it is masked.
                vista.findViewById<ImageView>(R.id.iconHide).setImageResource(R.drawable.ic_hide)
            } else {
                val textViewCard = vista.findViewById<TextView>(R.id.cardContent)
                // Uses the same mask as at creation, so hiding again restores the starting text.
                textViewCard?.text = "**** **** **** "+Card.last10Digits.takeLast(4)
                val textViewVigencia = vista.findViewById<TextView>(R.id.vigenciaContent)
                // Before the first tap, the vigencia and cvv views keep whatever text the layout
                // gives them. Only this branch writes these placeholders.
                textViewVigencia?.text = "_/_"
                val textViewCvv = vista.findViewById<TextView>(R.id.cvvContent)
                textViewCvv?.text = "- - -"
                isHiddenData = true
                vista.findViewById<ImageView>(R.id.iconHide).setImageResource(R.drawable.ic_show)

            }

        }
        val copyClabeButton = vista.findViewById<FrameLayout>(R.id.copyData)
        copyClabeButton?.setOnClickListener {
            val clipboard = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Builds a plain-text clip that holds Card.clabe. setPrimaryClip then replaces
            // whatever clip was there before.
            val clip: ClipData = ClipData.newPlainText("CardNumber", Card.clabe)
            clipboard.setPrimaryClip(clip)
        }

        return vista
    }
}
