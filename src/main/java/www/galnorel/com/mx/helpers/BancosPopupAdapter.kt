/*
 * RecyclerView adapter for the bank choices in the banks pop-up. It shows each Banco's show text
 * in an item_banco row, and a tap passes that Banco to the listener.
 */
package www.galnorel.com.mx.helpers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import www.galnorel.com.mx.R
import www.galnorel.com.mx.dashboard.fragment.RecyclerViewClickListener

/**
 * Rows of the banks pop-up: one bank name a row; a tap hands the bank to the listener.
 */
class BancosPopupAdapter(
    private val bancos: List<Banco>,
    private val context: Context,
    private val listener: RecyclerViewClickListener
) : RecyclerView.Adapter<BancosPopupAdapter.ViewHolder>() {

    override fun getItemCount(): Int = bancos.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.item_banco, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The click listener closes over this Banco, so a recycled row always reports the bank it
        // currently shows.
        val banco = bancos[position]
        holder.name.text = banco.show
        holder.itemView.setOnClickListener { listener.onClickBanco(banco) }
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        /**
         * The cast fails if item_banco's bancoName view is not a TextView.
         */
        val name = v.findViewById(R.id.bancoName) as TextView
    }
}
