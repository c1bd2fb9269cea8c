package com.velvovik.internal.services

import android.content.SharedPreferences

/** Remembers, per CAS ID, which formats and banner modes the app has used. */
internal object UsagePrefs {

    fun writeBanner(prefs: SharedPreferences, flags: Int, casId: String) = addFlags(prefs, "banner_$casId", flags)

    fun writeFormat(prefs: SharedPreferences, formatFlag: Int, casId: String) = addFlags(prefs, "formats_$casId", formatFlag)

    private fun addFlags(prefs: SharedPreferences, key: String, flags: Int) {
        val old = prefs.getInt(key, 0)
        if (old or flags != old) prefs.edit().putInt(key, old or flags).apply()
    }
}
