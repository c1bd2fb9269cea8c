package com.velvovik.internal.services

import android.util.Log

/** The SDK's shared services and state. */
internal object Services {

    /** Logs an error that the SDK caught, with the thread kind or place that raised it. */
    fun logError(tag: String, e: Throwable) {
        Log.println(Log.ERROR, "CAS.AI", "$tag: " + Log.getStackTraceString(e))
    }
}
