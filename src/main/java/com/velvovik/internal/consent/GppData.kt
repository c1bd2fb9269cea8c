/*
 * Keeps an in-memory copy of the IAB TCF, US Privacy and GPP values that a consent tool stores in
 * SharedPreferences. The class acts as a change listener: each event for a known key re-reads that
 * one value into its field, and a null key resets every field. Other code reads the fields
 * directly; purposeConsents, for example, gates advertising id use and the consent dialog. Nothing
 * here reads initial values, so fields stay at their defaults until a change is delivered.
 */
package com.velvovik.internal.consent

import android.content.SharedPreferences
import android.util.Log
import com.velvovik.internal.services.Services
import config.SdkConfig

internal class GppData : SharedPreferences.OnSharedPreferenceChangeListener {

    var tcString: String? = null
    var policyVersion: Int = 0
    var uspString: String? = null
    var cmpSdkVersion: Int = 0
    var cmpSdkId: Int = 0
    var gdprApplies: Boolean? = null
    var purposeConsents: String? = null
    var gppString: String? = null
    var gppSectionIds: IntArray? = null

    /**
     * Maps a consent-tool id to a display name, and any unlisted id gives text such as "Unknown
     * Id: 42".
     */
    fun getVendorName(id: Int): String = when (id) {
        2 -> "SFBX"
        3 -> "Liveramp"
        5 -> "Usercentrics"
        6 -> "Sourcepoint Dialogue"
        7 -> "Didomi"
        10 -> "Quantcast Choices"
        21 -> "Traffective"
        28 -> "Onetrust / Cookiepro"
        31 -> "Consentmanager"
        35 -> "BurdaForward GmbH"
        76 -> "Sibbo"
        90 -> "Commanders Act"
        123 -> "Iubenda"
        171 -> "Viber Media"
        300 -> "Google UMP"
        303 -> "Impala"
        306 -> "mobile.de"
        309 -> "Kleinanzeigen"
        318 -> "Seven.One Entertainment"
        348 -> "Outfit7"
        397 -> "Autoscout24"
        else -> "Unknown Id: $id"
    }

    private fun logDebug(key: String, value: Any?) {
        // Logging needs both the service-wide switch and the SDK debug mode to be on.
        if (Services.isLoggingEnabled() && SdkConfig.settings.debugMode) {
            Log.println(Log.DEBUG, "AdSdk", "Consent Flow: $key: $value")
        }
    }

    private fun parseGppSections(preferences: SharedPreferences) {
        val sidString = preferences.getString("IABGPP_GppSID", null)
        if (sidString != null) {
            logDebug("IABGPP_GppSID", sidString)
            // Ids are separated by underscores and non-numeric parts are dropped, so "2_x_7" gives
            // [2, 7] and an empty string gives an empty array, not null.
            gppSectionIds = sidString.split('_').mapNotNull { it.toIntOrNull() }.toIntArray()
        } else {
            gppSectionIds = null
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // A null key is delivered when the preferences are cleared, so every field goes back to
        // its default.
        if (key == null) {
            gppString = null
            gppSectionIds = null
            tcString = null
            policyVersion = 0
            uspString = null
            cmpSdkVersion = 0
            cmpSdkId = 0
            gdprApplies = null
            purposeConsents = null
            return
        }
        // Keys without the IAB prefix are ignored before the key match, and any IAB key not listed
        // below is ignored as well.
        if (!key.startsWith("IAB")) {
            return
        }
        when (key) {
            "IABTCF_TCString" -> {
                tcString = sharedPreferences.getString(key, null)
                logDebug(key, tcString)
            }

            "IABTCF_PolicyVersion" -> {
                policyVersion = sharedPreferences.getInt(key, 0)
                logDebug(key, policyVersion)
            }

            "IABUSPrivacy_String" -> {
                uspString = sharedPreferences.getString(key, null)
                logDebug(key, uspString)
            }

            "IABTCF_CmpSdkVersion" -> {
                cmpSdkVersion = sharedPreferences.getInt(key, 0)
                logDebug(key, cmpSdkVersion)
            }

            "IABTCF_CmpSdkID" -> {
                cmpSdkId = sharedPreferences.getInt(key, 0)
                logDebug(key, cmpSdkId)
            }

            "IABTCF_gdprApplies" -> {
                // -1 stands for a missing key and becomes null; 1 becomes true and any other
                // non-negative value, such as 0, becomes false.
                val rawValue = sharedPreferences.getInt(key, -1)
                gdprApplies = if (rawValue < 0) null else rawValue == 1
                logDebug(key, gdprApplies)
            }

            "IABTCF_PurposeConsents" -> {
                purposeConsents = sharedPreferences.getString(key, null)
                logDebug(key, purposeConsents)
            }

            "IABGPP_HDR_GppString" -> {
                gppString = sharedPreferences.getString(key, null)
                logDebug(key, gppString)
            }

            "IABGPP_GppSID" -> {
                // The section id list is parsed by its own method, which also sets null when the
                // key is gone.
                parseGppSections(sharedPreferences)
            }
        }
    }
}
