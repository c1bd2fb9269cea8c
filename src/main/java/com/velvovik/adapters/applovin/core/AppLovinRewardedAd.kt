/*
 * Rewarded form of FullscreenAdapter for AppLovin MAX. createFullscreenAd builds a
 * MaxRewardedAdImpl for this unit, with this object passed in and the SDK core taken from the
 * context, and onUserRewarded reports the earned reward to the listener.
 */
package com.velvovik.adapters.applovin.core

import android.content.Context
import com.applovin.impl.mediation.ads.MaxFullscreenAdImpl
import com.applovin.impl.mediation.ads.MaxRewardedAdImpl
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxReward
import com.applovin.sdk.AppLovinSdk
import com.velvovik.adapters.applovin.getCore

class AppLovinRewardedAd(id: String) : FullscreenAdapter(id, MaxAdFormat.REWARDED) {

    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
        listener?.onUserEarnedReward(this)
    }

    override fun createFullscreenAd(context: Context): MaxFullscreenAdImpl {
        val format = MaxAdFormat.REWARDED
        // The format and its label are both taken from REWARDED, matching the format given to the
        // base class.
        return MaxRewardedAdImpl(
            unitId,
            format,
            this,
            format.label,
            AppLovinSdk.getInstance(context).getCore(),
            context
        )
    }

}
