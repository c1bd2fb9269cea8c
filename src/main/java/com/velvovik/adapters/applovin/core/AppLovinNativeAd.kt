/*
 * Turns a loaded MAX native ad into the mediation layer's native ad. The constructor copies text,
 * rating, icon and image assets, and when the MAX ad is an AppLovinNativeAdWrapper, the wrapped
 * mediation ad's values replace several of them. Rendering moves the publisher's asset container
 * into an AppLovinNativeAdView built from a binder of view ids and then asks the shared
 * AppLovinNativeLoader to render into it. Detaching reverses that swap. destroy and isExpired both
 * go through maxAd, which is null once the ad is released.
 */
package com.velvovik.adapters.applovin.core

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.nativeAds.MaxNativeAd
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.velvovik.adapters.applovin.wrapper.AppLovinNativeAdWrapper
import com.velvovik.adapters.applovin.wrapper.AppLovinNativeListener
import com.velvovik.mediation.MediationNativeAd
import com.velvovik.sdk.nativead.NativeAssets
import com.velvovik.mediation.api.AdListener
import com.yandex.mobile.ads.nativeads.NativeAdException
import ads.AdError
import ads.AdNetwork
import config.SdkConfig
import java.lang.ref.WeakReference
import kotlin.math.roundToInt

class AppLovinNativeAd(
    ad: MaxNativeAd,
    info: MaxAd,
    private val adLoader: AppLovinNativeLoader
) : MediationNativeAd(5, "") {

    /**
     * Cleared by destroy; the loader's lookups and isExpired treat a null value as a released ad.
     */
    var maxAd: MaxAd? = info
        private set

    init {
        headline = ad.title
        body = ad.body
        advertiser = ad.advertiser
        callToAction = ad.callToAction
        starRating = ad.starRating
        adLabel = "Ad"
        mediaContentAspectRatio = ad.mediaContentAspectRatio
        mediaContentHeightRequired = 0

        // Media counts as present with either a media view or a main image. With no media view and
        // a main image, for example, hasVideoContent is false and hasMediaContent is true.
        hasVideoContent = ad.mediaView != null
        hasMediaContent = hasVideoContent

        ad.icon?.let {
            icon = it.drawable
            iconUri = it.uri
        }
        ad.mainImage?.let {
            mediaImage = it.drawable
            mediaImageUri = it.uri
            hasMediaContent = true
        }

        // The wrapper values override the ones set above, but hasMediaContent is not worked out
        // again afterwards.
        if (ad is AppLovinNativeAdWrapper) {
            ad.mediationAd.let {
                hasVideoContent = it.hasVideoContent
                mediaContentHeightRequired = it.mediaContentHeightRequired
                reviewCount = it.reviewCount
                adLabel = it.adLabel
                price = it.price
                store = it.store
            }
        }
    }

    /**
     * Returns -1 for a null view. Otherwise it gives the view a generated id if it has none, so
     * the binder can find it by id inside the container.
     */
    private fun View?.getOrCreateViewId(): Int {
        val view = this ?: return -1
        if (view.id == View.NO_ID) {
            view.id = View.generateViewId()
        }
        return view.id
    }

    override fun createAdChoicesContentView(context: Context): View? {
        val nativeAd = maxAd?.nativeAd ?: return null
        val adChoices = nativeAd.optionsView ?: return null
        // An Android view can have only one parent, so the options view is taken from any earlier
        // parent before it is added to the new frame.
        try {
            (adChoices.parent as? ViewGroup)?.removeView(adChoices)
        } catch (ignored: Throwable) {
        }

        return FrameLayout(context).apply {
            addView(adChoices)
            // 15dp in pixels; at density 2.0 the frame is 30 by 30 px.
            val size = (context.resources.displayMetrics.density * 15f).roundToInt()
            layoutParams = FrameLayout.LayoutParams(size, size)
        }
    }

    override fun createMediaContentView(context: Context): View? {
        return maxAd?.nativeAd?.mediaView ?: super.createMediaContentView(context)
    }

    override fun destroy() {
        super.destroy()
        // maxAd is cleared before the loader destroys it, so a repeated call does nothing.
        maxAd?.let {
            maxAd = null
            adLoader.loader.destroy(it)
        }
    }

    override fun isExpired(): Boolean {
        if (super.isExpired()) return true
        val wrapper = maxAd?.nativeAd
        // A missing MAX ad, or a MAX ad without its native part, counts as expired. The debug log
        // tells these two cases apart.
        if (wrapper == null) {
            val listener = listener
            if (listener != null && SdkConfig.settings.debugMode) {
                // When sourceId is 32 the log uses sourceName; otherwise it uses the AdNetwork
                // name for sourceId.
                val source = if (sourceId == 32) sourceName else AdNetwork.getName(sourceId)
                Log.println(
                    Log.DEBUG,
                    "MediationLog",
                    "${listener.logTag} > $source: ${
                        if (maxAd == null) "AL Ad Info not found" else "AL Native Ad not found"
                    }"
                )
            }
            return true
        }
        if (wrapper.isExpired) return true
        // Even when MAX does not flag the ad, expiry of the wrapped mediation ad also makes this
        // ad expired.
        if (wrapper is AppLovinNativeAdWrapper) {
            if (wrapper.mediationAd.isExpired()) {
                val listener = listener
                if (listener != null && SdkConfig.settings.debugMode) {
                    val source = if (sourceId == 32) sourceName else AdNetwork.getName(sourceId)
                    Log.println(
                        Log.DEBUG,
                        "MediationLog",
                        "${listener.logTag} > $source: Content in Wrapper is Expired"
                    )
                }
                return true
            }
        }
        return false
    }

    override fun onDetachFromView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAssets
    ) {
        // Works only if render placed an AppLovinNativeAdView as the first child; otherwise the
        // layout is left unchanged.
        val nativeView = view.getChildAt(0) as? AppLovinNativeAdView ?: return
        val wrapper = maxAd?.nativeAd
        if (wrapper is AppLovinNativeAdWrapper) {
            // Errors from the wrapped ad are ignored so that the container is still put back
            // below.
            try {
                wrapper.mediationAd.onDetachFromView(nativeView, container, assets)
            } catch (ignored: Throwable) {
            }
        }
        // Put the original container back in place of the AppLovin view
        view.removeView(nativeView)
        (container.parent as? ViewGroup)?.removeView(container)
        view.addView(container)
    }

    @Throws(NativeAdException::class)
    override fun onRenderedInView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAssets,
        listener: AdListener
    ) {
        val maxAd = maxAd
        val nativeAd = maxAd?.nativeAd
        // A destroyed or incomplete ad reports NOT_READY to the listener instead of rendering.
        if (nativeAd == null) {
            listener.onAdFailedToShow(this, AdError.NOT_READY)
            return
        }

        // The container must leave the publisher view before the binder and the new
        // AppLovinNativeAdView take it over.
        view.removeView(container)
        // Bind asset views to the AppLovin view by their ids
        val maxNativeAdViewBinder = MaxNativeAdViewBinder.Builder(container)
            .setTitleTextViewId(assets.headlineView.getOrCreateViewId())
            .setBodyTextViewId(assets.bodyView.getOrCreateViewId())
            .setCallToActionButtonId(assets.callToActionView.getOrCreateViewId())
            .setAdvertiserTextViewId(assets.advertiserView.getOrCreateViewId())
            .setIconImageViewId(assets.iconView.getOrCreateViewId())
            .setMediaContentViewGroupId(assets.mediaView.getOrCreateViewId())
            .setOptionsContentViewGroupId(assets.adChoicesView?.getChildAt(0).getOrCreateViewId())
            .build()
        val nativeView = AppLovinNativeAdView(maxNativeAdViewBinder, view.context)
        view.addView(nativeView)

        // The wrapped ad gets a weak reference to the show listener and renders first, before the
        // loader renders into the MAX view.
        if (nativeAd is AppLovinNativeAdWrapper) {
            (nativeAd.mediationAd.listener as? AppLovinNativeListener)
                ?.setListenerRef(WeakReference(listener))
            nativeAd.mediationAd.onRenderedInView(nativeView, container, assets, listener)
        }
        // A false result from the loader ends the render by throwing.
        if (!adLoader.loader.render(nativeView, maxAd)) {
            throw Exception("Internal AppLovinSdk native ad render exception")
        }
    }
}
