package com.velvovik.sdk

/**
 * The ad formats. index keys the per-format arrays, flag is the format's bit in support masks,
 * prefix starts its parameter keys, and ad views (banners and native) share one load queue.
 */
enum class AdFormat(
    @JvmField val index: Int,
    @JvmField val flag: Int,
    @JvmField val label: String,
    @JvmField val prefix: String
) {
    BANNER(0, 1, "Banner", "banner"),
    INTERSTITIAL(1, 2, "Interstitial", "inter"),
    REWARDED(2, 4, "Rewarded", "reward"),
    APP_OPEN(3, 32, "AppOpen", "appopen"),
    NATIVE(4, 16, "Native", "native"),
    MEDIUM_RECTANGLE(5, 64, "MREC", "mrec"),
    INLINE_BANNER(6, 128, "Inline Banner", "inline");

    val isAdView: Boolean get() = this == BANNER || this == MEDIUM_RECTANGLE || this == INLINE_BANNER || this == NATIVE

    fun isNative(): Boolean = this == NATIVE

    fun isBanner(): Boolean = this == BANNER || this == MEDIUM_RECTANGLE || this == INLINE_BANNER

    companion object {
        /** The number of per-format slots. */
        const val COUNT = 7
    }
}
