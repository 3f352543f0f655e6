/*
 * Turns a list of names into carousel pages, one TextView per name. The list is kept by reference,
 * so changes to it show only after the adapter is notified.
 */
package www.galnorel.com.mx.onboarding.customize

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import www.galnorel.com.mx.R

/** The pages of the card-name carousel, one suggested name each. */
class OnBoardingCustomizeNameAdapter(private val names: MutableList<String>) :
    RecyclerView.Adapter<OnBoardingCustomizeNameAdapter.NameHolder>() {

    /**
     * Looks up the name view once per holder, not on every bind.
     */
    class NameHolder(view: View) : RecyclerView.ViewHolder(view) {
        val optionName: TextView = view.findViewById(R.id.optionName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NameHolder {
        return NameHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_onboarding_customize_screen_item, parent, false))
    }

    override fun onBindViewHolder(holder: NameHolder, position: Int) {
        // Positions run 0 until getItemCount, one page per list entry.
        holder.optionName.text = names[position]
    }

    override fun getItemCount(): Int = names.size
}
