// Stand-in for the app's backend (a server that can't be had here): an HTTP server on this machine
// with {code, msg, data} answers. Goods come from stubs/goods.json; orders are kept in memory and
// stay "unpaid" until something sets another status.
package backend

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.URI
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class BackendStub(port: Int) {

    /** Goods lists by app id. */
    val goods: JSONObject = JSON.parseObject(File("stubs/goods.json").readText())
    /** Orders by id. */
    val orders = ConcurrentHashMap<String, JSONObject>()
    /** The signed-in user; with none, /user/info answers an error. */
    var userId: Long? = 1
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)

    init {
        server.createContext("/") { exchange ->
            val request = JSON.parseObject(String(exchange.requestBody.readBytes())) ?: JSONObject()
            val answer = try {
                mapOf("code" to 0, "data" to answer(exchange.requestURI, request))
            } catch (e: IllegalArgumentException) {
                mapOf("code" to 1, "msg" to e.message)
            }
            val bytes = JSON.toJSONString(answer).toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(uri: URI, request: JSONObject): Any = when (uri.path) {
        "/goods/app/list" -> goods.getJSONArray(uri.query.substringAfter("appId=")) ?: listOf<Any>()
        "/pay/order" -> createOrder(request.getIntValue("goodsId"), request.getIntValue("payMethod"))
        "/pay/order/status" -> requireNotNull(orders[request.getString("orderId")]) { "unknown order" }["status"]!!
        "/user/info" -> mapOf(
            "id" to requireNotNull(userId) { "not signed in" },
            "vip" to orders.values.any { it["status"] == "success" }
        )
        else -> throw IllegalArgumentException("unknown path ${uri.path}")
    }

    private fun createOrder(goodsId: Int, payMethod: Int): Map<String, Any> {
        val item = requireNotNull(goods.values.flatMap { it as List<*> }
            .firstOrNull { (it as JSONObject).getIntValue("id") == goodsId } as JSONObject?) { "unknown goods" }
        val orderId = UUID.randomUUID().toString().replace("-", "")
        orders[orderId] = JSONObject(mapOf("goodsId" to goodsId, "status" to "unpaid"))
        // WeChat's app-pay fields, or Alipay's order string, signed with their sorted query.
        val fields = if (payMethod == 1) sortedMapOf(
            "appid" to "wx_dingwei", "partnerid" to "dingwei", "prepayid" to "wx$orderId",
            "package" to "Sign=WXPay", "noncestr" to UUID.randomUUID().toString(),
            "timestamp" to (System.currentTimeMillis() / 1000).toString()
        ) else sortedMapOf(
            "app_id" to "dingwei", "method" to "alipay.trade.app.pay",
            "biz_content" to JSON.toJSONString(mapOf("out_trade_no" to orderId, "total_amount" to item["price"]))
        )
        val query = fields.entries.joinToString("&")
        val sign = BigInteger(1, MessageDigest.getInstance("MD5").digest(query.toByteArray())).toString(16)
        val body = if (payMethod == 1) JSON.toJSONString(fields + ("sign" to sign)) else "$query&sign=$sign"
        return mapOf("orderId" to orderId, "payMethod" to payMethod, "paymentBody" to body)
    }
}
