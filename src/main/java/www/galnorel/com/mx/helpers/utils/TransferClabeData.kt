/*
 * Keeps the form values of a transfer to a CLABE account in process-wide static fields, along with
 * saved Guardado entries.
 */
package www.galnorel.com.mx.helpers.utils

import www.galnorel.com.mx.helpers.Banco
import www.galnorel.com.mx.helpers.Guardado

class TransferClabeData {
    companion object {
        var cashOutAccountId = 0
        var isClabe = false
        var CLABE = ""
        var banco = Banco(0, "", "", false)
        var beneficiario = ""
        var monto = ""
        var alias = ""
        var concepto = ""

        var listClabes: List<Guardado> = ArrayList()

        /**
         * Needs CLABE, banco.show, beneficiario and monto non-empty; alias, concepto and
         * cashOutAccountId aren't checked.
         */
        fun isValid(): Boolean {
            return CLABE != "" && banco.show != ""
                    && beneficiario != ""
                    && monto != ""
        }
    }
}
