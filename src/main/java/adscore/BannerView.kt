package adscore

import ads.AdSize
import ads.AdViewListener
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.velvovik.internal.content.banner.BannerAdRenderer

/**
 * The banner view an app puts in its layout (its size from the casBannerSize attribute) or
 * creates in code with a size. Its renderer loads the ad into it, refreshes the ad while the view
 * is on screen and reports to [adListener].
 */
class BannerView : FrameLayout {

    private val renderer: BannerAdRenderer

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int = 0) : super(context, attrs, defStyle) {
        renderer = BannerAdRenderer(context, this, "", attrs, defStyle)
    }

    /** A view of the given size; an empty CAS ID takes the last built manager's at load. */
    @JvmOverloads
    constructor(context: Context, size: AdSize, casId: String = "") : super(context) {
        renderer = BannerAdRenderer(context, this, casId, null, 0)
        renderer.setAdSize(size)
    }

    var adListener: AdViewListener?
        get() = renderer.adViewListener
        set(value) {
            renderer.adViewListener = value
        }

    var size: AdSize
        get() = renderer.adSize
        set(value) = renderer.setAdSize(value)

    /** Loads an ad into the view (load mode 0, the app's own call). */
    fun loadAd() {
        renderer.requestLoad(context, 0)
    }

    /** Drops the listener, stops refreshes and reloads, and destroys the shown ad. */
    fun destroy() {
        renderer.adViewListener = null
        renderer.setActive(false)
        BannerAdRenderer.destroyAdView(renderer)
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // The refresh pauses while the window hides the view or the view is detached, and
        // resumes once it is shown again.
        if (visibility == VISIBLE) {
            renderer.refreshTask.scheduleRefresh(renderer)
        } else {
            renderer.refreshTask.cancel()
        }
    }
}
