package com.velvovik.sdk.android

/** Layouts of the consent dialog. */
object ResourceIds {
    /** Bottom-sheet content (ConsentPlatformFactory.createBottomSheet). */
    @JvmField
    val consentLayout: Int = R.layout.cas_consent_layout

    /** Content of the fallback GdprDialog (SimpleConsentPlatform): the same layout. */
    @JvmField
    val consentDialog: Int = R.layout.cas_consent_layout
}
