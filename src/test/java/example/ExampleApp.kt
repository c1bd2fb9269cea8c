/*
 * Walks through the SDK from start to finish in one Robolectric test against TestHost's stub
 * server, printing what each callback reports. It covers an interstitial, a refreshing banner, a
 * rewarded ad, an app-open ad, the app's own last-page ad, a native ad in two views, an unknown
 * CAS ID and two consent flows. The screen-ad stages share one listener that records into events.
 * Each stage clears events, loads, waits for the first event, shows the ad, then clicks "Close" in
 * the latest dialog and waits for an event ending in "closed". Every wait pumps the main looper
 * through TestHost.waitFor, so callbacks posted there arrive.
 */
package example

import com.velvovik.testing.TestHost
import com.zalsavio.cpm.traffic.racer.game.BuildConfig
import ads.AdError
import ads.ImpressionInfo
import com.velvovik.internal.mediation.ScreenAdManager
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.screen.ScreenAdListener
import ads.AdSize
import ads.ConsentRequest
import ads.LastPageAd
import android.widget.TextView
import com.velvovik.internal.content.nativead.NativeAdLoader
import com.velvovik.internal.content.screen.AppOpenContainer
import com.velvovik.sdk.nativead.NativeAdBase
import com.velvovik.sdk.nativead.NativeAdLoadCallback
import com.velvovik.sdk.nativead.RenderableNativeAd
import com.velvovik.sdk.screen.RewardListener
import adscore.BannerView
import ads.AdViewListener
import android.os.Looper
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import com.velvovik.sdk.android.R
import org.robolectric.Robolectric
import java.time.Duration
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdk.CAS

/** The README's example: an app that starts the SDK and prints what it reports. */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {

    @Test
    fun run() {
        // TestHost.activity() first starts the stub server lazily and points
        // MainAdAdapter.endpoint at it, so this call must come before the manager is built.
        val activity = TestHost.activity()
        var started = false
        val manager = CAS.buildManager()
            .withCasId(BuildConfig.APPLICATION_ID)
            .withInitListener { config ->
                println("Initialized: $config")
                started = true
            }
            .build(activity) as ScreenAdManager
        // The init listener only sets a flag. The loads below wait until it has fired.
        TestHost.waitFor { started }

        // An interstitial: load, show, click, close.
        val events = ArrayList<String>()
        // This listener stays in contentQueue. The app-open container and the last-page manager
        // reuse this queue later, so their events land in the same list.
        manager.contentQueue.add(object : ScreenAdListener {
            override fun onAdLoaded(format: AdFormat) = say("$format loaded")
            override fun onAdFailedToLoad(format: AdFormat, error: AdError) = say("$format failed: $error")
            override fun onAdShown(impression: ImpressionInfo) =
                say("${impression.format} shown: ${impression.label}, \$${impression.costPerMille} CPM")
            override fun onAdClicked(format: AdFormat) = say("$format clicked")
            override fun onAdClosed(format: AdFormat) = say("$format closed")
            // say both prints and records, because the waits below test the list.
            fun say(event: String) {
                println(event)
                events.add(event)
            }
        })
        manager.pageScreen.requestLoad(activity, 0)
        // Ends on the first event, whether the load succeeded or failed.
        TestHost.waitFor { events.isNotEmpty() }
        manager.pageScreen.show(activity)
        // Clicks the view in the shown dialog whose text contains "href".
        TestHost.clickInDialog("href")
        TestHost.clickInDialog("Close")
        TestHost.waitFor { events.any { it.endsWith("closed") } }
        println("Server notices: ${TestHost.server.notices}")

        // A banner view as a layout inflates it: its size from the casBannerSize attribute.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.casBannerSize, "mediumRectangle").build()
        val banner = BannerView(activity, attrs)
        val bannerAds = ArrayList<View>()
        banner.adListener = object : AdViewListener {
            override fun onAdViewLoaded(view: BannerView) {
                // Child 0 is the ad view. Its layout size is in pixels and is divided by density
                // to get dp, so at density 2 a width of 600 px prints as 300.
                val ad = view.getChildAt(0)
                val dp = view.resources.displayMetrics.density
                bannerAds.add(ad)
                println("Banner loaded ad ${bannerAds.size}: " +
                    "${(ad.layoutParams.width / dp).toInt()}x${(ad.layoutParams.height / dp).toInt()} dp, as bid")
            }
            override fun onAdViewFailed(view: BannerView, error: AdError) = println("Banner failed: $error")
            override fun onAdViewImpression(view: BannerView, impression: ImpressionInfo) =
                println("Banner impression: ${impression.creativeId}, \$${impression.costPerMille} CPM")
        }
        activity.setContentView(FrameLayout(activity).apply { addView(banner, WRAP_CONTENT, WRAP_CONTENT) })
        // Robolectric leaves the window hidden, and the refresh counts only seconds on screen.
        val viewRoot = activity.window.decorView.parent
        // Does the same as TestHost.setWindowVisible but without idling the looper. loadAd and
        // waitFor follow.
        viewRoot.javaClass.getMethod("dispatchAppVisibility", Boolean::class.javaPrimitiveType).invoke(viewRoot, true)
        banner.loadAd()
        TestHost.waitFor { bannerAds.size == 1 }
        // One refresh at the SDK's default interval of 30 seconds brings a second ad.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        TestHost.waitFor { bannerAds.size == 2 }
        // Checks identity with !==, not equality: a refresh adds a new child view.
        println("Second banner ad is a new view: ${bannerAds[1] !== bannerAds[0]}")
        banner.destroy()

        // A rewarded ad: load, set the reward listener once it has loaded, show, close.
        events.clear()
        manager.rewardScreen.requestLoad(activity, 0)
        TestHost.waitFor { events.isNotEmpty() }
        // Set only after the load event, before show.
        manager.rewardScreen.rewardListener = RewardListener { impression ->
            println("${impression.format} reward earned from ${impression.label}")
        }
        manager.rewardScreen.show(activity)
        TestHost.clickInDialog("Close")
        TestHost.waitFor { events.any { it.endsWith("closed") } }

        // An app-open ad: the app's own unit, with the interstitial's callbacks.
        events.clear()
        // The app's own ID is used as the app-open unit. setEventListeners hands it manager's
        // queue, so the shared listener records its events.
        val appOpen = AppOpenContainer(activity, BuildConfig.APPLICATION_ID)
        appOpen.setEventListeners(manager.contentQueue)
        appOpen.requestLoad(activity, 0)
        TestHost.waitFor { events.isNotEmpty() }
        appOpen.show(activity)
        TestHost.clickInDialog("Close")
        TestHost.waitFor { events.any { it.endsWith("closed") } }

        // The app's own ad, served last when no bid fills: "last.page.app" has no interstitial prices.
        events.clear()
        // TestHost.start returns only after the main adapter for this ID has initialized.
        val lastPageManager = TestHost.start("last.page.app")
        // Copies the listeners, including the recording one, into the new manager's queue.
        lastPageManager.contentQueue.addAll(manager.contentQueue)
        lastPageManager.setLastPage(LastPageAd("Our other game", "Race on new tracks", "https://example.com/game"))
        lastPageManager.pageScreen.requestLoad(activity, 0)
        TestHost.waitFor { events.isNotEmpty() }
        lastPageManager.pageScreen.show(activity)
        TestHost.clickInDialog("Open")
        // Robolectric records the Intent that the "Open" click started. This pops it so its action
        // and data can be printed.
        val opened = shadowOf(activity).nextStartedActivity
        println("Opened: ${opened.action} ${opened.dataString}")
        TestHost.clickInDialog("Close")
        TestHost.waitFor { events.any { it.endsWith("closed") } }

        // A native ad: load, render in the SDK's template and in a view of the app's own.
        val nativeEvents = ArrayList<String>()
        var nativeAd: NativeAdBase? = null
        val nativeLoader = NativeAdLoader(activity, BuildConfig.APPLICATION_ID, object : NativeAdLoadCallback {
            override fun onNativeAdLoaded(ad: NativeAdBase) {
                nativeAd = ad
                say("Native loaded")
            }
            override fun onNativeAdFailedToLoad(error: AdError) = say("Native failed: $error")
            override fun onAdImpression(impression: ImpressionInfo?) =
                say("Native impression: ${impression?.label}, \$${impression?.costPerMille} CPM")
            override fun onAdClicked(ad: ImpressionInfo?) = say("Native clicked")
            fun say(event: String) {
                println(event)
                nativeEvents.add(event)
            }
        })
        nativeLoader.requestLoad(activity, 0)
        TestHost.waitFor { nativeEvents.isNotEmpty() }
        // The template for a 300x250 slot: set the size, then the ad.
        val template = RenderableNativeAd(activity)
        activity.setContentView(template)
        template.setAdTemplateSize(AdSize.MEDIUM_RECTANGLE)
        template.setNativeAd(nativeAd)
        // The load added one event. A second one, the impression, shows the template rendered the
        // ad.
        TestHost.waitFor { nativeEvents.size > 1 }
        println("Native headline: ${template.headlineView?.text}")
        template.callToActionView?.performClick()
        TestHost.waitFor { "Native clicked" in nativeEvents }
        // The app's own view names its asset views; the ad moves there from the template.
        val ownView = RenderableNativeAd(activity)
        val headline = TextView(activity)
        ownView.addView(headline)
        ownView.headlineView = headline
        // Clears the ad from the template before binding it to the app's own view. The own view
        // fills only the headline it names.
        template.setNativeAd(null)
        activity.setContentView(ownView)
        ownView.setNativeAd(nativeAd)
        println("Own view headline: ${headline.text}")
        nativeAd?.destroy()

        var failed = false
        // The server does not know this ID. The init listener still fires and reports
        // config.error.
        CAS.buildManager()
            .withCasId("unknown.app")
            .withInitListener { config ->
                println("Unknown ID: ${config.error}")
                failed = true
            }
            .build(activity)
        TestHost.waitFor { failed }

        // The consent flow on this Activity: the SDK's own dialog ("consentPlatform" 1), then Google's UMP form (2).
        for ((casId, accept) in listOf("consent.simple.app" to "Accept", "consent.ump.app" to "Consent")) {
            var ready = false
            CAS.buildManager()
                .withCasId(casId)
                .withInitListener { config ->
                    println("$casId: consent required ${config.isConsentRequired}")
                    ready = true
                }
                .build(activity)
            TestHost.waitFor { ready }
            var status = 0
            val flow = ConsentRequest()
            flow.setActivity(activity)
            flow.setDismissListener {
                println("$casId: consent status $it")
                status = it
            }
            flow.show()
            // A second flow while the first is shown.
            val second = ConsentRequest()
            second.setDismissListener { println("$casId: second flow status $it") }
            second.show()
            // Waits until the latest dialog is showing before clicking in it.
            TestHost.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
            TestHost.clickInDialog(accept)
            // status starts at 0, so this ends once the first flow's dismiss listener reports a
            // non-zero status.
            TestHost.waitFor { status != 0 }
        }
    }
}
