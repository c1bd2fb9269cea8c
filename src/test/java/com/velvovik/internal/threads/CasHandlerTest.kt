/*
 * Checks how SdkExecutor.schedule runs work on the Robolectric main looper: which delays hand back
 * a cancellable task, that cancelling stops the work, that a ScheduledTask keeps running until it
 * cancels itself, and that an exception in one action is logged while later actions still run.
 * Time moves only when a test calls idle or idleFor on the paused main looper, so each assertion
 * depends on how far the looper was advanced.
 */
package com.velvovik.internal.threads

import android.os.Handler
import android.os.Looper
import com.velvovik.sdk.base.ScheduledTask
import com.velvovik.sdk.base.SdkExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CasHandlerTest {

    /**
     * A getter, so each use takes the shadow of the current main looper.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Test
    fun shortDelaysRunWithoutHandle() {
        var runs = 0
        // A delay of 0 gives no handle and runs the work inline, so runs is already 1 before the
        // looper is touched.
        assertNull(SdkExecutor.schedule(0, Runnable { runs++ }))
        assertEquals(1, runs)
        // A 20 ms delay also gives no handle, but the work is posted rather than run inline. runs
        // stays 1 until idle() runs it without advancing the clock.
        assertNull(SdkExecutor.schedule(20, Runnable { runs++ }))
        assertEquals(1, runs)
        looper.idle()
        assertEquals(2, runs)
    }

    @Test
    fun longDelayGivesCancellableTask() {
        var runs = 0
        val work = Runnable { runs++ }
        val task = SdkExecutor.schedule(100, work)
        assertNotNull(task)
        task!!.cancel()
        // 200 ms covers the 100 ms delay, so 0 runs shows that cancel removed the posted work.
        looper.idleFor(Duration.ofMillis(200))
        assertEquals(0, runs)

        // The same Runnable, scheduled again with its handle ignored, runs exactly once.
        SdkExecutor.schedule(100, work)
        looper.idleFor(Duration.ofMillis(200))
        assertEquals(1, runs)
    }

    @Test
    fun scheduledTaskRepeatsUntilCancelled() {
        val task = object : ScheduledTask {
            var runs = 0
            var handler: Handler? = null
            // The executor's Handler arrives through attachHandler, so the task counts as
            // scheduled while it holds one.
            override fun isScheduled() = handler != null
            override fun attachHandler(handler: Handler?) {
                this.handler = handler
            }
            override fun cancel() {
                handler = null
            }
            override fun run() {
                // The third run drops the handler, so the task should not run again.
                if (++runs == 3) cancel()
            }
        }
        SdkExecutor.schedule(100, task)
        looper.idleFor(Duration.ofMillis(1000))
        // 1000 ms leaves room for many more 100 ms runs, so exactly 3 shows that cancel ends the
        // repeats.
        assertEquals(3, task.runs)
    }

    @Test
    fun failingActionIsLoggedAndLooperGoesOn() {
        var runs = 0
        // This action throws at 60 ms. The action at 80 ms must still run within 100 ms, and the
        // failure must be logged under the "CAS.AI" tag with the "UI: " prefix and the exception
        // message.
        SdkExecutor.schedule(60, Runnable { throw IllegalStateException("boom") })
        SdkExecutor.schedule(80, Runnable { runs++ })
        looper.idleFor(Duration.ofMillis(100))
        assertEquals(1, runs)
        assert(ShadowLog.getLogsForTag("CAS.AI").any { it.msg.startsWith("UI: ") && "boom" in it.msg })
    }
}
