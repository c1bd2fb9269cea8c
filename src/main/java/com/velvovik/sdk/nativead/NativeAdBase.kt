package com.velvovik.sdk.nativead

/** A loaded native ad as the app holds it: what a RenderableNativeAd shows. */
abstract class NativeAdBase
