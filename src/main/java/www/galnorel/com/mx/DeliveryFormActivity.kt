package www.galnorel.com.mx

import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import www.galnorel.com.mx.helpers.utils.DeliveryData
import www.galnorel.com.mx.onboarding.OnboardingNewToolbar
import www.galnorel.com.mx.onboarding.form.AlterBottomForm
import www.galnorel.com.mx.onboarding.form.BottomForm

/**
 * Step 3 of the card order: the delivery address. No map provider is part of this code, so a plain
 * view stands where the map was. With the address already known, BottomForm asks for who receives
 * the card; otherwise, or when the data is being edited (editing, DeliveryData.shouldShowModal),
 * AlterBottomForm asks for the whole address by hand. Tapping the map's place opens the sheet again.
 */
class DeliveryFormActivity : AppCompatActivity() {
    companion object {
        var editing = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OnboardingNewToolbar.toolbarTitle = getString(R.string.delivery_title)
        OnboardingNewToolbar.close_or_back = 1
        setContentView(R.layout.activity_delivery_form)
        if (intent.hasExtra("EmptyValueOfDataDelivery")) {
            Toast.makeText(this, R.string.error_empty_delivery, Toast.LENGTH_SHORT).show()
        }
        findViewById<View>(R.id.map).setOnClickListener { showAddressSheet() }
        if (savedInstanceState == null) showAddressSheet()
    }

    private fun showAddressSheet() {
        val addressKnown = listOf(DeliveryData.street, DeliveryData.extNum, DeliveryData.col,
            DeliveryData.city, DeliveryData.state, DeliveryData.postalCode).all { it.isNotBlank() }
        val manual = editing || DeliveryData.shouldShowModal || !addressKnown
        editing = false
        DeliveryData.shouldShowModal = false
        val map = findViewById<View>(R.id.map)
        val manualForm = findViewById<View>(R.id.manualAddressForm)
        map.alpha = if (manual) 0f else 1f
        map.visibility = if (manual) View.INVISIBLE else View.VISIBLE
        manualForm.alpha = if (manual) 1f else 0f
        manualForm.visibility = if (manual) View.VISIBLE else View.INVISIBLE
        if (manual) {
            AlterBottomForm.newInstance().show(supportFragmentManager, "AlterBottomForm")
        } else {
            BottomForm.newInstance().show(supportFragmentManager, "BottomForm")
        }
    }
}
