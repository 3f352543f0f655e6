package www.galnorel.com.mx.dashboard.fragment

import www.galnorel.com.mx.helpers.Banco

/** Told which bank was picked in the banks pop-up. */
interface RecyclerViewClickListener {
    fun onClickBanco(banco: Banco)
}
