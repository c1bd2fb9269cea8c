/*
 * Coordinates one ad load across a bidding auction and a waterfall. onRequest stores the container
 * and raises the floor. startRequest may start the waterfall, and posts the auction once every
 * bidding unit is ready. When both sides are done, checkCompletion picks the better-priced ready
 * unit, notifies win and loss, and passes the result to the container. adContainer is cleared
 * before each outcome callback, so a later check finds no container. A positive priority makes a
 * failed round restart startRequest instead of reporting failure.
 */
package com.velvovik.internal.mediation

import ads.AdError
import ads.AdNetwork
import android.util.Log
import com.velvovik.internal.ListenerHolder
import com.velvovik.internal.bidding.BidAuction
import com.velvovik.internal.content.ContentAdRequest
import com.velvovik.internal.ExceptionUtils
import com.velvovik.internal.services.Services
import com.velvovik.mediation.LogTagged
import com.velvovik.mediation.api.AdEventListener
import com.velvovik.mediation.core.AdLoadListener
import com.velvovik.mediation.core.MediationRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.SdkExecutor
import config.SdkConfig

internal class MediationController(
    val format: AdFormat,
    val bidding: BidAuction,
    val waterfall: Waterfall,
    var priority: Int,
    val allowWaterfall: Boolean
) : LogTagged, AdLoadListener {

    /**
     * The request being served; null means there is nothing to report to.
     */
    var adContainer: ContentAdRequest? = null
    /**
     * Only raised by applyRequestFloor. checkCompletion resets it to zero once it has chosen a
     * winner or found none.
     */
    var requestFloor = 0.0
    /**
     * Recomputed in each onRequest. When true, startRequest and checkCompletion ignore the
     * waterfall.
     */
    var biddingOnly = false

    val listenerHolder = ListenerHolder<AdEventListener>(null)

    override val logTag: String
        get() {
            return adContainer?.logTag ?: format.label
        }

    /**
     * With bidding-only or allowWaterfall set, this runs a completion check; otherwise it starts
     * the waterfall.
     */
    fun requestNext() {
        if (biddingOnly || allowWaterfall) {
            checkCompletion()
        } else {
            waterfall.start(this)
        }
    }

    /**
     * Floors only go up. For example, with requestFloor 1.5, applying 1.2 is ignored and applying
     * 2.0 replaces it.
     */
    fun applyRequestFloor(floor: Double) {
        if (requestFloor < floor) {
            requestFloor = floor
            if (SdkConfig.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: Apply request floor $floor")
            }
        }
    }

    /**
     * Passes 2 to the listener for a waterfall handler and 1 for any other handler.
     */
    fun notifyListener(unit: AdSessionController, handler: BidResponseRequest) {
        listenerHolder.reference?.get()
            ?.onAdLoaded(unit, if (handler is Waterfall) 2 else 1)
    }

    /**
     * Casts to ContentAdRequest, so any other MediationRequest type throws ClassCastException.
     */
    override fun onRequest(request: MediationRequest) {
        val container = request as ContentAdRequest
        applyRequestFloor(container.costPerMille)
        // Bidding-only mode needs at least one bidding unit and the cas_mediation_bid_only
        // parameter present with any value.
        biddingOnly = bidding.units.isNotEmpty() &&
                request.getParameter("cas_mediation_bid_only") != null
        if (biddingOnly && SdkConfig.settings.debugMode) {
            Log.println(Log.DEBUG, "CAS.AI", "$logTag: Request use Bidding Only mode")
        }
        adContainer = container
        startRequest()
    }

    fun startRequest() {
        // Does nothing until onRequest has set a container.
        adContainer ?: return
        if (priority > 0) {
            // In bidding-only mode, priority drops to zero on both sides, so consumePriority
            // allows no retry.
            if (biddingOnly) {
                bidding.priority = 0
                priority = 0
            } else if (SdkConfig.settings.debugMode) {
                Log.println(Log.VERBOSE, "CAS.AI", "$logTag: Begin request with priority $priority")
            }
        }
        // Prices of units that are already ready raise the floor before new loads begin.
        bidding.findBestUnit()?.let { applyRequestFloor(it.request.costPerMille) }
        if (!biddingOnly) {
            waterfall.findReadyUnit()?.let { applyRequestFloor(it.request.costPerMille) }
            if (allowWaterfall) waterfall.start(this)
        }
        bidding.controller = this
        // Bidding is posted only when every bidding unit is ready; inProgress is set before
        // posting.
        if (bidding.isAllUnitsReady()) {
            if (SdkConfig.settings.debugMode) {
                Log.println(Log.VERBOSE, "CAS.AI", "${bidding.logTag}: Begin request")
            }
            bidding.inProgress = true
            SdkExecutor.execute(bidding)
        }
    }

    fun checkCompletion() {
        // Returns early while any bidding unit is unready, or while the waterfall's unitIndex has
        // not reached units.size.
        if (!bidding.isAllUnitsReady()) {
            if (SdkConfig.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "${bidding.logTag}: Waiting for completion")
            }
            return
        }
        if (!biddingOnly && waterfall.unitIndex < waterfall.units.size) {
            if (SdkConfig.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "${waterfall.logTag}: Waiting for completion")
            }
            return
        }
        val container = adContainer
        // A missing container or missing callback ends the load. An existing container gets
        // reportFailure(null).
        if (container == null || container.getCallback() == null) {
            if (SdkConfig.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: Ad Container is not exist")
            }
            adContainer = null
            container?.reportFailure(null)
            return
        }
        val bestBid = bidding.findBestUnit()
        var otherUnit = if (biddingOnly) null else waterfall.findReadyUnit()
        val winner: BidResponseRequest
        val loser: BidResponseRequest
        val winUnit: AdSessionController?
        if (bestBid == null || otherUnit != null && bestBid.request.costPerMille < otherUnit.request.costPerMille) {
            winUnit = otherUnit
            otherUnit = bestBid
            winner = waterfall
            loser = bidding
        } else {
            winUnit = bestBid
            winner = bidding
            loser = waterfall
        }
        requestFloor = 0.0
        if (winUnit == null) {
            // When no unit is ready, the status becomes the error with the highest code across
            // both sides, starting from code 0.
            var status = AdError(0)
            for (unit in bidding.units) {
                val error = unit.lastError ?: continue
                if (status.code < error.code) status = error
            }
            for (unit in waterfall.units) {
                val error = unit.lastError ?: continue
                if (status.code < error.code) status = error
            }
            // While priority remains, the whole request restarts instead of failing.
            if (consumePriority(false)) {
                startRequest()
            } else {
                if (SdkConfig.settings.debugMode) {
                    Log.println(Log.DEBUG, "CAS.AI", "$logTag: Ads status: $status")
                }
                val current = adContainer
                if (current != null) {
                    adContainer = null
                    current.onLoadFailed(status)
                }
            }
            return
        }
        if (SdkConfig.settings.debugMode) {
            Log.println(Log.DEBUG, "CAS.AI", "$logTag: Ads status: Loaded")
        }
        consumePriority(true)
        val winSource = winUnit.prepareAdToPresent()
        // The container is still set here, so the repeated check can pick another unit.
        if (winSource == null) {
            Log.println(Log.ERROR, "CAS.AI", "$logTag: Win unit return null from free ad")
            checkCompletion()
            return
        }
        if (otherUnit != null) {
            val lossAd = otherUnit.ad
            if (SdkConfig.settings.debugMode) {
                val name = if (lossAd == null) {
                    "null"
                } else if (lossAd.sourceId == 32) {
                    lossAd.sourceName
                } else {
                    AdNetwork.getName(lossAd.sourceId)
                }
                Log.println(
                    Log.DEBUG, "CAS.AI",
                    "${loser.logTag} > $name: Loss with \$" +
                            Services.priceFormat.format(otherUnit.request.costPerMille)
                )
            }
            // The losing side is notified before the winner.
            loser.notifyLoss(winUnit)
        }

        if (SdkConfig.settings.debugMode) {
            val name = if (winSource.sourceId == 32) {
                winSource.sourceName
            } else {
                AdNetwork.getName(winSource.sourceId)
            }
            Log.println(
                Log.DEBUG, "CAS.AI",
                "${winner.logTag} > $name: Won with \$" +
                        Services.priceFormat.format(winSource.costPerMille)
            )
        }
        winner.notifyWin(winUnit, otherUnit)
        // Cleared before onAdLoaded. A throwing callback is caught and logged, and no container is
        // left behind.
        adContainer = null
        runCatching {
            container.onAdLoaded(winUnit.request, winSource)
        }.onFailure {
            Log.println(
                Log.ERROR, "CAS.AI",
                "$logTag: On Load success callback failed" + ExceptionUtils.describe(it, StringBuilder(": "))
            )
        }
    }

    /**
     * Checks every unit of the handler. Each unit from sourceId has its ad destroyed and the error
     * applied, and is reported to the listener.
     */
    fun penalizeUnits(handler: BidResponseRequest, sourceId: Int, error: AdError) {
        val count = handler.getUnitCount()
        var index = 0
        var unit: AdSessionController
        while (index < count) {
            unit = handler.getUnit(index++)
            if (unit.data.source.id == sourceId) {
                unit.destroyAd()
                unit.applyError(error, true)
                notifyListener(unit, handler)
                Log.println(Log.WARN, "CAS.AI", "${unit.logTag}: Ad Unit get penalty with error: $error")
            }
        }
    }

    /**
     * Returns whether a priority step was available. A load, or a priority of 100, drops it
     * straight to 0; otherwise it counts down, so 3 becomes 2. At 0, bidding priority resets and a
     * non-negative waterfall resumeIndex returns to 0.
     */
    fun consumePriority(loaded: Boolean): Boolean {
        if (priority > 0) {
            priority = if (loaded || priority == 100) 0 else priority - 1
            if (priority == 0) {
                if (waterfall.resumeIndex >= 0) {
                    waterfall.resumeIndex = 0
                }
                bidding.priority = 0
            }
            return true
        }
        return false
    }
}
