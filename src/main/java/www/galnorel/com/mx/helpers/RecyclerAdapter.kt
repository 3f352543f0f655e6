package www.galnorel.com.mx.helpers

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView

import www.galnorel.com.mx.R
import www.galnorel.com.mx.helpers.utils.CardUtils
import www.galnorel.com.mx.helpers.utils.NetworkUtils

/**
 * Clase RecyclerAdapter, utilizada para mostrar la lista de Guardados (ya sea a través de No. de teléfono o Cuentas).
 */
class RecyclerAdapter : RecyclerView.Adapter<RecyclerAdapter.ViewHolder>() {

    // Lista de Guardados
    private var guardados = mutableListOf<Guardado>()
    // Variable para obtener el context
    lateinit var context : Context
    // Variable para el clic en un Guardado
    lateinit var listener: GuardadoClickListener

    /**
     * This is an ordinary method, not a constructor. It must run before the first bind, because
     * context and listener are lateinit and reading them earlier throws. The list is kept by
     * reference, so the caller's later edits to it show up here.
     */
    fun RecyclerAdapter(guardados: MutableList<Guardado>, context: Context,  guardadoClickListener: GuardadoClickListener) {
        this.guardados = guardados
        this.context = context
        this.listener = guardadoClickListener
    }

    // Borrar Guardado
    // Quita un Guardado de la lista y notifica el cambio.
    fun deleteItem(guardado: Guardado) {
        // The Guardado is looked up when the server's answer arrives, so rows removed in the
        // meantime don't shift it, and one no longer listed leaves the list as it is. Every row
        // is rebound afterwards.
        guardados.remove(guardado)
        notifyDataSetChanged()
    }

    // Devuelve la lista de Guardados
    fun getGuardados() : MutableList<Guardado> {
        // Returns the live list, so changes made through it bypass the adapter's notify calls.
        return guardados
    }

    // Obtiene el total de Guardados de la lista
    override fun getItemCount(): Int {
        return guardados.count()
    }

    // Modifica la lista de Guardados (En el set de la lista)
    fun setGuardados(auxGuardados: MutableList<Guardado>) {
        // Nothing is notified here, so the rows show the new list only after a notify call.
        this.guardados = auxGuardados
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val guardado = guardados[position]
        holder.bind(guardado, context)
        // Rows are recycled, so the listener is set on every bind to point at the item now shown.
        holder.itemView.setOnClickListener { listener.onClickGuardado(guardado) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself. The parent is passed
        // only for its layout params.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.guardados_item, parent, false)
        return ViewHolder(v)
    }

    // ViewHolder
    inner class ViewHolder(v : View): RecyclerView.ViewHolder(v) {
        /**
         * Views are looked up once per holder, so bind does not repeat the search.
         */
        val name = v.findViewById(R.id.nombre_guardado) as TextView
        val number = v.findViewById(R.id.numero_guardado) as TextView
        val delete = v.findViewById(R.id.image_delete) as ImageView
        val dots = v.findViewById(R.id.image_3dots) as ImageView
        val image = v.findViewById(R.id.image_letra) as TextView

        // Colores disponibles para el fondo del TextView que contiene a la letra que se muestra en la lista de Guardados
        var colores: Map<String, String> = mapOf(
            "A" to "#FF7777", "B" to "#77FFC9", "C" to "#77FFE6", "D" to "#FF77A9",
            "E" to "#FF9577", "F" to "#77FFAB", "G" to "#77FAFF", "H" to "#FF77C7",
            "I" to "#FFB277", "J" to "#BDFFC8", "K" to "#77DDFF", "L" to "#FF9EEC",
            "M" to "#FFD077", "N" to "#C7FFDE", "Ñ" to "#77C0FF", "O" to "#FD77FF",
            "P" to "#FFED77", "Q" to "#9EFF99", "R" to "#77A2FF", "S" to "#DF77FF",
            "T" to "#F4FF77", "U" to "#9CFF77", "V" to "#7785FF", "W" to "#C277FF",
            "X" to "#D6FF77", "Y" to "#B9FF77", "Z" to "#8777FF",
            "default" to "#A577FF"
        )

        // Eliminar Guardado según la clabe de la cual se ha hecho clic
        private fun deleteClabe(app: AppCompatActivity, context: Context, id: String, guardado: Guardado) {
            // Petición con Callback
            val callback = DeleteClabeCallback(this@RecyclerAdapter, guardado, context)
            // When offline, only a message is shown and the list stays unchanged. The callback
            // built above is never used in that case.
            if (NetworkUtils.isNetworkAvailable(context)) {
                // Se inicializa un cardsUtil
                val cardsUtil = CardUtils(app)
                // Se elimina la clabe guardada
                cardsUtil.deleteClabe(callback, id)
            } else Toast.makeText(context, "Verifica tu conexión e intenta de nuevo.", Toast.LENGTH_LONG).show()
        }

        // Eliminar Guardado según el numero de teléfono del cual se ha hecho clic
        private fun deleteContacts(app: AppCompatActivity, context: Context, id: String, guardado: Guardado) {
            // Petición con Callback
            val callback = DeleteContactsCallback(this@RecyclerAdapter, guardado, context)
            // As with clabes, the offline case only shows a message and leaves the list unchanged.
            if (NetworkUtils.isNetworkAvailable(context)) {
                // Se inicializa un cardsUtil
                val cardsUtil = CardUtils(app)
                // Se elimina el número telefónico guardado
                cardsUtil.deleteMobileContacts(callback, id)
            } else Toast.makeText(context, "Verifica tu conexión e intenta de nuevo.", Toast.LENGTH_LONG).show()
        }

        // Se encarga de cargar los datos en cada ViewHolder (en este caso para cada Guardado sin importar el
        // tipo (clabe o número de teléfono)
        fun bind(guardado: Guardado, context: Context) {
            var color: String
            // Verifica si el color debe ser default o, de acuerdo al primer caracter de un Guardado, asignar uno color especifico
            if(guardado.name.isNotEmpty()) {
                // The letter keeps the name's own case, while the color key uses the capitalized
                // first letter. For example, "ana" shows "a" on "#FF7777".
                image.text = guardado.name[0].toString()
                // Characters missing from the map, such as digits, fall back to "#A577FF", which
                // is the same value as "default".
                color = if(colores.containsKey(guardado.name.capitalize()[0].toString()))
                    colores[guardado.name.capitalize()[0].toString()].toString()
                else "#A577FF"
            } else color = "#A577FF"
            // Indica el Nombre para el Guardado actual
            name.text = guardado.name
            // Indica el No. de Referencia para el Guardado actual
            number.text = guardado.number
            // Se asigna el color al fondo del TextView de la letra
            DrawableCompat.setTint(DrawableCompat.wrap(image.background), Color.parseColor(color))
            // Permite ver/ocultar el botón de eliminar cuando el usuario hace clic sobre el icono de los 3 puntos
            dots.setOnClickListener{
                // Each tap flips the row between two states: delete button shown with horizontal
                // dots, or delete button hidden with vertical dots.
                if(delete.visibility == View.INVISIBLE) {
                    dots.setImageResource(R.drawable.ic__dots_horizontal)
                    delete.visibility = View.VISIBLE
                } else {
                    dots.setImageResource(R.drawable.ic__dots_vertical)
                    delete.visibility = View.INVISIBLE
                }
            }
            // The cast throws ClassCastException unless the adapter was given an
            // AppCompatActivity. Numbers of 10 characters delete a phone contact and numbers of 18
            // delete a clabe. Other lengths clear the delete listener, so a recycled row does not
            // delete the item it showed before.
            val app = context as AppCompatActivity
            // Si la longitud del numero es de 10 digitos, entonces sera un número telefónico
            if(guardado.number.length == 10) {
                // Cuando el usuario hace clic en el botón de eliminación, ya sea una clabe o un número de teléfono se ejecuta:
                delete.setOnClickListener{
                    // Se agrega el icono de los 3 puntos verticales
                    dots.setImageResource(R.drawable.ic__dots_vertical)
                    // Se invisibiliza el ícono de eliminación
                    delete.visibility = View.INVISIBLE
                    // Se elimina el número telefónico guardado
                    deleteContacts(app, context, guardado.id, guardado)
                }
            } else if(guardado.number.length == 18) {
                // Cuando el usuario hace clic en el botón de eliminación, ya sea una clabe o un número de teléfono se ejecuta:
                delete.setOnClickListener{
                    // Se agrega el icono de los 3 puntos verticales
                    dots.setImageResource(R.drawable.ic__dots_vertical)
                    // Se invisibiliza el ícono de eliminación
                    delete.visibility = View.INVISIBLE
                    // Se elimina la clabe guardada
                    deleteClabe(app, context, guardado.id, guardado)
                }
            } else {
                delete.setOnClickListener(null)
            }
        }
    }

}
