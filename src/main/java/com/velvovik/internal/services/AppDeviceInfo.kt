package com.velvovik.internal.services

import android.content.Context
import android.provider.Settings
import android.security.NetworkSecurityPolicy
import android.telephony.TelephonyManager
import android.webkit.WebSettings
import org.json.JSONArray

/**
 * The device and app facts that bid requests send, read from the Android APIs. The advertising
 * and app set ids come from Google Play services, which the SDK does not bundle, so ifa and
 * appSetId stay null and the ad tracking state unknown (0). ip and ipv6 are left to the server,
 * which sees the public address.
 */
internal class AppDeviceInfo(private val context: Context) {

    /** The WebView's default user agent, else the VM's http.agent. */
    val userAgent: String? by lazy {
        runCatching { WebSettings.getDefaultUserAgent(context) }.getOrNull()?.ifEmpty { null }
            ?: System.getProperty("http.agent")
    }

    /** 3 when ad tracking is allowed; 0 while it is unknown. */
    val adTrackingState: Int = 0
    val ifa: String? = null
    val appSetId: String? = null
    val appSetIdScope: Int = 0
    val ip: String? = null
    val ipv6: String? = null

    /** OpenRTB device type: 5 tablet (smallest width of 600 dp or more), 4 phone. */
    val deviceType: Int
        get() = if (context.resources.configuration.smallestScreenWidthDp >= 600) 5 else 4

    private val telephony: TelephonyManager?
        get() = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

    /** The network operator's name; null when there is none. */
    val carrier: String?
        get() = runCatching { telephony?.networkOperatorName }.getOrNull()?.ifEmpty { null }

    /** The network operator as "MCC-MNC", e.g. "310-260"; null when unknown. */
    val mccmnc: String?
        get() {
            val operator = runCatching { telephony?.networkOperator }.getOrNull()
            if (operator == null || operator.length < 5) return null
            return operator.substring(0, 3) + "-" + operator.substring(3)
        }

    val androidId: String?
        get() = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()

    /** 1 when the app allows no cleartext traffic, so creatives must use HTTPS; 0 otherwise. */
    val secure: Int
        get() = if (runCatching { NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted }
                .getOrDefault(false)) 0 else 1

    val storeUrl: String?
        get() = "https://play.google.com/store/apps/details?id=" + context.packageName

    val appName: String?
        get() = runCatching {
            context.applicationInfo.loadLabel(context.packageManager).toString()
        }.getOrNull()?.ifEmpty { null }

    val appVersion: String?
        get() = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull()

    /** The app's IAB categories and block lists: the config parameters cat, bcat, badv and bapp. */
    val categories: List<String>? get() = configList("cat")
    val blockedCategories: List<String>? get() = configList("bcat")
    val blockedAdvertisers: List<String>? get() = configList("badv")
    val blockedApps: List<String>? get() = configList("bapp")

    private fun configList(key: String): List<String>? {
        val list = Services.initServices.config.getParameter(key) as? JSONArray ?: return null
        return List(list.length()) { list.optString(it) }
    }
}
