/*
 * Runs each request on MyApplication's executor: it opens the connection, writes the JSON body if
 * there is one, reads the whole reply as text and hands it to the converter. Both the parsed reply
 * and any exception go back on the main looper, so callbacks may touch views and LiveData. A reply
 * whose code is not 0 still arrives through onSuccess; callers check isSuccessful.
 */
package com.torsalix.dingwei.net

import android.os.Handler
import android.os.Looper
import com.alibaba.fastjson.JSONObject
import com.torsalix.dingwei.MyApplication
import com.torsalix.dingwei.R
import com.torsalix.http.converter.JsonResponseConverter
import java.net.HttpURLConnection
import java.net.URL

/**
 * Calls the backend (the base_url setting) on the executor and answers on the main thread.
 */
object HttpUtil {

    private val handler = Handler(Looper.getMainLooper())

    fun <T> get(path: String, converter: JsonResponseConverter<T>, callback: ResponseCallback<T>) {
        post(path, null, converter, callback)
    }

    /**
     * Sends [body] as JSON, or makes a GET when it is null.
     */
    fun <T> post(path: String, body: JSONObject?, converter: JsonResponseConverter<T>, callback: ResponseCallback<T>) {
        // Built on the caller's thread, so a malformed base_url plus path throws to the caller
        // rather than reaching onError.
        val url = URL(MyApplication.instance.getString(R.string.base_url) + path)
        MyApplication.instance.executor().execute {
            try {
                val connection = url.openConnection() as HttpURLConnection
                // doOutput makes HttpURLConnection send a POST; without it the request stays a
                // GET.
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body.toJSONString().toByteArray()) }
                }
                // An HTTP status of 400 or more makes inputStream throw, and a reply that fastjson
                // can't parse throws in convert; both end in onError.
                val resp = converter.convert(connection.inputStream.use { String(it.readBytes()) })
                handler.post { callback.onSuccess(resp) }
            } catch (e: Exception) {
                handler.post { callback.onError(e) }
            }
        }
    }
}
