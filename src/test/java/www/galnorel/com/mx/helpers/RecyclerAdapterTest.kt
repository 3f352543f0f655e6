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
    private val api = WalletApiServer()

    @Before fun start() { api.start() }
    @After fun stop() { api.shutdown() }


    @Test
    fun rowsShowSavedRecipientsAndDeleteThemOnTheServer() {
        val clabe = WalletApiServer.withClabeControl("01218000987654321")
        api.savedClabes[7] = JSONObject().put("id", 7).put("number", clabe).put("name", "Renta")
        api.savedContacts[8] = JSONObject().put("id", 8).put("number", "5512345678").put("name", "ana")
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
        shadowOf(Looper.getMainLooper()).idle()

        val contactRow = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("a", contactRow.findViewById<TextView>(R.id.image_letra).text.toString())
        assertEquals("5512345678", contactRow.findViewById<TextView>(R.id.numero_guardado).text.toString())
        contactRow.performClick()
        assertEquals(listOf(rows[1]), clicked)

        // The dots show the delete button; deleting a 10-digit number removes the contact
        contactRow.findViewById<View>(R.id.image_3dots).performClick()
        val delete = contactRow.findViewById<View>(R.id.image_delete)
        assertEquals(View.VISIBLE, delete.visibility)
        delete.performClick()
        waitUntil { adapter.itemCount == 1 }
        assertFalse(api.savedContacts.containsKey(8))
        assertEquals("/api/v1/app/deleteCashoutMobileAccount", api.server.takeRequest().path)

        // Offline, deleting the CLABE only shows the message
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val online = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        shadowOf(Looper.getMainLooper()).idle()
        val clabeRow = list.findViewHolderForAdapterPosition(0)!!.itemView
        clabeRow.findViewById<View>(R.id.image_3dots).performClick()
        clabeRow.findViewById<View>(R.id.image_delete).performClick()
        assertEquals("Verifica tu conexión e intenta de nuevo.", ShadowToast.getTextOfLatestToast())
        assertEquals(1, adapter.itemCount)
        assertTrue(api.savedClabes.containsKey(7))

        // Back online, the CLABE (18 digits) goes through deleteClabe
        shadowOf(cm).setActiveNetworkInfo(online)
        clabeRow.findViewById<View>(R.id.image_delete).performClick()
        waitUntil { adapter.itemCount == 0 }
        assertFalse(api.savedClabes.containsKey(7))
    }

    @Test
    fun clabeSuggestionsAreFilteredByNumber() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val saved = listOf(Guardado("1", "Renta de la casa", "012180001111111111", "BBVA MEXICO"),
            Guardado("2", "Luz", "072180002222222222", "BANORTE"))
        val adapter = AutoCompleteClabeAdapter(activity, saved)
        var done = false
        adapter.filter.filter("0721") { done = true }
        waitUntil { done }
        assertEquals(1, adapter.count)
        assertEquals("072180002222222222", adapter.filter.convertResultToString(adapter.getItem(0)))
        val row = adapter.getView(0, null, android.widget.FrameLayout(activity))
        assertEquals("(BANORTE)", row.findViewById<TextView>(R.id.nombreBanco).text.toString())
    }
}
