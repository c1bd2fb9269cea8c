package com.velvovik.internal.content.screen

import ads.AdError
import ads.ImpressionInfo
import com.velvovik.internal.mediation.ScreenAdManager
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.screen.ScreenAdListener
import com.velvovik.testing.TestHost
import com.zalsavio.cpm.traffic.racer.game.BuildConfig
import config.SdkConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InterstitialScreenUnitTest {

    private val events = ArrayList<String>()
    private var shown: ImpressionInfo? = null
    private var error: AdError? = null

    private fun start(casId: String): ScreenAdManager {
        val manager = TestHost.start(casId)
        manager.contentQueue.clear()
        manager.contentQueue.add(object : ScreenAdListener {
            override fun onAdLoaded(format: AdFormat) {
                events.add("loaded")
            }
            override fun onAdFailedToLoad(format: AdFormat, error: AdError) {
                this@InterstitialScreenUnitTest.error = error
                events.add("failed")
            }
            override fun onAdShown(impression: ImpressionInfo) {
                shown = impression
                events.add("shown")
            }
            override fun onAdFailedToShow(format: AdFormat, error: AdError) {
                this@InterstitialScreenUnitTest.error = error
                events.add("failedToShow")
            }
            override fun onAdClicked(format: AdFormat) {
                events.add("clicked")
            }
            override fun onAdClosed(format: AdFormat) {
                events.add("closed")
            }
        })
        return manager
    }

    @Test
    fun loadsThroughAuctionShowsAndReports() {
        val manager = start(BuildConfig.APPLICATION_ID)
        val activity = TestHost.activity()
        manager.pageScreen.requestLoad(activity, 0)
        TestHost.waitFor { "loaded" in events }
        manager.pageScreen.show(activity)
        TestHost.clickInDialog("href")
        TestHost.clickInDialog("Close")
        TestHost.waitFor { "closed" in events }
        assertEquals(listOf("loaded", "shown", "clicked", "closed"), events)
        // The server bids 4.00 for a full-screen imp and was told the win.
        assertEquals(4.0, shown!!.costPerMille, 0.001)
        assertTrue(TestHost.server.notices.any { it.startsWith("/win?") })
    }

    @Test
    fun showBeforeLoadFailsToShow() {
        val manager = start(BuildConfig.APPLICATION_ID)
        manager.rewardScreen.show(TestHost.activity())
        TestHost.waitFor { events.isNotEmpty() }
        assertEquals(listOf("failedToShow"), events)
    }

    @Test
    fun floorAboveEveryBidEndsInNoFill() {
        val manager = start("high.floor.app")
        manager.pageScreen.requestLoad(TestHost.activity(), 0)
        TestHost.waitFor { events.isNotEmpty() }
        assertEquals(listOf("failed"), events)
        assertEquals(AdError.NO_FILL.code, error!!.code)
    }

    @Test
    fun serverErrorFailsTheLoad() {
        val manager = start("bid.error.app")
        manager.pageScreen.requestLoad(TestHost.activity(), 0)
        TestHost.waitFor { events.isNotEmpty() }
        assertEquals(listOf("failed"), events)
    }

    @Test
    fun minIntervalHoldsNextLoadBack() {
        SdkConfig.settings.interstitialInterval = 30
        try {
            val manager = start(BuildConfig.APPLICATION_ID)
            val activity = TestHost.activity()
            manager.pageScreen.requestLoad(activity, 0)
            TestHost.waitFor { "loaded" in events }
            manager.pageScreen.show(activity)
            TestHost.clickInDialog("Close")
            TestHost.waitFor { "closed" in events }
            assertTrue(manager.pageScreen.getLoadWaitTime() > 25_000)
        } finally {
            SdkConfig.settings.interstitialInterval = 0
        }
    }
}
