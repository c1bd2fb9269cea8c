package com.velvovik.internal.services

import android.content.Context
import android.telephony.TelephonyManager
import com.velvovik.internal.JsonWriter
import java.util.Locale
import java.util.TimeZone

/** The user's country, from the mobile network, the SIM or the locale, and time zone. */
internal class GeoInfo {

    /** ISO 3166-1 alpha-2, upper case; null when no source names one. */
    val countryCode: String?
        get() {
            val telephony = Services.contextService.application
                ?.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            val code = runCatching { telephony?.networkCountryIso?.ifEmpty { null } ?: telephony?.simCountryIso }
                .getOrNull()?.ifEmpty { null } ?: Locale.getDefault().country
            return code.uppercase(Locale.US).ifEmpty { null }
        }

    /** Writes the fields of an OpenRTB geo object: country (alpha-3) and utcoffset in minutes. */
    fun writeGeo(geo: JsonWriter) {
        countryCode?.let { code ->
            runCatching { Locale("", code).isO3Country }.getOrNull()?.ifEmpty { null }?.let {
                geo.name("country").value(it)
            }
        }
        geo.name("utcoffset").value(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60_000)
    }
}
