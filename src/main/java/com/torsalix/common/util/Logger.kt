/*
 * Passes the tag and message straight to Android's Log, at error or debug level.
 */
package com.torsalix.common.util

import android.util.Log

object Logger {

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
