/*
 * Looks up each package once through the package manager; NameNotFoundException means not
 * installed. The answer is cached by package name, so a later install or removal goes unseen until
 * onLogout.
 */
package com.torsalix.dingwei.helper

import android.content.Context
import android.content.pm.PackageManager

/**
 * Tells whether the WeChat and Alipay apps are installed. Each answer is kept until the user
 * logs out.
 */
object PayAppChecker {

    private val installed = HashMap<String, Boolean>()

    fun isWechatInstalled(context: Context) = isInstalled(context, "com.tencent.mm")

    fun isAlipayInstalled(context: Context) = isInstalled(context, "com.eg.android.AlipayGphone")

    private fun isInstalled(context: Context, packageName: String) = installed.getOrPut(packageName) {
        try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Only empties the cache, so the next check asks the package manager again. The tests call it
     * in setUp and after installing WeChat.
     */
    fun onLogout(context: Context, userId: Long) {
        installed.clear()
    }
}
