/*
 * Counts, in elapsedSec, the run calls made while the renderer's banner is visible and more than
 * half on screen, and requests a reload once the count reaches the refresh interval.
 * scheduleRefresh starts the ticking, and cancel stops it and removes the callback from the
 * handler set through attachHandler. The isRefreshScheduled flag is shared by all three paths and
 * decides whether run does any work. The renderer is held weakly, so a collected renderer simply
 * stops the task.
 */
package com.velvovik.internal.content.banner

import android.graphics.Rect
import android.os.Handler
import android.util.Log
import android.view.View
import com.velvovik.internal.ListenerHolder
import com.velvovik.sdk.base.ScheduledTask
import com.velvovik.sdk.base.SdkExecutor
import config.SdkConfig
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

internal class BannerRefreshTask(renderer: BannerAdRenderer) : ScheduledTask {

    /**
     * This count is reset by the renderer whenever a new ad is shown, and by onAdFailed while an
     * older ad is still present.
     */
    @Volatile
    var elapsedSec = 0

    private val rendererRef = ListenerHolder(WeakReference(renderer))
    private val isRefreshScheduled = AtomicBoolean(false)
    private var handler: Handler? = null

    fun scheduleRefresh(renderer: BannerAdRenderer) {
        if (renderer.currentAd != null && !renderer.isLoaded &&
            !renderer.isLoading
        ) {
            val interval = if (renderer.refreshIntervalSec < 0) SdkConfig.settings.bannerRefreshInterval
            else renderer.refreshIntervalSec
            // Interval 0 or less disables refresh. For example, interval 30 with elapsedSec 12
            // resumes counting from 12, and getAndSet makes repeated calls schedule only once.
            if (interval >= 1 && interval >= elapsedSec) {
                if (!isRefreshScheduled.getAndSet(true)) {
                    if (SdkConfig.settings.debugMode) {
                        Log.println(
                            Log.VERBOSE, "CAS.AI",
                            renderer.logTag + ": Refresh ad resumed from $elapsedSec sec"
                        )
                    }
                    SdkExecutor.schedule(1000, this)
                }
            }
        }
    }

    override fun attachHandler(handler: Handler?) {
        this.handler = handler
    }

    override fun run() {
        // A cancelled task does nothing when it runs.
        if (!isRefreshScheduled.get()) return

        val renderer = rendererRef.reference?.get()
        val container = renderer?.container
        if (renderer != null && container != null && !renderer.isLoading) {
            if (container.visibility == View.VISIBLE) {
                val r = Rect()
                // More than half of both width and height must be visible. For a 320x50 container,
                // a visible area of 161x26 counts, but 160x26 does not.
                if (container.getLocalVisibleRect(r) && r.width() > container.width / 2 &&
                    r.height() > container.height / 2
                ) {
                    elapsedSec++
                    val interval = if (renderer.refreshIntervalSec < 0) SdkConfig.settings.bannerRefreshInterval
                    else renderer.refreshIntervalSec
                    // With interval 30, the run that brings elapsedSec to 30 triggers the reload.
                    // The flag is cleared first so the next shown ad can schedule again.
                    if (interval in 1..elapsedSec) {
                        isRefreshScheduled.set(false)
                        if (SdkConfig.settings.debugMode) {
                            Log.println(
                                Log.VERBOSE, "CAS.AI",
                                renderer.logTag + ": Refresh ad after $elapsedSec sec"
                            )
                        }
                        elapsedSec = 0
                        renderer.requestLoad(null, 2)
                    }
                }
            }
        } else {
            // A collected renderer, missing container or running load stops the ticking until
            // scheduleRefresh is called again.
            isRefreshScheduled.set(false)
        }
    }

    override fun cancel() {
        // getAndSet makes the log and callback removal happen once per scheduled run. The handler
        // is dropped after use.
        if (isRefreshScheduled.getAndSet(false)) {
            val renderer = rendererRef.reference?.get()
            if (renderer != null && SdkConfig.settings.debugMode) {
                Log.println(
                    Log.VERBOSE, "CAS.AI",
                    renderer.logTag + ": Refresh ad paused after $elapsedSec sec"
                )
            }
            handler?.removeCallbacks(this)
            handler = null
        }
    }

    override fun isScheduled(): Boolean {
        return isRefreshScheduled.get()
    }
}
