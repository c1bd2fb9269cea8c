package com.velvovik.internal.main

import ads.LastPageAd
import com.velvovik.internal.content.ContentAdRequest
import com.velvovik.internal.content.banner.BannerAdRequest
import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.internal.content.screen.ScreenAdRequest
import com.velvovik.internal.mediation.AdSource
import com.velvovik.internal.mediation.SourceSettings
import com.velvovik.sdk.AdFormat

/** The main adapter of each CAS ID, and the requests of each format. */
internal object CandidateFactory {

    private val adapters = HashMap<String, MainAdAdapter>()

    /** The unit a request uses before the config is known: the main adapter itself. */
    val defaultSource = SourceSettings(AdSource.MAIN)

    @Volatile
    var lastCasId: String = ""

    @Volatile
    var lastPageAd: LastPageAd? = null

    @JvmField
    var skipMrecCheck = false

    fun findMainAdapter(casId: String): MainAdAdapter? = synchronized(adapters) { adapters[casId] }

    fun getOrCreateMainAdapter(casId: String): MainAdAdapter = synchronized(adapters) {
        adapters.getOrPut(casId) { MainAdAdapter(casId) }
    }

    /** A request of the class that loads the format: banner, native or screen. */
    fun createRequest(format: AdFormat, casId: String): ContentAdRequest = when {
        format.isBanner() -> BannerAdRequest(format, casId)
        format == AdFormat.NATIVE -> NativeAdRequest(format, casId)
        else -> ScreenAdRequest(format, casId)
    }
}
