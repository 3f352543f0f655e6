/*
 * Kinds of delivery state in Card and CreditData, both starting at NOT_USED.
 */
package www.galnorel.com.mx.helpers.utils

enum class DeliveryStatus {
    NOT_USED,
    IN_PROGRESS,
    DELIVERY_SUCCESS,
    ALL_ATEMPTS_FAILED
}
