/*
 * Builds a MediationController for one ad format from the remote config and an optional array of
 * per-source prices. Positive prices become candidates sorted from high to low. Candidates whose
 * "mediation" parameter names a different source are migrated and dropped, and those whose adapter
 * has bidding bit 0x400 become bids for a BidAuction. The remaining candidates form the Waterfall,
 * followed in some cases by Endless and LastPage units. The controller is then set as the delegate
 * of the waterfall and the controller of the auction.
 */
package com.velvovik.internal.mediation

import adtype.AdTypeCode
import android.util.Log
import com.velvovik.internal.ExceptionUtils
import com.velvovik.internal.bidding.BaseBid
import com.velvovik.internal.bidding.BidAuction
import com.velvovik.internal.bidding.BidUnitFactory
import com.velvovik.internal.content.ContentAdRequest
import com.velvovik.internal.main.AdConfig
import com.velvovik.internal.main.CandidateFactory
import com.velvovik.internal.services.Services
import com.velvovik.mediation.BiddingAdapter
import com.velvovik.sdk.AdFormat
import config.SdkConfig
import java.util.Locale

internal object MediationHelper {

    /**
     * Sorts in descending order because it compares second to first: with 1.5 and 3.0 it returns
     * 3.0.compareTo(1.5) = 1, so 3.0 comes first. A null on either side counts as equal.
     */
    fun compareByPrice(
        first: ContentAdRequest?,
        second: ContentAdRequest?
    ): Int {
        if (first != null && second != null) {
            return second.costPerMille.compareTo(first.costPerMille)
        }
        return 0
    }

    /**
     * The candidate always gets the price, but gets a source and adapter only when the adapter is
     * not InvalidMediationAdapter. Later loops skip candidates that lack these two.
     */
    fun createCandidate(
        format: AdFormat,
        source: SourceSettings,
        price: Double,
        casId: String
    ): ContentAdRequest {
        val candidate = CandidateFactory.createRequest(format, casId)

        candidate.costPerMille = price

        val adapter = source.source.getAdapter(true)
        if (adapter !== InvalidMediationAdapter) {
            candidate.mediationUnit = source
            candidate.adapter = adapter
        }
        return candidate
    }

    fun createAdLayer(
        format: AdFormat,
        casId: String,
        remoteData: AdConfig,
        bidding: FloatArray?,
    ): MediationController? {
        val sourceCandidates = remoteData.sources
        val candidates = ArrayList<ContentAdRequest?>(sourceCandidates.size / 2)
        // Bid index i maps to source i, and bids beyond the source list are ignored. A null array
        // gives no candidates.
        bidding?.forEachIndexed { index, bid ->
            if (bid > 0 && index < sourceCandidates.size) {
                val source = sourceCandidates[index]
                if (source.label.contains("Core")) return@forEachIndexed
                val candidate = createCandidate(
                    format,
                    source,
                    bid.toDouble(),
                    casId
                )
                candidates.add(candidate)
            }
        }
        // An empty list still continues when ads are allowed, so the Endless and LastPage units
        // can still be added.
        if (candidates.size > 1) {
            // Sort sources by price from high to low
            candidates.sortWith(MediationHelper::compareByPrice)
        } else if (candidates.isEmpty() && !Services.isAdsAllowed()) {
            return null
        }

        val bids = ArrayList<BaseBid>()
        val adFlag = format.flag
        // The format flag with bit 8 set, used only for the extra bid request below.
        val adFlagCompound = adFlag or 8
        val adTypeCode = when (format.index) {
            0 -> AdTypeCode.STANDARD
            5 -> AdTypeCode.ALTERNATE
            else -> null
        }

        for (index in candidates.indices) {
            val candidate = candidates[index] ?: continue
            val source = candidate.mediationUnit ?: continue
            val adapter = candidate.adapter ?: continue
            val supportBidding = adapter.supportBidding()
            // Infix and binds tighter than !=, so an adapter is skipped when it lacks the format's
            // bit. The one exception is MEDIUM_RECTANGLE, which passes on the banner bit.
            if (supportBidding and adFlag != adFlag) {
                if (format != AdFormat.MEDIUM_RECTANGLE ||
                    (supportBidding and AdFormat.BANNER.flag) != AdFormat.BANNER.flag
                ) {
                    continue
                }
            }

            val mediationName = source.getStringParameter("mediation")
            // Matching ignores case. An empty or unknown value gives null, so there is no
            // migration.
            val localMediation = mediationName?.takeIf { local ->
                local.isNotEmpty()
            }?.let { local ->
                // Check is loading mediation need migrate
                when (local.lowercase(Locale.ROOT)) {
                    "max" -> AdSource.MAX
                    "admob", "gad" -> AdSource.ADMOB
                    "is" -> AdSource.IRONSOURCE
                    else -> null
                }
            }
            if (localMediation != null && localMediation != source.source) {
                if (Services.isLoggingEnabled() && SdkConfig.settings.debugMode) {
                    Log.println(
                        Log.VERBOSE, "CAS.AI", adapter.logTag + ": " +
                                format.label + " > Migrate to '" +
                                mediationName + "' mediation"
                    )
                }
                // The two steps sit in separate try blocks, so a failed migration still lets the
                // connect run. Both failures only log a warning.
                try {
                    adapter.migrateToMediation(localMediation.id)
                } catch (e: Throwable) {
                    val message = ExceptionUtils.describe(e, StringBuilder(": "))
                    Log.println(
                        Log.WARN, "CAS.AI", adapter.logTag +
                                ": " + format.label + " > Migrate failed$message"
                    )
                }
                try {
                    localMediation.getAdapter(true).connectToOwnMediation(source)
                } catch (e: Throwable) {
                    val message = ExceptionUtils.describe(e, StringBuilder(": "))
                    Log.println(
                        Log.WARN, "CAS.AI", adapter.logTag +
                                ": " + format.label + " > Connect failed$message"
                    )
                }
                // Nulling the slot removes the migrated candidate from both bidding and the
                // waterfall.
                adapter.config.markUsed()
                candidates[index] = null
            } else if (supportBidding and 0x400 == 0x400) {
                var error: Throwable? = null
                var bid: BaseBid? = null
                try {
                    if (adapter is BiddingAdapter) {
                        // For flag 1 with bit 0x200, an extra bid is made with the compound flag
                        // and no type code. It is kept even if the main request below returns
                        // null.
                        if (adFlag == 1 &&
                            supportBidding and 0x200 == 0x200
                        ) {
                            adapter.requestBidding(adFlagCompound, source, null)?.let { bids.add(it) }
                        }
                        bid = adapter.requestBidding(adFlag, source, adTypeCode)
                    } else {
                        bid = BidUnitFactory.createBidUnit(candidate, remoteData, source, adapter)
                    }
                    // A null bid leaves the candidate in its slot, so it falls back to the
                    // waterfall.
                    if (bid == null) continue
                    bids.add(bid)
                    adapter.config.markUsed()
                    candidates[index] = null
                } catch (e: Throwable) {
                    // If the throw happens before the slot is nulled, the candidate stays for the
                    // waterfall, and the error is logged below.
                    error = e
                }
                if (error != null) {
                    val message = ExceptionUtils.describe(error, StringBuilder(": "))
                    Log.println(
                        Log.ERROR, "CAS.AI", adapter.logTag +
                                ": " + format.label + message
                    )
                }
            }
        }

        val endlessEnabled = remoteData.endlessPages != 0
        var integrateEndless = endlessEnabled
        val units = ArrayList<AdSessionController>()
        // Units keep the price order of the candidates and skip consumed slots and disabled
        // adapters.
        for (candidate in candidates) {
            if (candidate == null) continue
            val mediation = candidate.mediationUnit ?: continue
            val adapter = candidate.adapter ?: continue
            if (!adapter.config.enabled) continue
            // Cleared on the first unit whose source id is 13.
            if (integrateEndless && mediation.source.id == 13) {
                integrateEndless = false
            }
            units.add(AdSessionController(mediation, candidate))
        }
        // The Endless unit is added only when endless pages are on, a unit with source id 13 was
        // found and the LAST_PAGE adapter is valid.
        if (endlessEnabled && !integrateEndless &&
            AdSource.LAST_PAGE.getAdapter(false) != InvalidMediationAdapter) {
            val endlessUnit = SourceSettings(AdSource.ENDLESS, "Endless")
            // Price -1.0 marks the Endless and LastPage units, which sit after all priced units.
            val candidate = createCandidate(format, endlessUnit, -1.0, casId)
            candidate.unitId = endlessUnit.label
            units.add(
                AdSessionController(
                    endlessUnit,
                    candidate
                )
            )
        }
        // LastPage is always last, and is added when endless pages are on or ads are allowed.
        if ((endlessEnabled || Services.isAdsAllowed())
            && AdSource.LAST_PAGE.getAdapter(false) != InvalidMediationAdapter) {
            val lastPageUnit = SourceSettings(AdSource.LAST_PAGE)
            val candidate = createCandidate(format, lastPageUnit, -1.0, casId).apply {
                unitId = "LastPage"
            }
            units.add(AdSessionController(lastPageUnit, candidate))
        }
        var auctionCap = 0
        var immediateCap = 0
        // Caps are computed only for non-rewarded formats with at least 10 units and bit 1 clear;
        // otherwise both stay 0. E.g. bid levels 2 and 5 with unit levels 3 and 7 give auctionCap
        // 5 and immediateCap 7.
        if (format != AdFormat.REWARDED && units.size >= 10 &&
            (remoteData.formatFlags[format.index] and 1) != 1) {
            // Highest level among bids, then among bids and waterfall units
            bids.forEach { unit ->
                if (unit.data.level > auctionCap) {
                    auctionCap = unit.data.level
                }
            }
            // The fold is seeded with auctionCap, so immediateCap is never below it.
            immediateCap = units.fold(auctionCap) { acc, next ->
                if (next.data.level > acc) next.data.level else acc
            }
        }

        // Bit 2 of the format flags is passed to the waterfall, and bit 8 is passed to the
        // controller.
        val waterfall = Waterfall(
            units.toTypedArray(),
            (remoteData.formatFlags[format.index] and 2) == 2
        )
        val auction = BidAuction(bids.toTypedArray(), auctionCap)
        val controller = MediationController(
            format,
            auction,
            waterfall,
            immediateCap,
            (remoteData.formatFlags[format.index] and 8) == 8
        )
        // Wired after construction because the controller needs the finished waterfall and
        // auction.
        waterfall.delegate = controller
        auction.controller = controller
        if (bids.isNotEmpty() && SdkConfig.settings.debugMode) {
            Log.println(Log.DEBUG, "CAS.AI", auction.logTag + ": Init " + bids.size + " ad units")
        }
        if (SdkConfig.settings.debugMode) {
            Log.println(Log.DEBUG, "CAS.AI", waterfall.logTag + ": Init " + units.size + " ad units")
        }
        return controller
    }
}
