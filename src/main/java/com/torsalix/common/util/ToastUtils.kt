/*
 * Keeps the context given to init and uses it for every toast, so init must run before the first
 * showShort. MyApplication calls init at start with the application context.
 */
package com.torsalix.common.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.annotation.StringRes

/**
 * Shows short toasts from any thread: each toast is posted to the main thread.
 */
object ToastUtils {

    private lateinit var context: Context
    private val handler = Handler(Looper.getMainLooper())

    fun init(context: Context) {
        this.context = context
    }

    fun showShort(text: CharSequence) {
        handler.post { Toast.makeText(context, text, Toast.LENGTH_SHORT).show() }
    }

    /**
     * The text is looked up on the calling thread, then posted like any other text.
     */
    fun showShort(@StringRes id: Int) {
        showShort(context.getText(id))
    }
}
