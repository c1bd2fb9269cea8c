/*
 * Tracks one ad source's load attempt for a request: it holds the loaded ad, a numeric state and
 * the last error, and turns failures into a retry time stored in request.startTime. The load
 * callbacks update this state and then report success or failure to a response handler that is
 * held only through a weak reference. isBlocked and isReady read the state and the retry time to
 * decide whether the source may load or show again. prepareAdToPresent hands the ad out, and
 * destroyAd releases it and resets the session.
 */
package com.velvovik.internal.mediation

import android.util.Log
import ads.AdError
import ads.AdNetwork
import com.velvovik.internal.ListenerHolder
import com.velvovik.internal.ExceptionUtils
import com.velvovik.internal.content.ContentAdRequest
import com.velvovik.internal.content.LoadException
import com.velvovik.internal.services.ErrorNotice
import com.velvovik.internal.services.Services
import com.velvovik.mediation.api.AdLoader
import com.velvovik.mediation.api.AdSourceInfo
import com.velvovik.mediation.core.AdLoadHandle
import com.velvovik.mediation.core.ExpiringAdEventHandler
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.AdUnit
import com.velvovik.mediation.core.MediationRequest
import com.velvovik.mediation.core.ReusableMediationAd
import com.velvovik.sdk.base.SdkExecutor
import sdk.CAS
import java.lang.ref.WeakReference

internal open class AdSessionController(
    val data: SourceSettings,
    val request: ContentAdRequest
) : AdSourceInfo, AdLoader {

    /**
     * State values of 10 and above count as busy (see isBusy), and 11 marks a reusable ad handed
     * out for display. applyError moves every state except 16 to 2.
     */
    var state = 1

    /**
     * Seconds of the growing retry delay for plain load failures. -1 means it has not yet been
     * read from the source settings, and success resets it to -1.
     */
    private var floorPenalty = -1

    var lastError: AdError? = null

    /**
     * A null ad makes the comparison null rather than false, so a session with no ad is never
     * ready.
     */
    open fun isReady(): Boolean = !isBusy() && ad?.isExpired() == false

    /**
     * Reading this property can destroy the ad. In state 11 it blocks only while the reusable ad
     * is in use; otherwise it destroys that ad, which resets the state to 2, and allows a new
     * load. In other states it blocks while busy or until request.startTime has passed, and a
     * startTime of 0 means no delay.
     */
    val isBlocked: Boolean
        get() {
            if (state == 11) {
                val ad = ad as? ReusableMediationAd
                if (ad != null && ad.isInUse()) {
                    if (CAS.settings.debugMode) {
                        val tag = if (ad.sourceId == 32) ad.sourceName
                        else AdNetwork.getName(ad.sourceId)
                        Log.println(Log.VERBOSE, "CAS.AI", "$logTag > $tag: Skipped as Single Ad in use")
                    }
                    return true
                }
                destroyAd()
            } else {
                if (isBusy()) {
                    return true
                }
                val startTime = request.startTime
                if (startTime != 0L) {
                    // A positive result means the delay from the last failure is still running.
                    // For example, a startTime 40 000 ms ahead gives 40 000 and a skip.
                    val time = startTime - System.currentTimeMillis()
                    if (time > 0L) {
                        if (CAS.settings.debugMode) {
                            Log.println(Log.VERBOSE, "CAS.AI", logTag + ": Skipped with penalty $time ms")
                        }
                        return true
                    }
                }
            }
            return false
        }

    var ad: MediationAd? = null

    private var response: AdLoadHandle? = null

    /**
     * Once the weakly held handler is gone or was never set, the tag reads Unlinked.
     */
    final override val logTag: String
        get() {
            val handler = handlerHolder.reference?.get()
            val handlerTag = handler?.logTag ?: "Unlinked"
            return "$handlerTag > ${data.identifier}"
        }

    /**
     * The loaded ad's values win, with the configured source as fallback. Setting does nothing
     * while no ad is loaded.
     */
    final override var sourceId: Int
        get() = ad?.sourceId ?: data.source.id
        set(value) {
            ad?.sourceId = value
        }

    final override var sourceName: String
        get() = ad?.sourceName ?: data.source.name
        set(value) {
            ad?.sourceName = value
        }

    final override var costPerMille: Double
        get() = request.costPerMille
        set(value) {
            request.costPerMille = value
        }

    /**
     * Fixed at 2, and assignments are ignored.
     */
    override var revenuePrecision: Int
        get() = 2
        set(_) {}

    private val handlerHolder = ListenerHolder<BidResponseRequest>(null)

    /**
     * The weak reference keeps this session from holding the handler alive, and passing null
     * unlinks it.
     */
    fun setResponseHandler(value: BidResponseRequest?) {
        handlerHolder.reference = if (value != null) WeakReference(value) else null
    }

    fun isBusy(): Boolean {
        return state >= 10
    }

    /**
     * Records the outcome of a load and sets request.startTime, the earliest time a new load is
     * allowed. A null error clears both the delay and the floor penalty. Error codes map to no
     * delay, 10 s or 10 min, and code 10 also posts an ErrorNotice on the executor.
     */
    fun applyError(error: AdError?, isValidator: Boolean) {
        lastError = error
        if (state != 16) state = 2
        if (error == null) {
            request.startTime = 0L
            floorPenalty = -1
            return
        }
        request.startTime = when (error.code) {
            1 -> 0L
            2, 6 -> System.currentTimeMillis() + 600_000L
            // Waits 10 min when consentStatus is 1 and 10 s otherwise.
            8 -> System.currentTimeMillis() +
                    if (Services.privacy.consentStatus == 1) 600_000L else 10_000L
            9 -> System.currentTimeMillis() + 10_000L
            10 -> {
                SdkExecutor.execute(ErrorNotice(
                    4,
                    request.casId, error, sourceId, request.format, data
                ))
                System.currentTimeMillis() + 600_000L
            }
            else -> {
                // Load exceptions and validator failures get the fixed 10 min delay, and every
                // other failure uses the growing floor penalty.
                if (error is LoadException || isValidator) {
                    System.currentTimeMillis() + 600_000L
                } else {
                    // Reads floor_penalty_sec (default 30) lazily, and a value of 0 turns the
                    // penalty off.
                    if (floorPenalty == -1) floorPenalty = getFloorPenaltySec()
                    if (floorPenalty == 0) {
                        0L
                    } else {
                        // The penalty grows by a third with integer division before it is applied,
                        // capped at 500 s. With the default of 30, the delays run 40 s, 53 s, 70
                        // s, 93 s.
                        floorPenalty = minOf(floorPenalty + floorPenalty / 3, 500)
                        System.currentTimeMillis() + floorPenalty * 1000L
                    }
                }
            }
        }
    }

    /**
     * Keeps the load handle and clears its expired flag. If the session is in state 10, the
     * request is cancelled and then scheduled on the executor with the argument 10 000.
     */
    final override fun onAdCreated(request: MediationRequest, handler: AdLoadHandle?) {
        response = handler
        if (handler is ExpiringAdEventHandler) handler.fieldExpired = false
        if (state == 10) {
            this.request.cancel()
            SdkExecutor.schedule(10_000, this.request)
        }
    }

    /**
     * Clears the error and the delay, then reports success to the handler. Without a live handler
     * only a warning is logged.
     */
    override fun onAdLoaded(request: MediationRequest, ad: MediationAd) {
        applyError(null, isValidator = false)
        // If the loader reports this session itself as the ad, ad stays null and isReady stays
        // false.
        this.ad = if (ad === this) null else ad
        floorPenalty = -1

        val handler = handlerHolder.reference?.get()
        if (handler != null) {
            handler.onAdResponse(this, true)
        } else Log.println(Log.WARN, "CAS.AI", logTag + ": Response Handler not set")
    }

    final override fun onRequestFailed(
        request: MediationRequest,
        error: AdError
    ) {
        // A failure with code 8 keeps the loaded ad, and every other failure destroys it before
        // the delay is computed.
        if (error.code != 8) {
            destroyAd()
        }

        applyError(error, isValidator = false)

        val handler = handlerHolder.reference?.get()
        if (handler != null) {
            handler.onAdResponse(this, false)
        } else Log.println(Log.WARN, "CAS.AI", logTag + ": Response Handler not set")
    }

    /**
     * A reusable ad stays attached and moves the session to state 11, so isBlocked holds the
     * source until the ad is no longer in use. Any other ad, or null, is detached and the state
     * returns to 2, leaving the returned ad with the caller. The last error and bid response are
     * cleared in both cases.
     */
    open fun prepareAdToPresent(): MediationAd? {
        val ad = ad
        if (CAS.settings.debugMode) {
            val tag = if (ad == null) "null"
            else if (ad.sourceId == 32) ad.sourceName
            else AdNetwork.getName(ad.sourceId)
            Log.println(Log.VERBOSE, "CAS.AI", "$logTag > $tag: Prepare Ad to present")
        }
        if (ad is ReusableMediationAd) state = 11
        else {
            this.ad = null
            state = 2
        }
        lastError = null
        request.bidResponse = null
        return ad
    }

    override fun destroy() {
        destroyAd()
    }

    /**
     * The field is cleared before destroy is called, so a throwing destroy is only logged. State,
     * last error and request are reset even when no ad was loaded.
     */
    open fun destroyAd() {
        ad?.let {
            if (CAS.settings.debugMode) {
                val tag = if (it.sourceId == 32) it.sourceName else AdNetwork.getName(it.sourceId)
                Log.println(Log.VERBOSE, "CAS.AI", "$logTag > $tag: Destroy ${
                    if (it is AdUnit) "Bid" else "Ad"}")
            }
            ad = null
            try {
                it.destroy()
            } catch (e: Throwable) {
                Log.println(Log.ERROR, "CAS.AI", "$logTag: On Destroy" + ExceptionUtils.describe(e, StringBuilder(": ")))
            }
        }
        state = 2
        lastError = null
        request.cancel()
    }

    /**
     * Subclasses may override this, and applyError reads it once per run of failures.
     */
    open fun getFloorPenaltySec(): Int {
        return data.source.getSettings().getIntParameter("floor_penalty_sec", 30)
    }
}
