/*
 * Loads one fullscreen video ad through the Inneractive SDK and shows it on request. Construction
 * builds a fullscreen unit controller with a video content controller. It registers this object
 * for request and display events, and for reward events on rewarded requests, then starts loading.
 * The request callbacks settle the pending request once. Later, showScreen checks readiness and
 * shows the ad in the listener's activity, and display events go to the listener.
 */
package com.velvovik.adapters.dtexchange

import com.velvovik.mediation.api.AdListener
import com.velvovik.mediation.core.AdBase
import com.velvovik.mediation.core.AdEventHandler
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.mediation.core.AdShowable
import com.velvovik.sdk.AdFormat
import com.fyber.inneractive.sdk.external.ImpressionData
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveFullScreenAdRewardedListener
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListenerWithImpressionData
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController
import com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController
import com.fyber.inneractive.sdk.external.InneractiveUnitController
import ads.AdError

internal class DTExchangeFullscreenAd(request: MediationScreenAdRequest) : AdBase(), AdEventHandler, AdShowable,
    InneractiveAdSpot.RequestListener,
    InneractiveFullscreenAdEventsListenerWithImpressionData,
    InneractiveFullScreenAdRewardedListener {

    private val spot: InneractiveAdSpot = InneractiveAdSpotManager.get().createSpot()
    /**
     * Cleared after the first load outcome, so later request callbacks report nothing.
     */
    private var request: MediationScreenAdRequest? = request

    override fun destroy() {
        super.destroy()
        spot.destroy()
    }

    override fun onInneractiveSuccessfulAdRequest(adSpot: InneractiveAdSpot?) {
        // Unlike the banner, readiness is not checked here; showScreen checks it before showing.
        request?.onAdLoaded(this)
        request = null
    }

    override fun onInneractiveFailedAdRequest(adSpot: InneractiveAdSpot?, code: InneractiveErrorCode?) {
        request?.onAdFailed(code.toError())
        request = null
    }

    override fun showScreen(listener: AdListener) {
        val unitController =
            spot.getSelectedUnitController() as? InneractiveFullscreenUnitController
        // Both a fullscreen controller and a ready spot are required; otherwise the listener gets
        // NOT_READY.
        if (unitController != null && spot.isReady()) {
            // Without an activity the call ends here, without showing and without any callback.
            val activity = listener.getActivity(this) ?: return
            unitController.show(activity)
            return
        }
        listener.onAdShowFailed(this, AdError.NOT_READY)
    }

    /**
     * The constructor parameter request is used here, not the field. The listener is registered
     * before loading so the outcome reaches this object, and a bid response wins over the unit-id
     * request.
     */
    init {
        val videoContentController = InneractiveFullscreenVideoContentController()
        val unitController = InneractiveFullscreenUnitController()
        unitController.addContentController(videoContentController)
        unitController.eventsListener = this
        if (request.format == AdFormat.REWARDED) {
            // The reward listener is registered only for REWARDED requests.
            unitController.rewardedListener = this
        }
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
     * Only this overload reports the impression, with the creative id and price.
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
        // Expiry maps to EXPIRED; any other error, even null, becomes code 0 with its text.
        listener?.onAdShowFailed(this, if (error is InneractiveFullscreenUnitController.AdExpiredError) AdError.EXPIRED else AdError(0, error.toString()))
    }

    override fun onAdDismissed(adSpot: InneractiveAdSpot?) {
        listener?.onAdDismissed(this)
    }

    override fun onAdRewarded(adSpot: InneractiveAdSpot?) {
        listener?.onAdRewarded(this)
    }

}
