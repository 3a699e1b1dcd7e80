// Stand-in for WeChat's OpenSDK (a billing service, not rebuilt here). A request is refused when
// WeChat is not installed; otherwise WeChat "answers" by opening the app's
// wxapi.WXPayEntryActivity, unpaid (-2).
package com.tencent.mm.opensdk.openapi

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq

object WXAPIFactory {

    /**
     * appId is ignored here, unlike WeChat's createWXAPI, which keeps it for the API.
     */
    fun createWXAPI(context: Context, appId: String?) = IWXAPI(context)
}

interface IWXAPIEventHandler {

    fun onResp(resp: BaseResp)
}

class IWXAPI(private val context: Context) {

    /**
     * No field of req is read, whereas WeChat's sendReq checks the request and returns false when
     * it is invalid.
     */
    fun sendReq(req: PayReq): Boolean {
        try {
            context.packageManager.getPackageInfo("com.tencent.mm", 0)
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
        context.startActivity(
            Intent().setClassName(context, context.packageName + ".wxapi.WXPayEntryActivity")
                .putExtra("errCode", errCode)
        )
        return true
    }

    fun handleIntent(intent: Intent, handler: IWXAPIEventHandler): Boolean {
        handler.onResp(BaseResp().apply { errCode = intent.getIntExtra("errCode", -1) })
        return true
    }

    companion object {
        /** The answer's code: -2, unpaid; only a test sets another. */
        var errCode = -2
    }
}
