/*
 * Loads a Facebook native ad as soon as it is constructed. Once loaded, it copies the ad's text,
 * image and icon data into the MediationNativeAd fields before notifying the request. When the ad
 * is rendered, it registers the host views with the Facebook ad, and it unregisters them on
 * detach. A single MediaView is created lazily and reused both for the media slot and for
 * registration.
 */
package com.velvovik.adapters.facebook

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import com.velvovik.mediation.core.AdEventHandler
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.api.AdListener
import com.velvovik.mediation.MediationNativeAd
import com.velvovik.sdk.nativead.NativeAssets
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdBase
import com.facebook.ads.NativeAdListener

class FacebookNativeAd(request: MediationNativeAdRequest) : MediationNativeAd(),
    AdEventHandler,
    NativeAdListener {

    private val nativeAd = NativeAd(request.context, request.unitId)
    private var request: MediationNativeAdRequest? = request
    private var mediaView: MediaView? = null

    init {
        nativeAd.applyRequest(request)
        nativeAd.loadAd(
            nativeAd.buildLoadAdConfig()
                .withAdListener(this)
                .withBid(request.bidResponse)
                .withMediaCacheFlag(NativeAdBase.MediaCacheFlag.ALL)
                .withPreloadedIconView(-1, -1)
                .build()
        )
    }

    override fun destroy() {
        super.destroy()
        nativeAd.destroy()
    }

    private fun populateFromNativeAd() {
        headline = nativeAd.adHeadline
        advertiser = nativeAd.advertiserName
        body = nativeAd.adUntrimmedBodyText
        callToAction = nativeAd.adCallToAction
        mediaImageUri = nativeAd.adCoverImage?.url?.let { Uri.parse(it) }
        icon = nativeAd.preloadedIconViewDrawable
        iconUri = nativeAd.adIcon?.url?.let { Uri.parse(it) }
        mediaContentAspectRatio = nativeAd.aspectRatio
        hasVideoContent = nativeAd.adCreativeType == NativeAd.AdCreativeType.VIDEO
    }

    override fun onAdLoaded(ad: Ad?) {
        // The fields are filled before the request hears of the load, so anything the request
        // reads from this ad is already populated. The image and icon URIs stay null when the ad
        // has no such image.
        populateFromNativeAd()
        request?.onAdLoaded(this)
    }

    override fun onAdClicked(ad: Ad?) {
        listener?.onAdClicked(this)
    }

    override fun onLoggingImpression(ad: Ad?) {
        listener?.onImpression(this)
    }

    override fun onMediaDownloaded(ad: Ad?) {
    }

    override fun onError(ad: Ad?, error: AdError) {
        request?.onLoadFailed(error.toMediationError())
        request = null
    }

    override fun createAdChoicesContentView(context: Context): View {
        return AdOptionsView(context, nativeAd, null).apply {
            // A new options view is built on every call, showing a single 15 dp icon.
            setIconSizeDp(15)
            setSingleIcon(true)
        }
    }

    override fun createMediaContentView(context: Context): MediaView {
        // Caching the view means onRenderedInView registers the same MediaView instance a caller
        // already placed through this method.
        return mediaView ?: MediaView(context).also {
            mediaView = it
        }
    }


    override fun onRenderedInView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAssets,
        listener: AdListener
    ) {
        val clickableViews = assets.clickableViews
        // With no clickable views, nothing is registered with the Facebook ad for this view.
        if (clickableViews.isEmpty()) return
        val contentView = createMediaContentView(view.context)
        // The media view is added to the clickable views before registration, so taps on it are
        // handled like taps on the other clickable views.
        clickableViews.add(contentView)
        nativeAd.registerViewForInteraction(
            view,
            contentView,
            assets.iconView,
            clickableViews,
        )
    }

    override fun onDetachFromView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAssets
    ) {
        nativeAd.unregisterView()
    }

    override fun isExpired(): Boolean {
        // The ad counts as expired when the base rule says so or when Facebook reports the ad
        // invalidated.
        return super.isExpired() || nativeAd.isAdInvalidated
    }
}
