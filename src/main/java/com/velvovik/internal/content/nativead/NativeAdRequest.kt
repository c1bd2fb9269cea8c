/*
 * Holds the native options that a request carries: the AdChoices placement, default 1, which the
 * renderer maps to top-right, and video muting, default on. initRequest copies both options only
 * from another native request and leaves them unchanged for any other kind. onAdReceived reports
 * an ad as loaded with a null first argument.
 */
package com.velvovik.internal.content.nativead

import com.velvovik.internal.content.ContentAdRequest
import com.velvovik.mediation.MediationNativeAd
import com.velvovik.mediation.core.MediationRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.sdk.AdFormat

internal open class NativeAdRequest(format: AdFormat, casId: String) :
    ContentAdRequest(format, casId), MediationNativeAdRequest {

    private var adChoicesPlacement: Int
    private var videoMuted: Boolean

    init {
        adChoicesPlacement = 1
        videoMuted = true
    }

    fun onAdReceived(ad: MediationNativeAd) {
        onAdLoaded(null, ad)
    }

    final override fun getAdChoicesPlacement(): Int {
        return adChoicesPlacement
    }

    // Copy the native ad options from the source request
    override fun initRequest(request: MediationRequest) {
        // A native source supplies both AdChoices placement and muting.
        if (request is MediationNativeAdRequest) {
            adChoicesPlacement = request.getAdChoicesPlacement()
            videoMuted = request.isVideoMuted()
        }
    }

    final override fun isVideoMuted(): Boolean {
        return videoMuted
    }

    final override fun setAdChoicesPlacement(placement: Int) {
        adChoicesPlacement = placement
    }

    final override fun setVideoMuted(muted: Boolean) {
        videoMuted = muted
    }
}
