/*
 * Builds the contract screen at runtime. The twelve CreditData values are paired by index with the
 * contract_labels string array. Each pair is formatted through contract_row into a TextView row
 * that is appended to contractContainer.
 */
package www.galnorel.com.mx.creditdashboard.activity

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import www.galnorel.com.mx.R
import www.galnorel.com.mx.helpers.utils.CreditData

/** The credit contract's terms, one row per contract field of CreditData. */
class LegalSectionContract : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_legal_contract)
        findViewById<TextView>(R.id.backArrowContract).setOnClickListener { finish() }
        // This order must match contract_labels, since row i shows labels[i] with values[i]. The
        // values are read once, so later changes to CreditData appear only when the screen is
        // created again.
        val values = arrayOf(
            CreditData.contractNumber, CreditData.contractCAT, CreditData.contractCreditLimit,
            CreditData.contractMinimumPayment, CreditData.contractCutDate, CreditData.contractInterestFreePeriod,
            CreditData.contractAnnualInterestRateOrdinary, CreditData.contractAnnualInterestRateMoratorium,
            CreditData.contractAdditionalCardFee, CreditData.contractCardReplacementFee,
            CreditData.contractATMDisposalsFee, CreditData.contractCollectionFee
        )
        val labels = resources.getStringArray(R.array.contract_labels)
        val container = findViewById<LinearLayout>(R.id.contractContainer)
        for (i in values.indices) {
            val row = TextView(this)
            row.text = getString(R.string.contract_row, labels[i], values[i])
            // setPadding takes pixels, so the 12 is not scaled for screen density.
            row.setPadding(0, 12, 0, 12)
            container.addView(row)
        }
    }
}
