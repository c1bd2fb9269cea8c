/*
 * Drives a BannerView under Robolectric against the TestHost stub server and checks load, refresh,
 * visibility pauses, retry and destroy through the order of listener callbacks. Each test builds
 * the banner with the banner helper, which starts the host for a CAS ID, attaches the view to a
 * visible window and keeps it in view so the @After hook destroys it. The listener turns every
 * callback into a string in events, so tests compare or count those strings. Refresh timing is
 * driven by moving the main looper clock with idle, and assertLoads settles background work before
 * counting finished loads.
 */
package com.velvovik.internal.content.banner

import ads.AdError
import ads.AdSize
import ads.AdViewListener
import ads.ImpressionInfo
import adscore.BannerView
import android.app.Activity
import android.os.Looper
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import com.velvovik.sdk.android.R
import com.velvovik.testing.TestHost
import config.SdkConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BannerAdRendererTest {

    /**
     * Shared log of listener callbacks in arrival order; impressions carry the creative id so a
     * test can tell which stub ad was shown.
     */
    private val events = ArrayList<String>()

    private val listener = object : AdViewListener {
        override fun onAdViewLoaded(view: BannerView) {
            events.add("loaded")
        }
        override fun onAdViewFailed(view: BannerView, error: AdError) {
            events.add("failed")
        }
        override fun onAdViewClicked(view: BannerView) {
            events.add("clicked")
        }
        override fun onAdViewImpression(view: BannerView, impression: ImpressionInfo) {
            events.add("impression ${impression.creativeId}")
        }
    }

    private lateinit var activity: Activity
    /**
     * Set by banner so destroyView can release the view even when a test fails before reaching its
     * own destroy; stays null in tests that never call banner.
     */
    private var view: BannerView? = null

    @After
    fun destroyView() {
        // In loadsShowsRefreshesAndDestroys the test has already called destroy, so this hook runs
        // it a second time on the same view.
        view?.destroy()
    }

    /** A banner view built as a layout inflates it, with casBannerSize, in a shown window. */
    private fun banner(casId: String, size: String): BannerView {
        TestHost.start(casId)
        activity = TestHost.activity()
        // The attribute set replaces XML inflation, so the size is parsed from the same string a
        // layout would hold.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.casBannerSize, size).build()
        val banner = BannerView(activity, attrs)
        banner.adListener = listener
        // A wrap-content FrameLayout parent lets the ad child's layout params show the ad size and
        // lets a test scroll the parent to move the banner partly off screen.
        activity.setContentView(FrameLayout(activity).apply { addView(banner, WRAP_CONTENT, WRAP_CONTENT) })
        // Refresh counts only while the window is visible, so every test starts shown and hides it
        // explicitly when needed.
        TestHost.setWindowVisible(activity, true)
        view = banner
        return banner
    }

    /** Runs the main looper's clock forward. */
    private fun idle(seconds: Long) {
        // idleFor runs main-looper tasks due up to the new clock time; idle(0) runs only what is
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    }

    private fun loaded() = events.count { it == "loaded" }

    /**
     * Number of bid requests the stub server has received, used to prove no load starts after
     * destroy.
     */
    private fun bids() = TestHost.server.bidRequests.size

    /** Waits for the loads started so far to end, then checks no other one began. */
    private fun assertLoads(count: Int) {
        TestHost.waitFor { events.count { it == "loaded" || it == "failed" } >= count }
        // The half-second sleep and the zero idle give a surplus load time to finish and post its
        // callback, so the equality below fails on one extra load instead of passing at the first
        // count reached.
        Thread.sleep(500)
        idle(0)
        assertEquals(count, events.count { it == "loaded" || it == "failed" })
    }

    @Test
    fun loadsShowsRefreshesAndDestroys() {
        val banner = banner("banner.app", "mediumRectangle")
        banner.loadAd()
        TestHost.waitFor { loaded() == 1 }
        // Kept to prove the refresh swaps in a new child view rather than reusing this one.
        val first = banner.getChildAt(0)
        assertEquals(listOf("loaded", "impression stub-banner-300x250"), events)
        // The server bid for the size of the layout's attribute.
        val px = AdSize.MEDIUM_RECTANGLE.toPixelSize(activity)
        // The child's width and height must equal the pixel size that AdSize.MEDIUM_RECTANGLE
        // gives for this activity's density.
        assertEquals(px.x to px.y, first.layoutParams.width to first.layoutParams.height)
        // The SDK default interval of 30 seconds brings a second ad.
        idle(30)
        TestHost.waitFor { loaded() == 2 }
        assertNotSame(first, banner.getChildAt(0))
        (banner.getChildAt(0) as FrameLayout).getChildAt(0).performClick()
        idle(0)
        assertEquals("clicked", events.last())
        banner.destroy()
        // Bid count taken after destroy; 60 more seconds, two default intervals, must add no bid
        // request and leave the banner with no children.
        val bids = bids()
        idle(60)
        assertEquals(0, banner.childCount)
        assertEquals(bids, bids())
    }

    @Test
    fun sizeCodeOutsideKnownOnesGivesStandardBanner() {
        // Built without banner(), so nothing is attached or loaded; only the size parsing in the
        // constructor is checked.
        val activity = TestHost.activity()
        // "banner" is code 2, outside 1, 3, 4 and 5.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.casBannerSize, "banner").build()
        assertEquals(AdSize.BANNER, BannerView(activity, attrs).size)
    }

    @Test
    fun refreshCountsOnlySecondsWithOverHalfOfEachSideOnScreen() {
        val banner = banner("banner.app", "banner")
        banner.loadAd()
        TestHost.waitFor { loaded() == 1 }
        // Half of the height scrolled off is not more than half on screen.
        val parent = banner.parent as FrameLayout
        // Scrolling the parent by half the banner height leaves exactly half on screen, which
        // fails the more-than-half rule, so 60 s pass with no refresh.
        parent.scrollTo(0, banner.height / 2)
        idle(60)
        assertLoads(1)
        parent.scrollTo(0, 0)
        // Fully on screen again, 30 counted seconds reach the default interval and the second load
        // follows.
        idle(30)
        assertLoads(2)
    }

    @Test
    fun hiddenWindowPausesRefreshAndShownResumesCount() {
        val banner = banner("banner.app", "banner")
        banner.loadAd()
        TestHost.waitFor { loaded() == 1 }
        // 20 s count, the hidden window counts none, and the 10 s left of 30 bring the refresh.
        idle(20)
        TestHost.setWindowVisible(activity, false)
        idle(60)
        assertLoads(1)
        TestHost.setWindowVisible(activity, true)
        idle(10)
        assertLoads(2)
    }

    @Test
    fun intervalZeroTurnsRefreshOff() {
        // The interval is a global setting, so it is restored in finally to keep later tests on
        // the default.
        val interval = SdkConfig.settings.bannerRefreshInterval
        SdkConfig.settings.bannerRefreshInterval = 0
        try {
            val banner = banner("banner.app", "banner")
            banner.loadAd()
            TestHost.waitFor { loaded() == 1 }
            // 120 s, four default intervals, still bring no second load.
            idle(120)
            assertLoads(1)
        } finally {
            SdkConfig.settings.bannerRefreshInterval = interval
        }
    }

    @Test
    fun failedLoadRetriesWithGrowingDelay() {
        // With this CAS ID the stub server fails bid requests, so every load reports failed.
        val banner = banner("bid.error.app", "banner")
        banner.loadAd()
        assertLoads(1)
        // reload_delay_sec is 6: the first retry waits 6 s, the second 12 s.
        idle(6)
        assertLoads(2)
        // At 12 s after the first failure only the retry at 6 s has run; the next is due at 6 + 12
        // = 18 s, so the count stays at two until the following idle.
        idle(6)
        assertLoads(2)
        idle(6)
        assertLoads(3)
        assertEquals(listOf("failed", "failed", "failed"), events)
    }
}
