package com.velvovik.sdk.base

import android.os.Handler

/** A task posted on the SDK's handler that it can cancel, and that repeats while scheduled. */
interface ScheduledTask : Runnable {
    fun isScheduled(): Boolean
    fun attachHandler(handler: Handler?)
    fun cancel()
}
