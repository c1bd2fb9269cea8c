/*
 * Copies a native ad held by a MediationAdBridge into a Google NativeAdMapper when the object is
 * built, so the Google SDK can render it. Optional text fields are copied only when they are
 * non-null, which leaves the mapper's defaults in place otherwise. Click handling and impression
 * recording are left to the adapter side.
 */
package com.velvovik.adapters.google.wrapper

import android.content.Context
import com.velvovik.mediation.MediationNativeAd
import com.google.android.gms.ads.mediation.NativeAdMapper

internal class GoogleNativeAdMapper(
    context: Context,
    wrapper: MediationAdBridge
) : NativeAdMapper() {

    init {
        // The cast throws if the bridge wraps an ad that is not a MediationNativeAd, so this
        // mapper must only be built for native bridges.
        val content = wrapper.getMediationAd() as MediationNativeAd
        content.headline?.let { headline = it }
        content.advertiser?.let { advertiser = it }
        content.body?.let { body = it }
        content.callToAction?.let { callToAction = it }
        content.price?.let { price = it }
        content.starRating?.let { starRating = it.toDouble() }
        content.store?.let { store = it }
        // An icon is built when either a URI or an image is present, with a scale of 1.0.
        if (content.iconUri != null || content.icon != null) {
            icon = NativeImage(content.iconUri, content.icon, 1.0)
        }
        overrideClickHandling = true
        overrideImpressionRecording = true
        mediaContentAspectRatio = content.mediaContentAspectRatio
        hasVideoContent = content.hasVideoContent
        content.createMediaContentView(context)?.let {
            mediaView = it
        }
    }
}
