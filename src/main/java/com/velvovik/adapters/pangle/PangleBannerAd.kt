/*
 * Wraps a loaded Pangle banner for the mediation layer. createView registers this object for the
 * SDK's click and impression callbacks, applies the request's layout params and returns the SDK's
 * banner view, and those callbacks are passed to the listener held by AdBase; destroy also
 * releases the SDK banner.
 */
package com.velvovik.adapters.pangle

import android.view.View
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdInteractionListener
import com.velvovik.mediation.api.AdListener
import com.velvovik.mediation.core.AdBase
import com.velvovik.mediation.core.BannerAdListener
import com.velvovik.mediation.core.MediationBannerAdRequest

internal class PangleBannerAd(
    private val ad: PAGBannerAd,
    placementId: String
) : AdBase(24, placementId), BannerAdListener, PAGBannerAdInteractionListener {

    override fun createView(request: MediationBannerAdRequest, listener: AdListener): View {
        ad.setAdInteractionListener(this)
        val view = ad.bannerView
        view.layoutParams = request.layoutParams
        return view
    }

    override fun destroy() {
        super.destroy()
        ad.destroy()
    }

    override fun onAdClicked() {
        listener?.onAdClicked(this)
    }

    override fun onAdShowed() {
        listener?.onAdShown(this)
    }

    /**
     * Dismissal is not passed on to the listener.
     */
    override fun onAdDismissed() {
    }

}
