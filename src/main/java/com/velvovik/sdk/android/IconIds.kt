package com.velvovik.sdk.android

/** Icons of the consent dialog's info rows (SimpleConsentPlatform). */
object IconIds {
    @JvmField
    val personalizedAds: Int = R.drawable.cas_ic_personalized_ads

    @JvmField
    val freeContent: Int = R.drawable.cas_ic_free_content

    @JvmField
    val deviceData: Int = R.drawable.cas_ic_device_data
}
