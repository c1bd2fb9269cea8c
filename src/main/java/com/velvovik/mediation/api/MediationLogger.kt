package com.velvovik.mediation.api

import com.velvovik.internal.http.RetryingHttpCall

/** Fires the tracking URLs of ads. */
object MediationLogger {

    /**
     * Sends a GET to url in the background, retrying on failure; listener hears the URL once the
     * call ends.
     */
    @JvmStatic
    fun trackUrl(url: String, listener: ResponseListener?) {
        RetryingHttpCall(url, listener).run()
    }
}
