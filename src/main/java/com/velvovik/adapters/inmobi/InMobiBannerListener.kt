/*
 * Receives InMobi banner callbacks and turns the first load result into either a loaded
 * InMobiBannerContent or a failure on the stored request. Display, dismiss, click and impression
 * events go to the current mediation ad's listener. The request is cleared after any result, so at
 * most one outcome is reported until setRequest is called again.
 */
package com.velvovik.adapters.inmobi

import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationAd
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.listeners.BannerAdEventListener

internal class InMobiBannerListener : BannerAdEventListener() {

    private var mediationAd: MediationAd? = null
    private var request: MediationBannerAdRequest? = null

    fun setMediationAd(mediationAd: MediationAd?) {
        this.mediationAd = mediationAd
    }

    fun setRequest(request: MediationBannerAdRequest?) {
        this.request = request
    }

    override fun onAdLoadSucceeded(banner: InMobiBanner, info: AdMetaInfo) {
        val request = request ?: return
        // After a success, the stored ad becomes the new content object, so later events go to its
        // listener rather than to the banner ad set at construction.
        this.request = null
        val mediationAd = InMobiBannerContent(banner)
        InMobiHelper.fillAdInfo(info, mediationAd, request)
        this.mediationAd = mediationAd
        request.notifyLoaded(mediationAd)
    }

    override fun onAdLoadFailed(banner: InMobiBanner, status: InMobiAdRequestStatus) {
        onAdFetchFailed(banner, status)
    }

    override fun onAdFetchSuccessful(banner: InMobiBanner, info: AdMetaInfo) {
        // When the helper accepts the creative bid, both references are dropped, and later load
        // and event callbacks do nothing.
        if (InMobiHelper.applyCreativeBid(info, mediationAd, request)) {
            request = null
            mediationAd = null
        }
    }

    override fun onAdFetchFailed(banner: InMobiBanner, status: InMobiAdRequestStatus) {
        request?.reportFailure(InMobiHelper.toMediationError(status))
        request = null
        mediationAd = null
    }

    override fun onAdDisplayed(banner: InMobiBanner) {
        // The property is read again because it is mutable; the elvis return either supplies a
        // non-null ad or skips the event.
        mediationAd?.listener?.onAdDisplayed(mediationAd ?: return)
    }

    override fun onAdDismissed(banner: InMobiBanner) {
        mediationAd?.listener?.onAdDismissed(mediationAd ?: return)
    }

    override fun onAdClicked(banner: InMobiBanner, params: MutableMap<Any?, Any?>) {
        mediationAd?.listener?.onAdClicked(mediationAd ?: return)
    }

    override fun onAdImpression(banner: InMobiBanner) {
        mediationAd?.listener?.onAdImpression(mediationAd ?: return)
    }
}
