/*
 * Sets up process-wide state at start: the static instance that other code reads, MMKV and
 * ToastUtils, the thread pool that HttpUtil runs every request on, and the WeChat app id carried
 * from the payment to the entry screen.
 */
package com.torsalix.dingwei

import android.app.Application
import com.torsalix.common.util.ToastUtils
import com.tencent.mmkv.MMKV
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MyApplication : Application() {

    /**
     * Cached pool: idle threads are reused and new ones are made when all are busy, so requests
     * run side by side and none waits in a queue.
     */
    private val executor = Executors.newCachedThreadPool()

    /**
     * The WeChat app id of the last payment, read by WXPayEntryActivity.
     */
    private var wxAppId: String? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        MMKV.initialize(this)
        ToastUtils.init(this)
    }

    fun executor(): ExecutorService = executor

    fun setWxAppId(appId: String?) {
        wxAppId = appId
    }

    fun getWxAppId() = wxAppId

    companion object {
        lateinit var instance: MyApplication
    }
}
