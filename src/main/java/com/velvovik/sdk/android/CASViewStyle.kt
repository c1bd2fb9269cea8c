package com.velvovik.sdk.android

/** Styleable attributes of the banner view and the native media view. */
object CASViewStyle {
    /** Banner view attributes (BannerAdRenderer). */
    @JvmField
    val attributes: IntArray = R.styleable.CASBannerView

    /** Index of the banner size code in [attributes]. */
    @JvmField
    val adSizeIndex: Int = R.styleable.CASBannerView_casBannerSize

    /** Media view attributes (NativeViewHelper.initAttributes). */
    @JvmField
    val attrs: IntArray = R.styleable.CASMediaView

    /** Index of android:maxWidth in [attrs]. */
    @JvmField
    val maxWidthAttr: Int = R.styleable.CASMediaView_android_maxWidth

    /** Index of android:maxHeight in [attrs]. */
    @JvmField
    val maxHeightAttr: Int = R.styleable.CASMediaView_android_maxHeight
}
