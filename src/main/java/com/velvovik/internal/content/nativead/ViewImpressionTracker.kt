package com.velvovik.internal.content.nativead

import android.graphics.Rect
import android.view.View
import com.velvovik.mediation.MediationNativeAd
import com.velvovik.sdk.base.SdkExecutor
import java.lang.ref.WeakReference

// Reports the view impression once the view has stayed visible for 500 ms, checking every 250 ms.
internal class ViewImpressionTracker(
    view: View,
    adContent: MediationNativeAd
) : Runnable {

    /**
     * Weak references keep pending posts from holding the view or ad alive. Once the view is
     * collected, the loop stops without reposting.
     */
    val viewRef = WeakReference<View>(view)
    val adContentRef = WeakReference(adContent)
    var lastCheckTime = System.currentTimeMillis()
    var visibleTime = 0L

    init {
        // The first check runs immediately and adds only the few milliseconds since construction.
        SdkExecutor.mainHandler().post(this)
    }

    override fun run() {
        val view = viewRef.get() ?: return
        val visibleRect = Rect()
        // isShown: a hidden or detached view keeps its last bounds, which getGlobalVisibleRect counts.
        val isVisible =
            view.isShown && view.getGlobalVisibleRect(visibleRect) &&
                    visibleRect.width() > 0 &&
                    visibleRect.height() > 0
        val currentTime = System.currentTimeMillis()
        if (isVisible) {
            // The whole interval counts as visible if the view is visible at the check. Checks at
            // 0, 250 and 500 ms reach the 500 ms limit, and any hidden check resets the total to
            // 0.
            visibleTime += (currentTime - lastCheckTime)
            if (visibleTime >= 500L) {
                adContentRef.get()?.onViewImpression(view)
                // Returns without reposting, so each tracker reports at most one impression.
                return
            }
        } else {
            visibleTime = 0L
        }
        lastCheckTime = currentTime

        SdkExecutor.mainHandler().postDelayed(this, 250L)
    }
}
