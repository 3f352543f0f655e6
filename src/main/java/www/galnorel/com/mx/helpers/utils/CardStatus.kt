/*
 * Kinds of Card.status, which starts as NOT_USED until putStatus changes it.
 */
package www.galnorel.com.mx.helpers.utils

enum class CardStatus {
    ACTIVE,
    INACTIVE,
    NOT_USED,
    BLOCKED
}
