/*
 * Reads the channel and app id from string resources through MyApplication.instance, so it works
 * only after the application's onCreate. Keeps the pay switches and the login data in MMKV's
 * default store. Unset switches read true, so both pay methods start enabled.
 */
package com.torsalix.dingwei.helper

import com.alibaba.fastjson.JSON
import com.torsalix.dingwei.MyApplication
import com.torsalix.dingwei.R
import com.torsalix.dingwei.data.entity.LoginData
import com.tencent.mmkv.MMKV

/**
 * The app's settings (resources) and the signed-in user's data and pay switches (MMKV).
 */
object UserSession {

    fun getChannel(): String = MyApplication.instance.getString(R.string.channel)

    fun getAppId(): String = MyApplication.instance.getString(R.string.app_id)

    fun isWechatPayEnabled() = MMKV.defaultMMKV().decodeBool("wechat_pay_enabled", true)

    fun isAlipayEnabled() = MMKV.defaultMMKV().decodeBool("alipay_enabled", true)

    fun getLoginData(): LoginData? =
        JSON.parseObject(MMKV.defaultMMKV().decodeString("login_data"), LoginData::class.java)

    /**
     * The whole LoginData is stored as one fastjson string under login_data and replaces what was
     * there; getLoginData parses it back.
     */
    fun saveLoginData(loginData: LoginData) {
        MMKV.defaultMMKV().encode("login_data", JSON.toJSONString(loginData))
    }
}
