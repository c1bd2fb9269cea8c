package com.velvovik.mediation

/** The user's privacy state as the SDK keeps it. */
interface PrivacyInfo {
    /** 1 when the user accepted, 2 when denied, 0 when unknown. */
    val consentStatus: Int
    /** "gdpr", "ccpa" or null when no regulation applies. */
    val regulation: String?
    /** The SDK dialog's status for the user: 0 shows the form, any other is reported without it. */
    val defaultStatus: Int
    val coppa: Boolean?
    val usPrivacy: String?
    /** 1 when tracking is not allowed. */
    val trackingStatus: Int
    fun isGdprRequired(): Boolean
    fun isCcpaRequired(): Boolean
    fun getConsentString(): String?
    fun hasUsPrivacy(): Boolean
}
