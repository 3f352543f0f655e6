/*
 * Shows a bottom sheet with a title, a body and a close button. The texts come from two
 * overridable resource ids, so a subclass such as kycInformationmodal2 changes only the texts.
 */
package www.galnorel.com.mx.helpers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import www.galnorel.com.mx.R

/** Tells the user that the month's cash-in is close to the monthly limit. */
open class kycInformationModal1 : BottomSheetDialogFragment() {
    /**
     * Read in onCreateView, not in a constructor, so a subclass's override is already initialised
     * by then.
     */
    protected open val titleText = R.string.kyc_modal1_title
    protected open val bodyText = R.string.kyc_modal1_body

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.modal_info, container, false)
        view.findViewById<TextView>(R.id.infoModalTitle).setText(titleText)
        view.findViewById<TextView>(R.id.infoModalBody).setText(bodyText)
        view.findViewById<View>(R.id.infoModalButton).setOnClickListener { dismiss() }
        return view
    }

    /**
     * Every subclass shares this sheet theme unless it overrides getTheme too.
     */
    override fun getTheme(): Int = R.style.AppBottomSheetDialogTheme3
}
