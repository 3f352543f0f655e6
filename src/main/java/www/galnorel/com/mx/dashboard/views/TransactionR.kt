/*
 * Carries one transaction's data as strings, enums and flags that compare by value.
 */
package www.galnorel.com.mx.dashboard.views

import www.galnorel.com.mx.helpers.utils.TransactionConcept
import www.galnorel.com.mx.helpers.utils.TransactionStatus

/**
 * isFailed, isUdtTrans and udtTransConcept have defaults, so callers may omit them, but every
 * other field must be given.
 */
data class TransactionR
    (
    val title: String, val subtitle: String, val amount: String,
    val concept: TransactionConcept, val isFailed: Boolean = false,
    val remaining: String, val isUdtTrans: Boolean = false, val udtTransConcept : String = "",
    val date: String, val hour : String , val category : String, val isNegative : Boolean,
    val status : TransactionStatus, val place : String, val cashback : String,
    val id: String
    )
