/*
 * Builds the dialog from the JSON last passed to setModalParams. It fills the title and body, then
 * adds one inflated button per entry of the buttons array. The JSON sits in a companion field
 * shared by every instance, so each view built reads whatever was set last. A click dismisses
 * first, then maps the button's action number onto one handler method, passing the activity and,
 * where used, actionParams.
 */
package www.galnorel.com.mx.helpers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import org.json.JSONObject
import www.galnorel.com.mx.R
import www.galnorel.com.mx.helpers.utils.GenericApiResponseInterface

/**
 * A modal the server describes: modalParams {title, body, buttons: [{title, action, actionParams}]}.
 * Each button closes the modal and runs its action through the response handler that showed it.
 */
class ModalDialogApiResponse(
    private val handler: GenericApiResponseInterface,
    private val app: AppCompatActivity
) : DialogFragment() {

    /**
     * One value for all instances; a second setModalParams replaces it for every modal whose view
     * is built afterwards, including one rebuilt after recreation.
     */
    companion object {
        /** Read when the modal's view is made, so it is set before show(). */
        private var modalParams = JSONObject()

        @JvmStatic
        fun setModalParams(params: JSONObject) {
            modalParams = params
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Read once here, so a change after the view exists does not alter the shown texts or
        // buttons.
        val params = modalParams
        val view = inflater.inflate(R.layout.modal_api_response, container, false)
        // optString gives an empty text when title or body is missing.
        view.findViewById<TextView>(R.id.modalTitle).text = params.optString("title")
        view.findViewById<TextView>(R.id.modalBody).text = params.optString("body")
        val buttonsView = view.findViewById<LinearLayout>(R.id.modalButtons)
        val buttons = params.optJSONArray("buttons")
        // A missing buttons array counts as zero buttons, and the !! below only runs when the
        // array is non-null.
        for (i in 0 until (buttons?.length() ?: 0)) {
            val definition = buttons!!.getJSONObject(i)
            // Inflated against buttonsView for its layout params but not attached; addView below
            // attaches it.
            val button = inflater.inflate(R.layout.modal_api_response_button, buttonsView, false) as Button
            button.text = definition.optString("title")
            button.setOnClickListener {
                dismiss()
                // A button without action falls back to handler.DO_NOTHING; a missing actionParams
                // becomes an empty string.
                act(definition.optInt("action", handler.DO_NOTHING), definition.optString("actionParams"))
            }
            buttonsView.addView(button)
        }
        return view
    }

    /**
     * An action value matching no branch does nothing. RUN_WALLET_CHECKS and SHOW_GENERIC_ERROR
     * ignore actionParams.
     */
    private fun act(action: Int, actionParams: String) {
        when (action) {
            handler.CALL_API -> handler.call_api(actionParams, app)
            handler.LOAD_IN_WEBVIEW -> handler.load_in_webview(actionParams, app)
            handler.RUN_WALLET_CHECKS -> handler.run_wallet_checks(app)
            handler.SHOW_UPGRADE_WAAS -> handler.show_upgrade_waas(app, actionParams)
            handler.SHOW_GENERIC_ERROR -> handler.show_generic_error(app)
            handler.SHOW_VIEW -> handler.show_view(app, actionParams)
        }
    }
}
