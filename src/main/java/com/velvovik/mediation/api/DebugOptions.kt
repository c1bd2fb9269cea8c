package com.velvovik.mediation.api

/** Debug switches of the SDK's network calls; they take effect in debug mode. */
object DebugOptions {

    /** Logs each HTTP request's URL and each bid response body. */
    @Volatile
    @JvmStatic
    var networkLogging = false

    @JvmStatic
    fun isNetworkLoggingEnabled(): Boolean = networkLogging
}
