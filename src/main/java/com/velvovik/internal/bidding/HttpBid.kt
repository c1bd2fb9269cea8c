/*
 * Runs an HTTP bid for one ad source. requestBid resets the unit and then either reuses cached
 * signal data or asks the request's adapter for signals. When signals arrive through
 * applySignalData, the bid body is posted to the endpoint on SdkExecutor. onResponse parses the
 * JSON, checks the price, markup and currency, sets a five-minute expiry and reports the load to
 * the request; any thrown failure goes through onBidFailure to request.onLoadFailed. After the
 * auction, onWon or onLost sends notice URLs through RetryingHttpCall, and destroyAd then clears
 * the bid state.
 */
package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.BidParser
import com.velvovik.internal.ExceptionUtils
import com.velvovik.internal.content.ContentAdRequest
import com.velvovik.internal.content.LoadException
import com.velvovik.internal.http.execute
import com.velvovik.internal.http.readBody
import com.velvovik.internal.http.setJsonBody
import com.velvovik.internal.http.RetryingHttpCall
import com.velvovik.internal.main.CandidateFactory
import com.velvovik.internal.mediation.SourceSettings
import com.velvovik.internal.services.Services
import com.velvovik.mediation.api.BidAd
import com.velvovik.mediation.api.DebugOptions
import com.velvovik.mediation.bidding.Bid
import com.velvovik.mediation.core.BidResponseRequest
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationRequest
import com.velvovik.sdk.base.SdkExecutor
import ads.AdError
import ads.AdNetwork
import config.SdkConfig
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.http2.ConnectionShutdownException
import org.json.JSONObject
import org.json.JSONTokener
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException
import javax.net.ssl.SSLException
import kotlin.math.floor

internal abstract class HttpBid(data: SourceSettings, request: ContentAdRequest, val endpoint: String)
    : BaseBid(data, request), BidAd {

    /**
     * Passed to setJsonBody on every fetch; subclasses may override it.
     */
    open val isDirect: Boolean
        get() = true

    var bid: Bid? = null
    var auctionId = ""
    var signalData = ""
    /**
     * Evaluated on the executor thread each time applySignalData fetches a bid.
     */
    abstract val bidBody: String

    /**
     * Comes from the parsed bid, so it is null until a response is accepted; writes are ignored.
     */
    override var creativeId: String?
        get() = bid?.getCreativeId()
        set(value) {}

    final override var revenuePrecision: Int
        get() = 1
        set(value) {}

    /**
     * The last error and the bid are cleared first, so an empty endpoint fails with code 10
     * without leaving a stale bid behind and without touching the request's price.
     */
    override fun requestBid(mainRequest: ContentAdRequest, auctionId: String, costPerMille: Double) {
        lastError = null
        bid = null
        state = 10
        if (endpoint.isEmpty()) {
            onRequestFailed(request, AdError(10, "Endpoint not set"))
            return
        }
        request.costPerMille = costPerMille
        this.auctionId = auctionId
        request.initRequest(mainRequest)
        if (isBidTrackEnabled) {
            CandidateFactory.findMainAdapter(request.casId)?.createEvent(17)?.let {
                it.setRequest(request)
                it.run()
            }
        }
        // Cached signals are reused only when they are non-empty and cache_signals is 1. Otherwise
        // the adapter is started, and it answers through applySignalData or onBidError.
        if (signalData.isNotEmpty()
            && data.source.getSettings().getIntParameter("cache_signals", 0) == 1
        ) {
            if (SdkConfig.settings.debugMode) {
                Log.println(Log.VERBOSE, "AdMediation", "$logTag: Apply signal data from cache")
            }
            applySignalData(signalData)
            return
        }
        signalData = ""
        request.setSignalCallback(this)
        request.initAdapter()
    }

    /**
     * False when the request has no adapter or config; true only when bid_track is above 0.
     */
    val isBidTrackEnabled: Boolean
        get() = request.adapter?.config?.getIntParameter("bid_track", 0)
            ?.let { it > 0 } == true

    /**
     * A bid_floor of 150 gives 1.5. Without it, the cost is floored to cents, so 1.237 gives 1.23.
     * A cost of 0.01 or less gives 0.01, or 0.0 in test mode.
     */
    val bidFloor: Double
        get() {
            request.adapter?.config?.getIntParameter("bid_floor", -1)
                ?.takeIf { it >= 0 }?.let {
                    return it / 100.0
                }
            return if (request.costPerMille > 0.01)
                floor(request.costPerMille * 100.0) / 100.0
            else
                if (Services.isTestMode()) 0.0 else 0.01
        }

    /**
     * The signal is stored so a later requestBid can reuse it. The start time is recorded before
     * the fetch is queued, and any throwable on the executor goes to onBidFailure.
     */
    override fun applySignalData(signal: String) {
        signalData = signal
        request.setCallback(this)
        request.startTime = System.currentTimeMillis()
        SdkExecutor.execute {
            try {
                if (SdkConfig.settings.debugMode) {
                    Log.println(Log.DEBUG, "AdMediation", "$logTag: Fetch bid")
                }

                val body = bidBody
                val httpRequest = buildRequest(endpoint)

                httpRequest.setJsonBody(body, isDirect)
                onResponse(httpRequest.execute(this))
            } catch (e: Throwable) {
                onBidFailure(e)
            }
        }
    }

    /**
     * Empty markup becomes null, which makes onResponse fail with reason 7.
     */
    open fun getMarkup(bid: Bid): String? {
        return bid.getAdMarkup().ifEmpty { null }
    }

    /**
     * Only errors with code 0 can fall back to empty signals. The default setting is 1 for
     * adapterId 15 or 25 and 0 for all others, and the empty_signals parameter overrides it.
     */
    final override fun onBidError(error: AdError) {
        if (error.code == 0) {
            val settings = data.source.getSettings()
            val emptySignalCode = when (settings.adapterId) {
                15, 25 -> 1
                else -> 0
            }
            if (settings.getIntParameter("empty_signals", emptySignalCode) == 1) {
                if (SdkConfig.settings.debugMode) {
                    Log.println(Log.VERBOSE, "AdMediation", "$logTag: Apply empty signal data")
                }
                applySignalData("")
                return
            }
        }
        onRequestFailed(request, error)
    }

    /**
     * A missing markup or a busy unit means not ready. An expiresAt of 0 means no expiry. Once
     * expired, the listener is told (its exceptions are only logged) and a loss with reason 2 is
     * sent, which destroys the ad if a bid is held.
     */
    final override fun isReady(): Boolean {
        if (bidResponse == null || isBusy()) return false
        if (expiresAt == 0L || expiresAt > System.currentTimeMillis()) return true

        try {
            listener?.onAdExpired(this)
        } catch (e: Throwable) {
            Log.println(
                Log.ERROR,
                "AdMediation",
                "$logTag: Expire${ExceptionUtils.describe(e, StringBuilder(": "))}"
            )
        }
        onLost(2, 0.0, 33)
        return false
    }

    /**
     * Unlike isReady, this counts an expiresAt of 0 as expired, and it neither notifies the
     * listener nor sends a loss.
     */
    final override fun isExpired(): Boolean {
        if (bidResponse != null) {
            if (expiresAt != 0L && expiresAt >= System.currentTimeMillis()) return false
        }
        return true
    }

    final override fun destroyAd() {
        expiresAt = 0L
        auctionId = ""
        signalData = ""
        bid = null
        request.bidResponse = null
        request.costPerMille = 0.0
        // Fields are reset before super.destroyAd, so nothing in the superclass sees the old bid,
        // markup or price.
        super.destroyAd()
    }

    /**
     * The price only rises to the clearing price, and reasonCode changes only then. If the price
     * is still below 0.0001, it becomes 80% of the cost; a cost of 2.0 gives 1.6.
     */
    override fun onWon(bidRequest: BidResponseRequest, clearingPrice: Double, network: Int) {
        if (price < clearingPrice) {
            price = clearingPrice
            reasonCode = network
        }
        state = 10
        if (price < 0.0001) {
            price = request.costPerMille * 0.8
        }
        if (SdkConfig.settings.debugMode) {
            val adCpm = Services.priceFormat.format(request.costPerMille)
            val resultCpm = Services.priceFormat.format(price)
            val auction = AdNetwork.getName(reasonCode)
            Log.println(
                Log.DEBUG,
                "AdMediation",
                "$logTag: Won notice $${adCpm}, clearing price $${resultCpm} from $auction"
            )
        }

        // The win notice runs at once. The billing call is built with 2000 instead of 0 and is
        // handed to bidRequest under cas_bid_bill instead of being run here.
        bid?.let {
            val nurl = it.getWinNoticeUrl(price)
            if (nurl != null) {
                RetryingHttpCall(buildRequest(nurl), this, 0).run()
            }
            val burl = it.getBillingUrl(price)
            if (burl != null) {
                if (SdkConfig.settings.debugMode) {
                    Log.println(Log.VERBOSE, "AdMediation", "$logTag: Create billing url: $burl")
                }
                val call = RetryingHttpCall(buildRequest(burl), this, 2000)
                bidRequest.setParameter("cas_bid_bill", call)
            }
            bidRequest.setParameter("cas_bid_crid", creativeId)
            // The markup is rebuilt with the clearing price and stored on bidRequest, which must
            // be a ContentAdRequest or the cast throws.
            bidResponse?.let { bidResponse ->
                val markup = it.buildAdMarkup(bidResponse, request.costPerMille, clearingPrice, "")
                (bidRequest as ContentAdRequest).bidResponse = markup
            }
        }
        if (isBidTrackEnabled) {
            CandidateFactory.findMainAdapter(request.casId)?.createEvent(19)?.let {
                it.setRequest(request)
                SdkExecutor.execute(it)
            }
        }
        // This local shadows the property, so the winning bidRequest is cancelled, scheduled and
        // loaded, while destroyAd afterwards clears this unit's own request.
        val request = bidRequest as ContentAdRequest
        request.mediationUnit = data
        request.cancel()
        SdkExecutor.schedule(50000, request)
        request.postLoad()
        destroyAd()
    }

    /**
     * Does nothing without a bid. While busy, it sends no notice and does not destroy, so the bid
     * stays for a later call.
     */
    override fun onLost(network: Int, price: Double, winner: Int) {
        val loserBid = bid ?: return
        if (isBusy()) {
            if (SdkConfig.settings.debugMode) {
                Log.println(Log.DEBUG, "AdMediation", "$logTag: Operation Notice Loss not applied")
            }
            return
        }
        if (SdkConfig.settings.debugMode) {
            val auction = AdNetwork.getName(winner)
            val resultCpm = "$" + Services.priceFormat.format(price)
            Log.println(Log.DEBUG, "AdMediation", "$logTag: Loss notice reason $network, won $auction:$resultCpm")
        }

        loserBid.getLossNoticeUrl(network, price)?.let {
            RetryingHttpCall(buildRequest(it), this, 0).run()
        }
        if (isBidTrackEnabled) {
            CandidateFactory.findMainAdapter(request.casId)?.createEvent(20)?.let {
                it.setRequest(request)
                SdkExecutor.execute(it)
            }
        }
        destroyAd()
    }

    /**
     * The device user agent and country code headers are added only when those values are known.
     */
    open fun buildRequest(url: String): Request.Builder {
        val request = Request.Builder().url(url)
            .header("User-Agent", "AdMediation/4.5 (+https://mediation.example/mediation)")

        Services.appDeviceInfo.userAgent?.let {
            request.addHeader("X-Device-User-Agent", it)
        }

        Services.geo.countryCode?.let {
            request.addHeader("X-Country-Code", it)
        }
        return request
    }

    /**
     * The default ignores the response body; subclasses can use it to pull markup from the whole
     * response.
     */
    open fun getMarkupFor(bid: Bid, body: String): String? = getMarkup(bid)

    fun onBidFailure(throwable: Throwable) {
        if (DebugOptions.isNetworkLoggingEnabled() && throwable is IOException && SdkConfig.settings.debugMode) {
            Log.println(
                Log.DEBUG,
                "AdMediation",
                "$logTag: (D) Network error${ExceptionUtils.describe(throwable, StringBuilder(": "))}"
            )
        }
        // InterruptedIOException, SSLException and the others are IOExceptions, so they must be
        // matched before the generic IOException branch. Anything that is not an IOException is
        // wrapped in LoadException.
        val error = when (throwable) {
            is UnknownHostException, is ConnectException, is ConnectionShutdownException,
            is InterruptedIOException, is TimeoutException -> AdError.NETWORK_ERROR
            is SSLException, is NoRouteToHostException -> AdError(
                0,
                throwable.javaClass.simpleName
            )
            is IOException -> AdError(0, throwable.toString())
            else -> LoadException("Fetch bid failed", throwable)
        }
        request.onLoadFailed(error)
    }

    /**
     * Every throwable, including a cast failure when the top-level JSON is not an object, ends in
     * onBidFailure.
     */
    open fun onResponse(response: Response) {
        try {
            val responseBody = response.readBody()
            when (response.code) {
                200 -> {
                    if (responseBody == null || responseBody.isEmpty()) {
                        if (SdkConfig.settings.debugMode) {
                            Log.println(
                                Log.VERBOSE,
                                "AdMediation",
                                "$logTag: Bid Response with empty json body"
                            )
                        }
                        request.onLoadFailed(AdError.NO_FILL)
                        return
                    }

                    if (DebugOptions.isNetworkLoggingEnabled()) {
                        // The body is split into 3500-character pieces so each log line stays a
                        // manageable length.
                        responseBody.chunked(3500).forEach {
                            if (SdkConfig.settings.debugMode) {
                                Log.println(Log.VERBOSE, "AdMediation", "$logTag: (D) Response: $it")
                            }
                        }
                    }

                    val json = JSONTokener(responseBody).nextValue() as JSONObject

                    val parsedBid = BidParser.parseBid(json, auctionId)

                    if (parsedBid == null) {
                        request.onLoadFailed(AdError(0, BidParser.getErrorMessage(json)))
                        return
                    }
                    bid = parsedBid
                    // The request's cost is replaced with the bid price. Below 0.001, the bid
                    // fails with 9, except in test mode, where the price becomes 1.0.
                    request.costPerMille = parsedBid.getPrice()

                    if (request.costPerMille < 0.001) {
                        if (!Services.isTestMode()) {
                            failBid(9)
                            return
                        }
                        request.costPerMille = 1.0
                    }
                    request.bidResponse = getMarkupFor(parsedBid, responseBody)
                    if (bidResponse.isNullOrEmpty()) {
                        failBid(7)
                        return
                    }
                    // The currency is checked only after the price and markup; an empty currency
                    // is accepted, and any currency other than USD fails with 10.
                    if (parsedBid.getCurrency().isNotEmpty() && parsedBid.getCurrency() != "USD") {
                        failBid(10)
                        return
                    }
                    // The bid stays valid for 300_000 ms, which is five minutes after load.
                    expiresAt = System.currentTimeMillis() + 300_000
                    request.onAdLoaded(null, this)
                }
                204 -> {
                    // No Bid
                    request.onLoadFailed(AdError.NO_FILL)
                }
                else -> {
                    // 4xx statuses map to code 10 and all others to 0, so 404 gives 10 and 500
                    // gives 0.
                    val code = if (400 <= response.code && response.code < 500)
                        10 else 0

                    val msg = "Invalid Bid request ${response.code} $responseBody"
                    request.onLoadFailed(AdError(code, msg))
                }
            }
        } catch (e: Throwable) {
            onBidFailure(e)
        }
    }

    /**
     * When tracking is on, a latency event with request.getElapsedTime is queued before the load
     * is passed on.
     */
    final override fun onAdLoaded(mediationRequest: MediationRequest, mediationAd: MediationAd) {
        if (isBidTrackEnabled) {
            CandidateFactory.findMainAdapter(request.casId)?.createEvent(18)?.let {
                it.setRequest(request)
                val time = request.getElapsedTime()
                it.data.apply {
                    name("latency")
                    value(time)
                }
                SdkExecutor.execute(it)
            }
        }
        super.onAdLoaded(mediationRequest, mediationAd)
        // The ad reference is dropped only after super.onAdLoaded has used it.
        ad = null
    }

}
