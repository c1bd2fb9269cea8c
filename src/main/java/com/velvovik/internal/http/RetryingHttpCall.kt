package com.velvovik.internal.http

import android.util.Log
import com.velvovik.internal.services.Services
import com.velvovik.mediation.LogTagged
import com.velvovik.mediation.api.ResponseListener
import com.velvovik.sdk.base.SdkExecutor
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import config.SdkConfig
import java.io.IOException

/**
 * A Runnable that performs an HTTP call and retries on failure.
 *
 * @property requestBuilder The builder for the HTTP request.
 * @property logger The listener for logging.
 * @property retryDelay The current retry delay.
 * @property listener The callback listener for receiving the response.
 */
internal class RetryingHttpCall private constructor(
    var requestBuilder: Request.Builder?,
    val logger: LogTagged,
    var retryDelay: Int,
    val listener: ResponseListener?
) : Runnable, Callback {

    /**
     * Constructs a new retrying HTTP call.
     *
     * @param requestBuilder The builder for the HTTP request.
     * @param logger The listener for logging.
     * @param retryDelay The initial retry delay.
     */
    constructor(
        requestBuilder: Request.Builder?,
        logger: LogTagged,
        retryDelay: Int
    ) : this(requestBuilder, logger, retryDelay, null)

    /**
     * Constructs a new retrying HTTP call.
     *
     * @param url The URL of the request.
     * @param listener The callback listener for receiving the response.
     */
    constructor(
        url: String,
        listener: ResponseListener?
    ) : this(
        Request.Builder().url(url).addUserAgent(),
        Services,
        2000,
        listener
    )

    override fun onFailure(call: Call, e: IOException) {
        val url = call.request().url
        if (SdkConfig.settings.debugMode) {
            Log.println(
                Log.VERBOSE, "CAS.AI",
                "${logger.logTag}: Http response error from ${url.host}: ${Log.getStackTraceString(e)}"
            )
        }

        // Retries stop once the delay leaves 1..150000 ms, and the listener still gets the URL.
        // From the default 2000 the delays run 2000, 8000, 32000, 128000, then 512000 ends the
        // retries.
        if (retryDelay !in 1..150_000) {
            listener?.onResult(url.toString())
            return
        }

        // run() clears requestBuilder on every attempt, so it is rebuilt from the failed request
        // before scheduling again.
        requestBuilder = call.request().newBuilder()

        // While offline the retry waits for connectivity, and the delay is not multiplied.
        if (Services.network.isConnected()) {
            SdkExecutor.schedule(retryDelay, this)
            retryDelay *= 4
        } else {
            Services.network.runWhenConnected(this)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        val url = call.request().url
        if (SdkConfig.settings.debugMode) {
            Log.println(Log.VERBOSE, "CAS.AI", "${logger.logTag}: Http response ${response.code} from ${url.host}")
        }

        // The listener is told on any response, whatever its status code.
        response.close()
        listener?.onResult(url.toString())
    }

    override fun run() {
        // Taking and clearing the builder first makes a second run() before the next failure a
        // no-op.
        val requestBuilder = requestBuilder ?: return
        this.requestBuilder = null
        requestBuilder.enqueue(this, logger)
    }
}
