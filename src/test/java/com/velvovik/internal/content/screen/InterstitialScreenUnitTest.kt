/*
 * Covers the interstitial and rewarded screen units reached through the manager that
 * ScreenEvents.start returns, against the TestHost stub server. Each test requests a load or show,
 * waits on the recorded events and checks their order, the impression's price, the server's
 * notices or the error code. The consent test writes CMP strings to the default shared preferences
 * before the start, then reads them back from the last bid request's JSON. The min-interval test
 * changes a global setting and resets it in finally.
 */
package com.velvovik.internal.content.screen

import ads.AdError
import com.velvovik.testing.ScreenEvents
import com.velvovik.testing.TestHost
import com.zalsavio.cpm.traffic.racer.game.BuildConfig
import config.SdkConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InterstitialScreenUnitTest {

    private val screen = ScreenEvents()
    private val events = screen.events

    @Test
    fun loadsThroughAuctionShowsAndReports() {
        // The app's CMP stored its strings before the start; the bid request carries them.
        val app = RuntimeEnvironment.getApplication()
        // The default preferences file is the package name plus _preferences; commit writes
        // synchronously, so the values exist before the start.
        app.getSharedPreferences(app.packageName + "_preferences", 0).edit()
            .putString("IABTCF_TCString", "CPtcString").putString("IABUSPrivacy_String", "1YNN").commit()
        val manager = screen.start(BuildConfig.APPLICATION_ID)
        val activity = TestHost.activity()
        manager.pageScreen.requestLoad(activity, 0)
        TestHost.waitFor { "loaded INTERSTITIAL" in events }
        manager.pageScreen.show(activity)
        TestHost.clickInDialog("href")
        TestHost.clickInDialog("Close")
        TestHost.waitFor { "closed" in events }
        assertEquals(listOf("loaded INTERSTITIAL", "shown INTERSTITIAL", "clicked", "closed"), events)
        // The server bids 4.00 for a full-screen imp and was told the win.
        assertEquals(4.0, screen.impression!!.costPerMille, 0.001)
        assertTrue(TestHost.server.notices.any { it.startsWith("/win?") })
        val bid = TestHost.server.bidRequests.last()
        // The consent string travels in user.ext.consent and the US privacy string in
        // regs.us_privacy.
        assertEquals("CPtcString", bid.getJSONObject("user").getJSONObject("ext").getString("consent"))
        assertEquals("1YNN", bid.getJSONObject("regs").getString("us_privacy"))
    }

    @Test
    fun showBeforeLoadFailsToShow() {
        val manager = screen.start(BuildConfig.APPLICATION_ID)
        // Nothing was loaded, so show reports failedToShow with no loaded event before it.
        manager.rewardScreen.show(TestHost.activity())
        TestHost.waitFor { events.isNotEmpty() }
        assertEquals(listOf("failedToShow REWARDED"), events)
    }

    @Test
    fun floorAboveEveryBidEndsInNoFill() {
        val manager = screen.start("high.floor.app")
        manager.pageScreen.requestLoad(TestHost.activity(), 0)
        TestHost.waitFor { events.isNotEmpty() }
        assertEquals(listOf("failed INTERSTITIAL"), events)
        // The failure is NO_FILL rather than a network error.
        assertEquals(AdError.NO_FILL.code, screen.error!!.code)
    }

    @Test
    fun serverErrorFailsTheLoad() {
        val manager = screen.start("bid.error.app")
        manager.pageScreen.requestLoad(TestHost.activity(), 0)
        TestHost.waitFor { events.isNotEmpty() }
        assertEquals(listOf("failed INTERSTITIAL"), events)
    }

    @Test
    fun minIntervalHoldsNextLoadBack() {
        // Global setting; reset to 0 in finally so other tests load without a wait.
        SdkConfig.settings.interstitialInterval = 30
        try {
            val manager = screen.start(BuildConfig.APPLICATION_ID)
            val activity = TestHost.activity()
            manager.pageScreen.requestLoad(activity, 0)
            TestHost.waitFor { "loaded INTERSTITIAL" in events }
            manager.pageScreen.show(activity)
            TestHost.clickInDialog("Close")
            TestHost.waitFor { "closed" in events }
            // With a 30 s interval and a close just now, the wait must exceed 25 000 ms, leaving 5
            // s for the test's own run time.
            assertTrue(manager.pageScreen.getLoadWaitTime() > 25_000)
        } finally {
            SdkConfig.settings.interstitialInterval = 0
        }
    }
}
