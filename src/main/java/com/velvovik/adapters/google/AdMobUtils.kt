/*
 * Translates mediation requests and Google Mobile Ads results for the adapter classes.
 * buildAdRequest merges a MediationRequest with global SdkConfig settings into an AdRequest, and
 * when a Core loader is passed it also registers a tracker on that loader. mapLoadError converts
 * Google load errors into AdError values. reportImpression and reportRevenue fill the revenue
 * fields of a MediationAd and then notify its listener. reportDelayedImpression is the deferred
 * path used when exact revenue is unknown and no bridge exists.
 */
package com.velvovik.adapters.google

import android.os.Bundle
import android.util.Log
import com.velvovik.adapters.google.core.MediationLoader
import com.velvovik.adapters.google.core.MediationResponseHelper
import com.velvovik.adapters.google.wrapper.MediationAdBridge
import com.velvovik.mediation.api.MediationLogger
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationRequest
import com.velvovik.sdk.base.SdkExecutor
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import ads.AdError
import config.SdkConfig
import java.lang.ref.WeakReference

object AdMobUtils {

    fun buildAdRequest(request: MediationRequest, loader: MediationLoader?): AdRequest {
        val builder = AdRequest.Builder()
        // Collects network extras; the bundle is attached to the builder only if something ends up
        // in it.
        val extras = Bundle(6)

        val bidResponse = request.bidResponse
        // Bidding setup runs for query-info generation (no loader) or when a bid response is
        // present. A plain load with a loader and no bid response skips it.
        if (loader == null || bidResponse != null) {
            request.getExtra("query_info_type")?.let { queryType ->
                extras.putString("query_info_type", queryType)
            }

            // Only adaptive sizes send their width and height; fixed banner sizes add nothing
            // here.
            if (request.format.isBanner() && request is MediationBannerAdRequest) {
                if (request.bannerSize.isAnchoredAdaptive()) {
                    extras.putInt("adaptive_banner_w", request.bannerSize.width)
                    extras.putInt("adaptive_banner_h", request.bannerSize.height)
                } else if (request.bannerSize.isInlineAdaptive()) {
                    extras.putInt("inlined_adaptive_banner_w", request.bannerSize.width)
                    extras.putInt("inlined_adaptive_banner_h", request.bannerSize.height)
                }
            }

            // An empty bid response is treated like none, so no ad string is set.
            if (bidResponse != null && bidResponse.isNotEmpty()) {
                builder.setAdString(bidResponse)
            }
        }

        request.getExtra("gad_request_agent")?.let { requestAgent ->
            builder.setRequestAgent(requestAgent)
        }
        request.getExtra("placement_req_id")?.let { placement ->
            extras.putString("placement_req_id", placement)
        }

        // Only an explicit false marks the request as non-personalized, so a null flag adds
        // nothing. Likewise rdp is sent only for an explicit true.
        if (request.privacy.getFlag(0) == false) {
            extras.putString("npa", "1")
        }
        if (request.privacy.isRestrictedDataProcessing == true) {
            extras.putInt("rdp", 1)
        }

        SdkConfig.requestConfig.keywords?.let { keywords ->
            for (keyword in keywords) {
                builder.addKeyword(keyword)
            }
        }

        // Content URLs of 1 to 511 characters are passed on; an empty or longer URL is dropped
        // silently.
        SdkConfig.requestConfig.contentUrl?.let { url ->
            if (url.length in 1..511) {
                builder.setContentUrl(url)
            }
        }

        if (extras.size() > 0) {
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }

        // Core adapters with a loader get a tracker built from this builder and stored on the
        // loader, which exposes it again through getTracker. Every other request instead gets a 15
        // second HTTP timeout.
        if (request.adapterName.startsWith("Core") && loader != null) {
            val tracker = MediationResponseHelper
                .registerLoader(request, builder)
            loader.setTracker(tracker)
        } else {
            builder.setHttpTimeoutMillis(15_000)
        }

        return builder.build()
    }

    fun mapLoadError(error: LoadAdError): AdError {
        val cause = error.cause
        // When the cause carries the com.velvovik domain, the cause's code decides the
        // mapping. Otherwise the outer code and message are kept.
        if (cause != null && cause.domain == "com.velvovik") {
            return when (cause.code) {
                AdRequest.ERROR_CODE_NO_FILL -> AdError.NO_FILL
                9 -> AdError.NO_CONNECTION
                else -> AdError(error.code, error.message)
            }
        }
        // Without a com.velvovik cause, request-level problems collapse to code 10, both no-fill
        // codes become NO_FILL and network errors become NO_CONNECTION. Anything else becomes code
        // 0 with the original message. For example, ERROR_CODE_INVALID_AD_STRING yields
        // AdError(10, its message).
        return when (error.code) {
            AdRequest.ERROR_CODE_INVALID_REQUEST,
            AdRequest.ERROR_CODE_APP_ID_MISSING,
            AdRequest.ERROR_CODE_REQUEST_ID_MISMATCH,
            AdRequest.ERROR_CODE_INVALID_AD_STRING -> AdError(10, error.message)
            AdRequest.ERROR_CODE_NO_FILL,
            AdRequest.ERROR_CODE_MEDIATION_NO_FILL -> AdError.NO_FILL
            AdRequest.ERROR_CODE_NETWORK_ERROR -> AdError.NO_CONNECTION
            else -> AdError(0, error.message)
        }
    }

    /**
     * Logs the raw impression in debug mode, then either defers the impression or reports it at
     * once through reportRevenue.
     */
    fun reportImpression(ad: MediationAd, wrapper: MediationAdBridge?) {
        val listener = ad.listener
        if (MediationLogger.isDebugEnabled() && listener != null && SdkConfig.settings.debugMode) {
            Log.println(
                Log.VERBOSE,
                "CAS.AI",
                listener.logTag + ": (D) Raw Impression"
            )
        }

        // Without precise revenue the impression is reported after a delay
        if (ad.revenuePrecision != 1 && wrapper == null) {
            // Nothing is scheduled when there is no listener. The pending task holds the ad only
            // through a WeakReference, so it does not keep the ad alive.
            listener ?: return
            val reference = WeakReference(ad)
            SdkExecutor.executeDelayed(
                MediationResponseHelper.getBaseId()
            ) {
                reportDelayedImpression(reference)
            }
        } else {
            reportRevenue(ad, null, wrapper)
        }
    }

    /**
     * When a bridge is given, its mediation ad supplies precision, CPM and creative id, and the
     * AdValue is ignored. In every branch the listener is told of the impression at the end, even
     * when the value is rejected.
     */
    fun reportRevenue(ad: MediationAd, value: AdValue?, wrapper: MediationAdBridge?) {
        if (wrapper != null) {
            val source = wrapper.getMediationAd()
            ad.revenuePrecision = source.revenuePrecision
            ad.costPerMille = source.costPerMille
            ad.creativeId = source.creativeId
        } else {
            if (value == null) {
                ad.listener?.let {
                    Log.println(
                        Log.WARN,
                        "CAS.AI",
                        it.logTag + ": Invalid internal logic: Ad value cannot be null"
                    )
                }
            } else {
                // ESTIMATED maps to 3, PRECISE to 1, and every other precision type to 0, which is
                // rejected below.
                val precision = when (value.precisionType) {
                    AdValue.PrecisionType.ESTIMATED -> 3
                    AdValue.PrecisionType.PRECISE -> 1
                    else -> 0
                }
                // Only USD values with a known precision are stored. valueMicros is per
                // impression, so dividing by 1000 gives the price per thousand: 2,500 micros
                // becomes a costPerMille of 2.5.
                if (value.currencyCode == "USD" && precision != 0) {
                    ad.revenuePrecision = precision
                    ad.costPerMille = value.valueMicros / 1000.0
                    val listener = ad.listener
                    if (MediationLogger.isDebugEnabled() && listener != null && SdkConfig.settings.debugMode) {
                        Log.println(
                            Log.VERBOSE,
                            "CAS.AI",
                            listener.logTag + ": (D) Refresh revenue " + value.valueMicros
                        )
                    }
                } else {
                    ad.listener?.let {
                        Log.println(
                            Log.WARN,
                            "CAS.AI",
                            it.logTag + ": Invalid Ad value "
                                    + value.currencyCode + " precision code " + precision
                        )
                    }
                }
            }
        }
        ad.listener?.onAdImpression(ad)
    }

    /**
     * Runs from the delayed task and does nothing if the ad has been collected or has lost its
     * listener meanwhile. Otherwise it notifies onAdImpression without touching any revenue
     * fields.
     */
    private fun reportDelayedImpression(
        reference: WeakReference<MediationAd>
    ) {
        val ad = reference.get() ?: return
        val listener = ad.listener ?: return

        if (MediationLogger.isDebugEnabled() && SdkConfig.settings.debugMode) {
            Log.println(
                Log.VERBOSE,
                "CAS.AI",
                listener.logTag + ": (D) Auto impression after delay"
            )
        }
        listener.onAdImpression(ad)
    }
}
