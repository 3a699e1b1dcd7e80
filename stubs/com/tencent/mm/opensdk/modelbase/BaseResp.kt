// Stand-in for WeChat's OpenSDK (a billing service, not rebuilt here): WeChat's answer.
package com.tencent.mm.opensdk.modelbase

/**
 * Only errCode here; WeChat's BaseResp is abstract and also carries errStr and transaction.
 */
class BaseResp {
    var errCode = 0
}
