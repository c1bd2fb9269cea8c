// Stand-in for the exchange's rendering library: BannerBidListener, the events of a BannerView.
package com.velvovik.adapters.exchange.rendering.bidding

import com.velvovik.adapters.exchange.api.exceptions.ExchangeException

/**
 * Events of a BannerView, called on the main thread.
 */
interface BannerBidListener {
    fun onBannerError(exception: ExchangeException)

    fun onBannerClicked()

    /**
     * The banner was attached to a window.
     */
    fun onAdVisible()

    /**
     * The banner was detached from its window.
     */
    fun onAdHidden()
}
