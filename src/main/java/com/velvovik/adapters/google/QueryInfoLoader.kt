/*
 * Generates a Google query-info string for a bidding request. generateQueryInfo maps the request
 * format to an AdFormat, builds the AdRequest with no loader, and starts generation with this
 * object as callback. The result or the error is then passed back to the QueryInfoRequest.
 */
package com.velvovik.adapters.google

import com.velvovik.mediation.core.QueryInfoRequest
import com.google.android.gms.ads.AdFormat
import com.google.android.gms.ads.query.QueryInfo
import com.google.android.gms.ads.query.QueryInfoGenerationCallback
import ads.AdError

class QueryInfoLoader(
    private val request: QueryInfoRequest
) : QueryInfoGenerationCallback() {

    fun generateQueryInfo() {
        // Banner formats are checked first; other formats are chosen by type, 1 through 4. Any
        // other type fails the request with code 10, and no generation starts.
        val formatType: AdFormat = when {
            request.format.isBanner() -> AdFormat.BANNER
            request.format.type == 1 -> AdFormat.INTERSTITIAL
            request.format.type == 2 -> AdFormat.REWARDED
            request.format.type == 3 -> AdFormat.APP_OPEN_AD
            request.format.type == 4 -> AdFormat.NATIVE
            else -> {
                request.onFailed(AdError(10, "Unsupported ad format"))
                return
            }
        }
        QueryInfo.generate(
            request.context,
            formatType,
            AdMobUtils.buildAdRequest(request, null),
            this
        )
    }

    override fun onSuccess(queryInfo: QueryInfo) {
        request.onSuccess(queryInfo.query)
    }

    override fun onFailure(errorMessage: String) {
        // Failures keep Google's message under code 0.
        request.onFailed(AdError(0, errorMessage))
    }
}
