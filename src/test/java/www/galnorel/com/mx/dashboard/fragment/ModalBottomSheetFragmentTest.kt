/*
 * Tests the money-movement forms hosted by ModalBottomSheetFragment. Each form is opened the way a
 * show_view server action opens it and is found in the sheet's modalContainer. Setup fills Card
 * with a balance of 1500, a cash-out minimum of 10 and wstat "2", then builds a plain
 * AppCompatActivity to host the sheets. Tests type into a form, read back what it posted through
 * posted, and use waitUntil for replies that are handled off the main thread. ContactsProvider
 * serves one contact to the picker test.
 */
package www.galnorel.com.mx.dashboard.fragment

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract.AUTHORITY
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Contacts
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import www.galnorel.com.mx.R
import www.galnorel.com.mx.helpers.utils.Card
import www.galnorel.com.mx.helpers.utils.GenericApiResponseInterface
import www.galnorel.com.mx.helpers.utils.TransferCardData
import www.galnorel.com.mx.helpers.utils.TransferClabeData
import www.galnorel.com.mx.standin.WalletApiServer
import www.galnorel.com.mx.waitUntil

@RunWith(RobolectricTestRunner::class)
class ModalBottomSheetFragmentTest {
    private val api = WalletApiServer()
    private lateinit var activity: AppCompatActivity

    @Before fun start() {
        api.start()
        // Card fields are shared across tests, so each test starts from these values; the deposit
        // test then expects 1500 + 2500 = 4000.
        Card.amount = "1500"
        Card.min_balance_to_cashout = "10"
        Card.wstat = "2"
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    }

    @After fun stop() { api.shutdown() }


    /** Opens the sheet the way a server action (show_view) does and returns it. */
    private fun open(view: String): ModalBottomSheetFragment {
        // The empty object compiles, so every member of the interface has a body. Idling commits
        // the sheet's transaction before it is looked up.
        object : GenericApiResponseInterface {}.show_view(activity, view)
        shadowOf(Looper.getMainLooper()).idle()
        // last() takes the newest sheet, because some tests open a second one on the same
        // activity.
        return activity.supportFragmentManager.fragments.filterIsInstance<ModalBottomSheetFragment>().last()
    }

    private fun form(sheet: ModalBottomSheetFragment): Fragment = sheet.childFragmentManager.findFragmentById(R.id.modalContainer)!!

    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /** The body of the next request posted to path (a copy: the stand-in may still be reading it). */
    private fun posted(path: String): JSONObject {
        while (true) {
            // Requests to other paths are taken and dropped. If none arrives within 10 seconds,
            // the !! fails the test.
            val request = api.server.takeRequest(10, TimeUnit.SECONDS)!!
            if (request.path == path) return JSONObject(request.body.clone().readUtf8())
        }
    }

    /**
     * Builds and binds a holder directly instead of relying on laid-out rows, then clicks its item
     * view, so the adapter's own binding supplies the click handler.
     */
    private fun clickRow(list: RecyclerView, position: Int) {
        val adapter = list.adapter!!
        val holder = adapter.createViewHolder(list, adapter.getItemViewType(position))
        adapter.bindViewHolder(holder, position)
        holder.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun depositFormatsTheAmountAndTopsUp() {
        val view = form(open("topUp")).requireView()
        val amount = view.findViewById<EditText>(R.id.cant_deposit)
        val button = view.findViewById<Button>(R.id.btnDeposit)
        // The button is disabled while the field is empty and stays disabled for 0.
        assertFalse(button.isEnabled)
        amount.setText("0")
        assertFalse(button.isEnabled)
        // Typed amounts are regrouped with commas, yet the body posted to topUp carries "2500"
        // without them.
        amount.setText("1234567")
        assertEquals("1,234,567", amount.text.toString())
        amount.setText("2500")
        assertEquals("2,500", amount.text.toString())
        assertTrue(button.isEnabled)
        button.performClick()
        assertEquals("2500", posted("/api/v1/app/topUp").getString("amount"))
        // After the reply, both Card.amount and the server's balance are 1500 + 2500 = 4000.
        waitUntil { Card.amount.toFloat() == 4000f }
        assertEquals(4000.0, api.balance, 0.0)
    }

    @Test
    fun cardTransferValidatesCardBankAndAmount() {
        val form = form(open("cashOutCard")) as TransferCardFragment
        val view = form.requireView()
        // The bank list fills from the server with five rows, and the bank named "Pruebas" is kept
        // out of it.
        waitUntil { form.recyclerViewBancos.adapter?.itemCount == 5 }
        assertFalse(TransferCardData.listBancos.any { it.show == "Pruebas" })

        // Raises only the last digit by one, modulo 10, so a final 9 becomes 0. The number then
        // fails the check and the warning appears; the exact number hides it again.
        val wrongDigit = ((api.cardNumber.last() - '0' + 1) % 10).toString()
        view.type(R.id.cardNumberInput, api.cardNumber.dropLast(1) + wrongDigit)
        waitUntil { view.findViewById<View>(R.id.wrong_card_msg).visibility == View.VISIBLE }
        view.type(R.id.cardNumberInput, api.cardNumber)
        waitUntil { view.findViewById<View>(R.id.wrong_card_msg).visibility == View.GONE }
        // Row 1 selects BBVA MEXICO.
        clickRow(form.recyclerViewBancos, 1)
        assertEquals("BBVA MEXICO", view.findViewById<TextView>(R.id.bbva).text.toString())
        val button = view.findViewById<Button>(R.id.btnTransferCard)
        view.type(R.id.benefitsInput, "Luis")
        // A beneficiary alone leaves the button disabled; adding an amount enables it.
        assertFalse(button.isEnabled)
        view.type(R.id.montoInput, "200")
        assertTrue(button.isEnabled)
        button.performClick()
        // The first thing the transfer click posts is a commission request for 200, of type
        // "card".
        val commission = posted("/api/v1/app/cashoutCommission")
        assertEquals("200", commission.getString("amount"))
        assertEquals("card", commission.getString("type_cashout"))

        // With the minimum equal to the 1500 balance, a newly opened card sheet shows the
        // not-enough message.
        Card.min_balance_to_cashout = "1500"
        val sheet = open("cashOutCard")
        assertEquals(View.VISIBLE, sheet.requireView().findViewById<View>(R.id.notEnoughMessage).visibility)
    }

    @Test
    fun clabeTransferSavesTheAccountAndASavedOneFillsTheForm() {
        val view = form(open("cashOut")).requireView()
        val wrongDigit = ((api.clabe.last() - '0' + 1) % 10).toString()
        view.type(R.id.clabeInput, api.clabe.dropLast(1) + wrongDigit)
        waitUntil { view.findViewById<View>(R.id.wrong_clabe_msg).visibility == View.VISIBLE }
        view.type(R.id.clabeInput, api.clabe)
        // Only the valid CLABE brings up the bank container, showing BBVA MEXICO.
        waitUntil { view.findViewById<View>(R.id.container_banco).visibility == View.VISIBLE }
        assertEquals("BBVA MEXICO", view.findViewById<TextView>(R.id.bbva).text.toString())
        view.type(R.id.benefitsInput, "Luis")
        view.type(R.id.aliasInput, "Renta")
        view.type(R.id.montoInput, "300")
        val button = view.findViewById<Button>(R.id.btnTransferClabe)
        assertTrue(button.isEnabled)
        button.performClick()
        // Saving posts the bank code "012", the CLABE as number and the alias as name.
        val saved = posted("/api/v1/app/saveCashoutClabeAccount")
        assertEquals("012", saved.getString("bank"))
        assertEquals(api.clabe, saved.getString("number"))
        assertEquals("Renta", saved.getString("name"))
        waitUntil { api.savedClabes.size == 1 }

        // The "transfer" view lists the saved accounts. Clicking its one row opens the CLABE form
        // filled with the CLABE, the beneficiary and the alias.
        val sheet = open("transfer")
        val list = sheet.requireView().findViewById<RecyclerView>(R.id.savedList)
        waitUntil { list.adapter!!.itemCount == 1 }
        assertEquals(api.clabe, TransferClabeData.listClabes.single().number)
        clickRow(list, 0)
        val filled = form(sheet).requireView()
        assertEquals(api.clabe, filled.findViewById<TextView>(R.id.clabeInput).text.toString())
        assertEquals("Luis", filled.findViewById<TextView>(R.id.benefitsInput).text.toString())
        assertEquals("Renta", filled.findViewById<TextView>(R.id.aliasInput).text.toString())
    }

    /**
     * Clearing the active network info makes the connectivity manager report no connection.
     */
    private fun offline() = shadowOf(activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)

    @Test
    fun clabeFormRechecksAnEditedClabeAndHidesItsLoadersOffline() {
        val view = form(open("cashOut")).requireView()
        val button = view.findViewById<Button>(R.id.btnTransferClabe)
        view.type(R.id.benefitsInput, "Luis")
        view.type(R.id.montoInput, "300")
        // A CLABE shortened while its lookup runs, or after it, keeps the button disabled
        synchronized(api) {
            view.type(R.id.clabeInput, api.clabe)
            view.type(R.id.clabeInput, api.clabe.dropLast(1))
        }
        // The bank container appears from the lookup of the full CLABE, but the button stays
        // disabled for the shortened value.
        waitUntil { view.findViewById<View>(R.id.container_banco).visibility == View.VISIBLE }
        assertFalse(button.isEnabled)
        view.type(R.id.clabeInput, api.clabe)
        waitUntil { button.isEnabled }

        // Offline, the transfer and the CLABE lookup hide their loaders; the transfer can be tried again
        offline()
        button.performClick()
        // Both checks run right after the click with no wait, so the loader must already be hidden
        // and the button re-enabled.
        assertEquals(View.GONE, view.findViewById<View>(R.id.loaderTransferNewClabe).visibility)
        assertTrue(button.isEnabled)
        view.type(R.id.clabeInput, api.clabe.dropLast(1))
        assertFalse(button.isEnabled)
        view.type(R.id.clabeInput, api.clabe)
        assertEquals(View.GONE, view.findViewById<View>(R.id.loader).visibility)
    }

    @Test
    fun contactFormPicksOnceContactsAreAllowedAndCanRetryOffline() {
        val view = form(open("p2p")).requireView()
        view.findViewById<View>(R.id.selecContact).performClick()
        // The first tap asks only for READ_CONTACTS. The grant is delivered by calling
        // onRequestPermissionsResult directly, and the picker then starts.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.READ_CONTACTS, asked.requestedPermissions.single())
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).nextStartedActivityForResult.intent.action)

        view.type(R.id.celularInput, "5512345678")
        view.type(R.id.nombreInput, "Ana")
        view.type(R.id.montoInput, "50")
        offline()
        val button = view.findViewById<Button>(R.id.btnTransferContact)
        button.performClick()
        // Offline, the click hides the loader at once and leaves the button enabled so the
        // transfer can be tried again.
        assertEquals(View.GONE, view.findViewById<View>(R.id.loaderTransferNewContact).visibility)
        assertTrue(button.isEnabled)
    }

    @Test
    fun contactTransferSavesTheContactAndThePickerKeepsTenDigits() {
        val view = form(open("p2p")).requireView()
        val button = view.findViewById<Button>(R.id.btnTransferContact)
        // Nine digits keep the button disabled; ten enable it.
        view.type(R.id.celularInput, "551234567")
        view.type(R.id.nombreInput, "Ana")
        view.type(R.id.montoInput, "50")
        assertFalse(button.isEnabled)
        view.type(R.id.celularInput, "5512345678")
        assertTrue(button.isEnabled)
        button.performClick()
        // Saving posts the ten-digit number and the name to the mobile-account path.
        val saved = posted("/api/v1/app/saveCashoutMobileAccount")
        assertEquals("5512345678", saved.getString("number"))
        assertEquals("Ana", saved.getString("name"))
        waitUntil { api.savedContacts.values.any { it.getString("number") == "5512345678" } }

        // Registers ContactsProvider under the contacts authority and grants READ_CONTACTS, so
        // this tap goes straight to the picker.
        Robolectric.setupContentProvider(ContactsProvider::class.java, AUTHORITY)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        view.findViewById<View>(R.id.selecContact).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // The result points at contact 7. The form fills the name Luisa and reduces "+52 (55)
        // 8765-4321" to its last ten digits, 5587654321.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.withAppendedPath(Contacts.CONTENT_URI, "7")))
        assertEquals("5587654321", view.findViewById<TextView>(R.id.celularInput).text.toString())
        assertEquals("Luisa", view.findViewById<TextView>(R.id.nombreInput).text.toString())
    }

    @Test
    fun formsSurviveTheActivityBeingRecreated() {
        val forms = mapOf("topUp" to DepositarFragment::class.java, "cashOutCard" to TransferCardFragment::class.java,
            "cashOut" to TransferNewClabeFragment::class.java, "p2p" to TransferNewContactFragment::class.java)
        for ((view, formClass) in forms) {
            val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
            object : GenericApiResponseInterface {}.show_view(controller.get(), view)
            shadowOf(Looper.getMainLooper()).idle()
            // Recreating destroys and rebuilds the activity. After idling, single() requires
            // exactly one sheet, and it must hold the same form class as before.
            controller.recreate()
            shadowOf(Looper.getMainLooper()).idle()
            val sheet = controller.get().supportFragmentManager.fragments.filterIsInstance<ModalBottomSheetFragment>().single()
            assertEquals(formClass, form(sheet).javaClass)
        }
    }

    @Test
    fun cardTransferDisablesForAnEditedCardAndHidesTheLoaderOffline() {
        val form = form(open("cashOutCard")) as TransferCardFragment
        val view = form.requireView()
        waitUntil { form.recyclerViewBancos.adapter?.itemCount == 5 }
        clickRow(form.recyclerViewBancos, 1)
        view.type(R.id.benefitsInput, "Luis")
        view.type(R.id.montoInput, "200")
        view.type(R.id.cardNumberInput, api.cardNumber)
        val button = view.findViewById<Button>(R.id.btnTransferCard)
        waitUntil { button.isEnabled }
        // Cutting the card to its first five digits disables the button at once, with no wait.
        view.type(R.id.cardNumberInput, api.cardNumber.take(5))
        assertFalse(button.isEnabled)

        view.type(R.id.cardNumberInput, api.cardNumber)
        waitUntil { button.isEnabled }
        offline()
        button.performClick()
        // Checked straight after the click, so the loader must be hidden at once when offline.
        assertEquals(View.GONE, view.findViewById<View>(R.id.loaderTransferCard).visibility)
    }

    /** The phone's contacts: one contact whose number carries the country code. */
    class ContactsProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * Queries under the phone-data URI return the number. Every other URI, including the
         * picked contact, returns contact 7 named Luisa with a phone flag of "1".
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
            if (uri.toString().startsWith(Phone.CONTENT_URI.toString()))
                MatrixCursor(arrayOf(Phone.NUMBER)).apply { addRow(arrayOf("+52 (55) 8765-4321")) }
            else MatrixCursor(arrayOf(Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER)).apply { addRow(arrayOf("7", "Luisa", "1")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
