/*
 * Links an outgoing Google ad request to the ad that comes back. registerLoader gives each request
 * a new id, keeps an AdTracker in a concurrent map, and places a LoaderExtras parcel in
 * CASBridge's network extras. findLoader reads that parcel back while CASBridge loads. After
 * loading, applyResponse copies source, price, unit and creative data into the MediationAd and
 * drops the tracker. The calls must run in this order, because applyResponse removes the map entry
 * that findLoader falls back on.
 */
package com.velvovik.adapters.google.core

import android.os.Bundle
import android.util.Log

import com.velvovik.adapters.google.wrapper.MediationAdBridge
import com.velvovik.mediation.api.MediationLogger
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationRequest
import com.velvovik.mediation.core.NativeRequestOptions
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.mediation.MediationAdConfiguration
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration

import ads.AdNetwork
import common.FormatExtras

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONStringer

object MediationResponseHelper {

    /**
     * incrementAndGet makes the first id 1 and keeps ids unique across threads. Entries stay in
     * the map until applyResponse removes them.
     */
    private val requestIdCounter = AtomicInteger()
    private val loaders = ConcurrentHashMap<Int, AdTracker>()
    val internalError = AdError(
        AdRequest.ERROR_CODE_INTERNAL_ERROR,
        "Internal",
        "com.velvovik"
    )
    private var baseId = 1000

    fun setBaseId(value: Int) {
        baseId = value
    }

    fun getBaseId() = baseId

    /**
     * Strips the package and then the suffixes in a fixed order: "com.x.FyberMediationAdapter"
     * becomes "FyberMediationAdapter", then "FyberMediation", then "Fyber".
     */
    fun toNetworkName(className: String): String {
        return className.substringAfterLast('.').removeSuffix("Adapter").removeSuffix("Mediation")
    }

    fun resolveSourceId(className: String): Int {
        val networkName = toNetworkName(className)
        return when (networkName) {
            "Fyber" -> 11
            else -> AdNetwork.findSourceId(networkName)
        }
    }

    /**
     * A null adapter class name gives 0, and CASBridge itself gives 33. Any exception during
     * lookup yields 32, which is the no-match value, so callers always get an id.
     */
    private fun sourceIdOf(info: ResponseInfo): Int {
        try {
            val sourceName = info.mediationAdapterClassName ?: return 0
            if (sourceName == CASBridge::class.java.name) return 33
            val result = resolveSourceId(sourceName)
            // 32 marks an adapter class that matches no known network
            if (result == 32) {
                Log.e("", "Loaded ad with no match name: $sourceName")
            }
            return result
        } catch (e: Throwable) {
            return 32
        }
    }

    private fun removeLoader(loaderId: Int): AdTracker? {
        return loaders.remove(loaderId)
    }

    private fun getPlacementKey(sourceId: Int, info: ResponseInfo): String {
        // Missing credentials, an unlisted source id or an absent key all return the literal text
        // "null". Source 9 falls back from placement_id to pubid.
        val data = info.loadedAdapterResponseInfo?.credentials ?: return "null"
        val key = when (sourceId) {
            1 -> data.getString("placementID")
            14 -> data.getString("instanceId")
            3 -> data.getString("adLocation")
            4 -> data.getString("zoneId")
            5 -> data.getString("zone_id")
            23 -> data.getString("ad_unit_id")
            24 -> data.getString("placementid")
            9 -> data.getString("placement_id") ?: data.getString("pubid")
            10 -> data.getString("placementid")
            11 -> data.getString("spotId")
            else -> null
        }
        return key ?: "null"
    }

    private fun onResponseLoaded(info: ResponseInfo, request: MediationRequest) {
    }

    fun registerLoader(
        request: MediationRequest,
        builder: AdRequest.Builder
    ): AdTracker {
        // Format extras are captured only for formats that declare them, so the tracker's extras
        // stay null otherwise.
        val extras: FormatExtras? = if (request.format.hasExtras) {
            request.extrasProvider.formatExtras
        } else null

        val loaderId = requestIdCounter.incrementAndGet()
        val tracker = AdTracker(loaderId, request.format, extras)
        loaders[loaderId] = tracker

        val requestExtras = Bundle()
        // The tracker travels both by reference inside the parcel and by id in the map. findLoader
        // prefers the reference and uses the id only when the parcel carries no tracker.
        requestExtras.putParcelable(
            "",
            LoaderExtras(loaderId, tracker)
        )
        builder.addNetworkExtrasBundle(CASBridge::class.java, requestExtras)
        return tracker
    }

    fun findLoader(configuration: MediationAdConfiguration): AdTracker? {
        val extras = configuration.mediationExtras.getParcelable<LoaderExtras>("") ?: return null
        return extras.tracker ?: loaders[extras.id]
    }

    fun applyResponse(ad: MediationAd, loader: MediationLoader, info: ResponseInfo, request: MediationRequest): MediationAdBridge? {
        val tracker = loader.tracker
        // No tracker means the loader was not tied to a registered request. Fields then come from
        // the request alone: precision 1 with a bid response, 2 without one, and source 30 only
        // for unit ids starting with '/'.
        if (tracker == null) {
            ad.creativeId = info.responseId
            ad.sourceId = if (request.unitId.startsWith('/')) 30 else 0
            ad.unitId = request.unitId
            ad.revenuePrecision = if (request.bidResponse == null) {
                2
            } else {
                1
            }
            return null
        }

        onResponseLoaded(info, request)

        // Clearing the tracker first means a repeated call for the same loader takes the branch
        // above instead of consuming the tracker twice.
        loader.tracker = null
        ad.sourceId = sourceIdOf(info)
        removeLoader(tracker.id)
        val bridge = tracker.takeAd(
            info, ad.sourceId
        )
        if (bridge != null) {
            val loadedAd = bridge.getMediationAd()
            ad.sourceId = loadedAd.sourceId
            // The source name is copied only for the no-match id 32, where the numeric id alone
            // cannot identify the network.
            if (ad.sourceId == 32) {
                ad.sourceName = loadedAd.sourceName
            }
            ad.costPerMille = loadedAd.costPerMille
            ad.revenuePrecision = loadedAd.revenuePrecision
            ad.unitId = loadedAd.unitId
            ad.creativeId = loadedAd.creativeId
            ad.extras = loadedAd.extras

            if (MediationLogger.isEnabled) {
                val label = info.loadedAdapterResponseInfo?.credentials?.getString("label")?.toDoubleOrNull()
                // The floor is read from the credential "label" as a double. A missing or
                // non-numeric label skips the check.
                if (label != null && ad.costPerMille < label) {
                    Log.e("", "Invalid Mediation logic. Ad loaded price ${ad.costPerMille} bellow the floor $label")
                }
            }

            return bridge
        } else {
            // Without a bridge, the price comes from the tracker and precision is 3. Source 0
            // keeps the request's unit and response id, while other sources use the credential
            // placement key. New extras are labelled "Lost" unless the source is 0.
            ad.costPerMille = tracker.costPerMille
            ad.revenuePrecision = 3
            if (ad.sourceId == 0) {
                ad.unitId = request.unitId
                ad.creativeId = info.responseId
            } else {
                ad.unitId = getPlacementKey(ad.sourceId, info)
            }
            if (ad.extras == null) {
                ad.extras = MediationLogger.createExtras(
                    ad.sourceId,
                    if (ad.sourceId == 0) request.sourceLabel else "Lost",
                    ""
                )
            }
            return null
        }
    }

    fun bundleToJson(bundle: Bundle): String {
        val serializer = JSONStringer()
        serializer.`object`()
        // Each Bundle value goes to JSONStringer as is, and an empty bundle gives "{}".
        for (key in bundle.keySet()) {
            @Suppress("DEPRECATION")
            serializer.key(key).value(bundle.get(key))
        }
        serializer.endObject()
        return serializer.toString()
    }

    fun applyNativeOptions(request: NativeRequestOptions, config: MediationNativeAdConfiguration) {
        val options = config.nativeAdOptions
        request.adChoicesPlacement = options.adChoicesPlacement

        @Suppress("DEPRECATION")
        options.videoOptions?.let {
            request.startVideoMuted = it.startMuted
        }
    }

}
