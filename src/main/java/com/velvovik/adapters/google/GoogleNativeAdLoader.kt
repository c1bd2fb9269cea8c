/*
 * Starts a Google native ad load as soon as it is constructed. The options set the ad choices
 * placement and video mute state, and for banner requests also multiple images. Load failures and
 * the other ad events reach GoogleAdapterListener, because this object is registered as the
 * loader's ad listener.
 */
package com.velvovik.adapters.google

import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

class GoogleNativeAdLoader(request: MediationNativeAdRequest) : GoogleAdapterListener(request), NativeAd.OnNativeAdLoadedListener {

    init {
        val builder = NativeAdOptions.Builder()
        val videoOptions = VideoOptions.Builder()
        builder.setAdChoicesPlacement(request.getAdChoicesPlacement())
        videoOptions.setStartMuted(request.isVideoMuted())

        (request as? MediationBannerAdRequest)?.let {
            // Multiple images are requested only when exactly two images are asked for; any other
            // count leaves the builder's default.
            builder.setRequestMultipleImages(it.requestedImageCount() == 2)
        }

        AdLoader.Builder(request.context, request.unitId)
            .withNativeAdOptions(builder.setVideoOptions(videoOptions.build()).build())
            .forNativeAd(this)
            .withAdListener(this)
            .build()
            .loadAd(AdMobUtils.buildAdRequest(request, this))
    }

    override fun onNativeAdLoaded(ad: NativeAd) {}

}
