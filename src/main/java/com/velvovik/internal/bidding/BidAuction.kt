/*
 * Runs one bidding round over a fixed array of bid units for a linked MediationController and
 * reports the results back to it. The constructor makes the auction the response handler of every
 * unit. run() then checks the controller's load params, priority and flow state, reuses cached
 * bids that still fit, and asks the remaining units to bid under one shared auction id. Each
 * unit's answer arrives through onAdResponse, which raises the controller's floor and, once no
 * unit is still bidding, schedules applyBid to move the controller on. After the controller picks
 * a winner, notifyWin and notifyLoss send the outcome to the units.
 */
package com.velvovik.internal.bidding

import ads.AdNetwork
import android.util.Log
import com.velvovik.internal.mediation.AdSessionController
import com.velvovik.internal.mediation.BidResponseRequest
import com.velvovik.internal.mediation.MediationController
import com.velvovik.internal.services.Services
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.base.SdkExecutor
import config.SdkConfig
import java.util.UUID

internal class BidAuction(
    @JvmField val units: Array<BaseBid>,
    @JvmField var priority: Int
) : BidResponseRequest, Runnable {

    /**
     * While this is true, isAllUnitsReady reports false. run() clears it on every exit except the
     * postponed-flow return.
     */
    @JvmField
    var inProgress = false

    /**
     * Must be linked before run() or onAdResponse does anything, because both return at once while
     * it is null.
     */
    @JvmField
    var controller: MediationController? = null

    override fun getUnitCount(): Int = units.size

    /**
     * Registers this auction as the response handler of every unit, so their bid answers reach
     * onAdResponse.
     */
    init {
        for (task in units) {
            task.setResponseHandler(this)
        }
    }

    override val logTag: String
        get() = (controller?.logTag ?: "Unlinked") + " > Bidding"

    /**
     * Every unit, ready or not, gets loss reason 103 with the price and source id of a winner that
     * was chosen outside this auction.
     */
    override fun notifyLoss(winner: AdSessionController) {
        val price = winner.request.costPerMille
        val winnerId = winner.sourceId
        for (unit in units) {
            unit.onLost(103, price, winnerId)
        }
    }

    /**
     * Works out the clearing price for a winning unit. It starts from max's price, or from 0.0 and
     * source id 33 when max or its ad is missing, and then raises that to the highest price among
     * the other ready units. Each of those units gets loss reason 102 with the winner's own bid.
     * Example: the winner bids 3.00, max is 1.50, and the other ready units bid 2.00 and 1.00, so
     * the winner ends with price 2.00 and the reasonCode of the 2.00 unit's sourceId.
     */
    override fun notifyWin(winner: AdSessionController, max: AdSessionController?) {
        // Throws ClassCastException unless the winner is a BaseBid.
        winner as BaseBid

        var bestPrice = max?.request?.costPerMille ?: 0.0
        var winnerId = max?.ad?.sourceId ?: 33

        for (task in units) {
            if (task === winner || !task.isReady()) {
                continue
            }
            val taskPrice = task.request.costPerMille
            if (bestPrice < taskPrice) {
                bestPrice = taskPrice
                winnerId = task.sourceId
            }
            task.onLost(102, winner.request.costPerMille, winner.sourceId)
        }
        winner.reasonCode = winnerId
        winner.price = bestPrice
    }

    /**
     * Ignored when no controller is linked. Each answer is passed on and its price is raised into
     * the floor. applyBid runs on SdkExecutor only when no unit is still in state 10 and run() is
     * not marked in progress.
     */
    override fun onAdResponse(task: AdSessionController, isLast: Boolean) {
        val controller = controller ?: return
        controller.notifyListener(task, this)
        controller.applyRequestFloor(task.request.costPerMille)
        if (isAllUnitsReady()) {
            SdkExecutor.execute { applyBid(controller, task) }
        }
    }

    /**
     * Returns the ready unit with the highest price, or null when no unit is ready. The negated
     * comparison lets a later unit win a tie, so prices 1.0, 2.0, 2.0 pick the third unit.
     */
    fun findBestUnit(): AdSessionController? {
        var bestUnit: BaseBid? = null
        for (unit in units) {
            if (unit.isReady()
                && (bestUnit == null || !(bestUnit.request.costPerMille > unit.request.costPerMille))
            ) {
                bestUnit = unit
            }
        }
        return bestUnit
    }

    /**
     * An empty units array counts as all ready.
     */
    fun isAllUnitsReady(): Boolean {
        if (inProgress) {
            return false
        }
        for (task in units) {
            // State 10 marks a unit whose auction is in progress
            if (task.state == 10) {
                return false
            }
        }
        return true
    }

    override fun getUnit(index: Int): AdSessionController {
        return units[index]
    }

    override fun run() {
        val controller = controller ?: return
        val loadParams = controller.adContainer

        // Each skip below clears inProgress and hands control straight to controller.requestNext,
        // so the chain moves on without this round.
        if (loadParams == null) {
            if (SdkConfig.settings.debugMode) {
                Log.d(TAG, "$logTag: Skipped with no load params")
            }
            inProgress = false
            controller.requestNext()
            return
        }
        if (units.isEmpty()) {
            if (SdkConfig.settings.debugMode) {
                Log.v(TAG, "$logTag: Skip empty request")
            }
            inProgress = false
            controller.requestNext()
            return
        }
        if (priority != controller.priority) {
            if (SdkConfig.settings.debugMode) {
                Log.v(TAG, "$logTag: Skip low priority request")
            }
            inProgress = false
            controller.requestNext()
            return
        }
        // Banner requests with sizeType 3 are skipped.
        if (loadParams is MediationBannerAdRequest && loadParams.sizeType == 3) {
            if (SdkConfig.settings.debugMode) {
                Log.d(TAG, "$logTag: Skipped with no support THIN size banner")
            }
            inProgress = false
            controller.requestNext()
            return
        }
        // Unlike the skips above, this return leaves inProgress as it is and does not call
        // requestNext.
        if (Services.isFlowPostponed(this)) {
            if (SdkConfig.settings.debugMode) {
                Log.v(TAG, "$logTag: Flow was postponed")
            }
            return
        }

        // One id is shared by every unit that bids in this round.
        val auctionId = UUID.randomUUID().toString()
        for (task in units) {
            if (task.isBlocked) {
                continue
            }
            // For a ClientBidUnit, isReady can itself drop an expired cached bid, which then falls
            // through to a new bid request.
            if (task.isReady()) {
                // A cached bid that still fits is reported as it is and its price is raised into
                // the floor, with no new request.
                if (loadParams.canLoadRequest(task.request)) {
                    val readyAd = task.ad
                    if (SdkConfig.settings.debugMode) {
                        val sid = if (readyAd == null) "null"
                        else if (readyAd.sourceId == 32) readyAd.sourceName
                        else AdNetwork.getName(readyAd.sourceId)
                        Log.d(
                            TAG, "${task.logTag} > $sid: Cached Bid \$${
                                Services.priceFormat.format(task.request.costPerMille)
                            }"
                        )
                    }
                    controller.notifyListener(task, this)
                    controller.applyRequestFloor(task.request.costPerMille)
                    continue
                } else {
                    if (SdkConfig.settings.debugMode) {
                        Log.d(
                            TAG, "${task.logTag}" +
                                    ": The ad will be destroyed due to a change in the requested ad size."
                        )
                    }
                    // After the stale ad is destroyed, the unit falls through and bids again.
                    task.destroyAd()
                }
            }
            // controller.requestFloor is read for each unit, so floors raised by cached bids
            // earlier in the array apply to later units.
            task.requestBid(loadParams, auctionId, controller.requestFloor)
            controller.notifyListener(task, this)
        }
        inProgress = false
        // If every unit answered synchronously or used a cached bid, nothing remains in state 10
        // and the controller moves on here; otherwise onAdResponse does this when the last answer
        // arrives.
        if (isAllUnitsReady()) {
            controller.requestNext()
        }
    }

    companion object {
        private val TAG = "CAS.AI"

        /**
         * Raises the floor with the latest answer's price, then asks the controller for its next
         * step.
         */
        fun applyBid(controller: MediationController, task: AdSessionController) {
            controller.applyRequestFloor(task.request.costPerMille)
            controller.requestNext()
        }
    }
}
