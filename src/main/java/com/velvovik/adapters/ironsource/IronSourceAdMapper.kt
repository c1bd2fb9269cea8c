/*
 * Converts IronSource and LevelPlay SDK results into this mediation layer's types. Error objects
 * from both SDKs go through mapErrorCode, which turns a numeric code into an AdError. applyAdInfo
 * and applyImpressionData copy unit, creative, network and revenue data onto a MediationAd. Both
 * send the network name through applyAdNetwork to set sourceId, and both turn the precision string
 * into a number with revenuePrecisionOf.
 */
package com.velvovik.adapters.ironsource

import android.util.Log
import com.velvovik.mediation.api.MediationLogger
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationRequest
import com.ironsource.mediationsdk.logger.IronSourceError
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.impression.LevelPlayImpressionData
import ads.AdError
import ads.AdNetwork
import java.util.Locale

internal fun IronSourceError.toAdError(): AdError {
    return mapErrorCode(errorCode, errorMessage)
}

/**
 * Returns 0 for null and for any string other than the three listed, so a missing precision and an
 * unknown one give the same value.
 */
internal fun revenuePrecisionOf(precision: String?): Int {
    return when (precision) {
        "BID" -> 1
        "RATE" -> 2
        "CPM" -> 3
        else -> 0
    }
}

/**
 * Accepts a null receiver; then both code and message are null and mapErrorCode returns its "Null
 * error" result.
 */
internal fun IronSourceError?.toAdErrorOrNull(): AdError {
    return mapErrorCode(this?.errorCode, this?.errorMessage)
}

internal fun LevelPlayAdError.toAdError(): AdError {
    return mapErrorCode(errorCode, errorMessage)
}

// Maps an IronSource error code and message to an ad error.
internal fun mapErrorCode(code: Int?, message: String?): AdError {
    // A null code returns AdError(0, "Null error") at once, before any branch is checked. Unlisted
    // codes fall to else, which appends the code to the message: code 999 with message "x" gives
    // "x; IS Code: 999".
    return when (code ?: return AdError(0, "Null error")) {
        509,
        606,
        1024,
        1035,
        1058,
        1158,
        621 -> AdError.NO_FILL
        510 -> AdError(3, message)
        520 -> AdError.NO_CONNECTION
        526 -> AdError.REACHED_CAP
        604 -> AdError(0, "Frequency capped")
        1064,
        1065,
        1066,
        1067,
        1068,
        1069,
        1051,
        1054,
        1023,
        1057 -> AdError(1, message)
        600,
        601,
        602,
        603,
        607,
        612,
        1010,
        -> AdError(7, message)
        508 -> {
            // Code 508 is split on its message. Text containing "response does not contain" gives
            // AdError(10); any other text, or a null message, gives AdError(7).
            if (message?.contains("response does not contain") == true) {
                AdError(10, message)
            } else {
                AdError(7, message)
            }
        }
        1063,
        501,
        502,
        505,
        506,
        615,
        616,
        715,
        1018,
        1019,
        1020,
        1021,
        1029,
        1031,
        2,
        527,
        626,
        624,
        -> AdError(10, message)
        1022,
        1036
        -> AdError.EXPIRED
        608,
        609,
        1032,
        1033,
        1052,
        1055 -> AdError(8, message)
        else -> AdError(0, message + "; IS Code: " + code)
    }
}

internal fun MediationAd.applyAdInfo(adInfo: LevelPlayAdInfo, request: MediationRequest?) {
    unitId = adInfo.instanceId
    // Runs before the extras step, so sourceId already reflects this ad's network when the winner
    // name is chosen below.
    applyAdNetwork(adInfo.adNetwork)
    creativeId = adInfo.creativeId
    // Revenue is scaled by 1000 into cost per mille, so a revenue of 0.0025 becomes 2.5.
    costPerMille = adInfo.revenue * 1000.0

    revenuePrecision = revenuePrecisionOf(adInfo.precision)

    // Extras are built once: an ad that already has extras, or a call without a request, keeps
    // what it has. Only a sourceId of 14, the value for "ironsource", uses the request's winner
    // name; any other network passes "Lost".
    if (extras == null && request != null) {
        val mgr = if (sourceId == 14) request.getWinnerName() else "Lost"
        extras = MediationLogger.createExtras(sourceId, mgr, "is")
    }
}

internal fun MediationAd.applyImpressionData(impressionData: LevelPlayImpressionData, auctionId: String?) {
    // Impression data from another auction is ignored; two null auction ids count as equal and
    // pass.
    if (impressionData.auctionId != auctionId) {
        return
    }
    applyAdNetwork(impressionData.adNetwork)
    impressionData.creativeId?.let {
        creativeId = it
    }
    impressionData.instanceId?.let {
        unitId = it
    }
    // Precision changes only together with revenue, so a missing revenue leaves both earlier
    // values in place, yet the listener below is still notified.
    impressionData.revenue?.let {
        costPerMille = it * 1000.0
        revenuePrecision = revenuePrecisionOf(impressionData.precision)
    }
    listener?.onAdRevenuePaid(this)
}

internal fun MediationAd.applyAdNetwork(network: String?) {
    if (network == null) {
        return
    }
    // Names are lowercased with an English locale, so "AdMob" and "ADMOB" both give 0; names
    // outside the table go to AdNetwork.fromMessage.
    sourceId = when (network.lowercase(Locale.ENGLISH)) {
        "admob" -> 0
        "facebook" -> 9
        "ironsource", "ironsourceads" -> 14
        "chartboost" -> 3
        "vungle" -> 1
        "superawesome" -> 6
        "unityads" -> 4
        "yandex", "yandexads" -> 15
        "fyber" -> 11
        "hyprmx" -> 16
        "smaato" -> 18
        "verve" -> 29
        "ogury" -> 20
        else -> AdNetwork.fromMessage(network)
    }
    // Unmapped networks fall back to IronSource itself
    if (sourceId == 32) {
        sourceId = 14
        Log.w("CAS.AI", "IronSource failed to map source id for: $network")
    }
}
