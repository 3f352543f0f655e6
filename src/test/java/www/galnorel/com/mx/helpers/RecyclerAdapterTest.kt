/*
 * Exercises RecyclerAdapter and AutoCompleteClabeAdapter against a local WalletApiServer. The
 * server is started before each test and shut down after it. The recycler adapter is first
 * constructed and then filled by calling its RecyclerAdapter(rows, activity, listener) method. It
 * is then bound either through a real RecyclerView or by creating and binding holders by hand. The
 * tests expect delete to pick the server call from the number's length: 10 digits delete a contact
 * and 18 digits delete a CLABE. Once the server answers, the row is expected to leave the same
 * mutable rows list the test passed in. Offline, delete should only show a connection message.
 * After a rebind, a holder should act on the row it currently shows. The last test checks that
 * saved CLABEs are filtered by the typed digits.
 */
package www.galnorel.com.mx.helpers

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import www.galnorel.com.mx.R
import www.galnorel.com.mx.standin.WalletApiServer
import www.galnorel.com.mx.waitUntil

@RunWith(RobolectricTestRunner::class)
class RecyclerAdapterTest {
    /**
     * JUnit creates a new test-class instance per test, so each test gets its own server and its
     * own saved maps.
     */
    private val api = WalletApiServer()

    @Before fun start() { api.start() }
    @After fun stop() { api.shutdown() }


    @Test
    fun rowsShowSavedRecipientsAndDeleteThemOnTheServer() {
        // withClabeControl turns the 17-digit base into the 18-digit number that the CLABE delete
        // branch expects.
        val clabe = WalletApiServer.withClabeControl("01218000987654321")
        // The server maps use the same ids as the Guardado rows ("7" and "8"), so a deletion can
        // be checked with containsKey.
        api.savedClabes[7] = JSONObject().put("id", 7).put("number", clabe).put("name", "Renta")
        api.savedContacts[8] = JSONObject().put("id", 8).put("number", "5512345678").put("name", "ana")
        // Mutable because the adapter is expected to remove rows from this very list; the last
        // test reads it afterwards.
        val rows = mutableListOf(Guardado("7", "Renta", clabe, "BBVA MEXICO", "Luis"), Guardado("8", "ana", "5512345678"))

        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val clicked = mutableListOf<Guardado>()
        val adapter = RecyclerAdapter()
        adapter.RecyclerAdapter(rows, activity, object : GuardadoClickListener {
            override fun onClickGuardado(guardado: Guardado) { clicked.add(guardado) }
        })
        val list = RecyclerView(activity)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = adapter
        activity.setContentView(list)
        // Idling the main looper lets layout run, so findViewHolderForAdapterPosition returns
        // holders instead of null.
        shadowOf(Looper.getMainLooper()).idle()

        val contactRow = list.findViewHolderForAdapterPosition(1)!!.itemView
        // The letter badge is expected to be the first character of the name, "ana" giving "a".
        assertEquals("a", contactRow.findViewById<TextView>(R.id.image_letra).text.toString())
        assertEquals("5512345678", contactRow.findViewById<TextView>(R.id.numero_guardado).text.toString())
        contactRow.performClick()
        assertEquals(listOf(rows[1]), clicked)

        // The dots show the delete button; deleting a 10-digit number removes the contact
        contactRow.findViewById<View>(R.id.image_3dots).performClick()
        val delete = contactRow.findViewById<View>(R.id.image_delete)
        assertEquals(View.VISIBLE, delete.visibility)
        delete.performClick()
        // The deletion completes on a server reply, so the test polls itemCount instead of
        // asserting right away.
        waitUntil { adapter.itemCount == 1 }
        assertFalse(api.savedContacts.containsKey(8))
        // takeRequest returns the oldest recorded request, which here is the contact deletion.
        assertEquals("/api/v1/app/deleteCashoutMobileAccount", api.server.takeRequest().path)

        // Offline, deleting the CLABE only shows the message
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Kept so the connection can be restored later in the test.
        val online = cm.activeNetworkInfo
        // A null active network is how the shadow ConnectivityManager reports being offline.
        shadowOf(cm).setActiveNetworkInfo(null)
        shadowOf(Looper.getMainLooper()).idle()
        // Only the CLABE row is left, so it now sits at position 0.
        val clabeRow = list.findViewHolderForAdapterPosition(0)!!.itemView
        clabeRow.findViewById<View>(R.id.image_3dots).performClick()
        clabeRow.findViewById<View>(R.id.image_delete).performClick()
        assertEquals("Verifica tu conexión e intenta de nuevo.", ShadowToast.getTextOfLatestToast())
        // The count stays 1 and the server map still holds id 7, showing that no request was made.
        assertEquals(1, adapter.itemCount)
        assertTrue(api.savedClabes.containsKey(7))

        // Back online, the CLABE (18 digits) goes through deleteClabe
        shadowOf(cm).setActiveNetworkInfo(online)
        clabeRow.findViewById<View>(R.id.image_delete).performClick()
        waitUntil { adapter.itemCount == 0 }
        assertFalse(api.savedClabes.containsKey(7))
    }

    @Test
    fun quickDeletesRemoveTheirOwnRowsAndARecycledRowDropsItsOldDelete() {
        // Two 18-digit rows, two 10-digit rows, and "12345678", whose 8 digits match neither
        // delete branch.
        val rows = mutableListOf(Guardado("1", "a", "0".repeat(18)), Guardado("2", "b", "5500000002"),
            Guardado("3", "c", "1".repeat(18)), Guardado("4", "d", "5500000004"), Guardado("5", "e", "12345678"))
        // Empty JSON objects are enough, because only the presence of the keys is checked.
        listOf(1, 3).forEach { api.savedClabes[it] = JSONObject() }
        listOf(2, 4).forEach { api.savedContacts[it] = JSONObject() }
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val adapter = RecyclerAdapter()
        adapter.RecyclerAdapter(rows, activity, object : GuardadoClickListener {
            override fun onClickGuardado(guardado: Guardado) {}
        })
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        // The holders are never attached to the RecyclerView, so nothing recycles them. Holder i
        // stays bound to row i until the test rebinds it.
        val holders = (0..4).map { i -> adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, i) } }

        // Each delete is tapped once the server has answered the one before, whose row is still listed
        val saved = listOf(api.savedClabes, api.savedContacts, api.savedClabes)
        for (i in 0..2) {
            holders[i].delete.performClick()
            // Waits up to 10 seconds for the server to drop the key. The extra 200 ms sleep gives
            // the reply time to reach the adapter before the next tap, while earlier rows have
            // shifted the positions.
            val end = System.currentTimeMillis() + 10_000
            while (saved[i].containsKey(i + 1) && System.currentTimeMillis() < end) Thread.sleep(20)
            Thread.sleep(200)
        }
        // Rows 1 to 3 are gone, so the only contact left on the server is id 4.
        waitUntil { api.savedContacts.size == 1 && rows.size <= 2 }
        assertEquals(listOf("4", "5"), rows.map { it.id })

        // A row that showed "d" and now shows "e" (neither 10 nor 18 digits) deletes nothing
        adapter.bindViewHolder(holders[0], 0)
        adapter.bindViewHolder(holders[0], 1)
        holders[0].delete.performClick()
        // Leaves 500 ms for any wrongly sent request to land before checking that contact 4 and
        // both rows remain.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(api.savedContacts.containsKey(4))
        assertEquals(2, rows.size)
    }

    @Test
    fun clabeSuggestionsAreFilteredByNumber() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val saved = listOf(Guardado("1", "Renta de la casa", "012180001111111111", "BBVA MEXICO"),
            Guardado("2", "Luz", "072180002222222222", "BANORTE"))
        val adapter = AutoCompleteClabeAdapter(activity, saved)
        // The count handed to the autocomplete field decides whether its dropdown shows
        var count = -1
        adapter.filter.filter("0721") { count = it }
        waitUntil { count >= 0 }
        assertEquals(1, count)
        assertEquals(1, adapter.count)
        // convertResultToString is what the autocomplete field puts in the box on selection, so it
        // should be the full 18-digit number.
        assertEquals("072180002222222222", adapter.filter.convertResultToString(adapter.getItem(0)))
        val row = adapter.getView(0, null, android.widget.FrameLayout(activity))
        // The bank name is expected inside parentheses.
        assertEquals("(BANORTE)", row.findViewById<TextView>(R.id.nombreBanco).text.toString())
    }
}
