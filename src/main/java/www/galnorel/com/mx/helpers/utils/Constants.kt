package www.galnorel.com.mx.helpers.utils

object Constants {
    /** Card.wstat of a cancelled wallet whose balance may still be withdrawn in full. */
    const val walletStatusCancelledSoftBlocked = 7
}
