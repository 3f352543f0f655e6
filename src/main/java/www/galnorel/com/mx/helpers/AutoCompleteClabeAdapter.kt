/*
 * Suggests saved accounts in an autocomplete field by matching typed text against each Guardado's
 * number. The filter always searches the full list given to the constructor and publishes its
 * matches into filteredList. getCount, getItem and getView read filteredList instead of the
 * ArrayAdapter's own data. Picking a suggestion puts the account number into the field.
 */
package www.galnorel.com.mx.helpers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import www.galnorel.com.mx.R

/**
 * Both arguments are forced non-null with !!, so a null context or list throws at construction.
 */
class AutoCompleteClabeAdapter (context: Context?, clabeList: List<Guardado>?) : ArrayAdapter<Guardado>(context!!, 0, clabeList!!),
    Filterable {
    var filteredList: List<Guardado> = clabeList!!

    override fun getCount(): Int {
        return filteredList.size
    }

    override fun getItem(position: Int): Guardado? {
        return filteredList[position]
    }

    override fun getFilter(): Filter {
        return clabeFilter
    }

    private val clabeFilter: Filter = object : Filter() {
        override fun convertResultToString(resultValue: Any): CharSequence {
            return (resultValue as Guardado).number
        }

        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val query = constraint?.toString()
            val filterResults = FilterResults()

            // An empty or null query restores the whole list.
            val suggestions = if (query.isNullOrEmpty()) {
                clabeList
            } else {
                // This is a case-sensitive substring match on number: typing 0123 keeps any number
                // that contains 0123 anywhere.
                clabeList?.filter { it.number.contains(query, ignoreCase = false) }
            }

            filterResults.values = suggestions
            filterResults.count = suggestions?.size ?: 0
            return filterResults
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            // Runs on the UI thread after performFiltering. Replacing filteredList and then
            // notifying redraws the dropdown from the new matches.
            filteredList = results.values as List<Guardado>
            notifyDataSetChanged()
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        if (view == null) {
            val inflater = LayoutInflater.from(context)
            view = inflater.inflate(R.layout.autocomplete_item, parent, false)
        }

        val nombre = view!!.findViewById<TextView>(R.id.nombre)
        val nombreBanco = view.findViewById<TextView>(R.id.nombreBanco)
        val clabeSeleccionada = getItem(position)
        if(clabeSeleccionada != null) {
            var nombreModificado = clabeSeleccionada.name
            // A 14-character name shows its first 10 characters followed by "...".
            if(nombreModificado.length > 10){
                nombreModificado = nombreModificado.substring(0, 10) + "..."
            }

            nombre.text = nombreModificado
            nombreBanco.text = "(${clabeSeleccionada.bank_name})"
        }

        return view
    }

}
