package com.velvovik.adapters.pangle

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.velvovik.mediation.core.AdFailureHandler
import com.velvovik.mediation.core.MediationBannerAdRequest
import ads.AdError

/**
 * Adaptive settings take precedence over bannerType. Anchored is checked before inline, so a
 * request flagged as both gets the anchored size.
 */
fun MediationBannerAdRequest.toBannerSize(): PAGBannerSize {
    if (adaptiveSize.isAnchoredAdaptive) {
        return PAGBannerSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
            context,
            adaptiveSize.width
        )
    }
    if (adaptiveSize.isInlineAdaptive) {
        return PAGBannerSize.getInlineAdaptiveBannerAdSize(
            adaptiveSize.width,
            adaptiveSize.maxHeight
        )
    }
    // 1 = leaderboard, 2 = medium rectangle, anything else = standard banner
    return when (bannerType) {
        1 -> PAGBannerSize.BANNER_W_728_H_90
        2 -> PAGBannerSize.BANNER_W_300_H_250
        else -> PAGBannerSize.BANNER_W_320_H_50
    }
}

/**
 * Maps Pangle load error codes to AdError. Codes 40000..40034 keep the SDK message under code 10,
 * and any unmapped code is appended to the message, e.g. "timeout Code: 123".
 */
fun toLoadError(code: Int, message: String?): AdError {
    return when (code) {
        -11 -> AdError.EXPIRED
        -16 -> AdError.NO_FILL
        -2 -> AdError.NO_CONNECTION
        20001 -> AdError.NO_FILL
        10000 -> AdError.NOT_INITIALIZED
        601,
        602 -> AdError.NO_CONNECTION

        in 40000..40034 -> AdError(10, message)
        else -> AdError(0, "$message Code: $code")
    }
}

/**
 * Applied only when "pag_config_user_data" is present; otherwise PAGConfig keeps whatever user
 * data it already had.
 */
fun AdFailureHandler.applyUserData() {
    getString("pag_config_user_data")?.let { userData ->
        PAGConfig.setUserData(userData)
    }
}
