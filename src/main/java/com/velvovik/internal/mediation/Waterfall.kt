/*
 * Walks an ordered array of ad session units one at a time on SdkExecutor, for a
 * MediationController delegate. start links the delegate and schedules run(). run either hands a
 * ready unit to the controller or starts one load and waits. onAdResponse advances unitIndex and
 * schedules run() again. A unitIndex equal to units.size means no pass is active. When resumeIndex
 * is non-negative, it records where a ready unit was used. complete marks the pass finished and
 * asks the controller to check completion.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.services.Services
import com.velvovik.mediation.core.BiddingUnit
import com.velvovik.sdk.base.SdkExecutor
import ads.AdError
import ads.AdNetwork
import config.SdkConfig

internal class Waterfall(
    @JvmField val units: Array<AdSessionController>,
    updatePositions: Boolean
) : Runnable, BidResponseRequest {

    @JvmField
    var delegate: MediationController? = null

    /**
     * Starts equal to units.size, so the first start begins a new pass.
     */
    @JvmField
    var unitIndex: Int = units.size

    /**
     * -1 turns position tracking off. Otherwise it holds the index of the last used ready unit.
     */
    @JvmField
    var resumeIndex: Int = if (updatePositions) 0 else -1

    init {
        for (unit in units) {
            unit.setResponseHandler(this)
        }
    }

    override fun getUnitCount(): Int = units.size

    override fun getUnit(index: Int): AdSessionController {
        return units[index]
    }

    fun findReadyUnit(): AdSessionController? {
        return units.firstOrNull { it.isReady() }
    }

    /**
     * A new pass begins at resumeIndex / 2. For example, 6 gives 3, and -1 gives 0 because integer
     * division truncates. If a pass is still active, start only relinks the delegate and schedules
     * run() again.
     */
    fun start(delegate: MediationController) {
        this.delegate = delegate
        if (unitIndex >= units.size) {
            unitIndex = resumeIndex / 2
            if (SdkConfig.settings.debugMode) {
                Log.println(Log.VERBOSE, "CAS.AI", "$logTag: Begin request from place $unitIndex")
            }
        }
        SdkExecutor.execute(this)
    }

    /**
     * Resets unitIndex first, so a later start begins a new pass.
     */
    fun complete(controller: MediationController) {
        unitIndex = units.size
        if (SdkConfig.settings.debugMode) {
            val logBuilder = StringBuilder().append(logTag).append(": ")
            if (units.isNotEmpty()) {
                val log = buildString {
                    for (unit in units) {
                        // One character per unit state, 10 marks a unit that is loading
                        append(when (unit.state) {
                            1, 15 -> '_'
                            10 -> '~'
                            16 -> '>'
                            else -> {
                                if (unit.isReady()) '+'
                                else if (unit.lastError == null) '*'
                                else '-'
                            }
                        })
                    }
                }
                Log.println(Log.VERBOSE, "CAS.AI", logBuilder.append(log).toString())
            }
        }
        controller.checkCompletion()
    }

    override val logTag: String
        get() = (delegate?.logTag ?: "Unlinked") + " > Waterfall"

    /**
     * The index is captured before any change, and run() is rescheduled only if a pass was active
     * on entry. A final response from a bidding unit is rejected with an error. Any other final
     * response raises the controller's floor to its price. A non-final response advances the pass
     * only when it comes from the current unit.
     */
    override fun onAdResponse(task: AdSessionController, complete: Boolean) {
        val controller = delegate ?: return
        val index = unitIndex
        if (complete) {
            if (task.ad is BiddingUnit) {
                val error = AdError(10, "Bid Ad not supported in the processing")
                val ad = task.ad
                val source = when {
                    ad == null -> "null"
                    // Custom sources report their own name
                    ad.sourceId == 32 -> ad.sourceName
                    else -> AdNetwork.getName(ad.sourceId)
                }
                Log.println(Log.ERROR, "CAS.AI", "${task.logTag} > $source: $error")
                task.destroyAd()
                task.applyError(error, true)
                controller.notifyListener(task, this)
            } else {
                controller.applyRequestFloor(task.request.costPerMille)
            }
        } else if (index < units.size && units[index] == task) {
            unitIndex = index + 1
            controller.notifyListener(task, this)
        }
        if (index < units.size) {
            SdkExecutor.execute(this)
        }
    }

    override fun notifyWin(winner: AdSessionController, other: AdSessionController?) {}

    override fun notifyLoss(winner: AdSessionController) {}

    /**
     * Returns early while postponed and leaves unitIndex as it is, so a later run resumes at the
     * same unit.
     */
    override fun run() {
        val controller = delegate ?: return
        if (Services.isFlowPostponed(this)) {
            if (SdkConfig.settings.debugMode) {
                Log.println(Log.VERBOSE, "CAS.AI", "$logTag: Request was postponed")
            }
            return
        }
        val adContainer = controller.adContainer
        if (adContainer == null) {
            if (SdkConfig.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: Skipped with no load params")
            }
            complete(controller)
            return
        }
        while (unitIndex < units.size) {
            val unit = units[unitIndex]
            // Units below the controller's priority are skipped.
            if (unit.data.level < controller.priority) {
                unitIndex++
                continue
            }
            val floor = controller.requestFloor
            // A positive floor ends the pass at the first cheaper unit rather than skipping past
            // it. For example, floor 2.0 and cost 1.5 break out to complete.
            if (floor > 0.0 && unit.request.costPerMille < floor) {
                if (SdkConfig.settings.debugMode) {
                    Log.println(Log.DEBUG, "CAS.AI", "$logTag: Skipped with floor $floor")
                }
                break
            }
            // State 10: the unit is already loading
            if (unit.state == 10) {
                // Waits for this unit's result; onAdResponse schedules the next run().
                return
            }
            if (unit.isBlocked) {
                unitIndex++
                continue
            }
            // A ready unit is reused only if the container accepts its request. Otherwise it is
            // destroyed and reloaded in the same iteration.
            if (unit.isReady()) {
                if (adContainer.canLoadRequest(unit.request)) {
                    controller.notifyListener(unit, this)
                    controller.applyRequestFloor(unit.request.costPerMille)

                    if (resumeIndex >= 0) {
                        resumeIndex = unitIndex
                    }
                    break
                }
                if (SdkConfig.settings.debugMode) {
                    Log.println(Log.DEBUG, "CAS.AI", "${unit.logTag}: The ad will be destroyed due to a change in the requested ad size.")
                }
                unit.destroyAd()
            }
            // Clears the old result and sets state 10 before starting the request, so a run()
            // during the load waits at the check above.
            if (unit.state != 10) {
                unit.lastError = null
                unit.ad = null
                unit.state = 10
                val request = unit.request
                request.initRequest(adContainer)
                request.setCallback(unit)
                request.initAdapter()
            }
            // The listener is told about the started load. onAdResponse then continues the pass.
            controller.notifyListener(unit, this)
            return
        }
        // Reaching the end resets resumeIndex to 0, so the next pass starts from the top.
        if (resumeIndex >= 0 && unitIndex >= units.size) {
            resumeIndex = 0
        }
        complete(controller)
    }
}
