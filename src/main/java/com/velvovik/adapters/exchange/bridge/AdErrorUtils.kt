package com.velvovik.adapters.exchange.bridge

import com.velvovik.adapters.exchange.api.exceptions.ExchangeException
import com.velvovik.mediation.core.MediationRequest
import errors.AdError2

internal object AdErrorUtils {

    fun errorFromMessage(message: String?): AdError2 {
        return when {
            // The checks run in order and the first match wins. A null message maps to code 0 with
            // no text.
            message == null -> AdError2(0)
            message.contains("No bids") -> AdError2.NO_FILL
            message.contains("Timeout") -> AdError2.TIMEOUT
            message.contains("Network Error") || message.contains("No internet") -> {
                AdError2.NO_CONNECTION
            }

            else -> AdError2(0, message)
        }
    }

    fun applyAuctionLoss(request: MediationRequest, price: Int) {
        // A zero or negative price leaves the loss URL unchanged. For example, price 120 turns
        // "x=${AUCTION_LOSS}" into "x=120".
        if (price > 0) {
            request.getParameter("cas_loss_url")?.let {
                request.setParameter("cas_loss_url", it.replace("\${AUCTION_LOSS}", price.toString()))
            }
        }
    }

    fun reportError(request: MediationRequest, error: ExchangeException) {
        applyAuctionLoss(request, error.auctionLoss)
        request.fail(errorFromMessage(error.message))
    }

}
