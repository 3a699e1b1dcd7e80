/*
 * Runs the membership purchase flow: it loads the goods list, creates a server order that picks
 * WeChat Pay or Alipay, starts the matching payment SDK, then polls the server for the order's
 * status before emitting a success or failure event. The observer of getOrderLiveData is expected
 * to pass each created order to pay. WeChat results arrive through EventBus, so the onCreate
 * registration must run before a WeChat payment. loading, pendingOrderId, queryCount and
 * retryCount are shared across the HTTP callbacks and executor runnables. Success, and failure
 * after repeated failed queries, emit their event only after user info has been refreshed.
 */
package com.torsalix.dingwei.ui.pay

import android.app.Activity
import android.text.TextUtils
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alipay.sdk.app.PayTask
import com.torsalix.common.util.Logger
import com.torsalix.common.util.ToastUtils
import com.torsalix.dingwei.MyApplication
import com.torsalix.dingwei.R
import com.torsalix.dingwei.data.entity.Goods
import com.torsalix.dingwei.data.entity.GoodsResp
import com.torsalix.dingwei.data.entity.OrderData
import com.torsalix.dingwei.data.entity.OrderResp
import com.torsalix.dingwei.data.entity.StringResp
import com.torsalix.dingwei.data.entity.UserInfoResp
import com.torsalix.dingwei.entity.AliPayResult
import com.torsalix.dingwei.entity.Event
import com.torsalix.dingwei.entity.WXPayResult
import com.torsalix.dingwei.entity.WxPayAppOrderResult
import com.torsalix.dingwei.helper.LoginNavigator
import com.torsalix.dingwei.helper.PayAppChecker
import com.torsalix.dingwei.helper.UserSession
import com.torsalix.dingwei.net.HttpUtil
import com.torsalix.dingwei.net.ResponseCallback
import com.torsalix.dingwei.ui.BaseViewModel
import com.torsalix.http.converter.JsonResponseConverter
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.mmkv.MMKV
import com.umeng.analytics.MobclickAgent
import java.util.Random
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class PayViewModel : BaseViewModel() {

    /**
     * Set true when a network or payment step starts and cleared on the branches that end the
     * flow; on a successful Alipay return or a launched WeChat payment it stays true until the
     * status query chain finishes.
     */
    val loading = MutableLiveData<Boolean>()

    /**
     * Counts requeries made while the server reports "unpaid"; it is checked against 10 in
     * queryOrderStatus and reset to 0 by createOrder.
     */
    var queryCount = 0
    /**
     * Counts requeries after a status response that was not successful; it is checked against 3
     * and reset with queryCount.
     */
    var retryCount = 0

    private val orderLiveData = MutableLiveData<Event<OrderData>>()
    val goods = MutableLiveData<List<Goods>>()

    private val paySuccessEvent = MutableLiveData<Event<Unit>>()
    val paySuccess: MutableLiveData<Event<Unit>> get() = paySuccessEvent

    private val payFailedEvent = MutableLiveData<Event<Unit>>()
    val payFailed: MutableLiveData<Event<Unit>> get() = payFailedEvent

    /**
     * Starting with an empty list lets createOrder's goods.value!! run before loadGoods finishes;
     * with no checked item, goodsId becomes -1.
     */
    init {
        goods.value = listOf()
    }

    override fun onCreate(owner: LifecycleOwner) {
        // The check avoids registering twice, which EventBus rejects, if onCreate runs again for
        // the same instance.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        EventBus.getDefault().unregister(this)
    }

    /**
     * 用以判断支付完成时是否需要调用订单状态查询接口
     */
    private var pendingOrderId = ""

    /**
     * Code -2 is handled as a user cancel. Any other code, success or error, is not taken as the
     * outcome: the order status is queried from the server instead.
     */
    @Subscribe
    fun onWXPayResult(result: WXPayResult) {
        if (result.code == -2) {
            ToastUtils.showShort("用户取消支付")
            loading.value = false
            MobclickAgent.onEvent(
                MyApplication.instance,
                "cancel_pay",
                "微信_${UserSession.getChannel()}"
            )
        } else {
            if (pendingOrderId.isNotEmpty()) {
                queryOrderStatus(pendingOrderId, false)
            }
        }
    }

    /**
     * On a successful, non-empty response the first item is marked checked so createOrder has a
     * default selection. On failure or an empty list, goods keeps its previous value.
     */
    fun loadGoods() {

        loading.value = true

        HttpUtil.get(
            "/goods/app/list?appId=${UserSession.getAppId()}",
            JsonResponseConverter(GoodsResp::class.java),
            object : ResponseCallback<GoodsResp>() {

                override fun onSuccess(resp: GoodsResp) {
                    loading.value = false

                    if (!resp.isSuccessful || resp.data.isNullOrEmpty()) {
                        Logger.e(
                            "SelectVipViewModel",
                            "会员商品获取失败：${resp.msg}, size = ${resp.data?.size}"
                        )
                        return
                    }

                    resp.data!![0].checked = true
                    goods.value = resp.data
                }

                override fun onError(t: Throwable) {
                    loading.value = false
                    Logger.e("SelectVipViewModel", "会员商品获取失败：${t.message}")
                    ToastUtils.showShort(R.string.server_access_fail_try_later)
                }

            }
        )
    }

    /**
     * payV2 blocks until the Alipay flow returns, so it runs on the app executor rather than the
     * main thread. Status "9000" leads to a full status query. Every other status still sends a
     * status query, but with ignoreResult true, so the user only sees the toast chosen here.
     */
    private fun payWithAlipay(activity: Activity, orderId: String, paymentBody: String) {
        loading.value = true
        MyApplication.instance.executor().execute {
            val task = PayTask(activity)
            val result = AliPayResult(task.payV2(paymentBody, true))
            if ("9000" == result.resultStatus) {
                queryOrderStatus(orderId, false)
            } else {
                queryOrderStatus(orderId, true)
                val msg = when (result.resultStatus) {
                    "4000" -> {
                        Logger.e("SelectVipViewModel", "订单支付失败，${result.memo}，${result.result}")
                        MobclickAgent.onEvent(
                            MyApplication.instance,
                            "pay_fail",
                            "支付宝_code4000"
                        )
                        "支付失败"
                    }
                    "6001" -> {
                        Logger.e("SelectVipViewModel", "订单支付失败，用户取消")
                        MobclickAgent.onEvent(
                            MyApplication.instance,
                            "cancel_pay",
                            "支付宝_${UserSession.getChannel()}"
                        )
                        "用户取消支付"
                    }
                    "6002" -> {
                        Logger.e("SelectVipViewModel", "订单支付失败，网络错误")
                        MobclickAgent.onEvent(
                            MyApplication.instance,
                            "pay_fail",
                            "支付宝_网络错误"
                        )
                        "支付失败"
                    }
                    "5000" -> {
                        Logger.e("SelectVipViewModel", "订单支付失败，重复请求")
                        MobclickAgent.onEvent(
                            MyApplication.instance,
                            "pay_fail",
                            "支付宝_重复请求"
                        )
                        "支付失败"
                    }
                    "其它" -> {
                        Logger.e("SelectVipViewModel", "订单支付失败，其它支付错误")
                        MobclickAgent.onEvent(
                            MyApplication.instance,
                            "pay_fail",
                            "支付宝_未知错误"
                        )
                        "支付失败"
                    }
                    else -> {
                        Logger.e("SelectVipViewModel", "订单支付失败，未知错误")
                        MobclickAgent.onEvent(
                            MyApplication.instance,
                            "pay_fail",
                            "支付宝_未知错误"
                        )
                        "支付失败"
                    }
                }
                // LiveData.setValue must run on the main thread, which is why loading is cleared
                // through runOnUiThread from this executor thread.
                activity.runOnUiThread { loading.value = false }
                ToastUtils.showShort(msg)
            }
        }
    }

    /**
     * Stores the order id first so onWXPayResult can query it later. paymentBody is parsed as JSON
     * into the WeChat order fields. The app id is handed to MyApplication before the request is
     * sent. Both a parse exception and a failed sendReq clear pendingOrderId and loading, so a
     * later WeChat event cannot query this order.
     */
    private fun payWithWechat(activity: Activity, orderId: String, paymentBody: String) {
        pendingOrderId = orderId

        loading.value = true

        try {
            val orderResult = JSON.parseObject(paymentBody, WxPayAppOrderResult::class.java)
            MyApplication.instance.setWxAppId(orderResult.appid)
            val api = WXAPIFactory.createWXAPI(activity, orderResult.appid)
            val request = PayReq().apply {
                appId = orderResult.appid
                partnerId = orderResult.partnerid
                prepayId = orderResult.prepayid
                packageValue = orderResult.packageValue
                nonceStr = orderResult.noncestr
                timeStamp = orderResult.timestamp
                sign = orderResult.sign
            }

            // true only means the request was handed to WeChat; the payment outcome arrives later
            // as a WXPayResult event.
            if (api.sendReq(request)) {
                Logger.d("PayViewModel", "微信支付调起成功")
            } else {
                loading.value = false
                pendingOrderId = ""
                ToastUtils.showShort("支付失败")
                Logger.e("PayViewModel", "微信支付调起失败")
                MobclickAgent.onEvent(
                    MyApplication.instance,
                    "place_order_fail",
                    "微信支付调起失败"
                )
            }

        } catch (e: Exception) {
            pendingOrderId = ""
            loading.value = false
            Logger.e("PayViewModel", "微信支付数据解析异常：${e.message}")
            ToastUtils.showShort("支付失败")
            MobclickAgent.onEvent(
                MyApplication.instance,
                "place_order_fail",
                "微信支付调起失败"
            )
        }
    }

    /**
     * Resets both query counters for the new order and posts appChannel, goodsId and payMethod to
     * the server. A successful response is published through orderLiveData; a failure only logs,
     * toasts and reports an analytics event.
     */
    fun createOrder(v: View) {

        MobclickAgent.onEvent(
            MyApplication.instance,
            "click_open_vip",
            UserSession.getChannel()
        )

        // The first checked item's id is used, or -1 when none is checked. A checked item with a
        // null id throws here.
        val goodsId = goods.value!!.firstOrNull { it.checked }?.let { it.id!! } ?: -1

        queryCount = 0
        retryCount = 0
        loading.value = true

        val data = JSONObject()
        data["appChannel"] = UserSession.getChannel()
        data["goodsId"] = goodsId
        // 1：微信支付，0：支付宝；两者都可用时随机选择
        data["payMethod"] = when {
            // Traces: both enabled in the session and only WeChat installed gives 1; both enabled
            // and neither app installed gives 0 through the inner else; only WeChat enabled gives
            // 1; neither enabled gives 0.
            UserSession.isWechatPayEnabled() && UserSession.isAlipayEnabled() -> {
                val context = v.context
                when {
                    PayAppChecker.isWechatInstalled(context) && PayAppChecker.isAlipayInstalled(context) -> {
                        if (Random().nextBoolean()) 0 else 1
                    }
                    PayAppChecker.isWechatInstalled(context) -> {
                        1
                    }
                    else -> {
                        0
                    }
                }
            }
            UserSession.isWechatPayEnabled() -> {
                1
            }
            else -> {
                0
            }
        }

        HttpUtil.post(
            "/pay/order",
            data,
            JsonResponseConverter(OrderResp::class.java),
            object : ResponseCallback<OrderResp>() {

                // A created order is wrapped in an Event and posted; missing data counts as a
                // failure even when isSuccessful is true.
                override fun onSuccess(resp: OrderResp) {
                    loading.value = false
                    if (resp.isSuccessful && resp.data != null) {
                        orderLiveData.value = Event(resp.data!!)
                    } else {
                        Logger.e("PayViewModel", "下单失败：${resp.msg}")
                        ToastUtils.showShort(R.string.order_create_fail_try_later)
                        MobclickAgent.onEvent(
                            MyApplication.instance,
                            "place_order_fail",
                            "下单失败"
                        )
                    }
                }

                override fun onError(t: Throwable) {
                    loading.value = false
                    Logger.e("PayViewModel", "下单失败：${t.message}")
                    ToastUtils.showShort(R.string.order_create_fail_try_later)
                    MobclickAgent.onEvent(
                        MyApplication.instance,
                        "place_order_fail",
                        "下单失败"
                    )
                }
            }
        )
    }

    fun getOrderLiveData(): MutableLiveData<Event<OrderData>> {
        return orderLiveData
    }

    /**
     * Rejects an order whose paymentBody or orderId is null or empty before the !! below. It then
     * dispatches on the payMethod the server returned, using the same codes createOrder sent: 1
     * for WeChat, 0 for Alipay.
     */
    fun pay(activity: Activity, orderData: OrderData) {
        if (TextUtils.isEmpty(orderData.paymentBody) || TextUtils.isEmpty(orderData.orderId)) {
            ToastUtils.showShort(R.string.order_create_fail_try_later)
            return
        }
        when (orderData.payMethod) {
            1 -> {
                payWithWechat(activity, orderData.orderId!!, orderData.paymentBody!!)
            }
            0 -> {
                payWithAlipay(activity, orderData.orderId!!, orderData.paymentBody!!)
            }
            else -> {
                ToastUtils.showShort("支付失败")
            }
        }
    }

    /**
     * Interprets the server status string. "success" refreshes user info, then fires paySuccess.
     * "closed" or "refund" ends with a cancel toast. "unpaid" is requeried after one second while
     * queryCount < 10. Any other status fires payFailed. With ignoreResult true, every response is
     * dropped.
     */
    private fun queryOrderStatus(orderId: String, ignoreResult: Boolean) {
        val data = JSONObject()
        data["orderId"] = orderId
        HttpUtil.post(
            "/pay/order/status",
            data,
            JsonResponseConverter(StringResp::class.java),
            object : ResponseCallback<StringResp>() {

                override fun onSuccess(resp: StringResp) {
                    if (ignoreResult) return

                    if (resp.isSuccessful && resp.data != null) {
                        if (resp.data == "success") {
                            pendingOrderId = ""
                            fetchUserInfo(PaySuccessRunnable())
                        } else if (resp.data == "closed" || resp.data == "refund") {
                            pendingOrderId = ""
                            loading.value = false
                            ToastUtils.showShort("支付取消")
                        } else if (resp.data == "unpaid" && queryCount < 10) {
                            MyApplication.instance.executor().execute(StatusRequeryRunnable(orderId))
                        } else {
                            pendingOrderId = ""
                            loading.value = false
                            Logger.e("PayViewModel", "支付结果查询次数已达上限")
                            payFailedEvent.value = Event(Unit)
                        }
                    } else {
                        // A response that is not successful or has null data is retried up to 3
                        // times, four calls in all. After that, user info is refreshed and
                        // payFailed fires only if the refresh succeeds.
                        if (retryCount < 3) {
                            MyApplication.instance.executor().execute(RetryQueryRunnable(orderId))
                        } else {
                            pendingOrderId = ""
                            loading.value = false
                            Logger.e("PayViewModel", "支付结果查询失败：${resp.msg}")
                            fetchUserInfo(PayFailRunnable())
                        }
                    }
                }

                // A transport error ends polling at once; it does not use retryCount.
                override fun onError(t: Throwable) {
                    if (ignoreResult) return

                    pendingOrderId = ""
                    loading.value = false
                    Logger.e("PayViewModel", "支付结果查询失败：${t.message}")
                    payFailedEvent.value = Event(Unit)
                }
            }
        )
    }

    /**
     * Passes the stored user id, when present, to PayAppChecker.onLogout. It then turns off the
     * auto_login flag in the default MMKV store and opens the login flow from the application
     * context.
     */
    private fun logout() {
        UserSession.getLoginData()?.userInfo?.id?.let {
            PayAppChecker.onLogout(MyApplication.instance, it)
        }
        MMKV.defaultMMKV().encode("auto_login", false)
        LoginNavigator.startLogin(MyApplication.instance)
    }

    /**
     * On success, replaces userInfo in the stored login data, saves it, then runs the given
     * runnable. An unsuccessful response or an error logs the user out instead, and the runnable
     * never runs, so neither the paySuccess nor the payFailed event fires. loginData!! requires an
     * existing login session.
     */
    private fun fetchUserInfo(runnable: Runnable) {

        HttpUtil.get(
            "/user/info",
            JsonResponseConverter(UserInfoResp::class.java),
            object : ResponseCallback<UserInfoResp>() {

                override fun onSuccess(resp: UserInfoResp) {
                    loading.value = false
                    if (resp.isSuccessful) {
                        val loginData = UserSession.getLoginData()
                        loginData!!.userInfo = resp.data
                        UserSession.saveLoginData(loginData)

                        runnable.run()

                    } else {
                        logout()
                    }
                }

                override fun onError(t: Throwable) {
                    loading.value = false
                    logout()
                }

            }
        )
    }

    /**
     * Inner classes so they can set the enclosing view model's private events; they are run
     * directly inside fetchUserInfo's success callback.
     */
    private inner class PaySuccessRunnable : Runnable {
        override fun run() {
            paySuccessEvent.value = Event(Unit)
        }
    }

    private inner class PayFailRunnable : Runnable {
        override fun run() {
            payFailedEvent.value = Event(Unit)
        }
    }

    /**
     * Runs on the executor: it waits one second, then increments queryCount before requerying, so
     * the limit check in queryOrderStatus sees the new count.
     */
    private inner class StatusRequeryRunnable(private val orderId: String) : Runnable {
        override fun run() {
            Thread.sleep(1000)
            queryCount++
            queryOrderStatus(orderId, false)
        }
    }

    /**
     * Same pattern as StatusRequeryRunnable, but it advances retryCount, which bounds retries
     * after responses that were not successful.
     */
    private inner class RetryQueryRunnable(private val orderId: String) : Runnable {
        override fun run() {
            Thread.sleep(1000)
            retryCount++
            queryOrderStatus(orderId, false)
        }
    }

}
