/*
 * Keeps one BridgeAdController per MAX ad unit id in a concurrent map and converts MAX formats,
 * parameters and ad data into mediation types. getOrCreateAdapter creates or reuses an adapter,
 * and keepLoadedAd stores one again. findAd removes the adapter as it reads it, so a kept adapter
 * hands over its loaded ad at most once. applyAdInfo fills a MediationAd either from an already
 * loaded ad or from MAX impression data.
 */
package com.velvovik.adapters.applovin.core

import android.content.Context
import android.util.Log
import ads.AdError
import ads.AdSize
import com.applovin.impl.mediation.MaxRewardImpl
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxReward
import com.applovin.mediation.adapter.parameters.MaxAdapterParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.sdk.AppLovinSdk
import com.velvovik.adapters.applovin.networkId
import com.velvovik.adapters.applovin.checkWaterfall
import com.velvovik.mediation.api.MediationLogger
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationRequest
import com.velvovik.mediation.core.NativeRequestOptions
import com.velvovik.sdk.AdFormat
import java.util.concurrent.ConcurrentHashMap

internal object CoreAdapterRegistry {

    private var sdk: AppLovinSdk? = null
    private val adapters = ConcurrentHashMap<String, BridgeAdController>()

    private val reward: MaxReward = MaxRewardImpl.createDefault()

    var muted = false

    fun getReward(): MaxReward {
        return reward
    }

    /**
     * Reuses the adapter kept for the unit; otherwise a new one is offered with putIfAbsent, so if
     * another thread stored one first, that one is returned and the new one is dropped.
     */
    fun getOrCreateAdapter(params: MaxAdapterResponseParameters): BridgeAdController {
        val adUnitId = params.adUnitId
        val adapter = adapters[adUnitId]
        if (adapter != null) return adapter
        if (MediationLogger.isDebug()) {
            Log.i("CAS.AI_C", "(D) Core adapter create new for $adUnitId")
        }
        val newAdapter = BridgeAdController(getNetworkName(params))
        return adapters.putIfAbsent(adUnitId, newAdapter) ?: newAdapter
    }

    private fun removeAdapter(unitId: String): BridgeAdController? {
        return adapters.remove(unitId)
    }

    fun getSdk(): AppLovinSdk? {
        return sdk
    }

    fun setSdk(sdk: AppLovinSdk?) {
        this.sdk = sdk
    }

    /**
     * Because the adapter is removed, a second call for the same unit returns null until an
     * adapter is stored again.
     */
    fun findAd(unitId: String, ad: MaxAd?): MediationAd? {
        val adapter = removeAdapter(unitId)
        if (adapter == null) {
            if (MediationLogger.isDebug()) {
                Log.w("CAS.AI_C", "(D) Core adapter not found for $unitId")
            }
            return null
        }
        return adapter.consumeLoadedAd(unitId, ad)
    }

    fun toAdSize(adFormat: MaxAdFormat, parameters: MaxAdapterParameters): AdFormat {
        // The native check comes first, so the is_native server flag wins over any format: BANNER
        // with is_native true gives NATIVE. LEADER maps to BANNER, REWARDED_INTERSTITIAL maps to
        // INTERSTITIAL, and any format not listed throws.
        return when {
            adFormat == MaxAdFormat.NATIVE || parameters.serverParameters.getBoolean("is_native") ->
                AdFormat.NATIVE
            adFormat == MaxAdFormat.MREC -> AdFormat.MEDIUM_RECTANGLE
            adFormat == MaxAdFormat.BANNER || adFormat == MaxAdFormat.LEADER -> AdFormat.BANNER
            adFormat == MaxAdFormat.INTERSTITIAL
                    || adFormat == MaxAdFormat.REWARDED_INTERSTITIAL ->
                AdFormat.INTERSTITIAL
            adFormat == MaxAdFormat.REWARDED -> AdFormat.REWARDED
            adFormat == MaxAdFormat.APP_OPEN -> AdFormat.APP_OPEN
            else -> throw IllegalArgumentException("Unsupported ad format: $adFormat")
        }
    }

    fun getNetworkName(params: MaxAdapterResponseParameters): String {
        return params.serverParameters.getString("network_name", "empty")
    }

    fun MediationAd.applyAdInfo(
        maxAd: MaxAd,
        loaded: MediationAd?,
        request: MediationRequest?
    ) {
        // With a loaded ad, its source, price, precision, ids and extras are copied and MAX's
        // values are ignored; the source name is copied only for source id 32.
        if (loaded != null) {
            sourceId = loaded.sourceId
            if (sourceId == 32) {
                sourceName = loaded.sourceName
            }
            costPerMille = loaded.costPerMille
            revenuePrecision = loaded.revenuePrecision
            unitId = loaded.unitId
            creativeId = loaded.creativeId
            extras = loaded.extras
            if (MediationLogger.isDebug()) {
                // The network placement is read as a floor only when it parses as a number, and a
                // lower loaded price is only logged.
                val floor = maxAd.networkPlacement.toDoubleOrNull()
                if (floor != null && costPerMille < floor) {
                    Log.e(
                        "CAS.AI_C", "(D) Invalid Mediation logic. Ad loaded price "
                            + costPerMille + " bellow the floor " + floor
                    )
                }
            }
            return
        }
        // The precision string maps to a code, so "exact" gives 1 and an unknown string gives 0;
        // this is set even when the source check below fails.
        revenuePrecision = when (maxAd.revenuePrecision) {
            "publisher_defined" -> 2
            "exact" -> 1
            "estimated" -> 3
            else -> {
                Log.w("CAS.AI_C", "Undefined revenue: ${maxAd.revenuePrecision}")
                0
            }
        }
        val sourceId = maxAd.networkId
        // Impression data is applied only when there is a request or MAX reports the network id
        // already set on this ad; otherwise only an error is logged.
        if (request != null || sourceId == this.sourceId) {
            this.sourceId = sourceId
            // Revenue is scaled by 1000, so 0.0025 becomes 2.5; a negative result is clamped to 0.
            costPerMille = maxAd.getRevenue() * 1000
            if (costPerMille < 0.0) costPerMille = 0.0
            creativeId = maxAd.creativeId
            // For source id 5 the unit id is MAX's ad unit id, and extras carry the request id.
            // For other sources it is the network placement, and extras are tagged "Lost". Extras
            // that are already set are kept.
            unitId = if (this.sourceId == 5) {
                if (request != null && extras == null)
                    extras = MediationLogger.createExtras(
                        this.sourceId,
                        request.getRequestId(),
                        "max"
                    )
                maxAd.getAdUnitId()
            } else {
                if (extras == null)
                    extras = MediationLogger.createExtras(this.sourceId, "Lost", "max")
                maxAd.networkPlacement
            }
        } else {
            Log.e(
                "CAS.AI_C", "(D) Invalid Mediation logic. " +
                        "Ad impression source changed to ${maxAd.networkName}"
            )
        }

    }

    fun onLoadFailed(request: MediationRequest?, ad: MaxAd, error: AdError) {
        try {
            // Any ad kept for this unit is taken out and destroyed. A failing destroy is only
            // logged, so the failure still reaches the request.
            findAd(ad.getAdUnitId(), null)?.destroy()
        } catch (e: Throwable) {
            Log.w("CAS.AI_C", "Destroy ad failed", e)
        }
        if (request != null) {
            ad.waterfall?.checkWaterfall(request)
            request.onLoadFailed(error)
        }
    }

    /**
     * Each option is applied only when it is present with the expected type; a value of any other
     * type is ignored.
     */
    fun applyRequestExtras(request: NativeRequestOptions, params: MaxAdapterParameters) {
        (params.localExtraParameters?.get("admob_ad_choices_placement") as? Int)?.let {
            request.setAdChoicesPlacement(it)
        }
        (params.localExtraParameters?.get("cas_mute") as? Boolean)?.let {
            request.setMuted(it)
        }
    }

    fun applyBannerSize(
        request: NativeRequestOptions,
        params: MaxAdapterParameters,
        maxFormat: MaxAdFormat,
        context: Context
    ) {
        val adaptiveWidth = params.localExtraParameters?.get("adaptive_banner_width") as? Int
        // A positive adaptive width takes priority over the format. With a positive max height it
        // gives an inline banner; width 320 with no height gives an adaptive banner 320 wide.
        if (adaptiveWidth != null && adaptiveWidth > 0) {
            val maxHeight =
                params.localExtraParameters?.get("inline_adaptive_banner_max_height") as? Int
            if (maxHeight != null && maxHeight > 0) {
                request.setAdSize(AdSize.inlineBanner(adaptiveWidth, maxHeight))
            } else {
                request.setAdSize(AdSize.adaptiveBanner(context, adaptiveWidth))
            }
            return
        }

        // LEADER maps to LARGE_BANNER, and any format not listed falls back to BANNER.
        request.setAdSize(
            when (maxFormat) {
                MaxAdFormat.BANNER -> AdSize.BANNER
                MaxAdFormat.LEADER -> AdSize.LARGE_BANNER
                MaxAdFormat.MREC -> AdSize.MEDIUM_RECTANGLE
                else -> AdSize.BANNER
            }
        )
    }

    fun keepLoadedAd(unitId: String, adapter: BridgeAdController, ad: MediationAd) {
        if (MediationLogger.isDebug()) {
            Log.i(
                "CAS.AI_C",
                "(D) Core adapter keep loaded ad for next request in MAX for $unitId"
            )
        }
        // An adapter is already kept for this unit, so the new ad is dropped
        if (adapters.putIfAbsent(unitId, adapter) != null) {
            try {
                ad.destroy()
            } catch (_: Throwable) {
            }
        }
    }

}
