package www.galnorel.com.mx

/** The screen that blocks the card once the user confirms it in ConfirmBlockModal. */
interface StopCard {
    fun acceptBlock()
}
