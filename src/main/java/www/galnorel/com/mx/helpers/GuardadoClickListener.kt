/*
 * Callback for a tap on a saved transfer recipient (Guardado).
 */
package www.galnorel.com.mx.helpers

interface GuardadoClickListener {
    fun onClickGuardado(guardado: Guardado)
}
