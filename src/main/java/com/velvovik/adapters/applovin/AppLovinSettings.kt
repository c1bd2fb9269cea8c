package com.velvovik.adapters.applovin

import android.util.Log
import com.applovin.impl.o3_2
import com.applovin.impl.v4_2
import com.applovin.sdk.AppLovinSdk
import com.velvovik.adapters.applovin.core.CoreAdapterRegistry

object AppLovinSettings {

    private fun applyInternalSetting(key: String, value: Any?, sdk: AppLovinSdk) {
        try {
            getInternalProperty(key)?.let {
                sdk.getUserSettings().a(it, value)
            }
        } catch (t: Throwable) {
            Log.w("CAS.AI_C", "Internal settings failed", t)
        }
    }

    @Throws(ClassNotFoundException::class)
    fun getInternalProperty(key: String): v4_2? {
        Class.forName(o3_2::class.java.name)
        val property = v4_2.a(key)
        if (property != null) {
            return property
        }
        Log.w("CAS.AI_C", "Internal property '$key' not found")
        return null
    }

    fun applyMediationSettings() {
        val sdk = CoreAdapterRegistry.getSdk() ?: return

        applyInternalSetting("mra_af", "", sdk)
        applyInternalSetting("mra", -1, sdk)
        applyInternalSetting("teouauiidb", false, sdk)
        applyInternalSetting("susaode", false, sdk)
        applyInternalSetting("auto_init_mediation_debugger", false, sdk)

        if (!CoreAdapterRegistry.muted) {
            applyAdSettings()
        }
    }

    fun applyAdSettings() {
        val sdk = CoreAdapterRegistry.getSdk() ?: return

        applyInternalSetting("saf", "", sdk)
        applyInternalSetting("saui", "", sdk)
    }
}
