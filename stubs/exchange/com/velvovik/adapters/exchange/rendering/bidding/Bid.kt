// Stand-in for the exchange's rendering library: Bid, a won bid with its ad markup and size.
package com.velvovik.adapters.exchange.rendering.bidding

/**
 * A won bid: its ad markup and size in dp (0 when not given).
 */
class Bid(val adm: String, var width: Int = 0, var height: Int = 0) {

    /**
     * True when the markup is a VAST document.
     */
    val isVast: Boolean
        get() = adm.contains("<VAST", ignoreCase = true)
}
