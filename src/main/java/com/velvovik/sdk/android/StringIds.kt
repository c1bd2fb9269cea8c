package com.velvovik.sdk.android

/** Strings of the consent dialog (SimpleConsentPlatform). */
object StringIds {
    /** Opt-out label under the "ccpa" regulation. */
    @JvmField
    val ccpaOptOut: Int = R.string.cas_consent_ccpa_opt_out
}
