/*
 * Loads a rewarded video for a screen-ad request and shows it on demand. The constructor uses the
 * bid handler when the request carries a bid response and the plain handler otherwise. Either
 * handler gets this object as listener, optional muting and the watermark, then starts loading.
 * The load result goes once to pendingRequest, while show, click, reward and close events go to
 * listener. destroy detaches this listener from whichever handler exists.
 */
package com.velvovik.adapters.mintegral

import com.velvovik.mediation.api.AdListener
import com.velvovik.mediation.core.AdBase
import com.velvovik.mediation.core.AdEventHandler
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.mediation.core.AdShowable
import com.mbridge.msdk.out.MBBidRewardVideoHandler
import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener
import config.SdkConfig
import ads.AdError

class MintegralRewardedAd(request: MediationScreenAdRequest) : AdBase(),
    AdShowable, AdEventHandler, RewardVideoListener {

    private var pendingRequest: MediationScreenAdRequest? = request

    private var rewardVideoHandler: MBRewardVideoHandler? = null
    private var bidRewardVideoHandler: MBBidRewardVideoHandler? = null

    init {
        // Only one of the two handler fields is ever set, chosen by whether a bid response is
        // present.
        val bid = request.bidResponse
        if (bid != null) {
            val handler = MBBidRewardVideoHandler(
                request.context,
                getPlacementKey(request),
                request.unitId
            )
            handler.setRewardVideoListener(this)
            if (SdkConfig.settings.isMuteVideoEnabled) {
                handler.playVideoMute(1)
            }
            applyWatermark(request, handler)
            // Loads the ad for the won bid; the placement comes from the "<format
            // prefix>_placement" parameter.
            handler.loadFromBid(bid)
            bidRewardVideoHandler = handler
        } else {
            val handler = MBRewardVideoHandler(
                request.context,
                getPlacementKey(request),
                request.unitId
            )
            handler.setRewardVideoListener(this)
            if (SdkConfig.settings.isMuteVideoEnabled) {
                handler.playVideoMute(1)
            }
            applyWatermark(request, handler)
            handler.load()
            rewardVideoHandler = handler
        }
    }

    override fun destroy() {
        super.destroy()
        rewardVideoHandler?.apply {
            rewardVideoHandler = null
            setRewardVideoListener(null)
        }
        bidRewardVideoHandler?.apply {
            bidRewardVideoHandler = null
            setRewardVideoListener(null)
        }
    }

    /**
     * The request completes only on onVideoLoadSuccess below, not here.
     */
    override fun onLoadSuccess(ids: MBridgeIds?) {
    }

    override fun onVideoLoadSuccess(ids: MBridgeIds?) {
        // Takes the creative id from whichever handler was created.
        creativeId = bidRewardVideoHandler?.getCreativeIdWithUnitId()
            ?: rewardVideoHandler?.getCreativeIdWithUnitId()
        // Clearing pendingRequest means a repeated load callback reports nothing.
        pendingRequest?.onSuccess(this)
        pendingRequest = null
    }

    /**
     * Tries the bid handler first, then the plain one, and reports NOT_READY when neither is
     * ready. An exception is reported through toAdError with its message; a null message maps to
     * NO_FILL.
     */
    override fun showScreen(listener: AdListener) {
        try {
            val bid = bidRewardVideoHandler
            if (bid != null && bid.isBidReady) {
                bid.showFromBid()
                return
            }
            val handler = rewardVideoHandler
            if (handler?.isReady == true) {
                handler.show()
                return
            }
            listener.onAdShowFailed(this, AdError.NOT_READY)
        } catch (ex: Throwable) {
            listener.onAdShowFailed(this, toAdError(ex.message))
        }
    }

    override fun onVideoLoadFail(ids: MBridgeIds?, error: String?) {
        pendingRequest?.onFail(toAdError(error))
        pendingRequest = null
    }

    override fun onAdShow(ids: MBridgeIds?) {
        listener?.onAdShown(this)
    }

    override fun onAdClose(ids: MBridgeIds?, rewardInfo: RewardInfo) {
        // Without a listener, reward and close are both dropped.
        val listener = listener ?: return
        // The reward is sent only for a complete view, and always before the close event.
        if (rewardInfo.isCompleteView) {
            listener.onAdRewarded(this)
        }
        listener.onAdClosed(this)
    }

    override fun onVideoAdClicked(ids: MBridgeIds?) {
        listener?.onAdClicked(this)
    }

    override fun onVideoComplete(ids: MBridgeIds?) {
    }

    override fun onEndcardShow(ids: MBridgeIds?) {
    }

    override fun onShowFail(ids: MBridgeIds?, error: String?) {
        listener?.onAdShowFailed(this, toAdError(error))
    }
}
