/*
 * Tests RewardedScreenUnit's reward rules. load sets the reward listener only after the first
 * event, so a reward can be recorded only after loading. loadShowAndClose gives the full event
 * order, and other tests call onAdHidden directly on the loaded mediation ad to simulate a close
 * before impression. The CAS IDs pick stub configurations: a source that always rewards, a failed
 * rewarded load filled by an interstitial, and cases where that fill is off or also fails.
 */
package com.velvovik.internal.content.screen

import com.velvovik.sdk.screen.RewardListener
import com.velvovik.testing.ScreenEvents
import com.velvovik.testing.TestHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RewardedScreenUnitTest {

    private val screen = ScreenEvents()
    private val events = screen.events

    /** Loads the rewarded ad; the app sets its reward listener once the ad has loaded. */
    private fun load(unit: RewardedScreenUnit) {
        unit.requestLoad(TestHost.activity(), 0)
        TestHost.waitFor { events.isNotEmpty() }
        // Set after the wait, matching an app that attaches its listener once the ad is ready.
        unit.rewardListener = RewardListener { events.add("rewarded") }
    }

    /** Loads, shows and closes the rewarded ad of a CAS ID; its events in order. */
    private fun loadShowAndClose(casId: String): List<String> {
        val manager = screen.start(casId)
        load(manager.rewardScreen)
        manager.rewardScreen.show(TestHost.activity())
        TestHost.clickInDialog("Close")
        TestHost.waitFor { "closed" in events }
        // Returns the live list, which the caller compares directly.
        return events
    }

    @Test
    fun loadsShowsAndRewardsBeforeClose() {
        assertEquals(listOf("loaded REWARDED", "shown REWARDED", "rewarded", "closed"), loadShowAndClose("rewarded.app"))
    }

    @Test
    fun closedBeforeImpressionRewardsOnlyWhenSourceAlwaysRewards() {
        for ((casId, expected) in listOf(
            "rewarded.app" to listOf("closed"),
            "always.reward.app" to listOf("rewarded", "closed")
        )) {
            events.clear()
            val unit = screen.start(casId).rewardScreen
            load(unit)
            // Cleared again so only events after the forced close are compared.
            events.clear()
            // The network closes the ad before its impression.
            unit.onAdHidden(unit.mediationAd!!)
            TestHost.waitFor { "closed" in events }
            assertEquals(casId, expected, events)
        }
    }

    @Test
    fun laterAdClosedBeforeImpressionIsNotRewarded() {
        loadShowAndClose("rewarded.app")
        // A second start for the same CAS ID after a rewarded show already happened; that earlier
        // reward must not carry over.
        val unit = screen.start("rewarded.app").rewardScreen
        events.clear()
        load(unit)
        events.clear()
        unit.onAdHidden(unit.mediationAd!!)
        TestHost.waitFor { "closed" in events }
        assertEquals(listOf("closed"), events)
    }

    @Test
    fun failedRewardedLoadIsFilledByOneInterstitial() {
        assertEquals(listOf("loaded REWARDED", "shown REWARDED", "rewarded", "closed"), loadShowAndClose("extra.fill.app"))
    }

    @Test
    fun failureReachesTheAppWhenExtraFillIsOffOrFailsToo() {
        for (casId in listOf("extra.fill.off.app", "no.fill.app")) {
            events.clear()
            screen.start(casId).rewardScreen.requestLoad(TestHost.activity(), 0)
            TestHost.waitFor { events.isNotEmpty() }
            // The CAS ID is the assertion message, naming the failing case.
            assertEquals(casId, listOf("failed REWARDED"), events)
        }
    }
}
