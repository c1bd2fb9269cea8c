package com.velvovik.sdk.base

import android.os.Handler
import android.os.Looper
import com.velvovik.internal.threads.CasHandler
import com.velvovik.internal.threads.CasThreadFactory
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** The SDK's threads: a background worker made by CasThreadFactory and a handler on the main looper. */
object SdkExecutor {

    private val background = ThreadPoolExecutor(
        1, 1, 10, TimeUnit.SECONDS, LinkedBlockingQueue(), CasThreadFactory()
    ).apply { allowCoreThreadTimeOut(true) }

    private val uiHandler by lazy { CasHandler(Looper.getMainLooper()) }

    fun isUiThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    /** The main thread's handler. */
    fun mainHandler(): Handler = uiHandler

    /** Runs the work on the main thread: at once when called there, else posted. */
    fun runOnUi(work: Runnable) {
        uiHandler.postAction(0, work)
    }

    /** Posts the work to the main thread, to run after the caller returns. */
    fun runLater(work: Runnable) {
        uiHandler.post(work)
    }

    /** Runs the work on the background worker; errors are logged there, not thrown. */
    fun execute(work: Runnable) {
        background.execute { uiHandler.dispatchAction(0, work) }
    }

    /** Runs the work on the main thread after the delay; see CasHandler.postAction for the rules. */
    fun schedule(delayMillis: Int, work: Runnable): ScheduledTask? = uiHandler.postAction(delayMillis, work)
}
