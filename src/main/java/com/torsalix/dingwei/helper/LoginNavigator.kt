/*
 * Opens the sign-in screen in a fresh task. NEW_TASK with CLEAR_TASK drops every other screen, and
 * the call works from a non-activity context.
 */
package com.torsalix.dingwei.helper

import android.content.Context
import android.content.Intent
import com.torsalix.dingwei.ui.login.LoginActivity

object LoginNavigator {

    fun startLogin(context: Context) {
        context.startActivity(
            Intent(context, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
    }
}
