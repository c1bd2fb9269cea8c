/*
 * Wraps one mediated ad as impression info, taking its source, sub name and scaled CPM from the ad
 * and sending a load event as soon as it is built. Later calls go through onShown, reportClick and
 * applyRevenueUpdate, which share the flags bitmask, so the impression work, the click event and
 * the revenue update each run at most once. onShown refreshes the unit, creative and cost fields
 * unless a revenue update came first, and it can start the revenue update itself.
 * applyRevenueUpdate either keeps the earlier CPM or adopts the new one, and sends a notice when
 * revenue drops sharply or is undisclosed.
 */
package com.velvovik.internal.content

import android.util.Log
import ads.AdNetwork
import ads.ImpressionInfo
import com.velvovik.internal.main.CandidateFactory
import com.velvovik.internal.mediation.AdSource
import com.velvovik.internal.mediation.AdapterRegistry
import com.velvovik.internal.services.ErrorNotice
import com.velvovik.internal.services.Services
import com.velvovik.mediation.LogTagged
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.SdkExecutor
import config.SdkConfig
import org.json.JSONArray
import kotlin.math.round

internal class ContentAd(
    ad: MediationAd,
    override val format: AdFormat,
    val casId: String,
    time: Long,
    taskLevel: Int
) : ImpressionInfo {

    /**
     * Property initializers run in declaration order before the init block, so mainHub and source
     * are set before updateSource and updateCostPerMille use them.
     */
    val mainHub = CandidateFactory.getOrCreateMainAdapter(casId)
    var source: AdSource = AdapterRegistry.getDefaultAdapter()
    override var network: String = "cas"

    override var revenuePrecision = ad.revenuePrecision
    override var costPerMille = 0.0
    override var unitId = ad.unitId
    override var creativeId = ad.creativeId
    override var unitLabel: String? = null
    var subName: String? = null
    /**
     * Bitmask of IMPRESSION, REVENUE_UPDATED and CLICKED, changed only through checkAndSetFlag.
     */
    var flags: Int = 0

    override val label: String
        get() {
            // Appends subName to the source label when it is set, otherwise the plain source
            // label.
            return subName?.let { source.label + it } ?: source.label
        }

    override val sourceId: Int
        get() = source.id
    override val revenueScale: Double
        get() = Services.revenueMicros / 1e6
    override val sessionType: Int
        get() = Services.sessionType
    override val revenueAccuracy: Int
        get() = when(revenuePrecision) {
            0 -> 2
            1 -> 1
            else -> 0
        }

    override val priority: Int
        get() = source.priority

    init {
        updateSource(ad)
        updateCostPerMille(ad)

        Services.adTracker().track(ad)

        // The event is built after the fields are resolved, so setContent sees the final source
        // and cost.
        mainHub.createEvent(2).apply {
            setContent(this@ContentAd, null)
            setTime(time)
            setLoadMode(taskLevel)
            send()
        }
    }

    /**
     * Label, network and sub name come from LabeledExtras only when the extras name the same
     * source id as the ad; otherwise the source is looked up by id and the label data is cleared.
     */
    fun updateSource(ad: MediationAd) {
        val extras = ad.extras
        if (extras is LabeledExtras) {
            unitLabel = extras.unitLabel
            network = extras.mediation
            // For "abc123" the first non-letter is at 3, giving "ABC"; "123" gives null; an
            // all-letter label gives -1 and leaves subName as it was.
            if (ad.sourceId == 30 && !extras.unitLabel.contains('x')) {
                // Sub name is the leading run of letters of the unit label
                val end = extras.unitLabel.indexOfFirst { !it.isLetter() }
                if (end >= 0) {
                    subName = if (end == 0) null else extras.unitLabel.substring(0, end).uppercase()
                }
            }
            if (ad.sourceId == extras.source.id) {
                source = extras.source
                return
            }
        }
        source = AdapterRegistry.findById(ad.sourceId)
        unitLabel = null
        subName = null
    }

    fun updateCostPerMille(ad: MediationAd) {
        // A negative ad CPM becomes 0.0; otherwise it is scaled when flag 0x200 is set and rounded
        // to three decimals, e.g. 1.23456 with scale 0.8 gives 987.648, rounded to 988, so 0.988.
        costPerMille = if (ad.costPerMille < 0.0) {
            0.0
        } else {
            val config = mainHub.manager.config
            val scale = if ((config.flags and 0x200) == 0x200) config.scale else 1f
            round(ad.costPerMille * scale * 1e3) / 1e3
        }
    }

    /**
     * Test-and-set: returns true if every bit of flag was already set, otherwise sets them and
     * returns false; with flags 1, checkAndSetFlag(2) sets flags to 3 and returns false.
     */
    fun checkAndSetFlag(flag: Int): Boolean {
        if (flags and flag == flag) return true
        flags = flags or flag
        return false
    }

    fun onShown(ad: MediationAd, debugUnit: LogTagged): Boolean {
        if (checkAndSetFlag(IMPRESSION)) return false

        // Once a revenue update has been applied, its values are kept and not overwritten by the
        // shown ad.
        if (flags and REVENUE_UPDATED != REVENUE_UPDATED) {
            unitId = ad.unitId
            creativeId = ad.creativeId
            revenuePrecision = ad.revenuePrecision
            updateCostPerMille(ad)
            updateSource(ad)
        }
        if (SdkConfig.settings.debugMode) Log.println(
            Log.DEBUG, TAG, "${debugUnit.logTag} > ${
                if (ad.sourceId == 32)
                    ad.sourceName else AdNetwork.getName(ad.sourceId)
            }: Shown creative ${ad.creativeId} "
        )
        // A source setting of irld_on_show equal to 1 applies the revenue update right at
        // impression time.
        if (source.getSettings().getIntParameter("irld_on_show", 0) == 1)
            applyRevenueUpdate(ad, debugUnit)
        return true
    }

    fun reportClick(ad: MediationAd, debugUnit: LogTagged) {
        if (SdkConfig.settings.debugMode) Log.println(
            Log.DEBUG, TAG, "${debugUnit.logTag} > ${
                if (ad.sourceId == 32)
                    ad.sourceName else AdNetwork.getName(ad.sourceId)
            }: Click"
        )
        // Only the first click sends event 4; the debug log above runs on every call.
        if (checkAndSetFlag(CLICKED)) return
        mainHub.createEvent(4).apply {
            setContent(this@ContentAd, null)
            SdkExecutor.execute(this)
        }
    }

    fun applyRevenueUpdate(ad: MediationAd, debugUnit: LogTagged): Boolean {
        // Runs once per instance; later calls return false without changes.
        if (checkAndSetFlag(REVENUE_UPDATED)) return false
        var noticeReason = 0
        // Submit post billing notice if needed
        ad.extras?.run {
            val notice = getParameter("cas_bid_bill")
            if (notice != null) {
                // The parameter is cleared before the notice is run, so repeated calls cannot
                // submit it twice.
                setParameter("cas_bid_bill", null)
                if (SdkConfig.settings.debugMode) Log.println(
                    Log.VERBOSE, TAG, "${debugUnit.logTag} > ${
                        if (ad.sourceId == 32)
                            ad.sourceName else AdNetwork.getName(ad.sourceId)
                    }: Post billing notice"
                )
                SdkExecutor.execute(notice as Runnable)
            }

            // Matches only a stored value equal to Int 1.
            if (getParameter("cas_bid_unknown") == 1) {
                // Use the actual CPM as the floor of the bidding units of this network
                val cpm = ad.costPerMille.toFloat()
                val sourceId = ad.sourceId
                val adFormat = this@ContentAd.format
                val units = mainHub.manager.config.sources
                for (index in units.indices) {
                    val unit = units[index]
                    if (unit.source.id == sourceId && unit.label.contains("Bid")) {
                        val floors = mainHub.manager.config.predefinedPrices[adFormat.index]
                        // The floor is written at the unit's index in the format's price array, so
                        // the index must lie inside that array.
                        if (floors != null && index < floors.size) {
                            floors[index] = cpm
                        } else {
                            Log.println(
                                Log.ERROR, TAG,
                                "Service: Invalid CPM update for $adFormat with index $index"
                            )
                        }
                    }
                }
            }
        }

        val prevCPM = costPerMille
        val irldSources = mainHub.manager.config.getParameter("ignore_fresh_irld_sc") as? JSONArray

        // A non-empty array keeps the previous CPM when the source priority equals any entry
        // (non-int entries read as -2); without it, only source id 30 with a priority other than
        // 61 keeps it.
        val keepPrevious = if (irldSources != null && irldSources.length() > 0) {
            (0 until irldSources.length()).any { source.priority == irldSources.optInt(it, -2) }
        } else {
            source.id == 30 && source.priority != 61
        }
        if (keepPrevious) {
            // Writes the kept values back into the ad, so the tracker called below sees them too.
            ad.costPerMille = prevCPM
            ad.revenuePrecision = revenuePrecision
        } else {
            val newCPM = ad.costPerMille
            if (newCPM > 0.0) {
                val serviceConfig = mainHub.manager.config
                val scale = if ((serviceConfig.flags and 0x200) == 0x200) serviceConfig.scale else 1f
                val allowLimit = (1.0 - scale) + 0.2
                // The allowed drop widens with scaling: scale 0.8 gives a limit of 0.4, so a
                // prevCPM of 2.0 and a newCPM of 1.1 (a drop of 0.9, above 0.8) sets reason 32;
                // without scaling the limit is 0.2.
                if (prevCPM - newCPM > allowLimit * prevCPM) {
                    if (SdkConfig.settings.debugMode) Log.println(
                        Log.DEBUG, TAG, "${debugUnit.logTag} > ${
                            if (ad.sourceId == 32)
                                ad.sourceName else AdNetwork.getName(ad.sourceId)
                        }: Revenue fell more than 20%"
                    )
                    noticeReason = 32
                }
            } else if (ad.revenuePrecision == 0) {
                Log.println(
                    Log.WARN, TAG, "${debugUnit.logTag} > ${
                        if (ad.sourceId == 32)
                            ad.sourceName else AdNetwork.getName(ad.sourceId)
                    }: Revenue undisclosed"
                )
                noticeReason = 64
            }
            unitId = ad.unitId
            creativeId = ad.creativeId
            revenuePrecision = ad.revenuePrecision
            updateCostPerMille(ad)
            updateSource(ad)
        }
        // Gets the CPM from before the update, while this object now holds the current value.
        mainHub.trackRevenue(this, prevCPM)
        if (noticeReason != 0) {
            SdkExecutor.execute(ErrorNotice(noticeReason, casId, null, source.id, format, null))
        }
        Services.adTracker().onRevenue(ad)
        return true
    }

    companion object {
        /**
         * Distinct bits, so the three states can be combined in flags.
         */
        const val CLICKED = 8
        const val REVENUE_UPDATED = 2
        const val IMPRESSION = 1

        const val TAG = "CAS.AI"

    }
}
