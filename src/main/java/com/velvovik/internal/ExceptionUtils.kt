package com.velvovik.internal

import android.util.Log
import config.SdkConfig

internal object ExceptionUtils {

    /**
     * Appends the throwable and its causes to the builder and returns the whole text; the stack
     * trace is added in debug mode only.
     */
    fun describe(t: Throwable, builder: StringBuilder): String {
        builder.append(t.toString())
        var cause = t.cause
        while (cause != null && cause !== t) {
            builder.append("\nCause: ").append(cause.toString())
            cause = cause.cause
        }
        if (SdkConfig.settings.debugMode) builder.append('\n').append(Log.getStackTraceString(t))
        return builder.toString()
    }
}
