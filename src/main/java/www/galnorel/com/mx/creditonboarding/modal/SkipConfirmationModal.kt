/*
 * Bottom sheet for the LinkedIn skip confirmation. Each button logs its own event under
 * "linkedin-skip-modal" before acting. Only the skip button runs the host's callback; the back
 * button just closes the sheet.
 */
package www.galnorel.com.mx.creditonboarding.modal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import www.galnorel.com.mx.R
import www.galnorel.com.mx.creditonboarding.callback.FragmentCallback
import www.galnorel.com.mx.helpers.utils.CardUtils

/**
 * Bottom sheet that confirms skipping a step. Back closes it; skip closes it and runs the
 * callback, which moves the flow forward.
 */
class SkipConfirmationModal : BottomSheetDialogFragment() {

    /**
     * Both views are looked up in onCreateView, so they can only be used after that call.
     */
    private lateinit var backBtn: Button
    private lateinit var skipBtn: TextView
    /**
     * Set by the host before the sheet is shown; if it is null, skipping only closes the sheet.
     */
    private var callback: FragmentCallback? = null

    fun setCallback(callback: FragmentCallback?) {
        this.callback = callback
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_skip_step, container, false)

        // Casting `activity` requires the host to be an AppCompatActivity.
        val utils = CardUtils(activity as AppCompatActivity)

        backBtn = view.findViewById(R.id.backLinkedinModal)
        skipBtn = view.findViewById(R.id.linkedinSkipConfirm)

        backBtn.setOnClickListener {
            utils.udt("back-button", null, "linkedin-skip-modal")
            dismiss()
        }

        // The sheet is dismissed before the callback runs, so the next step opens with the sheet
        // already closing.
        skipBtn.setOnClickListener {
            utils.udt("skip-button", null, "linkedin-skip-modal")
            dismiss()
            callback?.action()
        }

        return view
    }

    companion object {
        fun newInstance() = SkipConfirmationModal()
    }
}
