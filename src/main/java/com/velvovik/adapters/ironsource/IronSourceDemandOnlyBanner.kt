/*
 * Loads IronSource demand-only banners and routes the SDK's banner callbacks back to the matching
 * ad. One object serves as both the agent pool and the listener that every banner view registers.
 * Each callback arrives with an instance id and is forwarded to a pool method for that id. A load
 * proceeds only when addAgent accepts the ad, and its SDK banner is destroyed only when
 * removeAgent succeeds.
 */
package com.velvovik.adapters.ironsource

import com.velvovik.mediation.MediationBannerAd
import com.velvovik.mediation.MediationFullscreenAd
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerListener
import com.ironsource.mediationsdk.logger.IronSourceError

object IronSourceDemandOnlyBanner : IronSourceAgentPool(),
    ISDemandOnlyBannerListener {
    override fun onBannerAdLoadFailed(id: String, error: IronSourceError) {
        // A load failure is forwarded through reportShowFailure.
        reportShowFailure(id, error)
    }

    /**
     * Loaded and left-application callbacks trigger nothing in the pool.
     */
    override fun onBannerAdLoaded(id: String) {
    }

    override fun onBannerAdShown(id: String) {
        stopAgent(id)
    }

    override fun onBannerAdClicked(id: String) {
        hideAgent(id)
    }

    override fun onBannerAdLeftApplication(id: String) {
    }

    override fun createAd(id: String): MediationFullscreenAd = DemandOnlyBannerAd(id)

    private class DemandOnlyBannerAd(unitId: String) : MediationBannerAd(unitId) {

        init {
            setBannerMode(true)
        }

        override var layout: ISDemandOnlyBannerLayout? = null

        override fun loadAd() {
            // Nothing loads when the pool rejects the ad. The size type picks the SDK size: 2
            // gives RECTANGLE, 1 gives LARGE, and any other value gives BANNER.
            if (IronSourceDemandOnlyBanner.addAgent(this)) {
                val activity = currentActivity()
                val size = when (bannerSizeType()) {
                    2 -> ISBannerSize.RECTANGLE
                    1 -> ISBannerSize.LARGE
                    else -> ISBannerSize.BANNER
                }
                val bannerView = IronSource.createBannerForDemandOnly(activity, size)
                bannerView.layoutParams = createLayoutParams()
                bannerView.setBannerDemandOnlyListener(IronSourceDemandOnlyBanner)
                IronSource.loadISDemandOnlyBanner(activity, bannerView, unitId)
                // The view is stored after the load call so destroyBanner can find it later.
                layout = bannerView
            }
        }

        // After an impression the SDK banner is torn down, then the event is reported.
        override fun onImpression() {
            destroyBanner()
            reportEvent("Impression done", 1, 0)
        }

        private fun destroyBanner() {
            val bannerView = layout ?: return
            // The SDK destroy runs only if this ad was still in the pool and its view exists and
            // is not yet destroyed. Calls from both onImpression and destroy therefore destroy it
            // at most once.
            if (IronSourceDemandOnlyBanner.removeAgent(this) &&
                bannerView.bannerView != null && !bannerView.isDestroyed) {
                IronSource.destroyISDemandOnlyBanner(unitId)
            }
        }

        // destroyBanner reads layout, so the field is cleared only after that call.
        override fun destroy() {
            super.destroy()
            destroyBanner()
            layout = null
        }
    }
}
