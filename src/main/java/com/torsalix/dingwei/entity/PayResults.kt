/*
 * Holders for what the two payment SDKs return, and for WeChat's request fields, which fastjson
 * parses out of the order's payment body.
 */
package com.torsalix.dingwei.entity

import com.alibaba.fastjson.annotation.JSONField

/**
 * Alipay's answer, from the map that PayTask.payV2 returns.
 */
class AliPayResult(rawResult: Map<String, String>) {
    /**
     * A missing key gives null for that property.
     */
    val resultStatus = rawResult["resultStatus"]
    val result = rawResult["result"]
    val memo = rawResult["memo"]
}

/**
 * WeChat's answer code, posted on EventBus by WXPayEntryActivity.
 */
class WXPayResult(val code: Int)

/**
 * WeChat's app-pay fields in the order's payment body.
 */
class WxPayAppOrderResult {
    var appid: String? = null
    var partnerid: String? = null
    var prepayid: String? = null
    @set:JSONField(name = "package")
    var packageValue: String? = null
    var noncestr: String? = null
    var timestamp: String? = null
    var sign: String? = null
}
