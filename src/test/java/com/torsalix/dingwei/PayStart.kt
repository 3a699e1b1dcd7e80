/*
 * Prints one run of the launcher screen instead of asserting anything: the goods rows with their
 * check marks, the pay button's text, each new toast and finally the backend's orders. The stub
 * backend and a signed-in user must exist before the screen is built, because the screen asks for
 * goods as soon as it is created.
 */
package com.torsalix.dingwei

import android.view.View
import android.widget.ListView
import com.torsalix.dingwei.ui.pay.PayActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * The start: Robolectric hosts the app's launcher screen against the stub backend, a user taps
 * pay, and what the screen shows is printed. Run with `mvn -B -ntp test -Dtest=PayStart`.
 */
@RunWith(RobolectricTestRunner::class)
class PayStart {

    @Test
    fun start() {
        val backend = startBackend()
        signIn()
        val screen = Robolectric.buildActivity(PayActivity::class.java).setup().get()
        val list = screen.findViewById<ListView>(R.id.goods)!!
        idleUntil { list.count > 0 }
        for (i in 0 until list.count) {
            // "(x)" marks the row that the screen checked from the goods' checked flag.
            println((if (list.isItemChecked(i)) "(x) " else "( ) ") + list.getItemAtPosition(i))
        }
        println("tap: " + screen.getString(R.string.pay))
        screen.findViewById<View>(R.id.pay)!!.performClick()
        var toasts = 0
        // Waits until at least one toast has appeared and the progress view is hidden. When the
        // toast count grows, only the latest toast's text is printed, so two toasts shown in the
        // same pass print as one.
        idleUntil {
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount()
                println("toast: " + ShadowToast.getTextOfLatestToast())
            }
            toasts > 0 && screen.findViewById<View>(R.id.progress)!!.visibility == View.GONE
        }
        println("orders on the backend: " + backend.orders.values)
        backend.stop()
    }
}
