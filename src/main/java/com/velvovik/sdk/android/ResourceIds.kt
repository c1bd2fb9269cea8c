package com.velvovik.sdk.android

/** Layouts of the consent dialog. */
object ResourceIds {
    /** The consent dialog: a bottom sheet (ConsentPlatformFactory) or the fallback GdprDialog. */
    @JvmField
    val consentLayout: Int = R.layout.cas_consent_layout
}
