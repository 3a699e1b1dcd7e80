/*
 * Robolectric tests of the payment flow against BackendStub. PayViewModel and PayActivity talk
 * over real HTTP to the local stub, while the Alipay and WeChat stubs answer with the codes set in
 * their companions. Each test starts its own backend on the base_url port, signs in user 1, resets
 * both pay answers to unpaid and clears the installed-app cache. tearDown unregisters the view
 * model and stops the server. Asynchronous steps are waited out with idleUntil, which runs the
 * main looper until a condition holds.
 */
package com.torsalix.dingwei

import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.widget.ListView
import com.alipay.sdk.app.PayTask
import com.torsalix.dingwei.data.entity.Goods
import com.torsalix.dingwei.data.entity.OrderData
import com.torsalix.dingwei.entity.WXPayResult
import com.torsalix.dingwei.helper.PayAppChecker
import com.torsalix.dingwei.helper.UserSession
import com.torsalix.dingwei.ui.login.LoginActivity
import com.torsalix.dingwei.ui.pay.PayActivity
import com.torsalix.dingwei.ui.pay.PayViewModel
import com.torsalix.dingwei.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mmkv.MMKV
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PayFlowTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so every test gets its own server, and tearDown
     * stops it.
     */
    private val backend = startBackend()
    /**
     * Built but never created: only its context and shadow are used, to start payments and to
     * catch what the WeChat stub starts.
     */
    private val activity = Robolectric.buildActivity(PayActivity::class.java).get()
    /**
     * A standalone view model on no screen's lifecycle. Tests that need WeChat's answer call
     * onCreate on it themselves, which registers it on EventBus.
     */
    private val viewModel = PayViewModel()

    @Before
    fun setUp() {
        signIn()
        // Both pay stubs start each test answering unpaid (Alipay 6001, WeChat -2); a test sets a
        // paid answer where it needs one.
        PayTask.resultStatus = "6001"
        IWXAPI.errCode = -2
        // Clears PayAppChecker's cache, so no answer cached earlier in the process carries over
        // into this test.
        PayAppChecker.onLogout(app, 1)
    }

    @After
    fun tearDown() {
        // onDestroy unregisters the view model from EventBus when a test registered it; stopping
        // the server frees the port for the next test.
        viewModel.onDestroy(activity)
        backend.stop()
    }

    /**
     * True if any toast shown so far in this test had exactly this text.
     */
    private fun toasted(text: String): Boolean = ShadowToast.showedToast(text)

    /**
     * Creates an order for goods 1 through the view model and waits for loading to turn false. It
     * then takes the order event's content, which consumes the event; the !! fails the test when
     * no order came.
     */
    private fun order(): OrderData {
        viewModel.goods.value = listOf(Goods().apply { id = 1; checked = true })
        viewModel.createOrder(View(app))
        idleUntil { viewModel.loading.value == false }
        return viewModel.getOrderLiveData().value!!.getContentIfNotHandled()!!
    }

    /** A created order whose status the backend then reports as [status]. */
    private fun order(status: String) = order().also { backend.orders[it.orderId]!!["status"] = status }

    private fun installWechat() {
        // Robolectric's package manager then finds com.tencent.mm, which both PayAppChecker and
        // the WeChat stub look up.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
    }

    /**
     * The screen shows the three goods with row 0 checked. Tapping row 1 and then pay makes an
     * Alipay order, because WeChat isn't installed. Alipay's stub answers 6001, which toasts the
     * cancel text and hides the progress view.
     */
    @Test
    fun screenShowsTheGoodsAndPaysTheCheckedOneUnpaidWithAlipay() {
        val screen = Robolectric.buildActivity(PayActivity::class.java).setup()
        val list = screen.get().findViewById<ListView>(R.id.goods)!!
        idleUntil { list.count == 3 }
        assertEquals(0, list.checkedItemPosition)
        shadowOf(list).performItemClick(1)
        screen.get().findViewById<View>(R.id.pay)!!.performClick()
        idleUntil { toasted("用户取消支付") }
        // Row 1 holds goods id 2 in stubs/goods.json for this app id, so the single order shows
        // which goods the tap chose.
        assertEquals(2, backend.orders.values.single()["goodsId"])
        assertEquals(View.GONE, screen.get().findViewById<View>(R.id.progress)!!.visibility)
        screen.destroy()
    }

    /**
     * An app id with no goods gives an empty list, not an error. With the server stopped, the
     * request fails and server_access_fail_try_later is toasted.
     */
    @Test
    fun goodsOfAnotherAppStayEmptyAndTheBackendDownToasts() {
        // With every list removed, the stub answers an empty array for any app id.
        backend.goods.clear()
        viewModel.loadGoods()
        idleUntil { viewModel.loading.value == false }
        assertEquals(0, viewModel.goods.value!!.size)
        backend.stop()
        viewModel.loadGoods()
        idleUntil { toasted(app.getString(R.string.server_access_fail_try_later)) }
    }

    /**
     * Traces the choice of pay method. With Alipay switched off and WeChat missing, the order is
     * WeChat's (1). With Alipay on and WeChat missing, it is Alipay's (0). With Alipay on and
     * WeChat installed, it is WeChat's (1) again. With no goods at all, order creation fails with
     * a toast.
     */
    @Test
    fun orderPayMethodFollowsTheSwitchesAndTheInstalledApps() {
        MMKV.defaultMMKV().encode("alipay_enabled", false)
        assertEquals(1, order().payMethod)
        MMKV.defaultMMKV().encode("alipay_enabled", true)
        assertEquals(0, order().payMethod)
        // Without this, the not-installed answer cached by the earlier orders would hide the
        // install.
        PayAppChecker.onLogout(app, 1)
        installWechat()
        assertEquals(1, order().payMethod)
        // With no goods, nothing is checked, and createOrder toasts order_create_fail_try_later.
        viewModel.goods.value = listOf()
        viewModel.createOrder(View(app))
        idleUntil { toasted(app.getString(R.string.order_create_fail_try_later)) }
    }

    /**
     * An order with no paymentBody toasts order_create_fail_try_later. A body with payMethod 2,
     * which is neither WeChat's 1 nor Alipay's 0, toasts "支付失败".
     */
    @Test
    fun payToastsAnEmptyBodyOrAnUnknownMethod() {
        viewModel.pay(activity, OrderData().apply { orderId = "1" })
        idleUntil { toasted(app.getString(R.string.order_create_fail_try_later)) }
        viewModel.pay(activity, OrderData().apply { orderId = "1"; paymentBody = "x"; payMethod = 2 })
        idleUntil { toasted("支付失败") }
    }

    /**
     * Alipay answers 9000 and the backend reports the order as success, so paySuccess is set. The
     * user info fetched after that is saved in UserSession; the stub marks vip once any order has
     * succeeded.
     */
    @Test
    fun paidAlipayEndsInSuccessWithTheUserInfoSaved() {
        PayTask.resultStatus = "9000"
        viewModel.pay(activity, order("success"))
        idleUntil { viewModel.paySuccess.value != null }
        assertTrue(UserSession.getLoginData()!!.userInfo!!.vip)
    }

    /**
     * With Alipay off, the order goes to WeChat. pay stores the app id from the payment body in
     * MyApplication, then sendReq is refused because WeChat isn't installed, and "支付失败" is
     * toasted. A payment body that isn't JSON toasts the same text and leaves loading false.
     */
    @Test
    fun wechatLaunchToastsWhenNotInstalledOrTheBodyIsBad() {
        MMKV.defaultMMKV().encode("alipay_enabled", false)
        viewModel.pay(activity, order())
        // wx_dingwei is the appid that the stub puts in WeChat's payment body.
        assertEquals("wx_dingwei", MyApplication.instance.getWxAppId())
        idleUntil { toasted("支付失败") }
        // Cleared so that the next wait can't pass on the first toast.
        ShadowToast.reset()
        viewModel.pay(activity, OrderData().apply { orderId = "1"; paymentBody = "x"; payMethod = 1 })
        idleUntil { toasted("支付失败") }
        assertEquals(false, viewModel.loading.value)
    }

    /**
     * onCreate registers the view model on EventBus. Each pay launches the WeChat stub, which
     * records a start of WXPayEntryActivity; creating that activity posts WXPayResult. Code -2
     * toasts "用户取消支付", and code 0 leads on to paySuccess, because the backend reports the order as
     * success.
     */
    @Test
    fun wechatAnswerReachesTheViewModelThroughItsEntryScreen() {
        viewModel.onCreate(activity)
        installWechat()
        MMKV.defaultMMKV().encode("alipay_enabled", false)
        // WeChat opens the entry screen with its answer.
        fun payAndAnswer() {
            viewModel.pay(activity, order("success"))
            // The start is only recorded on the shadow activity, so the entry screen is built from
            // that intent to deliver the answer.
            Robolectric.buildActivity(WXPayEntryActivity::class.java, shadowOf(activity).nextStartedActivity).create()
        }
        payAndAnswer()
        idleUntil { toasted("用户取消支付") }
        IWXAPI.errCode = 0
        payAndAnswer()
        idleUntil { viewModel.paySuccess.value != null }
    }

    /**
     * Alipay reports the order paid, but the backend keeps it unpaid. The view model ends in
     * payFailed after querying the status 10 times.
     */
    @Test
    fun unpaidOrderIsPolledTenTimesThenFails() {
        PayTask.resultStatus = "9000"
        viewModel.pay(activity, order())
        idleUntil { viewModel.payFailed.value != null }
        assertEquals(10, viewModel.queryCount)
    }

    /**
     * A closed order toasts "支付取消". For an unknown order id the stub answers code 1, and the view
     * model ends in payFailed with retryCount 3. With the backend down, the status query also ends
     * in payFailed.
     */
    @Test
    fun closedOrderToastsAndAnUnknownOrderOrTheBackendDownFails() {
        PayTask.resultStatus = "9000"
        val order = order("closed")
        viewModel.pay(activity, order)
        idleUntil { toasted("支付取消") }
        viewModel.pay(activity, OrderData().apply { orderId = "unknown"; paymentBody = "x"; payMethod = 0 })
        idleUntil { viewModel.payFailed.value != null }
        assertEquals(3, viewModel.retryCount)
        // Cleared so that the wait below needs a new failure, not the one just seen.
        viewModel.payFailed.value = null
        backend.stop()
        viewModel.pay(activity, order)
        idleUntil { viewModel.payFailed.value != null }
    }

    /**
     * With no user on the stub, /user/info answers code 1 after a successful payment. The view
     * model then sets auto_login to false, starts LoginActivity from the application and leaves
     * paySuccess unset.
     */
    @Test
    fun userInfoFailureLogsOut() {
        PayTask.resultStatus = "9000"
        backend.userId = null
        viewModel.pay(activity, order("success"))
        idleUntil { !MMKV.defaultMMKV().decodeBool("auto_login", true) }
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertNull(viewModel.paySuccess.value)
    }

    /**
     * Two onCreate calls and one onDestroy leave the view model unregistered. A real screen's view
     * model gets a WeChat answer while the screen lives and gets none after it is destroyed.
     */
    @Test
    fun screenRegistersItsViewModelOnceUntilDestroyed() {
        viewModel.onCreate(activity)
        viewModel.onCreate(activity)
        viewModel.onDestroy(activity)
        assertFalse(EventBus.getDefault().isRegistered(viewModel))
        // setup runs create, start and resume, and PayActivity forwards create and start to its
        // view model.
        val screen = Robolectric.buildActivity(PayActivity::class.java).setup()
        EventBus.getDefault().post(WXPayResult(-2))
        idleUntil { toasted("用户取消支付") }
        screen.destroy()
        ShadowToast.reset()
        EventBus.getDefault().post(WXPayResult(-2))
        // Drains the main looper so that any toast from the post would already show in the count.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, ShadowToast.shownToastCount())
    }
}
