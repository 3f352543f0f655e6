/*
 * Process-wide waiting-list flags and turn labels, held as preformatted strings.
 */
package www.galnorel.com.mx.helpers.utils

class WaitingList {
    companion object{
        var isVIP = false
        var is_in_waitingList = false
        var current_turn = "53,219"
        var current_turn_vip = "1,219"
    }
}
