/*
 * Fixed set of category labels a transaction can carry, such as restaurants, pharmacies or travel;
 * declaration order sets each ordinal.
 */
package www.galnorel.com.mx.helpers.utils

enum class TransactionConcept {
    ASEGURADORAS,
    BARES,
    BENEFICIENCIA,
    COLEGIOS_UNIV,
    COMIDA,
    COMPRAS,
    EDUCACION_BAS,
    ENTRETENIMIENTO,
    EQUIPO_ELECTRONICO,
    FARMACIAS,
    GASOLINERAS,
    MANEJO_EFECTIVO,
    MASCOTAS,
    MISCELANEAS,
    OTROS,
    RESTAURANTES,
    SALUD,
    SERVICIOS,
    SUPERMERCADOS,
    TELECOMUNICACIONES,
    TRANSPORTES,
    VIAJES,
    UDT
}
