/*
 * Bridges AppLovin MAX types and the SDK's mediation types. It reads per-format key lists from a
 * request's extras and resolves which mediated network served a loaded MaxAd to a numeric source
 * id. It also translates errors between MaxError, MaxAdapterError and AdError. Debug lines are
 * logged under the tag "CAS.AI_C" only when MediationLogger.isDebug() is true.
 */
package com.velvovik.adapters.applovin

import android.util.Log
import com.applovin.impl.v2_2
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdWaterfallInfo
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxNetworkResponseInfo
import com.applovin.mediation.adapter.MaxAdapterError
import com.velvovik.mediation.api.MediationLogger
import com.velvovik.mediation.core.MediationRequest
import ads.AdError

/**
 * Reads the extra under the format's key name plus "_extra_keys_true" and splits it on ';', so
 * "a;b" gives [a, b]. Returns null when the extra is absent.
 */
internal val MediationRequest.extraKeysTrue: List<String>?
    get() {
        val flag = getExtraString(format.toKeyName() + "_extra_keys_true")
        return flag?.split(";")
    }

internal val MaxAd.networkId: Int
    get() {
        // Takes the adapter class name from the AppLovin ad itself. Failing that, it takes the
        // class name of the first waterfall response whose state is AD_LOADED.
        val className = asAppLovinAd()?.getAdapterClassName() ?: waterfall?.networkResponses?.firstOrNull {
            it.adLoadState == MaxNetworkResponseInfo.AdLoadState.AD_LOADED
        }?.mediatedNetwork?.adapterClassName

        if (className == null) {
            if (MediationLogger.isDebug()) {
                Log.w("CAS.AI_C", "(D) Not found adapter for loaded ad: $networkName")
            }
            // With no adapter class found, the ad is reported as 5, the same id as "AppLovin"
            // below.
            return 5
        }

        // For example, "com.applovin.mediation.adapters.InMobiMediationAdapter" becomes "InMobi",
        // which maps to 10.
        val networkName = className.substringAfterLast('.').removeSuffix("MediationAdapter")
        if (MediationLogger.isDebug()) {
            Log.d("CAS.AI_C", "(D) Found network: $networkName")
        }

        // Several names share one id: BigoAds and MDBigoAds map to 19, ByteDance and Pangle to 24,
        // Ogury and OguryPresage to 20, and YsoNetwork and ALYsoNetwork to 25.
        return when (networkName) {
            "HyprMX" -> 16
            "IronSource" -> 14
            "InMobi" -> 10
            "Inneractive" -> 11
            "Mintegral" -> 23
            "MyTarget" -> 12
            "MDBigoAds" -> 19
            "BigoAds" -> 19
            "ByteDance" -> 24
            "Pangle" -> 24
            "Smaato" -> 18
            "StartApp" -> 7
            "UnityAds" -> 4
            "Vungle" -> 1
            "Yandex" -> 15
            "Chartboost" -> 3
            "YsoNetwork" -> 25
            "ALYsoNetwork" -> 25
            "Facebook" -> 9
            "Google" -> 0
            "Madex" -> 21
            "OguryPresage" -> 20
            "Ogury" -> 20
            "GoogleAdManager" -> 30

            "AppLovin" -> 5
            else -> {
                // An unknown network name is logged as a warning even outside debug mode and
                // reported as 32.
                Log.w("CAS.AI_C", "Loaded custom network: $networkName")
                32
            }
        }
    }

internal inline fun v2_2.getAdView() = y()

internal fun AdError.toMaxAdapterError(): MaxAdapterError {
    return when (code) {
        1 -> MaxAdapterError.AD_EXPIRED
        3 -> MaxAdapterError.NO_FILL
        8 -> MaxAdapterError.TIMEOUT
        9 -> MaxAdapterError.NO_CONNECTION
        // Configuration errors and any unlisted code keep the AdError's own code and message
        // inside the MaxAdapterError.
        10 -> MaxAdapterError(MaxAdapterError.INVALID_CONFIGURATION, code, message)
        else -> MaxAdapterError(MaxAdapterError.INTERNAL_ERROR, code, message)
    }
}

internal fun MaxError.toAdError(): AdError {
    return when (code) {
        -5603 -> AdError(10, "Ad Unit ID is invalid or disabled")
        -5602 -> AdError(1, message)
        -5214 -> AdError.REACHED_CAP
        -5213, -5205, -24 -> AdError.NOT_READY
        -5001 -> if (message.contains("MAX")) AdError.NO_FILL else AdError(0, message)
        -1009 -> AdError.NO_CONNECTION
        -1 -> {
            // A message containing "Disabled ad format" becomes code 10, invalid configuration;
            // any other becomes 0. The mediated network's message is preferred whenever it is
            // non-empty.
            val code = if (message.contains("Disabled ad format")) 10 else 0
            AdError(code, mediatedNetworkErrorMessage.ifEmpty { message })
        }
        204 -> AdError.NO_FILL
        -1001 -> AdError.TIMEOUT
        -1000 -> AdError.NO_CONNECTION
        -23 -> AdError.EXPIRED
        else -> AdError(0, mediatedNetworkErrorMessage.ifEmpty { message })
    }
}

/**
 * Same as the true list, but read from the "_extra_keys_false" extra.
 */
internal val MediationRequest.extraKeysFalse: List<String>?
    get() {
        val flag = getExtraString(format.toKeyName() + "_extra_keys_false")
        return flag?.split(";")
    }

internal fun MaxAdWaterfallInfo.checkWaterfall(request: MediationRequest) {
    // Intentionally does nothing.
}
