/*
 * A mutable data class pairing a bank id with image, show and isCard.
 */
package www.galnorel.com.mx.helpers

data class Banco(var id : Int, var image : String, var show : String, var isCard : Boolean)
