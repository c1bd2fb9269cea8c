/*
 * Wraps a MAX fullscreen ad for one unit id and format and acts as its load, revenue and reward
 * listener. load calls beginLoad, builds the ad, attaches listeners and extra parameters, stores
 * it, then starts loading. showScreen and onUserRewarded forward show and reward outcomes to the
 * mediation AdListener. destroy releases the MAX ad.
 */
package com.velvovik.adapters.applovin.core

import android.app.Activity
import android.content.Context
import ads.AdError
import com.applovin.impl.mediation.ads.MaxFullscreenAdImpl
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.sdk.AppLovinSdk
import com.velvovik.adapters.applovin.extraKeysFalse
import com.velvovik.adapters.applovin.extraKeysTrue
import com.velvovik.adapters.applovin.getCore
import com.velvovik.mediation.api.AdListener
import com.velvovik.mediation.core.AdShowable
import com.velvovik.mediation.core.MediationRequest
import config.SdkConfig

internal open class FullscreenAdapter(id: String, private val format: MaxAdFormat) :
    AppLovinAdWrapper(id), AdShowable,
    MaxFullscreenAdImpl.a_2,
    MaxRewardedAdListener {

    /**
     * This is null while no listener is attached.
     */
    final override val activity: Activity?
        get() = listener?.contextService?.activity

    private var fullscreenAd: MaxFullscreenAdImpl? = null

    /**
     * Open so subclasses can supply their own ad object; it is named by the format label.
     */
    protected open fun createFullscreenAd(context: Context): MaxFullscreenAdImpl {
        return MaxFullscreenAdImpl(
            unitId, format, this@FullscreenAdapter,
            format.label, AppLovinSdk.getInstance(context).getCore(), context
        )
    }

    final override fun load(request: MediationRequest) {
        beginLoad(request)

        val context = request.context
        val fullscreenAd = createFullscreenAd(context)
        fullscreenAd.setListener(this@FullscreenAdapter)
        fullscreenAd.setRevenueListener(this@FullscreenAdapter)
        // Listeners and extra parameters are set before loadAd so the load request carries them.
        SdkConfig.contentUrlHolder.getContentUrl()?.let {
            fullscreenAd.setExtraParameter("content_url", it)
        }
        request.extraKeysTrue?.forEach {
            fullscreenAd.setExtraParameter(it, "true")
        }
        request.extraKeysFalse?.forEach {
            fullscreenAd.setExtraParameter(it, "false")
        }
        // The ad is stored before loading starts so destroy and showScreen can reach it.
        this.fullscreenAd = fullscreenAd
        fullscreenAd.loadAd()
    }

    override fun destroy() {
        super.destroy()
        fullscreenAd?.destroy()
        // Clearing the field makes a later showScreen report NOT_READY.
        fullscreenAd = null
    }

    override fun onAdLoaded(ad: MaxAd) {}

    final override fun showScreen(listener: AdListener) {
        val fullscreenAd = fullscreenAd
        if (fullscreenAd == null) {
            // With no loaded ad, showing is reported as a show failure with NOT_READY.
            listener.onAdFailedToShow(this, AdError.NOT_READY)
            return
        }
        // The shown event is reported right after showAd is called, not on a display callback.
        fullscreenAd.showAd(null, null, listener.contextService.activity)
        listener.onAdShown(this)
    }

    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
        // With no listener attached, the reward is dropped.
        listener?.onAdRewarded(this)
    }
}
