/*
 * Keeps card-transfer form values in static fields shared across the whole process, with bank and
 * account lists kept alongside.
 */
package www.galnorel.com.mx.helpers.utils

import www.galnorel.com.mx.helpers.Banco

class TransferCardData {
    companion object {
        var numberCard = ""
        var banco = Banco(0, "", "", false)
        var beneficiario = ""
        var monto = ""
        var concepto = ""

        var listBancos: List<Banco> = ArrayList()
        var listClabes: ArrayList<String> = ArrayList()

        /**
         * Requires non-empty numberCard, banco.show, beneficiario and monto, plus Card.isValid();
         * concepto may stay empty.
         */
        fun isValid(): Boolean {
            return numberCard != "" && banco.show != ""
                    && beneficiario != ""
                    && monto != ""
                    && Card.isValid()
        }
    }
}
