/*
 * Builds OpenRTB bid request JSON for a CAS exchange source and handles its win callback, on top
 * of the shared OpenRtbBidRequest writer. The base class calls the overridden write hooks for
 * impression, banner, native, video, user and app, and each hook appends fields to the JsonWriter
 * it is given. Every nested structure is opened and closed with matching scope codes, so an object
 * or array left open would corrupt the rest of the document. The endpoint comes from the
 * "endpoint" parameter of the AdInitializer, with a built-in default when that parameter is
 * absent. Advertising id use is narrowed further by the stored purpose consents and by whether
 * GDPR is required.
 */
package com.velvovik.internal.bidding.source

import com.velvovik.internal.JsonWriter
import com.velvovik.internal.bidding.OpenRtbBidRequest
import com.velvovik.internal.content.AdInitializer
import com.velvovik.internal.content.ContentAdRequest
import com.velvovik.internal.mediation.SourceSettings
import com.velvovik.internal.services.Services
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.BidResponseRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.internal.main.MainAdAdapter

internal class CasExchangeBidding(
    data: SourceSettings,
    request: ContentAdRequest,
    config: AdInitializer
) : OpenRtbBidRequest(
    data, request,
    endpoint = config.getStringParameter("endpoint") ?: "https://ssp-eu.exchange.example",
    minorVersion = 5
) {

    // Scope codes: 1 and 2 close an array, 3 and 5 close an object
    private fun JsonWriter.writeApi() {
        // Adds an "api" array with the same fixed codes to each banner, native and interstitial
        // banner object that calls this.
        name("api")
        open(1, "[")
        for (item in intArrayOf(3, 5, 6, 7)) {
            value(item)
        }
        close("]", 1, 2)
    }

    /**
     * Writes pos, battr, w, h and a "format" array into an already opened banner object, and picks
     * one of two layouts depending on whether the size has a distinct base size.
     */
    override fun writeBannerSize(request: MediationBannerAdRequest, banner: JsonWriter) {
        val size = request.adSize
        banner.writeApi()
        banner.name("pos").value(1)

        banner.name("battr")
        banner.open(1, "[")
        for (item in intArrayOf(3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15)) {
            banner.value(item)
        }
        banner.close("]", 1, 2)
        if (size.isAdaptive || size.isInline) {
            // The base size is kept only when it differs from the requested size, so an adaptive
            // size whose base equals itself takes the single-format path below.
            val actualSize = size.toBase().takeIf { it != size }
            if (actualSize != null) {
                // Top-level w and h carry the base size, and the format array lists the base size
                // first and then the requested size, giving two entries.
                banner.name("w").value(actualSize.width)
                banner.name("h").value(actualSize.height)
                banner.name("format")
                banner.open(1, "[")
                banner.open(3, "{")
                banner.name("w").value(actualSize.width)
                banner.name("h").value(actualSize.height)
                banner.close("}", 3, 5)
                banner.open(3, "{")
                banner.name("w").value(size.width)
                banner.name("h").value(size.height)
                banner.close("}", 3, 5)
                banner.close("]", 1, 2)
                // Return so the single-format block below is not written a second time into the
                // same object.
                return
            }
        }
        // Used for fixed sizes and for adaptive or inline sizes without a distinct base: w and h
        // equal the requested size, and format holds that one entry.
        banner.name("w").value(size.width)
        banner.name("h").value(size.height)
        banner.name("format")
        banner.open(1, "[")
        banner.open(3, "{")
        banner.name("w").value(size.width)
        banner.name("h").value(size.height)
        banner.close("}", 3, 5)
        banner.close("]", 1, 2)
    }

    override fun writeNativeRequest(request: MediationNativeAdRequest, imp: JsonWriter) {
        imp.name("native")
        imp.open(3, "{")
        // The native request is sent as one string value taken from NativeRequestJson, not as a
        // nested object.
        imp.name("request").value(NativeRequestJson)
        imp.name("ver").value("1.2")
        imp.writeApi()
        imp.close("}", 3, 5)
    }

    override fun onWon(
        request: BidResponseRequest,
        clearingPrice: Double,
        network: Int
    ) {
        // When no bid is present this block is skipped and only the base win handling runs.
        bid?.run {
            // The creative width and height from the winning bid are put on the request under
            // these keys before the base handler runs.
            request.setParameter("cas_exchange_w", creativeJson.optInt("w"))
            request.setParameter("cas_exchange_h", creativeJson.optInt("h"))
            // The escaped dollar keeps "${AUCTION_LOSS}" as literal macro text rather than a
            // Kotlin template, and the loss URL is set only when one is returned.
            getTrackingUrl("lurl", 0.0, 0.0, "\${AUCTION_LOSS}")?.let { lossUrl ->
                request.setParameter("cas_loss_url", lossUrl)
            }
        }

        super.onWon(request, clearingPrice, network)
    }

    override val isAdvertisingIdAllowed: Boolean get() {
        if (!super.isAdvertisingIdAllowed) {
            return false
        }
        // Ad id use also needs the purpose consents to start with '1'. With no value it is allowed
        // only when GDPR is not required. Any other first character denies it.
        val consent = Services.gppData.purposeConsents
        return when (consent?.firstOrNull()) {
            null -> !Services.privacy.isGdprRequired()
            '1' -> true
            else -> false
        }
    }

    override fun writeImpression(imp: JsonWriter) {
        // Base impression fields are written first, and the fields below are appended to the same
        // impression object.
        super.writeImpression(imp)
        imp.name("displaymanager").value("cas")
        imp.name("displaymanagerver").value(MainAdAdapter.VERSION)
        imp.name("clickbrowser").value(0)
        // Only rewarded requests get ext.prebid.is_rewarded_inventory = 1; other formats add no
        // ext object here.
        if (request.format == AdFormat.REWARDED) {
            imp.name("ext")
            imp.open(3, "{")
            imp.name("prebid")
            imp.open(3, "{")
            imp.name("is_rewarded_inventory").value(1)
            imp.close("}", 3, 5)
            imp.close("}", 3, 5)
        }
    }

    override fun writeVideo(imp: JsonWriter) {
        // The orientation is read once, so the video size and the companion size below use the
        // same value.
        val portrait = isPortrait()
        val rewarded = request.format == AdFormat.REWARDED
        // Rewarded requests get a video object with a single companion ad, and every other format
        // gets an interstitial banner object instead.
        if (rewarded) {
            imp.name("video")
            imp.open(3, "{")
            imp.name("mimes")
            imp.open(1, "[")
            for (item in arrayOf("video/mp4", "video/3gpp", "video/webm", "video/mkv")) {
                imp.value(item)
            }
            imp.close("]", 1, 2)
            imp.name("protocols")
            imp.open(1, "[")
            for (item in intArrayOf(2, 5)) {
                imp.value(item)
            }
            imp.close("]", 1, 2)
            imp.name("pos").value(7)
            imp.name("placement").value(5)
            imp.name("skip").value(0)
            imp.name("playbackend").value(1)
            imp.name("playbackmethod")
            imp.open(1, "[")
            for (item in intArrayOf(1)) {
                imp.value(item)
            }
            imp.close("]", 1, 2)
            imp.name("linearity").value(1)
            imp.name("delivery")
            imp.open(1, "[")
            for (item in intArrayOf(3)) {
                imp.value(item)
            }
            imp.close("]", 1, 2)
            // The video's own size follows the current orientation.
            putInterstitialSize(portrait, imp)
            imp.name("maxbitrate").value(2500)
            imp.name("minduration").value(5)
            imp.name("maxduration").value(60)
            imp.name("battr")
            imp.open(1, "[")
            for (item in intArrayOf(1, 2, 3, 4, 5, 8, 9, 10, 12, 13, 14, 17, 16)) {
                imp.value(item)
            }
            imp.close("]", 1, 2)
            imp.name("companiontype")
            imp.open(1, "[")
            for (item in intArrayOf(1, 2, 3)) {
                imp.value(item)
            }
            imp.close("]", 1, 2)
            imp.name("companionad")
            imp.open(1, "[")
            imp.open(3, "{")
            imp.name("id").value("1")
            imp.name("pos").value(7)
            imp.name("vcm").value(1)
            imp.name("battr")
            imp.open(1, "[")
            for (item in intArrayOf(1, 2, 6, 7)) {
                imp.value(item)
            }
            imp.close("]", 1, 2)
            // The companion ad repeats the video's orientation-based size inside its own object.
            putInterstitialSize(portrait, imp)
            imp.close("}", 3, 5)
            imp.close("]", 1, 2)
            imp.close("}", 3, 5)
        } else {
            imp.name("banner")
            imp.open(3, "{")
            imp.name("pos").value(7)
            imp.name("format")
            imp.open(1, "[")
            imp.open(3, "{")
            // The format array gets two entries, written with the flag false and then true, and
            // the banner's own size below then uses the current orientation.
            putInterstitialSize(false, imp)
            imp.close("}", 3, 5)
            imp.open(3, "{")
            putInterstitialSize(true, imp)
            imp.close("}", 3, 5)
            imp.close("]", 1, 2)
            putInterstitialSize(portrait, imp)
            imp.writeApi()
            imp.name("battr")
            imp.open(1, "[")
            for (item in intArrayOf(1, 2, 3, 4, 5, 8, 9, 10, 12, 14, 17)) {
                imp.value(item)
            }
            imp.close("]", 1, 2)
            imp.close("}", 3, 5)
        }
    }

    override fun writeUser(user: JsonWriter) {
        super.writeUser(user)
        // ext.consent is written only when a consent string exists; otherwise the user object gets
        // no ext from this method.
        Services.privacy.getConsentString()?.let { consent ->
            val ext = user.name("ext")
            ext.open(3, "{")
            ext.name("consent").value(consent)
            ext.close("}", 3, 5)
        }
    }

    override fun writeApp(app: JsonWriter) {
        super.writeApp(app)
        // app.ext.cas carries the SDK version.
        app.name("ext")
        app.open(3, "{")
        app.name("cas")
        app.open(3, "{")
        app.name("ver").value(MainAdAdapter.VERSION)
        app.close("}", 3, 5)
        app.close("}", 3, 5)
    }
}

/**
 * Sent verbatim as the native "request" string. Its inner ver matches the "1.2" written beside it
 * in writeNativeRequest, so both should change together.
 */
private const val NativeRequestJson: String =
    """{"native":{"ver":"1.2","context":1,"privacy":1,"eventtrackers":[{"event":1,"methods":[1,2]}],"assets":[{"id":1,"title":{"len":140}},{"id":2,"img":{"type":1,"hmin":50,"wmin":50}},{"id":3,"img":{"type":3,"hmin":200,"wmin":200}},{"id":4,"data":{"type":1,"len":25}},{"id":5,"data":{"type":2,"len":140}},{"id":6,"data":{"type":3}},{"id":7,"data":{"type":4}},{"id":8,"data":{"type":6}},{"id":9,"data":{"type":11,"len":25}},{"id":10,"data":{"type":12,"len":25}},{"id":11,"video":{"mimes":["video\/mp4"],"minduration":0,"maxduration":60,"protocols":[2,3]}}]}}"""
