package www.galnorel.com.mx.dashboard.adapters

import www.galnorel.com.mx.helpers.utils.TransactionConcept
import www.galnorel.com.mx.helpers.utils.TransactionStatus

/**
 * The rows of TransactionAdapter: a date header or a transaction. Transaction carries the fields
 * of dashboard.views.TransactionR.
 */
sealed class DataModel {
    data class Date(val date: String, val id: Int) : DataModel()

    data class Transaction(
        val title: String, val subtitle: String, val amount: String,
        val concept: TransactionConcept, val isFailed: Boolean = false,
        val remaining: String, val isUdtTrans: Boolean = false, val udtTransConcept: String = "",
        val date: String, val hour: String, val category: String, val isNegative: Boolean,
        val status: TransactionStatus, val place: String, val cashback: String,
        val id: String
    ) : DataModel()
}
