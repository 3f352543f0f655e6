/*
 * Bottom sheet that hosts the deposit form and the transfer forms in one child container,
 * alternating with a list of saved recipients and a low-balance message. Each child form gets this
 * sheet and calls back through the On*Requested interfaces to return to the list or show the
 * message. The saved CLABE accounts and mobile contacts are fetched together and reach onSaveData,
 * which merges them into the list adapter.
 */
package www.galnorel.com.mx.dashboard.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import org.json.JSONArray

import www.galnorel.com.mx.R
import www.galnorel.com.mx.helpers.Guardado
import www.galnorel.com.mx.helpers.GuardadoClickListener
import www.galnorel.com.mx.helpers.RecyclerAdapter
import www.galnorel.com.mx.helpers.utils.CardUtils
import www.galnorel.com.mx.helpers.utils.GenericApiResponseInterface
import www.galnorel.com.mx.helpers.utils.NetworkUtils
import www.galnorel.com.mx.helpers.utils.TransferClabeData

/**
 * The deposit and transfer sheet. It opens on currentVIEW: the deposit form, the saved recipients
 * (TRANSFERIR), or the contact, CLABE or card transfer form. The forms' back buttons return to the
 * saved recipients, and a saved recipient opens its form filled in.
 */
class ModalBottomSheetFragment : BottomSheetDialogFragment(), OnDismissRequested,
    OnShowNotEnoughToTransferFragmentRequested, OnShowTransferFragmentRequested,
    OnShowTransferClabeFragmentRequested, OnShowTransferContactFragmentRequested,
    GuardadoClickListener, GenericApiResponseInterface {

    /**
     * Codes for currentVIEW; any other value opens the sheet with nothing shown in it.
     */
    companion object {
        const val DEPOSITAR = 0
        const val TRANSFERIR = 1
        const val TRANSFERIR_CONTACTO = 2
        const val TRANSFERIR_CLABE = 3
        const val TRANSFERIR_CARD = 4

        /** The view the next sheet opens on; set before show(). */
        var currentVIEW = DEPOSITAR
    }

    private lateinit var savedList: RecyclerView
    private lateinit var notEnoughMessage: TextView
    private lateinit var modalContainer: View
    private val adapter = RecyclerAdapter()
    /**
     * Each reply replaces only its own list, so the CLABE and contact replies can arrive in either
     * order without losing the other.
     */
    private var clabes: List<Guardado> = listOf()
    private var contacts: List<Guardado> = listOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.modal_bottom_sheet, container, false)
        modalContainer = view.findViewById(R.id.modalContainer)
        notEnoughMessage = view.findViewById(R.id.notEnoughMessage)
        savedList = view.findViewById(R.id.savedList)
        savedList.layoutManager = LinearLayoutManager(context)
        // The adapter gets an empty list, the activity and this sheet; onSaveData fills it later.
        adapter.RecyclerAdapter(mutableListOf(), requireActivity(), this)
        savedList.adapter = adapter
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The saved accounts also feed the CLABE form's suggestions, so they load whichever view opens.
        loadSaved()
        when (currentVIEW) {
            DEPOSITAR -> showForm(DepositarFragment(this))
            TRANSFERIR -> showTransferFragment(false)
            TRANSFERIR_CONTACTO -> showForm(TransferNewContactFragment(this, Guardado()))
            TRANSFERIR_CLABE -> showForm(TransferNewClabeFragment(this, Guardado()))
            TRANSFERIR_CARD -> showForm(TransferCardFragment(this, this))
        }
    }

    /**
     * Hides the list and message and shows the container. replace() swaps out any form already
     * shown, so only one form is there at a time.
     */
    private fun showForm(fragment: Fragment) {
        savedList.visibility = View.GONE
        notEnoughMessage.visibility = View.GONE
        modalContainer.visibility = View.VISIBLE
        childFragmentManager.beginTransaction().replace(R.id.modalContainer, fragment).commit()
    }

    /**
     * Does nothing when the network is unavailable, and the current lists are then kept. The two
     * tags passed here are the ones onSaveData accepts.
     */
    private fun loadSaved() {
        val app = activity as AppCompatActivity
        if (!NetworkUtils.isNetworkAvailable(app)) return
        val utils = CardUtils(app)
        utils.getSaveContactsClabe(getDataCallback(app, "cashoutAccounts"))
        utils.getMobileContacts(getDataCallback(app, "cashoutMobileAccounts"))
    }

    /**
     * Removes whatever form is in the container before showing the list. reload=true fetches both
     * lists again, for example after a new recipient was saved.
     */
    override fun showTransferFragment(reload: Boolean) {
        childFragmentManager.findFragmentById(R.id.modalContainer)?.let {
            childFragmentManager.beginTransaction().remove(it).commit()
        }
        modalContainer.visibility = View.GONE
        notEnoughMessage.visibility = View.GONE
        savedList.visibility = View.VISIBLE
        if (reload) loadSaved()
    }

    /**
     * The CLABE and contact forms share this return path, so both go back to the same combined
     * list.
     */
    override fun showTransferClabeFragment(reload: Boolean) = showTransferFragment(reload)

    override fun showTransferContactFragment(reload: Boolean) = showTransferFragment(reload)

    override fun showNotEnoughToTransferFragment() {
        modalContainer.visibility = View.GONE
        savedList.visibility = View.GONE
        notEnoughMessage.visibility = View.VISIBLE
    }

    /** 18 digits are a CLABE account, 10 a mobile contact. */
    override fun onClickGuardado(guardado: Guardado) {
        // Numbers of any length other than 18 or 10 open nothing.
        if (guardado.number.length == 18) {
            showForm(TransferNewClabeFragment(this, guardado))
        } else if (guardado.number.length == 10) {
            showForm(TransferNewContactFragment(this, guardado))
        }
    }

    override fun onSaveData(data: Any, tag: String) {
        // Replies that are not arrays, or that carry other tags, are passed to the interface's
        // default handling.
        if (data !is JSONArray || (tag != "cashoutAccounts" && tag != "cashoutMobileAccounts")) {
            super.onSaveData(data, tag)
            return
        }
        // optString gives "" for a missing key, so incomplete entries still become rows.
        val list = (0 until data.length()).map {
            val item = data.getJSONObject(it)
            Guardado(item.optString("id"), item.optString("name"), item.optString("number"),
                item.optString("bank_name"), item.optString("beneficiary"))
        }
        if (tag == "cashoutAccounts") {
            clabes = list
            // The CLABE accounts are also published to TransferClabeData, where the CLABE form's
            // suggestions come from.
            TransferClabeData.listClabes = list
        } else {
            contacts = list
        }
        // CLABE accounts come first, then contacts; for example, 3 accounts and 2 contacts make 5
        // rows. The whole list is redrawn each time.
        adapter.setGuardados((clabes + contacts).toMutableList())
        adapter.notifyDataSetChanged()
    }
}
