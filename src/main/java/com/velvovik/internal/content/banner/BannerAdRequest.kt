/*
 * Holds the banner size of a content ad request and keeps sizeType and format consistent with it.
 * The init block derives the starting size from the format, setAdSize recomputes both type and
 * format, and initRequest copies size and type from another mediation request. canLoadRequest lets
 * a request reuse this one only when the sizes match.
 */
package com.velvovik.internal.content.banner

import android.view.ViewGroup
import com.velvovik.internal.BidParser
import com.velvovik.internal.content.ContentAdRequest
import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationRequest
import com.velvovik.sdk.AdFormat
import ads.AdSize

internal open class BannerAdRequest(
    format: AdFormat,
    casId: String
) : NativeAdRequest(format, casId), MediationBannerAdRequest {

    // Size type: 0 banner, 1 large banner, 2 medium rectangle, 3 other sizes
    final override var sizeType: Int
        private set

    private var size: AdSize

    final override val adSize: AdSize
        get() = size

    /**
     * MEDIUM_RECTANGLE and NATIVE formats start as type 2 with a MEDIUM_RECTANGLE size; all other
     * formats start as type 0 with BANNER.
     */
    init {
        sizeType = if (format == AdFormat.MEDIUM_RECTANGLE
            || format == AdFormat.NATIVE
        ) 2 else 0
        size = if (sizeType == 2) AdSize.MEDIUM_RECTANGLE
        else AdSize.BANNER
    }

    final override fun createFixedLayoutParams(): ViewGroup.LayoutParams =
        BidParser.buildFixedLayoutParams(adSize, context)

    final override fun createLayoutParams(): ViewGroup.LayoutParams =
        BidParser.buildLayoutParams(adSize, context, sizeType)

    fun setAdSize(value: AdSize) {
        // Setting an equal size changes nothing. Otherwise sizeType is chosen from the size's base
        // form.
        if (size != value) {
            size = value
            sizeType = when (value.toBase()) {
                AdSize.BANNER -> 0
                AdSize.LARGE_BANNER -> 1
                AdSize.MEDIUM_RECTANGLE -> 2
                else -> 3
            }
            // A NATIVE format is never changed. For other formats, an inline size gives
            // INLINE_BANNER before sizeType is considered, so an inline medium rectangle still
            // becomes INLINE_BANNER.
            if (format != AdFormat.NATIVE) {
                format = if (value.isInline) AdFormat.INLINE_BANNER
                else if (sizeType == 2) AdFormat.MEDIUM_RECTANGLE
                else AdFormat.BANNER
            }
        }
    }

    final override fun initRequest(request: MediationRequest) {
        super.initRequest(request)

        // Size and type are copied as given, without recomputing format as setAdSize does.
        if (request is MediationBannerAdRequest) {
            size = request.adSize
            sizeType = request.sizeType
        }
    }

    final override fun canLoadRequest(request: ContentAdRequest): Boolean {
        return request is MediationBannerAdRequest && request.adSize == adSize
    }
}
