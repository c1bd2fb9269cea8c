/*
 * Shared helpers for the ad adapters: they turn SDK error text into AdError, read the placement
 * key from request parameters, and pass a watermark parameter to a handler as JSON extra info.
 */
package com.velvovik.adapters.mintegral

import android.util.Log
import com.velvovik.mediation.core.MediationRequest
import com.mbridge.msdk.out.BaseExtraInterfaceForHandler
import config.SdkConfig
import ads.AdError
import org.json.JSONException
import org.json.JSONObject

/**
 * Maps SDK error text to AdError. Null means no fill. Exact matches are tried first, then
 * substring checks; unknown text becomes code 0 with the original message.
 */
fun toAdError(error: String?): AdError {
    if (error == null) return AdError.NO_FILL
    when (error) {
        "init error",
        "EXCEPTION_IV_RECALLNET_INVALIDATE" -> {
            return AdError.NOT_INITIALIZED
        }
        "EXCEPTION_RETURN_EMPTY",
        "has no bid" -> {
            return AdError.NO_FILL
        }
        "EXCEPTION_SIGN_ERROR" -> {
            return AdError(10, "AppID and appKey do not match correctly")
        }
        "EXCEPTION_APP_NOT_FOUND" -> {
            return AdError(10, "The appId not registered")
        }
        "EXCEPTION_FILTER_BY_PLACEMENTID_INCONSISTENT" -> {
            return AdError(10, "PlacementId is invalid")
        }
        "EXCEPTION_UNIT_NOT_FOUND",
        "unit not found app",
        "EXCEPTION_UNIT_NOT_FOUND_IN_APP" -> {
            return AdError(10, "The unitID not found for the App")
        }
        "EXCEPTION_UNIT_ADTYPE_ERROR" -> {
            return AdError(10, "The ad type of the unitID is invalid")
        }
        "EXCEPTION_UNIT_BIDDING_TYPE_ERROR" -> {
            return AdError(10, "AdUnit created with wrong Bidding type")
        }
        "APP ALREADY INSTALLED" -> {
            return AdError(2, "App already installed")
        }
        else -> {
            // Substring checks catch longer messages, e.g. "load no ad, retry later" maps to
            // NO_FILL.
            if ("no ads available can show" in error
                    || "no ads available" in error
                    || "load no ad" in error
                    || "no ads source" in error
                    || "no server ads available" in error) {
                return AdError.NO_FILL
            }
            // "Network error" must match case exactly while "network exception" matches in any
            // case. So "Network Exception happened" gives NO_CONNECTION, but "network error" in
            // lower case falls through to code 0 with that text.
            return if ("Network error" in error
                    || error.contains("network exception", ignoreCase = true))
                AdError.NO_CONNECTION
            else AdError(0, error)
        }
    }
}

/**
 * The key is the format prefix plus "_placement", the same key MintegralBidAd.onBidWin writes.
 */
fun getPlacementKey(request: MediationRequest): String {
    return request.getParameterString(request.format.prefix + "_placement")
}

fun applyWatermark(request: MediationRequest, handler: BaseExtraInterfaceForHandler) {
    try {
        // The value is sent as its toString text inside {"watermark": ...}; with no parameter the
        // handler is left untouched.
        val watermark = request.getParameter("google_watermark")
        if (watermark != null) {
            val json = JSONObject().put("watermark", watermark.toString())
            handler.setExtraInfo(json)
        }
    } catch (e: JSONException) {
        // Only JSONException is caught here, and it is logged only in debug mode.
        if (SdkConfig.settings.debugMode) {
            Log.println(Log.DEBUG, "CAS.AI", "${request.logTag}: Failed to apply watermark")
        }
    }
}
