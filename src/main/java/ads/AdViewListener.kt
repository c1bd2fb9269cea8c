package ads

import adscore.BannerView

/** The app's callbacks of a banner view, called on the main thread. */
interface AdViewListener {
    fun onAdViewLoaded(view: BannerView)

    fun onAdViewFailed(view: BannerView, error: AdError)

    fun onAdViewClicked(view: BannerView) {}

    /** An impression of the shown ad, with its revenue. */
    fun onAdViewImpression(view: BannerView, impression: ImpressionInfo) {}
}
