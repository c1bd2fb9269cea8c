/*
 * Checks the last-page fallback: with a LastPageAd set on a manager whose stub config has no bid,
 * an interstitial load serves the page, and clicking Open starts a view intent for its destination
 * URL. The page is cleared in finally because the setting outlives the test. The second test shows
 * that a page with an empty destination URL removes one set earlier, so the load fails with no
 * fill.
 */
package com.velvovik.internal.mediation

import ads.AdError
import ads.LastPageAd
import android.content.Intent
import com.velvovik.testing.ScreenEvents
import com.velvovik.testing.TestHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LastPageAdapterTest {

    private val screen = ScreenEvents()
    private val events = screen.events
    private val page = LastPageAd("Our other game", "Race on new tracks", "https://example.com/game")

    @Test
    fun lastPageServesWhenNoBidFillsAndOpensItsUrl() {
        val manager = screen.start("last.page.app")
        try {
            manager.setLastPage(page)
            val activity = TestHost.activity()
            manager.pageScreen.requestLoad(activity, 0)
            TestHost.waitFor { events.isNotEmpty() }
            manager.pageScreen.show(activity)
            TestHost.clickInDialog("Open")
            TestHost.clickInDialog("Close")
            TestHost.waitFor { "closed" in events }
            assertEquals(listOf("loaded INTERSTITIAL", "shown INTERSTITIAL", "clicked", "closed"), events)
            // The impression label LastPage tells this ad apart from auction ads.
            assertEquals("LastPage", screen.impression!!.label)
            // Robolectric records the started intent instead of launching it.
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(page.destinationUrl, opened.dataString)
        } finally {
            manager.setLastPage(null)
        }
    }

    @Test
    fun emptyUrlClearsTheLastPage() {
        val manager = screen.start("last.page.app")
        manager.setLastPage(page)
        manager.setLastPage(LastPageAd("Our other game", "Race on new tracks", ""))
        manager.pageScreen.requestLoad(TestHost.activity(), 0)
        TestHost.waitFor { events.isNotEmpty() }
        assertEquals(listOf("failed INTERSTITIAL"), events)
        assertEquals(AdError.NO_FILL.code, screen.error!!.code)
    }
}
