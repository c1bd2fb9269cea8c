package com.velvovik.testing

import ads.AdError
import ads.ImpressionInfo
import android.app.Activity
import android.os.Looper
import com.velvovik.internal.main.CandidateFactory
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.mediation.ScreenAdManager
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.screen.ScreenAdListener
import sdk.CAS
import com.velvovik.stubs.server.StubServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** Plays the app's part in tests: the SDK's server stand-in and a resumed Activity. */
internal object TestHost {

    val server: StubServer by lazy {
        StubServer().start().also { MainAdAdapter.endpoint = it.baseUrl + "/config" }
    }

    fun activity(): Activity {
        server
        return Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /** Builds the manager of a CAS ID that the server knows, and waits until it has started. */
    fun start(casId: String): ScreenAdManager {
        val manager = CAS.buildManager().withCasId(casId).build(activity()) as ScreenAdManager
        waitFor { CandidateFactory.findMainAdapter(casId)?.isInitialized() == true }
        return manager
    }

    /** Robolectric leaves the window GONE after setup(); its view root is told the app's visibility. */
    fun setWindowVisible(activity: Activity, visible: Boolean) {
        val root = activity.window.decorView.parent
        root.javaClass.getMethod("dispatchAppVisibility", Boolean::class.javaPrimitiveType).invoke(root, visible)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Clicks the view of the latest dialog whose text contains the given text. */
    fun clickInDialog(text: String) {
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        fun find(view: View): View? = when {
            view is TextView && text in view.text.toString() -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        checkNotNull(find(root)) { "No \"$text\" on screen" }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper until the condition holds, while the SDK's worker runs. */
    fun waitFor(timeoutMs: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }
}

/** Records a screen ad's events as "loaded FORMAT", "failed FORMAT", "shown FORMAT", "failedToShow FORMAT", "clicked", "closed". */
internal class ScreenEvents : ScreenAdListener {
    val events = ArrayList<String>()
    var error: AdError? = null
    var impression: ImpressionInfo? = null

    /** Starts the manager of a CAS ID with this as its only screen ad listener. */
    fun start(casId: String): ScreenAdManager {
        val manager = TestHost.start(casId)
        manager.contentQueue.clear()
        manager.contentQueue.add(this)
        return manager
    }

    override fun onAdLoaded(format: AdFormat) {
        events.add("loaded $format")
    }
    override fun onAdFailedToLoad(format: AdFormat, error: AdError) {
        this.error = error
        events.add("failed $format")
    }
    override fun onAdShown(impression: ImpressionInfo) {
        this.impression = impression
        events.add("shown ${impression.format}")
    }
    override fun onAdFailedToShow(format: AdFormat, error: AdError) {
        this.error = error
        events.add("failedToShow $format")
    }
    override fun onAdClicked(format: AdFormat) {
        events.add("clicked")
    }
    override fun onAdClosed(format: AdFormat) {
        events.add("closed")
    }
}
