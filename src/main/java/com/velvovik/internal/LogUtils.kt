package com.velvovik.internal

import android.util.Log

internal object LogUtils {

    /** Writes one log line: the message followed by its details. */
    fun log(message: String, details: String, level: Int, tag: String) {
        Log.println(level, tag, message + details)
    }
}
