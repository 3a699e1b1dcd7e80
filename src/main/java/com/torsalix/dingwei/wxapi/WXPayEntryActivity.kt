/*
 * Builds the WeChat API with the app id that the last payment stored in MyApplication and lets it
 * read the intent WeChat started this screen with. The API calls back onResp, which posts the
 * error code as a WXPayResult on the default EventBus for the view model to pick up.
 */
package com.torsalix.dingwei.wxapi

import android.app.Activity
import android.os.Bundle
import com.torsalix.dingwei.MyApplication
import com.torsalix.dingwei.entity.WXPayResult
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.greenrobot.eventbus.EventBus

/**
 * WeChat opens this screen with the payment's answer; the answer goes on to PayViewModel.
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WXAPIFactory.createWXAPI(this, MyApplication.instance.getWxAppId()).handleIntent(intent, this)
    }

    override fun onResp(resp: BaseResp) {
        EventBus.getDefault().post(WXPayResult(resp.errCode))
        // The screen sets no layout of its own and closes as soon as the answer is posted.
        finish()
    }
}
