/*
 * The onboarding step that requests READ_PHONE_STATE when its button is pressed. The result is
 * logged as a "permissions-result" event, and then the step hands over to the callback set by the
 * host.
 */
package www.galnorel.com.mx.creditonboarding.fragments

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import org.json.JSONObject
import www.galnorel.com.mx.R
import www.galnorel.com.mx.creditonboarding.callback.FragmentCallback
import www.galnorel.com.mx.helpers.utils.CardUtils

/**
 * The permissions step: asks for the phone state permission and then, granted or not, hands over
 * to the callback. The callback may run off the UI thread.
 */
class AskPermissionFragment : Fragment() {
    var callback: FragmentCallback? = null

    /**
     * The launcher is registered as a field initializer, because AndroidX requires registration
     * before the fragment is created.
     */
    private val permissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
            CardUtils(requireActivity() as AppCompatActivity).udt("permissions-result",
                JSONObject().put("granted", granted.values.all { it }), "credit-onboarding_permissions")
            // The flow moves on whether the permission was granted or not, and nothing happens if
            // no callback was set.
            callback?.action()
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_ask_permission, container, false)
        view.findViewById<Button>(R.id.allowPermissions).setOnClickListener {
            permissionRequest.launch(arrayOf(Manifest.permission.READ_PHONE_STATE))
        }
        return view
    }

    companion object {
        val instance: AskPermissionFragment
            get() = AskPermissionFragment()
    }
}
