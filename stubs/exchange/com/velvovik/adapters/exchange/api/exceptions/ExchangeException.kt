// Stand-in for the exchange's rendering library: ExchangeException, a load or render failure.
package com.velvovik.adapters.exchange.api.exceptions

/**
 * A load or render failure. auctionLoss is the value for the
 * bid's loss URL; the plain renderers here always give 0.
 */
class ExchangeException(message: String, val auctionLoss: Int = 0) :
    AdapterException(message)
