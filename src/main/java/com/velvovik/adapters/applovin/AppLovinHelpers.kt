package com.velvovik.adapters.applovin

import android.util.Log
import com.applovin.impl.sdk.k_2
import com.applovin.impl.sdk.l_2
import com.applovin.impl.v2_2
import com.applovin.mediation.MaxAd
import com.applovin.sdk.AppLovinSdk
import com.velvovik.mediation.api.MediationLogger

internal inline fun AppLovinSdk.getSettings() = getCore().a0()
internal inline fun AppLovinSdk.getUserSettings() = getCore().p0()
internal inline fun v2_2.resetAdValue() = setInternalAdValue("susaode", 0)
internal inline fun AppLovinSdk.getCore(): k_2 = a()

internal fun MaxAd.asAppLovinAd(): v2_2? = (this as? v2_2)

internal fun v2_2.getAdapterClassName(): String? {
    var result: String? = null
    try {
        val className = this.b()
        if (className != null && className.endsWith("MediationAdapter")) {
            result = className
        }
    } catch (ignore: Throwable) {
    }

    if (result == null && MediationLogger.isDebug()) {
        Log.e("CAS.AI_C", "Failed to get adapter class name")
    }
    return result
}

internal fun v2_2.setInternalAdValue(key: String, value: Int) {
    try {
        val method = v2_2::class.java.getSuperclass().getDeclaredMethod(
            "c",
            String::class.java,
            Integer.TYPE
        )
        method.isAccessible = true
        method.invoke(this, key, value)
    } catch (t: Throwable) {
        Log.w("CAS.AI_C", "setInternalAdValue failed", t)
    }
}

internal fun AppLovinSdk.removeWinningAd(ad: v2_2) {
    getSettings().a(ad)
    if (MediationLogger.isDebug()) {
        Log.d("CAS.AI_C", "Winning ad removed from AL tracker ${ad.adUnitId}")
    }
}

internal fun overridePackageName(packageName: String) {
    try {
        val field = l_2::class.java.getDeclaredField("j")
        field.isAccessible = true
        field.set(null, packageName)
    } catch (t: Throwable) {
        Log.w("CAS.AI_C", "Failed to override package name", t)
    }
}
