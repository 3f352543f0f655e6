/*
 * Holds the fields of a transfer to a phone contact in static, process-wide state.
 */
package www.galnorel.com.mx.helpers.utils

import www.galnorel.com.mx.helpers.Banco

class TransferContactData {
    companion object {
        var celular = ""
        var banco = Banco(0, "", "", false)
        var nombre = ""
        var monto = ""
        var mensaje = ""

        /**
         * Every field must be non-empty, mensaje included.
         */
        fun isValid(): Boolean {
            return celular != "" && banco.show != ""
                    && nombre != ""
                    && monto != ""
                    && mensaje != ""
        }
    }
}
