/*
 * Collects one event's fields as a JSON object in a JsonWriter, where each setter appends its name
 * and value as it is called. The event is sent by calling send() or run(), which log it only in
 * debug mode.
 */
package com.velvovik.internal.main

import android.util.Log
import com.velvovik.internal.JsonWriter
import com.velvovik.internal.content.ContentAd
import com.velvovik.internal.content.ContentAdRequest
import com.velvovik.sdk.AdFormat
import config.SdkConfig

/**
 * One analytics event (0 load start, 1 load failed, 2 loaded, 4 click, 17-20 bid request, shown,
 * won, lost). Running it writes the event to the debug log.
 */
internal class AnalyticsEvent(@JvmField val code: Int) : Runnable {

    @JvmField
    val data = JsonWriter().open(3, "{")

    fun setFormat(format: AdFormat) {
        data.name("format").value(format.label)
    }

    fun setLoadMode(mode: Int) {
        data.name("load_mode").value(mode)
    }

    fun setTime(time: Long) {
        data.name("time").value(time)
    }

    fun setContent(content: ContentAd, request: ContentAdRequest?) {
        data.name("source").value(content.label)
        data.name("cpm").decimal(content.costPerMille)
        request?.let { setRequest(it) }
    }

    fun setRequest(request: ContentAdRequest) {
        data.name("unit").value(request.unitId)
    }

    fun send() = run()

    override fun run() {
        // Events cost nothing outside debug mode, because nothing is written. The log line appends
        // the closing brace to the buffer so that the object opened by open(3, "{") is printed
        // whole.
        if (SdkConfig.settings.debugMode) {
            Log.println(Log.VERBOSE, "CAS.AI", "Service: Event $code ${data.buffer}}")
        }
    }
}
