/*
 * Shows a bottom sheet built from the modal_activate_card_congrats layout, with a title, body text
 * and one button that closes it. onCreateView inflates the layout and binds the views. It runs
 * before onViewCreated, so the lateinit fields are already set when onViewCreated uses entendido.
 */
package www.galnorel.com.mx.dashboard.modals

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import www.galnorel.com.mx.R

class ActivateCardModal: BottomSheetDialogFragment() {
    lateinit var title: TextView
    lateinit var body: TextView
    lateinit var entendido: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.modal_activate_card_congrats, container, false)

        title = view.findViewById(R.id.titleModal)
        body = view.findViewById(R.id.bodyModal)
        entendido = view.findViewById(R.id.button1)

        entendido.setOnClickListener{
            this.dismiss()
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        entendido.setOnClickListener {
            this.dismiss()
        }
    }

    /**
     * Styles the sheet's dialog with AppBottomSheetDialogTheme3 instead of the default
     * bottom-sheet theme.
     */
    override fun getTheme(): Int {
        return R.style.AppBottomSheetDialogTheme3
    }

    companion object {
        fun newInstance(): ActivateCardModal {
            return ActivateCardModal()
        }
    }
}
