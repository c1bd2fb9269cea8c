/*
 * Shows the InMobi interstitial only when it is ready; otherwise it reports NOT_READY to the given
 * listener.
 */
package com.velvovik.adapters.inmobi

import com.velvovik.mediation.api.AdListener
import com.velvovik.mediation.core.AdBase
import com.velvovik.mediation.core.AdShowable
import com.inmobi.ads.InMobiInterstitial
import ads.AdError

class InMobiInterstitialAd(
    private val interstitial: InMobiInterstitial
) : AdBase(), AdShowable {

    override fun showScreen(listener: AdListener) {
        if (interstitial.isReady) {
            interstitial.show()
        } else {
            listener.onAdFailed(this, AdError.NOT_READY)
        }
    }
}
