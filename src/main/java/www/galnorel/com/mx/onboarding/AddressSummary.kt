/*
 * Shows a read-only delivery address by inflating a layout and filling three text views from the
 * shared DeliveryData object. The values are read once when the view is created, so later changes
 * to DeliveryData appear only after the view is built again.
 */
package www.galnorel.com.mx.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import www.galnorel.com.mx.R
import www.galnorel.com.mx.helpers.utils.DeliveryData

class AddressSummary: Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_address_summary, container, false)
        // The safe call skips a line whose view id is missing from the layout.
        view.findViewById<TextView>(R.id.addressLine1)?.text = "Se entregará a ${DeliveryData.firstName} ${DeliveryData.lastName}"
        view.findViewById<TextView>(R.id.addressLine2)?.text = "${DeliveryData.street}\n${DeliveryData.extNum} ${DeliveryData.col}, ${DeliveryData.city}"
        view.findViewById<TextView>(R.id.addressLine3)?.text = DeliveryData.phone
        return view
    }
}
