package com.velvovik.sdk.nativead

/** A loaded native ad as the app holds it: what a RenderableNativeAd shows. */
abstract class NativeAdBase {
    /** Frees the ad; call it for each loaded ad once it is no longer shown. */
    abstract fun destroy()
}
