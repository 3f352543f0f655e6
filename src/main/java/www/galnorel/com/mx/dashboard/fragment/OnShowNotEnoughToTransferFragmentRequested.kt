package www.galnorel.com.mx.dashboard.fragment

/** Asks the sheet to tell the user that the balance is too low to transfer. */
interface OnShowNotEnoughToTransferFragmentRequested {
    fun showNotEnoughToTransferFragment()
}
