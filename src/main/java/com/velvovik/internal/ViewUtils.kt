package com.velvovik.internal

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.squareup.picasso.Picasso
import com.velvovik.internal.content.nativead.ViewImpressionTracker
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationNativeAd
import com.velvovik.sdk.base.SdkExecutor
import java.util.WeakHashMap

/** Loads the image into the view through the shared Picasso, made on first use. */
internal fun loadImage(uri: Uri, view: ImageView) {
    val picasso = Services.picasso ?: Picasso.Builder(view.context.applicationContext).build().also {
        Services.picasso = it
    }
    picasso.load(uri).into(view)
}

/** Takes the view out of its parent, if it has one. */
internal fun View.removeFromParent() {
    (parent as? ViewGroup)?.removeView(this)
}

private val impressionTrackers = WeakHashMap<MediationNativeAd, ViewImpressionTracker>()

/**
 * Tracks the ad's view impression on the view. An ad has one tracker: binding it to another view
 * drops the pending checks of the previous one, so one showing counts once.
 */
internal fun bindImpressionTracker(view: View, ad: MediationNativeAd) {
    val tracker = ViewImpressionTracker(view, ad)
    synchronized(impressionTrackers) { impressionTrackers.put(ad, tracker) }
        ?.let { SdkExecutor.mainHandler().removeCallbacks(it) }
}
