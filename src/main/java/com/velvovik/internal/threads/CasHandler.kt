/*
 * Runs Runnables on this looper either at once or as timed messages, and repeats ScheduledTask
 * instances that stay scheduled. Delays under 50 ms are posted or run inline without a handle.
 * Longer delays send a message that keeps the delay in arg1 and return a ScheduledTask handle.
 * dispatchMessage sends the callback and arg1 back to dispatchAction, which runs the action and
 * posts it again with the same delay while it stays scheduled.
 */
package com.velvovik.internal.threads

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.util.Log
import com.velvovik.internal.LogUtils
import com.velvovik.internal.services.Services
import com.velvovik.sdk.base.ScheduledTask
import com.velvovik.sdk.base.SdkExecutor

internal class CasHandler(looper: Looper) : Handler(looper) {

    fun postAction(delay: Int, action: Runnable): ScheduledTask? {
        if (delay < 50) {
            // Runs inline only for zero or negative delay on this handler's own thread, otherwise
            // it queues the action.
            if (delay <= 0 && looper == Looper.myLooper()) {
                dispatchAction(0, action)
            } else {
                post(action)
            }
            return null
        } else {
            val task = if (action is ScheduledTask) {
                action.attachHandler(this)
                action
            } else {
                // The message still carries the plain action, and the wrapper only serves as the
                // cancel handle.
                WeakHandlerTask(action, this)
            }
            try {
                val msg = Message.obtain(this, action)
                msg.arg1 = delay
                // A false return or an IllegalStateException is logged, and the method returns
                // null.
                if (sendMessageAtTime(msg, SystemClock.uptimeMillis() + delay)) {
                    return task
                } else {
                    Log.println(
                        Log.ERROR, "CAS.AI",
                        "Service: Send job failed. See warnings for information"
                    )
                }
            } catch (e: IllegalStateException) {
                LogUtils.log(
                    "Service: Send job failed", ": " + Log.getStackTraceString(e),
                    Log.ERROR, "CAS.AI"
                )
            }
        }
        return null
    }

    fun dispatchAction(delay: Int, action: Runnable) {
        try {
            action.run()

            // If a scheduled task has requested a repetition
            if (delay > 40 && action is ScheduledTask && action.isScheduled()) {
                postAction(delay, action)
            }
        } catch (e: Throwable) {
            Services.logError(if (SdkExecutor.isUiThread()) "UI" else "BG", e)
        }
    }

    /**
     * Messages without a callback are dropped, and handleMessage is never reached.
     */
    override fun dispatchMessage(msg: Message) {
        msg.callback?.also { action ->
            dispatchAction(msg.arg1, action)
        }
    }
}
