/*
 * Exercises NativeAdLoader end to end against the TestHost stub server: a load hands one ad to the
 * callback, RenderableNativeAd binds and shows it, and the server's win and impression notices
 * confirm reporting. The callback records each event as a string and keeps the latest loaded ad in
 * ad, which tests read after waitFor returns and destroy when done. The load helper starts the
 * host, builds the loader, requests a load and blocks until the first event, so tests begin with
 * either a loaded ad or a failure. Other tests cover the load queue shared with banners,
 * app-supplied asset views, expiry, and merging of fetched assets.
 */
package com.velvovik.internal.content.nativead

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import ads.AdError
import ads.AdViewListener
import adscore.BannerView
import ads.AdSize
import ads.ImpressionInfo
import com.velvovik.adapters.exchange.nativead.NativeAdResponse
import com.velvovik.sdk.nativead.NativeAdBase
import com.velvovik.sdk.nativead.NativeAdLoadCallback
import com.velvovik.sdk.nativead.RenderableNativeAd
import com.velvovik.testing.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NativeAdLoaderTest {

    private val events = ArrayList<String>()
    /**
     * Overwritten by each successful load, so a test destroys the current ad before asking for the
     * next one.
     */
    private var ad: NativeAdBase? = null
    /** Held as an app holds it: the SDK keeps a loader only weakly once its load is done. */
    private var loader: NativeAdLoader? = null

    private val callback = object : NativeAdLoadCallback {
        override fun onNativeAdLoaded(ad: NativeAdBase) {
            this@NativeAdLoaderTest.ad = ad
            events.add("loaded")
        }
        override fun onNativeAdFailedToLoad(error: AdError) {
            events.add("failed")
        }
        override fun onAdImpression(impression: ImpressionInfo?) {
            // The cost per mille is part of the string so a test can check the bid price; a null
            // impression shows as null.
            events.add("impression ${impression?.costPerMille}")
        }
        override fun onAdClicked(ad: ImpressionInfo?) {
            events.add("clicked")
        }
        override fun onAdFailedToShow(ad: ImpressionInfo?, error: AdError) {
            // The error code is part of the string so the expiry test can match AdError.EXPIRED.
            events.add("failedToShow ${error.code}")
        }
    }

    private fun load(casId: String): Activity {
        TestHost.start(casId)
        val activity = TestHost.activity()
        // Stored in the field before waiting, so the loader stays reachable after its load
        // finishes.
        loader = NativeAdLoader(activity, casId, callback).apply { requestLoad(activity, 0) }
        // Returns on the first event, loaded or failed; callers expecting success then dereference
        // ad.
        TestHost.waitFor { events.isNotEmpty() }
        return activity
    }

    @Test
    fun loadsThroughAuctionRendersInTemplateAndReports() {
        val activity = load("native.app")

        val view = RenderableNativeAd(activity)
        activity.setContentView(view)
        view.setAdTemplateSize(AdSize.MEDIUM_RECTANGLE)
        view.setNativeAd(ad)
        // Setting the ad on a view in the content produces the impression, the second event.
        TestHost.waitFor { events.size > 1 }
        view.callToActionView!!.performClick()
        // The call-to-action click is the third event.
        TestHost.waitFor { events.size > 2 }

        // The server bids 2.00 for a native imp, with its title, call to action and icon.
        assertEquals(listOf("loaded", "impression 2.0", "clicked"), events)
        assertEquals("Stub native title", view.headlineView!!.text.toString())
        assertEquals("Install", view.callToActionView!!.text.toString())
        // Picasso batches its results for 200 ms of the clock, which only the main looper advances.
        TestHost.waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); view.iconView!!.drawable != null }
        // A win notice reached the stub server after the auction.
        assertTrue(TestHost.server.notices.any { it.startsWith("/win?") })
        // Once the view has been on screen for half a second, each of the ad's impression trackers is sent.
        TestHost.setWindowVisible(activity, true)
        // Each poll moves the main looper 250 ms; the check needs two distinct impression paths,
        // so repeated sends of one tracker do not satisfy it.
        TestHost.waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); TestHost.server.notices.filter { it.startsWith("/imp?") }.distinct().size == 2 }
        // Destroyed before the next load because the next loaded callback overwrites ad.
        ad!!.destroy()

        // The loader hands over one ad per load, and loads the next on request.
        loader!!.requestLoad(activity, 0)
        // The fourth event is the second loaded callback.
        TestHost.waitFor { events.size > 3 }
        assertEquals("loaded", events.last())
        ad!!.destroy()
    }


    @Test
    fun loadsAfterABannerInTheSharedAdViewQueue() {
        TestHost.start("native.app")
        val activity = TestHost.activity()
        var bannerLoaded = false
        // Built with an explicit size and the same CAS ID as the native load, so both formats use
        // one configuration.
        val banner = BannerView(activity, AdSize.MEDIUM_RECTANGLE, "native.app")
        banner.adListener = object : AdViewListener {
            override fun onAdViewLoaded(view: BannerView) {
                bannerLoaded = true
            }
            override fun onAdViewFailed(view: BannerView, error: AdError) {}
        }
        activity.setContentView(banner)
        banner.loadAd()
        TestHost.waitFor { bannerLoaded }
        // Destroyed once loaded, before the native load is requested.
        banner.destroy()
        // Banners and native ads share one load queue, which the banner's finished load must free.
        loader = NativeAdLoader(activity, "native.app", callback).apply { requestLoad(activity, 0) }
        TestHost.waitFor { events.isNotEmpty() }
        // Only loaded and no failed: the native load ran after the banner's.
        assertEquals(listOf("loaded"), events)
        ad!!.destroy()
    }

    @Test
    fun ownViewKeepsItsAssetViews() {
        val activity = load("native.app")

        val view = RenderableNativeAd(activity)
        val headline = TextView(activity)
        view.addView(headline)
        // The app's own TextView is added and registered as the headline, and no template size is
        // set, so binding must fill this view.
        view.headlineView = headline
        activity.setContentView(view)
        view.setNativeAd(ad)
        TestHost.waitFor { events.size > 1 }

        // Still having a parent shows binding filled the view in place without detaching it.
        assertNotNull(headline.parent)
        assertEquals("Stub native title", headline.text.toString())
        ad!!.destroy()
    }

    @Test
    fun expiredAdReachesTheCallbackAsShowFailure() {
        load("native.app")
        val impl = ad as NativeAdImpl
        // Calls the expiry hook directly with the ad's current content; the test expects the app
        // to see it as a show failure.
        impl.onAdExpired(impl.content!!)
        TestHost.waitFor { events.size > 1 }
        assertEquals("failedToShow ${AdError.EXPIRED.code}", events.last())
        ad!!.destroy()
    }

    @Test
    fun assetsFetchedFromTheAssetsUrlBringTheirVideo() {
        // The first response only names an assets URL; mergeFrom adds the fetched assets, and the
        // VAST tag must come from the video asset with id 11.
        val ad = NativeAdResponse(JSONObject("""{"native": {"assetsurl": "https://example.com/assets"}}"""))
        ad.mergeFrom(NativeAdResponse(JSONObject("""{"assets": [{"id": 11, "video": {"vasttag": "<VAST/>"}}]}""")))
        assertEquals("<VAST/>", ad.vastTag)
    }

    @Test
    fun failureReachesTheCallback() {
        // This app's config has no native source.
        load("native.none.app")
        // The waitFor in load returned on this single failure, and no loaded event follows.
        assertEquals(listOf("failed"), events)
    }
}
