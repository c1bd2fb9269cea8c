/*
 * Renders mediated banner ads into a BannerView container and drives their load, refresh and
 * failure cycle. The init block reads a size code from XML attributes and, in the layout editor,
 * adds a placeholder sized from the request. loadAd finishes the previous ad's impression (or
 * destroys a single-shot ad) before delegating to the base adapter. loadContent puts the ad's view
 * into the container, reports load and impression to adViewListener, and starts BannerRefreshTask
 * when the container is on screen. Failures reset the current ad, notify the listener and may
 * reload through loadIfReady, while refreshIntervalSec and refreshTask.elapsedSec are shared with
 * the refresh task.
 */
package com.velvovik.internal.content.banner

import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velvovik.internal.BidParser
import com.velvovik.internal.ExceptionUtils
import com.velvovik.internal.content.AdContentAdapter
import com.velvovik.internal.content.ContentAd
import com.velvovik.internal.content.LoadException
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.services.ErrorNotice
import com.velvovik.internal.services.Services
import com.velvovik.mediation.BidResponseRequest
import com.velvovik.mediation.core.BannerAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.SingleMediationAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.android.CASViewStyle
import com.velvovik.sdk.base.SdkExecutor
import sdk.CAS
import ads.AdError
import ads.AdSize
import ads.AdViewListener
import ads.AdNetwork
import adscore.BannerView
import config.SdkConfig

/**
 * Its request is always a BannerAdRequest, which the casts in adSize, setAdSize, loadAd and
 * loadContent rely on.
 */
internal class BannerAdRenderer(
    context: Context,
    view: BannerView,
    casId: String,
    attrs: AttributeSet?,
    defStyle: Int
) : AdContentAdapter(context, BannerAdRequest(AdFormat.BANNER, casId)) {

    var adViewListener: AdViewListener? = null

    val container: BannerView? = view

    val refreshTask = BannerRefreshTask(this)
    /**
     * Holds the last banner_refresh_sec value read in selectLoader, or -1 when the config gives
     * none.
     */
    var lastAdaptiveValue = -1

    /**
     * A negative value makes BannerRefreshTask fall back to
     * SdkConfig.settings.bannerRefreshInterval. It is volatile and is read by the refresh task
     * each time it picks an interval.
     */
    @Volatile
    var refreshIntervalSec = -1

    init {
        if (attrs != null) {
            val array = context.obtainStyledAttributes(attrs, CASViewStyle.attributes, defStyle, 0)
            // Code 0 keeps the request's default size. Codes 2 and any unlisted value fall through
            // to AdSize.BANNER.
            val sizeCode = array.getInt(CASViewStyle.adSizeIndex, 0)
            array.recycle()
            if (sizeCode != 0) {
                setAdSize(
                    when (sizeCode) {
                        1 -> AdSize.adaptiveFor(context)
                        3 -> AdSize.fullWidthFor(context)
                        4 -> AdSize.LARGE_BANNER
                        5 -> AdSize.MEDIUM_RECTANGLE
                        else -> AdSize.BANNER
                    }
                )
            }
        }
        if (view.isInEditMode) {
            // Placeholder shown in the layout editor preview
            val preview = TextView(context)
            preview.setBackgroundColor(Color.rgb(0, 196, 147))
            preview.setTextColor(Color.BLACK)
            preview.text = "CAS Banner View"
            preview.gravity = Gravity.CENTER
            // A dynamic size is swapped for BANNER so toPixelSize yields fixed dimensions for the
            // placeholder.
            if (adSize.isDynamic()) {
                setAdSize(AdSize.BANNER)
            }
            val size: Point = adSize.toPixelSize(context)
            view.addView(preview, size.x, size.y)
        }
    }

    val adSize: AdSize
        get() = (adRequest as BannerAdRequest).adSize

    fun setAdSize(value: AdSize) {
        (adRequest as BannerAdRequest).setAdSize(value)
    }

    /**
     * The refresh interval is overridden only after the main adapter is initialized and only by a
     * value of 0 or more. For example, 30 sets refreshIntervalSec to 30, while a missing key (-1)
     * leaves the current value in place.
     */
    override fun selectLoader(mainAdapter: MainAdAdapter) {
        super.selectLoader(mainAdapter)
        if (!mainAdapter.isInitialized()) return
        val adaptive = mainAdapter.initServices?.config?.getIntParameter("banner_refresh_sec", -1) ?: -1
        lastAdaptiveValue = adaptive
        if (adaptive > -1) {
            refreshIntervalSec = adaptive
        }
    }

    override fun loadAd(format: AdFormat) {
        // Prevents a second load while one is running or while a loaded ad has not yet been taken
        // by loadContent.
        if (isLoading || isLoaded) {
            if (SdkConfig.settings.debugMode) {
                Log.println(
                    Log.DEBUG, "CAS.AI",
                    logTag + ": Loading Ad in progress, please wait for the load response"
                )
            }
            return
        }
        val currentAd = currentAd
        if (currentAd != null) {
            // The previous bid ad's impression is closed before the next load. Any error is only
            // logged, and loading still proceeds.
            if (currentAd is BidResponseRequest) {
                try {
                    currentAd.setImpressionPending(false)
                    currentAd.completeImpression()
                } catch (e: Throwable) {
                    val sb = ExceptionUtils.describe(e, StringBuilder(": "))
                    // Source id 32 uses the ad's own sourceName; every other id is looked up by
                    // name through AdNetwork.
                    val sourceName = if (currentAd.sourceId == 32) currentAd.sourceName
                    else AdNetwork.getName(currentAd.sourceId)
                    Log.println(
                        Log.WARN, "CAS.AI",
                        "${logTag} > $sourceName: Impression complete$sb"
                    )
                }
            } else if (currentAd is SingleMediationAd) {
                if (SdkConfig.settings.debugMode) {
                    val sourceName = if (currentAd.sourceId == 32) currentAd.sourceName
                    else AdNetwork.getName(currentAd.sourceId)
                    Log.println(
                        Log.DEBUG, "CAS.AI",
                        "${logTag} > $sourceName: Single Ad destroy before load new ad"
                    )
                }
                // A single mediation ad is torn down on the UI thread, and this call returns
                // without starting a load. destroyAdView resets the current ad and stops the
                // refresh task and reload timer.
                SdkExecutor.runOnUi {
                    destroyAdView(this)
                }
                return
            }
        }
        val request = adRequest as BannerAdRequest
        // An empty casId is taken from the manager when one exists. Without a manager it stays
        // empty, and loadIfReady will then refuse to reload.
        if (request.casId.isEmpty()) {
            CAS.manager?.let {
                request.casId = it.getManagerId()
            }
        }
        super.loadAd(request.format)
    }

    override val logTag: String get() = super.logTag + adSize

    override fun onAdFailed(error: AdError) {
        // Error code 1 clears the current ad. If an ad is still present afterwards, the failure is
        // reported as a load of the banner already shown, and its refresh count restarts from
        // zero.
        if (error.code == 1) {
            resetCurrentAd(false)
        }
        if (currentAd == null) {
            notifyLoadFailed(error)
        } else {
            refreshTask.elapsedSec = 0
            notifyLoaded()
        }
    }

    /**
     * Sets isLoaded to false first, so loadAd's guard and loadIfReady see no pending ad once
     * content is taken.
     */
    override fun loadContent(ad: MediationAd) {
        // The loaded ad is taken now, so no loaded ad waits any more: refresh and reloads may run.
        isLoaded = false
        // Without a container the ad cannot be shown, so it is destroyed and dropped. Destroy
        // errors are only logged.
        if (container == null) {
            try {
                ad.destroy()
            } catch (e: Throwable) {
                val sb = ExceptionUtils.describe(e, StringBuilder(": "))
                Log.println(Log.ERROR, "CAS.AI", logTag + ": On Destroy" + sb)
            }
            resetCurrentAd(false)
            return
        }
        // A new ad starts a fresh refresh count.
        refreshTask.elapsedSec = 0
        try {
            // If the ad is not a BannerAdListener, this cast throws, and the catch below treats it
            // as a render failure.
            ad as BannerAdListener
            ad.listener = this
            val view = ad.createView(adRequest as MediationBannerAdRequest, this)
            BidParser.prepareView(view)
            // Failing to clear old children is logged, but the new view is still added.
            try {
                container.removeAllViews()
            } catch (e: Throwable) {
                Log.println(
                    Log.ERROR, "CAS.AI",
                    logTag + ": Remove all child" + ": " + Log.getStackTraceString(e)
                )
            }
            container.addView(view)
            if (view.visibility != View.VISIBLE) {
                view.visibility = View.VISIBLE
            }
            notifyLoaded()
            // handleImpression reports only when bit 32 of the wrapper's flags is set, which
            // checkAndSetFlag(32) is called just before to mark. Keep this order.
            adWrapper?.let {
                it.checkAndSetFlag(32)
                if ((it.flags and 2) == 2) {
                    handleImpression(it)
                }
                it.onShown(ad, this)
            }
            // Refresh is scheduled only while the container is attached, visible, in a visible
            // window, and its parent is shown or is not a ViewGroup.
            if (container.parent != null && container.visibility == View.VISIBLE &&
                container.windowVisibility == View.VISIBLE
            ) {
                val parent = container.parent
                if ((parent !is ViewGroup || parent.isShown)) {
                    refreshTask.scheduleRefresh(this)
                    loadIfReady()
                }
            }

            // In debug mode, logs up to four levels of the container's view tree starting at depth
            // 1.
            if (Services.isInitialized() && SdkConfig.settings.debugMode) {
                val sb = StringBuilder()
                sb.append('\n')
                appendViewTree(sb, container, "", true, 1)
                Log.println(Log.VERBOSE, "CAS.AI", logTag + ": " + sb.toString())
            }
        } catch (e: Throwable) {
            // A render failure is reported as an ErrorNotice with code 16. The ad is then dropped,
            // and a new load is requested with reason 3.
            val sb = ExceptionUtils.describe(e, StringBuilder(": "))
            Log.println(Log.ERROR, "CAS.AI", logTag + ": Render banner ad failed" + sb)
            val request = adRequest as BannerAdRequest
            val notice = ErrorNotice(
                16,
                request.casId,
                LoadException("Render banner ad failed", e),
                ad.sourceId,
                request.format,
                null
            )
            SdkExecutor.execute(notice)
            resetCurrentAd(false)
            requestLoad(null, 3)
        }
    }

    override fun destroyAd(ad: MediationAd) {
        // The ticker is stopped before the views are removed, so it cannot request a refresh for
        // an ad being destroyed.
        refreshTask.cancel()
        try {
            container?.removeAllViews()
        } catch (e: Throwable) {
            val sb = ExceptionUtils.describe(e, StringBuilder(": "))
            Log.println(Log.ERROR, "CAS.AI", logTag + ": Remove all child views" + sb)
        }
        super.destroyAd(ad)
    }

    fun notifyLoaded() {
        try {
            // Returning from inside the elvis skips the callback when there is no container.
            // Listener exceptions are logged and not rethrown.
            adViewListener?.onAdViewLoaded(container ?: return)
        } catch (e: Throwable) {
            val sb = ExceptionUtils.describe(e, StringBuilder(": "))
            Log.println(Log.ERROR, "CAS.AI", logTag + ": On Ad View Loaded" + sb)
        }
    }

    fun notifyLoadFailed(error: AdError) {
        try {
            adViewListener?.onAdViewFailed(container ?: return, error)
        } catch (e: Throwable) {
            val sb = ExceptionUtils.describe(e, StringBuilder(": "))
            Log.println(Log.ERROR, "CAS.AI", logTag + ": Ad View Failed" + sb)
        }
    }

    override fun resetCurrentAd(keepCurrent: Boolean) {
        // With keepCurrent true the call does nothing. Otherwise the base reset always runs with
        // false.
        if (keepCurrent) return
        super.resetCurrentAd(false)
    }

    override fun handleFailure(ad: MediationAd, error: AdError) {
        if (SdkConfig.settings.debugMode) {
            val sourceName = if (ad.sourceId == 32) ad.sourceName
            else AdNetwork.getName(ad.sourceId)
            Log.println(Log.DEBUG, "CAS.AI", "${logTag} > $sourceName: Failed: $error")
        }
        resetCurrentAd(false)
        notifyLoadFailed(error)
        loadIfReady()
    }

    /**
     * Reloads only when autoReload is on, nothing is loading or loaded, no ad is current, and a
     * casId or manager can supply an id. For example, a failure with autoReload off stops here.
     */
    fun loadIfReady() {
        if (autoReload && !isLoading && !isLoaded && currentAd == null &&
            ((adRequest as BannerAdRequest).casId.isNotEmpty() || CAS.manager != null)
        ) {
            requestLoad(null, 1)
        }
    }

    override fun handleClick(ad: MediationAd) {
        adViewListener?.onAdViewClicked(container ?: return)
    }

    override fun handleImpression(impression: ContentAd) {
        // Both listeners are called only for impressions flagged with bit 32. If container is
        // null, listener still fires but adViewListener is skipped.
        if ((impression.flags and 32) == 32) {
            try {
                listener?.onAdImpression(impression)
                adViewListener?.onAdViewImpression(container ?: return, impression)
            } catch (e: Throwable) {
                val sb = ExceptionUtils.describe(e, StringBuilder(": "))
                Log.println(Log.ERROR, "CAS.AI", logTag + ": On Ad View impression" + sb)
            }
        }
    }

    /** Stops the refresh ticker and a pending reload. */
    fun dispose() {
        refreshTask.cancel()
        reloadTimer?.cancel()
        reloadTimer = null
    }

    companion object {
        fun destroyAdView(owner: BannerAdRenderer) {
            // The ad is reset before dispose cancels the timers.
            owner.resetCurrentAd(false)
            owner.dispose()
        }

        /**
         * Writes one line per view with box-drawing branches, class name, layout width and height,
         * id and tag. A view without layout params prints -1 for both, which is the same value as
         * MATCH_PARENT.
         */
        fun appendViewTree(
            sb: StringBuilder,
            v: View,
            indent: String,
            isLast: Boolean,
            depth: Int
        ) {
            if (depth > 4) {
                return
            }
            val branch = if (isLast) "└── " else "├── "
            val lp = v.layoutParams
            val w = lp?.width ?: -1
            val h = lp?.height ?: -1
            val tag = v.tag?.let { " tag=$it" } ?: ""
            // Ids with no resource entry make getResourceEntryName throw, so the raw number is
            // printed instead.
            val id =
                if (v.id != View.NO_ID) try {
                    " id=${v.resources.getResourceEntryName(v.id)}"
                } catch (exception: Exception) {
                    " id=" + v.id
                }
                else ""
            sb.append(indent).append(branch)
                .append(v::class.java.simpleName)
                .append(" (w=").append(w).append(", h=").append(h).append(")")
                .append(id).append(tag).append("\n")
            // Children are visited only below depth 4. Starting from depth 1, the printed tree
            // therefore stops at depth 4 (great-grandchildren), and the depth > 4 check only
            // matters for callers starting deeper.
            if (v is ViewGroup && depth < 4) {
                // The last child at a level gets blank padding under it, while the others continue
                // the vertical rule.
                val childIndent = indent + if (isLast) "    " else "│   "
                for (i in 0 until v.childCount) {
                    appendViewTree(
                        sb,
                        v.getChildAt(i),
                        childIndent,
                        i == v.childCount - 1,
                        depth + 1
                    )
                }
            }
        }
    }
}
