package www.galnorel.com.mx.helpers.utils

/** The transfer to a contact being filled in, sent by p2pTransferForContacts. */
class CobrarContactData {
    companion object {
        var celular = ""
        var nombre = ""
        var monto = ""
        var mensaje = ""
    }
}
