/*
 * Chooses which kind of bid unit, if any, to build for one adapter in a mediation request.
 * createBidUnit tries three options in order: a server bid unit for adapter ids 10 and 24, a
 * client bid unit for RTB adapters, and then a server unit for a fixed list of adapter ids. The
 * first option that applies wins, and null means the adapter takes no part in bidding.
 * createRtbSource builds the server unit and turns off client RTB on the adapter.
 */
package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.bidding.source.CasExchangeBidding
import com.velvovik.internal.content.ContentAdRequest
import com.velvovik.internal.main.AdConfig
import com.velvovik.internal.mediation.SourceSettings
import com.velvovik.mediation.core.MediationAdapter
import com.velvovik.mediation.core.RtbAdapter

internal abstract class BidUnitFactory {

    companion object {
        @JvmStatic
        fun createBidUnit(
            request: ContentAdRequest,
            remoteData: AdConfig,
            data: SourceSettings,
            adapter: MediationAdapter
        ): BaseBid? {
            val initializer = adapter.config

            // Server bid units for types 10 and 24
            if (
                (initializer.adapterId == 10 || initializer.adapterId == 24)
                && request.applyUnitIdFromKey(initializer, "sbid")
            ) {
                // A null result falls through to the checks below. For an RtbAdapter,
                // createRtbSource has already set isClientRtbDisabled, so the client flow is then
                // passed over.
                val unit = createRtbSource(request, remoteData, data, adapter)
                if (unit != null) {
                    return unit
                }
            }

            // Client Bid flow
            if (adapter is RtbAdapter
                && !adapter.isClientRtbDisabled
                && initializer.getIntParameter("client_bid_flow", 1) == 1
                && request.applyUnitIdFromKey(
                    initializer,
                    if (initializer.adapterId == 23) "unit" else "rtb"
                )
            ) {
                // client_bid_flow defaults to 1 when the parameter is absent. Adapter 23 reads its
                // unit id from the key "unit" instead of "rtb".
                return ClientBidUnit(data, request)
            }

            when (initializer.adapterId) {
                1, 2, 3, 8, 10, 15, 24, 25, 26, 27 -> {
                    if (request.applyUnitIdFromKey(initializer, "rtb")) {
                        return createRtbSource(request, remoteData, data, adapter)
                    }
                }
            }
            return null
        }

        @JvmStatic
        fun createRtbSource(
            request: ContentAdRequest,
            remoteData: AdConfig,
            data: SourceSettings,
            adapter: MediationAdapter
        ): HttpBid? {
            val origin = adapter.config

            (adapter as? RtbAdapter)?.isClientRtbDisabled = true
            origin.loadParams(remoteData, data)

            // Only source ids 2 and 26 get a server unit. Any other source is logged and yields
            // null, after client RTB and the params have already been set above.
            when (data.source.id) {
                2, 26 -> return CasExchangeBidding(data, request, origin)
            }
            Log.e("CAS.AI", origin.logTag + ": Not implemented Rtb Unit")
            return null
        }
    }
}
