// Stand-in for Google's User Messaging Platform (UMP): ConsentRequestParameters and its
// Builder.
package com.google.android.ump

/**
 * Parameters of a consent-info request.
 */
class ConsentRequestParameters private constructor(
    internal val underAgeOfConsent: Boolean,
    internal val debugSettings: ConsentDebugSettings?
) {

    /**
     * Builds request parameters. The setters change this builder.
     */
    class Builder {
        private var underAgeOfConsent = false
        private var debugSettings: ConsentDebugSettings? = null

        fun setTagForUnderAgeOfConsent(underAgeOfConsent: Boolean): Builder {
            this.underAgeOfConsent = underAgeOfConsent
            return this
        }

        fun setConsentDebugSettings(debugSettings: ConsentDebugSettings?): Builder {
            this.debugSettings = debugSettings
            return this
        }

        fun build(): ConsentRequestParameters =
            ConsentRequestParameters(underAgeOfConsent, debugSettings)
    }
}
