// Stand-in for Umeng's analytics service (not rebuilt here): each event is logged.
package com.umeng.analytics

import android.content.Context
import android.util.Log

object MobclickAgent {

    /**
     * Nothing is sent, unlike Umeng's onEvent, which reports the event to its service.
     */
    fun onEvent(context: Context, eventId: String, label: String) {
        Log.i("MobclickAgent", "$eventId: $label")
    }
}
