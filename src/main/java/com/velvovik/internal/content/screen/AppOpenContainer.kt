/*
 * Sets up an app-open screen ad. Its only override decides whether a direct source can load the ad
 * under a given config.
 */
package com.velvovik.internal.content.screen

import android.content.Context
import android.util.Log
import com.velvovik.internal.main.AdConfig
import com.velvovik.internal.mediation.AdSource
import com.velvovik.internal.mediation.AdapterState
import com.velvovik.internal.mediation.SourceSettings
import com.velvovik.sdk.AdFormat

internal class AppOpenContainer(context: Context, casId: String) :
    ScreenAdBase(context, casId, AdFormat.APP_OPEN) {

    override fun findDirectLoader(config: AdConfig): SourceSettings? {
        val format = adRequest.format
        // A predefined price at this format's index turns the direct path off.
        if (config.predefinedPrices[format.index] != null) return null
        // The direct_unit_id parameter must be present and contain a '/'. An id without a slash
        // returns null here without logging.
        val id = config.getStringParameter("direct_unit_id")?.takeIf { it.contains('/') } ?: return null
        val source = AdSource.DIRECT
        // If the direct adapter's state is anything but INVALID, the settings are built and the id
        // is then stored on the request through also.
        if (source.getAdapterState(true) !== AdapterState.INVALID) {
            return SourceSettings(
                source = source,
                label = "Direct"
            ).also { adRequest.unitId = id }
        }
        // Reached only when a usable id exists but the direct adapter is INVALID.
        Log.println(Log.ERROR, "CAS.AI", logTag
                + ": Ads configuration requires integration of ${source.name} adapter version "
                + "${source.adapterVersion}. Please contact your account manager for support."
        )
        return null
    }

}
