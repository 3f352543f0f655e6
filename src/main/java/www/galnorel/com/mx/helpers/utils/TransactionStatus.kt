/*
 * Possible states of a transaction: succeeded, processing, failed or refunded.
 */
package www.galnorel.com.mx.helpers.utils

enum class TransactionStatus {
    SUCCESS,
    IN_PROCESS,
    FAILED,
    REFUND
}
