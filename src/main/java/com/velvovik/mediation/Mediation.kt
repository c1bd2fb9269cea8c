package com.velvovik.mediation

import android.app.Activity
import android.app.Application
import android.content.Context

/** Anything that writes log lines under a tag. */
interface LogTagged {
    val logTag: String
}

/** The app's context and its current Activity. */
interface ContextService {
    val application: Application?
    val activity: Activity?
    fun getContext(): Context?
    fun setContext(context: Context)
}

/** The ad settings shared by requests. */
interface AdSettings

/** A mediation unit's settings as an adapter sees them. */
interface AdSettingsProvider {
    val label: String
    val sourceName: String
    val sourceId: Int
    val identifier: String
    fun loadParameters()
}

/** An adapter that checks its settings before it initializes. */
interface SettingsAdapter {
    fun prepareSettings(info: AdSettingsProvider)
    fun verifySettings(): String?
    fun onInitTimeout()
}

/** An adapter whose own SDK runs the bidding; each request gives its bid, or null for none. */
internal interface BiddingAdapter {
    fun requestBidding(
        formatFlags: Int, source: AdSettingsProvider, adTypeCode: adtype.AdTypeCode?
    ): com.velvovik.internal.bidding.BaseBid?
}

/** An adapter that loads through agents of its own. */
interface AdapterFactory {
    fun createFullscreen(unit: AdSettingsProvider): MediationAgent?
    fun createRewarded(unit: AdSettingsProvider): MediationAgent?
    fun createBanner(unit: AdSettingsProvider, size: ads.AdSize): MediationAgent?
}

/** A load run by an adapter's own agent. */
abstract class MediationAgent : com.velvovik.mediation.core.AdLoadHandle

/** A won bid's ad whose impression stays pending while shown, and is completed before it is replaced. */
interface BidResponseRequest {
    fun setImpressionPending(pending: Boolean)
    fun completeImpression()
}
