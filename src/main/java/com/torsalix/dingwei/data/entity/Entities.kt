/*
 * Plain classes that fastjson fills from the backend's JSON and that UserSession stores. Each Resp
 * subclass fixes T, so a plain Class can carry the full type into JsonResponseConverter.
 */
package com.torsalix.dingwei.data.entity

/**
 * The backend's answer: {code, msg, data}; code 0 is success.
 */
open class BaseResp<T> {
    var code = 0
    var msg: String? = null
    var data: T? = null
    /**
     * Only code decides; data may still be null when code is 0.
     */
    val isSuccessful get() = code == 0
}

class GoodsResp : BaseResp<List<Goods>>()

class OrderResp : BaseResp<OrderData>()

class StringResp : BaseResp<String>()

class UserInfoResp : BaseResp<UserInfo>()

class Goods {
    var id: Int? = null
    var name: String? = null
    var price: String? = null
    /**
     * PayActivity sets it on a row tap, leaving exactly one goods checked.
     */
    var checked = false
}

class OrderData {
    var orderId: String? = null
    /** 1: WeChat, 0: Alipay */
    var payMethod: Int? = null
    var paymentBody: String? = null
}

class LoginData {
    var userInfo: UserInfo? = null
}

class UserInfo {
    var id: Long? = null
    var vip = false
}
