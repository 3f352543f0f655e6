package www.galnorel.com.mx.dashboard.fragment

/** Asks the sheet that holds a form to close. */
interface OnDismissRequested {
    fun dismiss()
}
