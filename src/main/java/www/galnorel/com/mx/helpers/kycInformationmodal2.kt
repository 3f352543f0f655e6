package www.galnorel.com.mx.helpers

import www.galnorel.com.mx.R

/** Tells the user that the month's cash-in reached the monthly limit. */
class kycInformationmodal2 : kycInformationModal1() {
    override val titleText = R.string.kyc_modal2_title
    override val bodyText = R.string.kyc_modal2_body
}
