package com.velvovik.internal.services

import ads.AdError
import android.util.Log
import com.velvovik.internal.mediation.SourceSettings
import com.velvovik.sdk.AdFormat

/**
 * A notice of a source's failure or of a revenue anomaly, by reason code (4 config error, 8 bid
 * failed, 16 content failed, 32 revenue fell, 64 revenue undisclosed, 128 show failed). Running it
 * writes the notice to the log.
 */
internal class ErrorNotice(
    private val reason: Int,
    private val casId: String,
    private val error: AdError?,
    private val sourceId: Int,
    private val format: AdFormat,
    private val source: SourceSettings?
) : Runnable {

    override fun run() {
        Log.println(
            Log.INFO, "CAS.AI",
            "Service: Notice $reason for $casId ${format.label} ${source ?: sourceId}: ${error ?: "no error"}"
        )
    }
}
