// Stand-in for WeChat's OpenSDK (a billing service, not rebuilt here): the pay request's fields.
package com.tencent.mm.opensdk.modelpay

/**
 * A plain holder of fields, without the checkArgs that WeChat's PayReq has.
 */
class PayReq {
    var appId: String? = null
    var partnerId: String? = null
    var prepayId: String? = null
    var packageValue: String? = null
    var nonceStr: String? = null
    var timeStamp: String? = null
    var sign: String? = null
}
