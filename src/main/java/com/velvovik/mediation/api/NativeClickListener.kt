package com.velvovik.mediation.api

import android.view.View

/**
 * A native ad that handles its own clicks (onClick), view impressions and the answers to its
 * tracking URLs (onResult).
 */
interface NativeClickListener : View.OnClickListener, ResponseListener {
    fun onViewImpression(view: View)
}
