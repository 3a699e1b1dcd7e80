/*
 * Receives one HttpUtil result on the main thread: onSuccess with the parsed reply, or onError
 * with what failed.
 */
package com.torsalix.dingwei.net

abstract class ResponseCallback<T> {

    abstract fun onSuccess(resp: T)

    abstract fun onError(t: Throwable)
}
