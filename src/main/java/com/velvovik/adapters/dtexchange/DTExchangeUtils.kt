/*
 * Shared helpers that translate SDK load errors into mediation errors and copy impression data
 * onto an ad before reporting the impression.
 */
package com.velvovik.adapters.dtexchange

import com.velvovik.mediation.core.MediationAd
import com.fyber.inneractive.sdk.external.ImpressionData
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import ads.AdError

/**
 * Null and NO_FILL give NO_FILL. Timeouts and connection errors give NO_CONNECTION. Setup problems
 * give code 10 with the code's text, and unmatched codes give code 0.
 */
internal fun InneractiveErrorCode?.toError(): AdError = when (this) {
    null,
    InneractiveErrorCode.NO_FILL -> AdError.NO_FILL
    InneractiveErrorCode.CONNECTION_TIMEOUT,
    InneractiveErrorCode.CONNECTION_ERROR,
    InneractiveErrorCode.LOAD_TIMEOUT,
    InneractiveErrorCode.IN_FLIGHT_TIMEOUT ->
        AdError.NO_CONNECTION
    InneractiveErrorCode.UNKNOWN_APP_ID,
    InneractiveErrorCode.INVALID_INPUT,
    InneractiveErrorCode.ERROR_CONFIGURATION_MISMATCH,
    InneractiveErrorCode.ERROR_CONFIGURATION_NO_SUCH_SPOT,
    InneractiveErrorCode.SPOT_DISABLED,
    InneractiveErrorCode.UNSUPPORTED_SPOT ->
        AdError(10, toString())
    InneractiveErrorCode.SDK_NOT_INITIALIZED,
    InneractiveErrorCode.SDK_NOT_INITIALIZED_OR_CONFIG_ERROR ->
        AdError.NOT_INITIALIZED
    else -> AdError(0, toString())
}

internal fun MediationAd.onAdImpression(data: ImpressionData) {
    data.creativeId?.let { creativeId = it }
    data.pricing?.apply {
        // The price is kept only when quoted in USD; any other currency leaves costPerMille as it
        // was.
        if (currency == "USD") costPerMille = value
    }
    listener?.onAdImpression(this)
}
