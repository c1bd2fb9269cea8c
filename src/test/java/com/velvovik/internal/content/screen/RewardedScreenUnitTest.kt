package com.velvovik.internal.content.screen

import com.velvovik.internal.mediation.ScreenAdManager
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

    private fun start(casId: String): ScreenAdManager {
        val manager = TestHost.start(casId)
        manager.contentQueue.clear()
        manager.contentQueue.add(screen)
        return manager
    }

    /** Loads the rewarded ad; the app sets its reward listener once the ad has loaded. */
    private fun load(unit: RewardedScreenUnit) {
        unit.requestLoad(TestHost.activity(), 0)
        TestHost.waitFor { events.isNotEmpty() }
        unit.rewardListener = RewardListener { events.add("rewarded") }
    }

    @Test
    fun loadsShowsAndRewardsBeforeClose() {
        val manager = start("rewarded.app")
        load(manager.rewardScreen)
        manager.rewardScreen.show(TestHost.activity())
        TestHost.clickInDialog("Close")
        TestHost.waitFor { "closed" in events }
        assertEquals(listOf("loaded REWARDED", "shown REWARDED", "rewarded", "closed"), events)
    }

    @Test
    fun closedBeforeImpressionRewardsOnlyWhenSourceAlwaysRewards() {
        for ((casId, expected) in listOf(
            "rewarded.app" to listOf("closed"),
            "always.reward.app" to listOf("rewarded", "closed")
        )) {
            events.clear()
            val unit = start(casId).rewardScreen
            load(unit)
            events.clear()
            // The network closes the ad before its impression.
            unit.onAdHidden(unit.mediationAd!!)
            TestHost.waitFor { "closed" in events }
            assertEquals(casId, expected, events)
        }
    }

    @Test
    fun failedRewardedLoadIsFilledByOneInterstitial() {
        val manager = start("extra.fill.app")
        load(manager.rewardScreen)
        manager.rewardScreen.show(TestHost.activity())
        TestHost.clickInDialog("Close")
        TestHost.waitFor { "closed" in events }
        assertEquals(listOf("loaded REWARDED", "shown REWARDED", "rewarded", "closed"), events)
    }

    @Test
    fun failureReachesTheAppWhenExtraFillIsOffOrFailsToo() {
        for (casId in listOf("extra.fill.off.app", "no.fill.app")) {
            events.clear()
            start(casId).rewardScreen.requestLoad(TestHost.activity(), 0)
            TestHost.waitFor { events.isNotEmpty() }
            assertEquals(casId, listOf("failed REWARDED"), events)
        }
    }
}
