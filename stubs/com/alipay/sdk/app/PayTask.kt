// Stand-in for Alipay's SDK (a billing service, not rebuilt here): every payment answers unpaid,
// status "6001" (cancelled by the user).
package com.alipay.sdk.app

import android.app.Activity

class PayTask(private val activity: Activity) {

    /**
     * Ignores both arguments and opens nothing; Alipay's payV2 runs the payment for orderInfo.
     */
    fun payV2(orderInfo: String, isShowPayLoading: Boolean): Map<String, String> =
        mapOf("resultStatus" to resultStatus, "result" to "", "memo" to "")

    companion object {
        /** The answer's status: "6001", unpaid; only a test sets another. */
        var resultStatus = "6001"
    }
}
