/*
 * Completes a native ad response before handing it to mediation. When an assets URL is given, the
 * constructor downloads JSON from it and merges that into the response. It then loads a VAST tag,
 * if there is one, into a renderer attached to the response. The request is told the ad is loaded,
 * with a NativeBridge built from the response, when there is no tag or when the video fails or
 * completes. The request is then dropped, so this happens at most once.
 */
package com.velvovik.adapters.exchange.bridge

import android.util.Log
import com.velvovik.adapters.exchange.api.data.AdType
import com.velvovik.adapters.exchange.api.exceptions.ExchangeException
import com.velvovik.adapters.exchange.api.rendering.AdRenderingUtils
import com.velvovik.adapters.exchange.configuration.RenderConfig
import com.velvovik.adapters.exchange.nativead.NativeAdResponse
import com.velvovik.adapters.exchange.rendering.models.AdDetails
import com.velvovik.adapters.exchange.rendering.views.video.BaseVideoView
import com.velvovik.mediation.core.AdEventHandler
import com.velvovik.mediation.core.MediationNativeAdRequest
import org.json.JSONObject
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL

internal class NativeVideoLoader @Throws(ExchangeException::class) constructor(
    request: MediationNativeAdRequest,
    private val nativeAd: NativeAdResponse
) : BaseVideoView(), AdEventHandler {

    private var adRequest: MediationNativeAdRequest? = request

    /**
     * The fetch runs inside the constructor on the calling thread, and both branches end in
     * loadVideo.
     */
    init {
        nativeAd.assetsUrl?.let {
            fetchNativeAd(it)
        } ?: run {
            loadVideo()
        }
    }

    private fun notifyLoaded() {
        // The bridge takes the request's costPerMille, so the price travels with the loaded ad.
        adRequest?.let { it.onAdLoaded(null, NativeBridge(nativeAd).apply { costPerMille = it.costPerMille }) }
        adRequest = null
    }

    private fun loadVideo() {
        val request = adRequest ?: return
        val vastTag = nativeAd.vastTag
        // A missing or blank tag means there is no video, so the ad is reported loaded at once.
        if (vastTag.isNullOrBlank()) {
            notifyLoaded()
        } else {
            val renderConfig = RenderConfig()
            renderConfig.rewarded = false
            renderConfig.closable = true
            renderConfig.adType = AdType.VAST

            renderConfig.extras = request
            val renderer = AdRenderingUtils(request.context, renderConfig)
            renderer.setVideoViewListener(this)
            renderer.setAutoPlay(false)
            renderer.load(renderConfig, vastTag)
            // The renderer is stored on the response so that the NativeBridge built later in
            // notifyLoaded finds it as its video view.
            nativeAd.renderer = renderer
        }
    }

    private fun fetchNativeAd(url: String) {
        var connection: HttpURLConnection? = null
        try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.doOutput = false // GET request
            connection.doInput = true
            connection.useCaches = false
            connection.requestMethod = "GET"
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.connect()

            val text = connection.inputStream.bufferedReader().use(BufferedReader::readText)
            val response = JSONObject(text)
            nativeAd.mergeFrom(NativeAdResponse(response))
        } catch (e: Throwable) {
            adRequest?.let {
                Log.println(
                    Log.WARN,
                    "CAS.AI",
                    it.logTag + ": Failed to expand native ad content" + ": " + Log.getStackTraceString(e)
                )
            }
        } finally {
            connection?.disconnect()
        }
        loadVideo()
    }

    override fun onVideoError(view: AdRenderingUtils, error: ExchangeException) {
        view.setVideoViewListener(null)
        // Clearing the renderer before notifyLoaded makes the NativeBridge treat the ad as having
        // no video.
        nativeAd.renderer = null
        adRequest?.let {
            Log.println(
                Log.WARN,
                "CAS.AI",
                it.logTag + ": Failed to load video content for Native Ad" + ": " + Log.getStackTraceString(error)
            )
        }
        notifyLoaded()
    }

    override fun onVideoComplete(view: AdRenderingUtils, adDetails: AdDetails) {
        view.setVideoViewListener(null)
        notifyLoaded()
    }

}
