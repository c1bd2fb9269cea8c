/*
 * Provides the shared base for a bid-backed ad unit built on AdSessionController. It keeps the bid
 * price, reason code and expiry time, and it maps the unit id and creative id onto the request and
 * the loaded ad. Subclasses start a bid through requestBid. failBid turns a reason code into a
 * message, sets the state, sends a loss and reports the failure to the request. Presentation
 * depends on readiness: prepareAdToPresent returns this unit only while isReady holds.
 */
package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.ListenerHolder
import com.velvovik.internal.content.ContentAdRequest
import com.velvovik.internal.mediation.AdSessionController
import com.velvovik.internal.mediation.SourceSettings
import com.velvovik.mediation.api.AdListener
import com.velvovik.mediation.core.AdExtras
import com.velvovik.mediation.core.AdUnit
import ads.AdError
import config.SdkConfig
import java.lang.ref.WeakReference

internal abstract class BaseBid(
    data: SourceSettings,
    request: ContentAdRequest
) : AdSessionController(data, request), AdUnit {

    var price = 0.0
    var reasonCode = 33
    var expiresAt = 0L
    final override val bidResponse: String?
        get() = request.bidResponse

    abstract fun requestBid(mainRequest: ContentAdRequest, auctionId: String, costPerMille: Double)

    final override var extras: AdExtras? = null

    val listenerHolder = ListenerHolder<AdListener>(null)

    /**
     * The holder keeps only a WeakReference, so this unit does not keep the listener alive, and
     * the getter returns null once the listener has been collected.
     */
    final override var listener: AdListener?
        get() = listenerHolder.reference?.get()
        set(value) {
            listenerHolder.reference = value?.let { WeakReference(it) }
        }

    final override var unitId: String
        get() = request.unitId
        set(value) {
            request.unitId = value
        }

    override var creativeId: String?
        get() = ad?.creativeId
        set(value) {
            ad?.creativeId = value
        }

    final override fun getFloorPenaltySec(): Int {
        // Reads the penalty from the source settings and falls back to 0 when the parameter is
        // missing.
        return data.source.getSettings().getIntParameter("bid_penalty_sec", 0)
    }

    fun failBid(reason: Int) {
        val message = when (reason) {
            9 -> "Missing bid price"
            7 -> "Missing ad markup"
            10 -> "Missing minimum data, or invalid currency"
            3 -> "Invalid Bid response"
            else -> "Invalid bid with reason $reason"
        }
        if (SdkConfig.settings.debugMode) {
            Log.println(Log.DEBUG, "AdMediation", "$logTag: Failed: $message")
        }
        // The state is set before onLost, and the loss is sent before the request hears of the
        // failure, so onLost sees this unit as failed and reports a price of 0.0.
        state = 2
        onLost(reason, 0.0, 33)
        onRequestFailed(request, AdError(0, message))
    }

    override fun isExpired() = !isReady()

    final override fun prepareAdToPresent() = if (isReady()) this else null
}
