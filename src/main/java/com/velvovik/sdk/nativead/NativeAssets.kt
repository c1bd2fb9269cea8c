package com.velvovik.sdk.nativead

import android.view.View

/** The views a native ad is rendered into. */
interface NativeAssets {
    /** The asset views that open the ad on click; a new list on each read. */
    val clickableViews: MutableList<View>
}
