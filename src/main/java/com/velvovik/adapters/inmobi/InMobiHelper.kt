/*
 * Shared helpers for the InMobi adapter. They copy InMobi ad metadata, meaning the creative ID and
 * the bid price, onto mediation ad objects, and they map InMobi request status codes to mediation
 * errors. They also build the extras map attached to an InMobi request and check whether a system
 * WebView package is installed. The interstitial listener calls applyCreativeBid after a preload
 * fetch and fillAdInfo after a full load; the interstitial loader calls buildRequestExtras before
 * it starts loading.
 */
package com.velvovik.adapters.inmobi

import android.content.Context
import android.webkit.WebView
import com.velvovik.mediation.core.AdUnit
import com.velvovik.mediation.core.BidRequest
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationRequest
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import config.SdkConfig
import ads.AdError

internal object InMobiHelper {

    /**
     * Acts only when the request is a BidRequest and the ad is an AdUnit, and returns false
     * otherwise so the caller keeps its references. On success the InMobi bid becomes costPerMille
     * at precision 1, and the unit is handed to the bidder through applyBid.
     */
    fun applyCreativeBid(info: AdMetaInfo, ad: MediationAd?, request: MediationRequest?): Boolean {
        val bidder = request as? BidRequest ?: return false
        val target = ad as? AdUnit ?: return false
        target.apply {
            sourceId = 10
            creativeId = info.creativeID
            costPerMille = info.bid
            revenuePrecision = 1
        }
        bidder.applyBid(target)
        return true
    }

    /**
     * Several setup-type statuses share code 10 and carry InMobi's message; any status not listed
     * falls back to code 0 with that message.
     */
    fun toMediationError(status: InMobiAdRequestStatus): AdError {
        return when (status.statusCode) {
            InMobiAdRequestStatus.StatusCode.NO_FILL -> AdError.NO_FILL
            InMobiAdRequestStatus.StatusCode.NETWORK_UNREACHABLE -> AdError.NO_CONNECTION
            InMobiAdRequestStatus.StatusCode.REQUEST_INVALID,
            InMobiAdRequestStatus.StatusCode.MISSING_REQUIRED_DEPENDENCIES,
            InMobiAdRequestStatus.StatusCode.MONETIZATION_DISABLED,
            InMobiAdRequestStatus.StatusCode.CALLED_FROM_WRONG_THREAD,
            InMobiAdRequestStatus.StatusCode.CONFIGURATION_ERROR -> AdError(10, status.message)
            InMobiAdRequestStatus.StatusCode.AD_NO_LONGER_AVAILABLE -> AdError.EXPIRED
            else -> AdError(0, status.message)
        }
    }

    fun buildRequestExtras(request: MediationRequest): HashMap<String, String> {
        val extras = HashMap<String, String>()
        // The value is "1" only when coppa is exactly true, so both null and false send "0".
        extras["coppa"] = if (request.privacy.coppa == true) "1" else "0"
        // Request extras override the fixed defaults for both tp and tp-ver.
        extras["tp"] = request.getExtra("cas_mediation") ?: "c_casai"
        extras["tp-ver"] = request.getExtra("cas_mediation_sdk_ver")
            ?: SdkConfig.getVersion()
        return extras
    }


    fun fillAdInfo(
        info: AdMetaInfo,
        ad: MediationAd,
        request: MediationRequest
    ) {
        ad.apply {
            sourceId = 10
            unitId = request.unitId
            creativeId = info.creativeID
            val price = info.bid
            // A zero or negative bid leaves costPerMille and revenuePrecision as they were. A
            // positive bid uses precision 1 when the request carried a bid response and 2
            // otherwise.
            if (price > 0.0) {
                costPerMille = price
                revenuePrecision = if (request.bidResponse != null) 1 else 2
            }
        }

    }

    fun isWebViewAvailable(context: Context): Boolean {
        // Any throwable, such as a missing method on older API levels, is reported as no WebView.
        return try {
            WebView.getCurrentWebViewPackage() != null
        } catch (ignored: Throwable) {
            false
        }
    }
}
