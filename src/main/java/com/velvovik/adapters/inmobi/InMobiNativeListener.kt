/*
 * Creates and loads an InMobi native ad for one request and serves as that ad's event listener.
 * The first load result either wraps the ad in InMobiNativeContent and reports it to the request,
 * or reports a failure. The request is then cleared, so later results are ignored. Full-screen,
 * click and impression events go to the content's listener.
 */
package com.velvovik.adapters.inmobi

import com.velvovik.mediation.core.AdEventHandler
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiNative
import com.inmobi.ads.listeners.NativeAdEventListener

internal class InMobiNativeListener(
    request: MediationNativeAdRequest,
    placementId: Long
) : NativeAdEventListener(), AdEventHandler {

    private var request: MediationNativeAdRequest? = request
    /**
     * Declared before the init block, so it exists when init starts loading. With a bid response
     * the markup bytes are loaded; otherwise a plain load runs.
     */
    private val nativeAd = InMobiNative(request.context, placementId, this).apply {
        setExtras(InMobiHelper.buildRequestExtras(request))
    }
    private var content: InMobiNativeContent? = null

    init {
        request.bidResponse?.let {
            nativeAd.load(it.toByteArray(Charsets.UTF_8))
        } ?: nativeAd.load()
    }

    override fun onAdLoadSucceeded(ad: InMobiNative, info: AdMetaInfo) {
        val request = request ?: return
        this.request = null
        val mediationAd = InMobiNativeContent(ad)
        InMobiHelper.fillAdInfo(info, mediationAd, request)
        content = mediationAd
        request.notifyLoaded(mediationAd)
    }

    override fun onAdLoadFailed(ad: InMobiNative, requestStatus: InMobiAdRequestStatus) {
        request?.reportFailure(InMobiHelper.toMediationError(requestStatus))
        request = null
    }

    override fun onAdFullScreenWillDisplay(ad: InMobiNative) {
        content?.listener?.onAdDisplayed(content ?: return)
    }

    override fun onAdFullScreenDismissed(ad: InMobiNative) {
        content?.listener?.onAdDismissed(content ?: return)
    }

    override fun onAdClicked(ad: InMobiNative) {
        content?.listener?.onAdClicked(content ?: return)
    }

    override fun onAdImpression(ad: InMobiNative) {
        content?.listener?.onAdImpression(content ?: return)
    }
}
