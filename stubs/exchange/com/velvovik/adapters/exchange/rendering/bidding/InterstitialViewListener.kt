// Stand-in for the exchange's rendering library: InterstitialViewListener, the events of an
// InterstitialView.
package com.velvovik.adapters.exchange.rendering.bidding

import com.velvovik.adapters.exchange.api.exceptions.ExchangeException
import com.velvovik.adapters.exchange.api.rendering.InterstitialView
import com.velvovik.adapters.exchange.rendering.models.AdDetails

/**
 * Events of an InterstitialView, called on the main thread.
 * The plain renderer has no expandable ads, so it never calls
 * onAdExpanded or onAdCollapsed.
 */
interface InterstitialViewListener {
    fun onAdLoaded(view: InterstitialView)

    fun onRenderFailed(view: InterstitialView, error: ExchangeException)

    fun onAdImpression(view: InterstitialView)

    fun onAdClicked(view: InterstitialView)

    fun onAdExpanded(view: InterstitialView)

    fun onAdCollapsed(view: InterstitialView)

    fun onAdClosed(view: InterstitialView, details: AdDetails)
}
