package www.galnorel.com.mx.helpers

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import www.galnorel.com.mx.R

/**
 * The "something went wrong" sheet. With shouldGoToCreditDashboard set, closing it also closes the
 * screen that showed it, which leads back to the credit dashboard below.
 */
class BottomSheetDialogGenericError : BottomSheetDialogFragment() {
    var shouldGoToCreditDashboard = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.bottom_dialog_generic_error, container, false)
        view.findViewById<Button>(R.id.closeGenericError).setOnClickListener { dismiss() }
        return view
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (shouldGoToCreditDashboard) activity?.finish()
    }
}
