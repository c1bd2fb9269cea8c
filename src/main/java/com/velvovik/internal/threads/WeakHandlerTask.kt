/*
 * A cancel handle that holds the work through a weak reference. It stays scheduled only while the
 * work is still reachable and a handler is attached.
 */
package com.velvovik.internal.threads

import android.os.Handler
import com.velvovik.internal.ListenerHolder
import com.velvovik.sdk.base.ScheduledTask
import java.lang.ref.WeakReference

internal class WeakHandlerTask(work: Runnable, var handler: Handler?) : ScheduledTask {

    val taskRef = ListenerHolder<Runnable>(WeakReference(work))

    override fun isScheduled(): Boolean {
        return taskRef.reference?.get() != null && handler != null
    }

    override fun attachHandler(handler: Handler?) {
        this.handler = handler
    }

    /**
     * Runs at most once, then clears both references, so isScheduled turns false and CasHandler
     * does not repeat it.
     */
    override fun run() {
        taskRef.reference?.get()?.run()
        taskRef.reference = null
        handler = null
    }

    override fun cancel() {
        val task = taskRef.reference?.get()
        if (task != null) {
            // Removes pending callbacks for the work itself, which is the object CasHandler
            // queued.
            handler?.removeCallbacks(task)
            taskRef.reference = null
        }
        handler = null
    }
}
