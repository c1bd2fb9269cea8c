package com.velvovik.internal.mediation

import ads.AdError
import ads.LastPageAd
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import com.velvovik.internal.main.CandidateFactory
import com.velvovik.mediation.api.AdListener
import com.velvovik.mediation.core.AdBase
import com.velvovik.mediation.core.AdLoadHandle
import com.velvovik.mediation.core.AdShowable
import com.velvovik.mediation.core.AdapterInitRequest
import com.velvovik.mediation.core.MediationAdapter
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.sdk.android.R

/** The adapter of the last page source: it serves the app's own ad, set with setLastPage. */
internal class LastPageAdapter : MediationAdapter() {

    override val sdkVersion: String get() = VERSION
    override val adapterVersion: String get() = VERSION
    override val activityClass: Class<*> get() = Activity::class.java

    override fun initAds(request: AdapterInitRequest) = request.onSuccess()

    /** Only screen ads show the app's page: other formats get no fill. */
    override fun loadAd(request: MediationBannerAdRequest): AdLoadHandle? = null.also { request.onLoadFailed(AdError.NO_FILL) }

    override fun loadAd(request: MediationNativeAdRequest): AdLoadHandle? = null.also { request.onLoadFailed(AdError.NO_FILL) }

    /** Loads at once from the app's content; without content the request fails with no fill. */
    override fun loadAd(request: MediationScreenAdRequest): AdLoadHandle? {
        val content = CandidateFactory.lastPageAd
        if (content == null) {
            request.onLoadFailed(AdError.NO_FILL)
            return null
        }
        return LastPageScreen(content).also { request.onAdLoaded(null, it) }
    }

    companion object {
        const val VERSION = "1.0.0"
    }
}

/** The app's ad shown full screen: its headline and text, a button that opens its URL, and close. */
internal class LastPageScreen(private val content: LastPageAd) :
    AdBase(AdSource.LAST_PAGE.id, "LastPage"), AdShowable {

    init {
        sourceName = AdSource.LAST_PAGE.name
    }

    override fun showScreen(listener: AdListener) {
        val activity = listener.getActivityForAd(this) ?: return
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(R.layout.cas_last_page)
        dialog.findViewById<TextView>(R.id.cas_last_page_headline)!!.text = content.headline
        dialog.findViewById<TextView>(R.id.cas_last_page_text)!!.text = content.adText
        dialog.findViewById<TextView>(R.id.cas_last_page_open)!!.setOnClickListener {
            listener.onAdClicked(this)
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(content.destinationUrl)))
        }
        dialog.findViewById<TextView>(R.id.cas_last_page_close)!!.setOnClickListener { dialog.dismiss() }
        dialog.setOnDismissListener { listener.onAdHidden(this) }
        dialog.show()
        listener.onAdShown(this)
        listener.onAdImpression(this)
    }
}
