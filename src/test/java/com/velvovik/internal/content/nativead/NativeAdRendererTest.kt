/*
 * Tests RenderableNativeAd's template choice and its renderer's binding without any server.
 * CountingAd is a source ad whose render and view-impression hooks append to events, and listener
 * appends the impression the renderer reports. Each test builds a view, picks a template by slot
 * size, binds through view.renderer.bindAd and compares the events. Visibility timing is driven by
 * idle, which sleeps real time and moves the main looper by the same amount.
 */
package com.velvovik.internal.content.nativead

import android.app.Activity
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import ads.AdError
import ads.AdSize
import com.velvovik.internal.services.Services
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.MediationNativeAd
import com.velvovik.mediation.api.AdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.android.R
import com.velvovik.sdk.nativead.NativeAssets
import com.velvovik.sdk.nativead.RenderableNativeAd
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NativeAdRendererTest {

    /**
     * Fully set up so its window exists; setContentView then attaches and detaches the test views.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = ArrayList<String>()

    /** A source's native ad that counts its renders and view impressions. */
    private inner class CountingAd : MediationNativeAd() {
        var media: View? = null
        // Returns whatever media view a test sets, or null for no media.
        override fun createMediaContentView(context: android.content.Context): View? = media
        // Logs rendered before the listener's impression, the order every test expects.
        override fun onRenderedInView(view: ViewGroup, container: ViewGroup, assets: NativeAssets, listener: AdListener) {
            events.add("rendered")
            overrideImpressionHandling(view)
        }
        override fun onViewImpression(view: View) {
            events.add("view impression")
        }
    }

    /**
     * Records only impressions; the other callbacks do nothing, and the activity and context
     * service are supplied so the ad can resolve them.
     */
    private val listener = object : AdListener {
        override val logTag: String get() = "Test"
        override val contextService: ContextService get() = Services.contextService
        override fun getActivityForAd(ad: MediationAd): Activity = activity
        override fun onAdShown(ad: MediationAd) {}
        override fun onAdImpression(ad: MediationAd) {
            events.add("impression")
        }
        override fun onAdClicked(ad: MediationAd) {}
        override fun onAdFailed(ad: MediationAd, error: AdError) {}
        override fun onAdExpired(ad: MediationAd) {}
        override fun onAdHidden(ad: MediationAd) {}
    }

    /**
     * A fresh ad per bind, so each bind counts its own render and impression.
     */
    private fun ad(): CountingAd = CountingAd().also { it.listener = listener }

    /** The ids of the view tree, in order: each template has its own. */
    private fun ids(view: View): List<Int> =
        listOf(view.id).filter { it != View.NO_ID } +
            if (view is ViewGroup) (0 until view.childCount).flatMap { ids(view.getChildAt(it)) } else emptyList()

    private fun idle(ms: Long) {
        // Both real time and looper time move by ms, so the check holds whichever clock the
        // renderer's timer reads.
        Thread.sleep(ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    @Test
    fun templateFollowsSlotSize() {
        // For inline sizes the test pins three points: 360 by 600 gives horizontal, 600 by 400
        // vertical and 340 by 600 universal; both small standard sizes use the adaptive layout.
        val cases = mapOf(
            AdSize.BANNER to R.layout.cas_native_ad_adapt,
            AdSize.LARGE_BANNER to R.layout.cas_native_ad_adapt,
            AdSize.MEDIUM_RECTANGLE to R.layout.cas_native_ad_md_universal,
            AdSize.inlineBanner(360, 600) to R.layout.cas_native_ad_md_horizontal,
            AdSize.inlineBanner(600, 400) to R.layout.cas_native_ad_md_vertical,
            AdSize.inlineBanner(340, 600) to R.layout.cas_native_ad_md_universal,
        )
        for ((size, layout) in cases) {
            val view = RenderableNativeAd(activity)
            view.setAdTemplateSize(size)
            val template = LayoutInflater.from(activity).inflate(layout, null)
            // Equal id sequences between the inflated template and the view show the right layout
            // was used; the size string names a failing case.
            assertEquals("$size", ids(template), ids(view))
        }
    }

    @Test
    fun emptyAssetsAreHiddenAndStarsGiveWayToMediaInSmallSlots() {
        val view = RenderableNativeAd(activity)
        view.setAdTemplateSize(AdSize.MEDIUM_RECTANGLE)
        // Only the headline has text; the empty call to action and the unset assets must all be
        // hidden.
        val ad = ad().apply { headline = "Title"; callToAction = "" }
        view.renderer.bindAd(view, ad, 1)
        assertEquals(View.VISIBLE, view.headlineView!!.visibility)
        for (asset in listOf(view.bodyView, view.callToActionView, view.iconView, view.starRatingView, view.mediaView)) {
            assertEquals(View.GONE, asset!!.visibility)
        }

        val small = RenderableNativeAd(activity)
        small.setAdTemplateSize(AdSize.BANNER)
        // In the BANNER template a rating with media and no store keeps the stars visible.
        val rated = ad().apply { starRating = 4.5; media = View(activity) }
        small.renderer.bindAd(small, rated, 1)
        assertEquals(View.VISIBLE, small.starRatingView!!.visibility)
        // With a store added to the same rating and media, the stars are hidden.
        small.renderer.bindAd(small, ad().apply { starRating = 4.5; media = View(activity); store = "Store" }, 1)
        assertEquals(View.GONE, small.starRatingView!!.visibility)
    }

    @Test
    fun impressionOncePerBindWhenAttached() {
        val view = RenderableNativeAd(activity)
        view.setAdTemplateSize(AdSize.BANNER)
        view.renderer.bindAd(view, ad(), 1)
        // A bound but detached view gives no render or impression yet.
        assertEquals(emptyList<String>(), events)

        activity.setContentView(view)
        // Detaching and reattaching the same bound view must not repeat the render or impression.
        activity.setContentView(View(activity))
        activity.setContentView(view)
        assertEquals(listOf("rendered", "impression"), events)

        // A new bind with a new ad counts once more.
        view.renderer.bindAd(view, ad(), 1)
        assertEquals(listOf("rendered", "impression", "rendered", "impression"), events)
    }

    @Test
    fun viewImpressionAfterHalfASecondOnScreenOnly() {
        val view = RenderableNativeAd(activity)
        view.setAdTemplateSize(AdSize.BANNER)
        activity.setContentView(view)
        view.renderer.bindAd(view, ad(), 1)
        // After 100 ms only the render and impression are logged.
        idle(100)
        assertEquals(listOf("rendered", "impression"), events)
        // Four steps of 260 ms, 1040 ms in all, pass the half-second mark, so the view impression
        // arrives.
        repeat(4) { idle(260) }
        assertEquals(listOf("rendered", "impression", "view impression"), events)

        events.clear()
        // A GONE view is never on screen, so after the same 1040 ms no view impression follows,
        // though render and impression still do.
        view.visibility = View.GONE
        view.renderer.bindAd(view, ad(), 1)
        repeat(4) { idle(260) }
        assertEquals(listOf("rendered", "impression"), events)
    }
}
