// Stand-in for the exchange's rendering library: AdType, the kind of ad to render.
package com.velvovik.adapters.exchange.api.data

/**
 * Kind of ad to render.
 */
enum class AdType {
    BANNER,
    INTERSTITIAL,
    VAST
}
