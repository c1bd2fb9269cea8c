/*
 * Exposes the resource ids of four views in the consent layout as fields, for lookup outside the
 * resource package.
 */
package com.velvovik.sdk.android

/** Views of the consent layout (SimpleConsentPlatform). */
object ViewIds {
    @JvmField
    val privacyText: Int = R.id.cas_consent_privacy_text

    @JvmField
    val infoContainer: Int = R.id.cas_consent_info_container

    @JvmField
    val acceptButton: Int = R.id.cas_consent_accept_button

    @JvmField
    val optOutText: Int = R.id.cas_consent_opt_out_text
}
