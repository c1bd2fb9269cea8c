/*
 * Loads Pangle app-open ads. After the shared setup, it sets the app icon, builds a request that
 * carries any bid response and an 8000 timeout, and passes this loader as the SDK listener; a
 * filled ad becomes a PangleAppOpenAd for the request's adCallback.
 */
package com.velvovik.adapters.pangle

import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAd
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdLoadListener
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenRequest
import com.velvovik.mediation.core.MediationRequest

internal class PangleAppOpenLoader(
    placementId: String
) : PangleAdLoader<PAGAppOpenAd, PangleAppOpenAd>(placementId),
    PAGAppOpenAdLoadListener {

    override fun loadAd(request: MediationRequest) {
        super.loadAd(request)

        // Only a positive resource id is passed to PAGConfig, and an app without an icon reports
        // 0, which leaves the setting untouched.
        request.context.applicationInfo.icon.let {
            if (it > 0) PAGConfig.setAppIconId(it)
        }

        val loadRequest = PAGAppOpenRequest()
        loadRequest.setTimeout(8000)
        loadRequest.setAdString(request.bidResponse)
        // Runs after super.loadAd, so the request is already stored before the SDK can answer.
        PAGAppOpenAd.loadAd(request.unitId, loadRequest, this)
    }

    override fun wrapAd(ad: PAGAppOpenAd): PangleAppOpenAd {
        return PangleAppOpenAd(ad, unitId)
    }

    override fun deliverAd(request: MediationRequest, ad: PangleAppOpenAd) {
        request.adCallback.onAdLoaded(ad)
    }
}
