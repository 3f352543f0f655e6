package www.galnorel.com.mx.creditonboarding.modal

import android.os.Bundle
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import www.galnorel.com.mx.R

/**
 * Bottom sheet explaining one payment option. updateInfoText is called before show, so the texts
 * are kept and put on the views when they are created.
 */
class PaymentModal : BottomSheetDialogFragment() {
    private var title = ""
    private var text = SpannableString("")

    fun updateInfoText(title: String, text: SpannableString) {
        this.title = title
        this.text = text
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.modal_info, container, false)
        view.findViewById<TextView>(R.id.infoModalTitle).text = title
        view.findViewById<TextView>(R.id.infoModalBody).text = text
        view.findViewById<View>(R.id.infoModalButton).setOnClickListener { dismiss() }
        return view
    }

    override fun getTheme(): Int = R.style.AppBottomSheetDialogTheme3

    companion object {
        fun newInstance(): PaymentModal = PaymentModal()
    }
}
