package www.galnorel.com.mx.dashboard.fragment

/** Asks the sheet to go back to the saved recipients; reload fetches them again. */
interface OnShowTransferFragmentRequested {
    fun showTransferFragment(reload: Boolean)
}
