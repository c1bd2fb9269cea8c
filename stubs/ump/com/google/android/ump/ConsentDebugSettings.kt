// Stand-in for Google's User Messaging Platform (UMP): ConsentDebugSettings, its Builder and
// the debug geography constants.
package com.google.android.ump

import android.content.Context

/**
 * Debug settings of a consent request.
 * Only the geography changes the outcome (see ConsentInformation).
 */
class ConsentDebugSettings private constructor(internal val geography: Int) {

    /**
     * Debug geography values.
     */
    object DebugGeography {
        const val DEBUG_GEOGRAPHY_DISABLED = 0
        const val DEBUG_GEOGRAPHY_EEA = 1
        const val DEBUG_GEOGRAPHY_NOT_EEA = 2
    }

    /**
     * Builds debug settings.
     * There is no test-device check here, so force testing and
     * test device ids are accepted and have no further effect:
     * attached debug settings always apply.
     */
    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        private var geography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED

        fun setDebugGeography(geography: Int): Builder {
            this.geography = geography
            return this
        }

        fun setForceTesting(forceTesting: Boolean): Builder = this

        fun addTestDeviceHashedId(hashedId: String): Builder = this

        fun build(): ConsentDebugSettings = ConsentDebugSettings(geography)
    }
}
