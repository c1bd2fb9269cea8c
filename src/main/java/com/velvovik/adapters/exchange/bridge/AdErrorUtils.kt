/*
 * Turns exchange failure messages into mediation AdError values, and reports a failure to a
 * mediation request after first writing the auction loss price into that request's loss URL
 * parameter.
 */
package com.velvovik.adapters.exchange.bridge

import com.velvovik.adapters.exchange.api.exceptions.ExchangeException
import com.velvovik.mediation.core.MediationRequest
import ads.AdError

internal object AdErrorUtils {

    /**
     * Substrings are checked in the order shown, so a message with both "No bids" and "Timeout"
     * becomes NO_FILL. A null message gives AdError(0) with no text, and unmatched text is kept as
     * the error message.
     */
    fun errorFromMessage(message: String?): AdError {
        return when {
            message == null -> AdError(0)
            message.contains("No bids") -> AdError.NO_FILL
            message.contains("Timeout") -> AdError.TIMEOUT
            message.contains("Network Error") || message.contains("No internet") -> {
                AdError.NO_CONNECTION
            }

            else -> AdError(0, message)
        }
    }

    fun applyAuctionLoss(request: MediationRequest, price: Int) {
        // A price of zero or less leaves the URL unchanged. With 150, "...l=${AUCTION_LOSS}"
        // becomes "...l=150".
        if (price > 0) {
            request.getStringParameter("cas_loss_url")?.let {
                request.setParameter("cas_loss_url", it.replace("\${AUCTION_LOSS}", price.toString()))
            }
        }
    }

    fun reportError(request: MediationRequest, error: ExchangeException) {
        applyAuctionLoss(request, error.auctionLoss)
        request.onLoadFailed(errorFromMessage(error.message))
    }

}
