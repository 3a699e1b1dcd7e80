/*
 * Helpers shared by the tests: a polling wait on the main looper, the stub backend on the
 * configured port, and a sign-in that stores user 1 the way the sign-in screen would.
 */
package com.torsalix.dingwei

import android.os.Looper
import backend.BackendStub
import com.torsalix.dingwei.data.entity.LoginData
import com.torsalix.dingwei.data.entity.UserInfo
import com.torsalix.dingwei.helper.UserSession
import java.net.URI
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds, for 30 s at most. */
fun idleUntil(done: () -> Boolean) {
    // done is checked before each wait, so a condition that already holds returns at once without
    // running the looper.
    val end = System.currentTimeMillis() + 30_000
    while (!done()) {
        // After 30 s the next pass throws IllegalStateException, which fails the test.
        check(System.currentTimeMillis() < end) { "timed out" }
        // The pause gives executor threads time for their HTTP work; idle then runs what they
        // posted to the main looper, where the results arrive.
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** The stub backend on this machine, at the app's base_url setting. */
fun startBackend() = BackendStub(URI(RuntimeEnvironment.getApplication().getString(R.string.base_url)).port)

/** Signs in the backend's user, as the sign-in screen would. */
fun signIn() = UserSession.saveLoginData(LoginData().apply { userInfo = UserInfo().apply { id = 1 } })
