/*
 * Loads one banner through the Inneractive SDK and turns it into a view for the mediation layer.
 * Construction attaches a view unit controller to a new spot, registers this object for request
 * and view events, and starts loading. The request callbacks settle the pending request once,
 * after which createView binds the ad into a container. Later view events go to the listener.
 */
package com.velvovik.adapters.dtexchange

import android.view.View
import android.widget.RelativeLayout
import com.velvovik.mediation.api.AdListener
import com.velvovik.mediation.core.AdBase
import com.velvovik.mediation.core.AdEventHandler
import com.velvovik.mediation.core.BannerAdListener
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.fyber.inneractive.sdk.external.ImpressionData
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListenerWithImpressionData
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController
import com.fyber.inneractive.sdk.external.InneractiveUnitController
import ads.AdError

internal class DTExchangeBannerAd(request: MediationBannerAdRequest) : AdBase(), AdEventHandler, BannerAdListener,
    InneractiveAdSpot.RequestListener, InneractiveAdViewEventsListenerWithImpressionData {

    /**
     * Held only until the first load outcome is reported and null afterwards, so any later request
     * callback reports nothing.
     */
    private var request: MediationBannerAdRequest? = request
    private val spot: InneractiveAdSpot = InneractiveAdSpotManager.get().createSpot()

    override fun destroy() {
        super.destroy()
        spot.destroy()
    }

    override fun onInneractiveSuccessfulAdRequest(adSpot: InneractiveAdSpot?) {
        // Clearing the field before calling back means a repeated success callback finds null and
        // returns without reporting twice.
        val request = request ?: return
        this.request = null
        // A successful request may still leave the spot without a ready ad
        if (spot.isReady()) {
            request.onBannerAdLoaded(this)
        } else {
            request.onAdFailed(AdError.NO_FILL)
        }
    }

    override fun onInneractiveFailedAdRequest(adSpot: InneractiveAdSpot?, code: InneractiveErrorCode?) {
        request?.onAdFailed(code.toError())
        request = null
    }

    override fun createView(request: MediationBannerAdRequest, listener: AdListener): View {
        val unitController =
            spot.getSelectedUnitController() as? InneractiveAdViewUnitController
        if (unitController == null || !spot.isReady()) {
            // Callers must wait for onBannerAdLoaded; calling earlier, or with a non-banner
            // controller selected, throws instead of returning an empty view.
            throw NullPointerException("Not ready")
        }
        val container = RelativeLayout(request.context)
        container.layoutParams = request.layoutParams
        unitController.bindView(container)
        return container
    }

    /**
     * Runs after the spot initializer above, since Kotlin runs initializers in declaration order.
     * The listener is set before loading so the outcome reaches this object, and a bid response
     * takes priority over a plain unit-id request.
     */
    init {
        val unitController = InneractiveAdViewUnitController()
        unitController.eventsListener = this
        spot.addUnitController(unitController)
        spot.requestListener = this
        val bid = request.bidResponse
        if (bid != null) {
            spot.loadAd(bid)
        } else {
            spot.requestAd(InneractiveAdRequest(request.unitId))
        }
    }

    override fun onAdImpression(adSpot: InneractiveAdSpot?) {
        // Nothing
    }

    /**
     * Only the overload carrying ImpressionData reports the impression, adding the creative id and
     * price.
     */
    override fun onAdImpression(adSpot: InneractiveAdSpot?, data: ImpressionData) {
        onAdImpression(data)
    }

    override fun onAdClicked(adSpot: InneractiveAdSpot?) {
        listener?.onAdClicked(this)
    }

    override fun onAdWillOpenExternalApp(adSpot: InneractiveAdSpot?) {
        // Nothing
    }

    override fun onAdWillCloseInternalBrowser(adSpot: InneractiveAdSpot?) {
        // Nothing
    }

    override fun onAdEnteredErrorState(
        adSpot: InneractiveAdSpot?,
        error: InneractiveUnitController.AdDisplayError?
    ) {
        // An expiry error maps to EXPIRED; any other error, including null, becomes code 0 with
        // its text.
        listener?.onAdShowFailed(this, if (error is InneractiveFullscreenUnitController.AdExpiredError) AdError.EXPIRED else AdError(0, error.toString()))
    }

    override fun onAdExpanded(adSpot: InneractiveAdSpot?) {
        listener?.onAdExpanded(this)
    }

    override fun onAdCollapsed(adSpot: InneractiveAdSpot?) {
        // Collapsing an expanded banner is reported as a dismissal.
        listener?.onAdDismissed(this)
    }

    override fun onAdResized(adSpot: InneractiveAdSpot?) {
        // Nothing
    }

}
