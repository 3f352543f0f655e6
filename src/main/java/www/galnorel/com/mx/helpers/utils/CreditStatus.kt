/*
 * Kinds of CreditData.status, which starts as NOT_USED until putStatus changes it.
 */
package www.galnorel.com.mx.helpers.utils

enum class CreditStatus {
    ACTIVE,
    INACTIVE,
    NOT_USED,
    BLOCKED
}
