/*
 * Hands a loaded AdView to the banner host and later destroys it. createView returns the same
 * instance on every call. destroy runs the base teardown immediately and queues the view cleanup
 * on SdkExecutor.
 */
package com.velvovik.adapters.google

import android.view.View
import com.velvovik.mediation.api.AdListener
import com.velvovik.mediation.core.AdBase
import com.velvovik.mediation.core.BannerAdListener
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.base.SdkExecutor
import com.google.android.gms.ads.AdView

class BannerPresenter(
    private val adView: AdView
) : AdBase(), BannerAdListener {

    override fun createView(request: MediationBannerAdRequest, listener: AdListener): View {
        return adView
    }

    override fun destroy() {
        super.destroy()
        SdkExecutor.execute {
            destroyAdView(this)
        }
    }

    /**
     * The view is destroyed first. If its ad listener is a GoogleAdapterListener, that listener's
     * bridge is then destroyed too; other listener types leave no bridge to clean up.
     */
    private fun destroyAdView(presenter: BannerPresenter) {
        val adListener = presenter.adView.adListener
        val adapterListener = if (adListener is GoogleAdapterListener) {
            adListener
        } else {
            null
        }
        presenter.adView.destroy()
        adapterListener?.getWrapper()?.destroyAd()
    }
}
