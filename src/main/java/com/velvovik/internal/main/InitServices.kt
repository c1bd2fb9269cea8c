package com.velvovik.internal.main

import com.velvovik.internal.services.Services

/** The services of one started manager: its remote config. */
internal class InitServices(@JvmField val config: AdConfig) {

    /** 1 when the user is under the age of consent (COPPA), 2 when not, 0 when unknown. */
    val underAgeState: Int
        get() = when (Services.privacy.coppa) {
            true -> 1
            false -> 2
            null -> 0
        }

    /** Consent is required where GDPR or CCPA applies to the user. */
    fun checkConsentRequired(): Boolean =
        Services.privacy.isGdprRequired() || Services.privacy.isCcpaRequired()

    /**
     * The SDK dialog's accept (1) and opt-out (2) become the user's consent status and are reported
     * as obtained (3); every other status is reported as it is.
     */
    fun mapStatus(status: Int): Int {
        if (status != 1 && status != 2) return status
        Services.privacy.consentStatus = status
        return 3
    }
}
