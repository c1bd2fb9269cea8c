package com.velvovik.internal.content.screen

import com.velvovik.internal.content.ContentAdRequest
import com.velvovik.mediation.core.MediationRequest
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.sdk.AdFormat

/**
 * Request of a full-screen ad: interstitial, rewarded or app open.
 */
internal open class ScreenAdRequest(
    format: AdFormat,
    casId: String
) : ContentAdRequest(format, casId), MediationScreenAdRequest {

    /**
     * A screen request has no settings of its own, so it only takes over the format of the
     * request it is prepared from.
     */
    override fun initRequest(request: MediationRequest) {
        format = request.format
    }
}
