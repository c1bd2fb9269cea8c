package com.velvovik.testing

import android.app.Activity
import android.os.Looper
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.stubs.server.StubServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Plays the app's part in tests: the SDK's server stand-in and a resumed Activity. */
object TestHost {

    val server: StubServer by lazy {
        StubServer().start().also { MainAdAdapter.endpoint = it.baseUrl + "/config" }
    }

    fun activity(): Activity {
        server
        return Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /** Runs the main looper until the condition holds, while the SDK's worker runs. */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }
}
