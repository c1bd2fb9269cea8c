package com.velvovik.internal.content.screen

import adsapi.AdError2
import android.content.Context
import android.util.Log
import com.velvovik.internal.main.AdConfig
import com.velvovik.internal.mediation.AdSource
import com.velvovik.internal.mediation.AdapterState
import com.velvovik.internal.mediation.SourceSettings
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat2

internal class AppOpenContainer(context: Context, casId: String) :
    ScreenAdBase(context, casId, AdFormat2.APP_OPEN) {

    override fun loadContent(ad: MediationAd) {
        super.loadContent(ad)
    }

    override fun onAdFailed(error: AdError2) {
        super.onAdFailed(error)
    }

    /**
     * Returns null, so no direct source is used, when the config already has settings for this
     * format or the direct unit id has no '/'.
     */
    override fun getSourceSettings(config: AdConfig): SourceSettings? {
        val format = (request as ScreenAdRequest).format
        if (config.formatSettings[format.index] != null) return null
        val id = config.directUnitId?.takeIf { it.contains('/') } ?: return null
        val source = AdSource.DIRECT
        // The unit id is written to the request only when settings are returned. An INVALID
        // adapter state logs an error and falls through to null.
        if (source.getAdapterState(true) !== AdapterState.INVALID) {
            return SourceSettings(
                source = source,
                label = "Direct"
            ).also { (request as ScreenAdRequest).unitId = id }
        }
        Log.println(Log.ERROR, "CAS.AI", logTag
                + ": Ads configuration requires integration of ${source.displayName} adapter version "
                + "${source.adapterVersion}. Please contact your account manager for support."
        )
        return null
    }

}
