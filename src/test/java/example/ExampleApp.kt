package example

import com.velvovik.testing.TestHost
import com.zalsavio.cpm.traffic.racer.game.BuildConfig
import ads.AdError
import ads.ImpressionInfo
import com.velvovik.internal.mediation.ScreenAdManager
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.screen.ScreenAdListener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdk.CAS

/** The README's example: an app that starts the SDK and prints what it reports. */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {

    @Test
    fun run() {
        val activity = TestHost.activity()
        var started = false
        val manager = CAS.buildManager()
            .withCasId(BuildConfig.APPLICATION_ID)
            .withInitListener { config ->
                println("Initialized: $config")
                started = true
            }
            .build(activity) as ScreenAdManager
        TestHost.waitFor { started }

        // An interstitial: load, show, click, close.
        val events = ArrayList<String>()
        manager.contentQueue.add(object : ScreenAdListener {
            override fun onAdLoaded(format: AdFormat) = say("$format loaded")
            override fun onAdFailedToLoad(format: AdFormat, error: AdError) = say("$format failed: $error")
            override fun onAdShown(impression: ImpressionInfo) =
                say("${impression.format} shown: ${impression.label}, \$${impression.costPerMille} CPM")
            override fun onAdClicked(format: AdFormat) = say("$format clicked")
            override fun onAdClosed(format: AdFormat) = say("$format closed")
            fun say(event: String) {
                println(event)
                events.add(event)
            }
        })
        manager.pageScreen.requestLoad(activity, 0)
        TestHost.waitFor { events.isNotEmpty() }
        manager.pageScreen.show(activity)
        TestHost.clickInDialog("href")
        TestHost.clickInDialog("Close")
        TestHost.waitFor { events.any { it.endsWith("closed") } }
        println("Server notices: ${TestHost.server.notices}")

        var failed = false
        CAS.buildManager()
            .withCasId("unknown.app")
            .withInitListener { config ->
                println("Unknown ID: ${config.error}")
                failed = true
            }
            .build(activity)
        TestHost.waitFor { failed }
    }
}
