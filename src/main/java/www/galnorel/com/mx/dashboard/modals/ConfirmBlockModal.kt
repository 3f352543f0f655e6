/*
 * Asks the user to confirm blocking a card in a bottom sheet and passes a yes to the hosting
 * activity. onAttach keeps the host as the listener only when it implements StopCard. Both buttons
 * record the tap through CardUtils.udt and then dismiss the sheet. Only the yes button calls
 * acceptBlock on the listener before dismissing.
 */
package www.galnorel.com.mx.dashboard.modals

import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import www.galnorel.com.mx.R
import www.galnorel.com.mx.StopCard
import www.galnorel.com.mx.helpers.utils.CardUtils

class ConfirmBlockModal : BottomSheetDialogFragment() {
    lateinit var yesButton: Button
    lateinit var noButton: Button

    var listener: StopCard? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // If the host is not a StopCard, listener stays null, and confirming only records the tap
        // and dismisses the sheet.
        if (context is StopCard) {
            listener = context
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.block_confirmation_modal, container, false)
        yesButton = view.findViewById(R.id.blockCard)
        noButton = view.findViewById(R.id.cancelBlock)

        // onCreateView runs after onAttach, so activity is set here; the cast throws if the host
        // is not an AppCompatActivity.
        val cardUtils = CardUtils(activity as AppCompatActivity)
        val context = view.context as ContextWrapper
        val activity = context.baseContext as AppCompatActivity

        noButton.setOnClickListener {
            cardUtils.udt("no-button", dataObject = null, context = "confirm-block-modal")
            this.dismiss()
        }

        yesButton.setOnClickListener {
            cardUtils.udt("yes-button", dataObject = null, context = "confirm-block-modal")
            listener?.acceptBlock()
            this.dismiss()
        }

        return view
    }

    override fun getTheme(): Int {
        return R.style.AppBottomSheetDialogTheme2
    }

    companion object {
        fun newInstance(): ConfirmBlockModal {
            return ConfirmBlockModal()
        }
    }
}
