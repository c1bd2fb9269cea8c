/*
 * Base for mediation adapters that looks up each parameter in its own request first and in its
 * mediation unit second, and names its log output after the adapter. loadParams fills the
 * mediation unit and appId, and each one only while it is still unset. checkHybridFlow can then
 * narrow hybridFlowEnabled using defaults that depend on the adapter id.
 */
package com.velvovik.internal.mediation

import com.velvovik.internal.content.BaseContentRequest
import com.velvovik.internal.content.MediationUnitIterator
import com.velvovik.internal.main.AdConfig
import ads.AdError

@Suppress("SameParameterValue")
internal abstract class AdapterBase : BaseContentRequest("") {

    @JvmField
    var initError: AdError? = null

    // 33 stands for no specific adapter
    @JvmField
    var adapterId: Int = 33

    @JvmField
    var appId: String = ""

    /**
     * Volatile, so a read on any thread sees the latest write. logTag reads it to add the
     * initialization suffix.
     */
    @Volatile
    @JvmField
    var initState: Int = 1

    @JvmField
    var hybridFlowEnabled: Boolean = true

    /** A unit of the config uses this adapter. */
    @JvmField
    var isUsed = false

    /** The config can turn an adapter off with "enabled": 0. */
    val enabled: Boolean get() = isEnabled("enabled")

    fun markUsed() {
        isUsed = true
    }

    /**
     * Reads "hybrid_flow" only while the flag is true, so a false flag is never turned back on
     * here. The default is 1 for the listed ids and 0 otherwise. For example, adapterId 3 with no
     * parameter keeps the flag, and adapterId 2 with no parameter clears it.
     */
    fun checkHybridFlow() {
        if (hybridFlowEnabled) {
            val errorsFirst = when (adapterId) {
                0, 1, 3, 19, 24, 27, 10, 11, 14, 15 -> 1
                else -> 0
            }
            hybridFlowEnabled = getIntParameter("hybrid_flow", errorsFirst) == 1
        }
    }

    /**
     * A passed params wins over the config lookup, and a repeat call keeps earlier results. appId
     * tries the id-specific key or config field, then "appid", then empty. For example, adapterId
     * 4 without "GameID" uses "appid".
     */
    fun loadParams(config: AdConfig?, params: SourceSettings?) {
        if (mediationUnit == null) {
            mediationUnit = params ?: MediationUnitIterator(config, adapterId).asSequence().firstOrNull()
        }
        if (appId.isEmpty()) {
            appId = when (adapterId) {
                0 -> config?.primaryAppId
                1 -> getStringParameter("ApplicationID")
                4 -> getStringParameter("GameID")
                5 -> config?.secondaryAppId
                10 -> getStringParameter("AccountID")
                else -> null
            } ?: getStringParameter("appid") ?: ""
        }
    }

    /**
     * An unknown adapterId resolves through findById to the default source's name.
     */
    override val logTag: String get() {
        val name = if (adapterId == 33) "Main"
        else AdapterRegistry.findById(adapterId).name + "Adapter"

        // State 10: initialization is in progress
        return name + if (initState == 10) " > Initialization" else ""
    }

    /**
     * The mediation unit is consulted only when the request's own lookup returns null.
     */
    override fun getParameter(key: String): Any? {
        return super<BaseContentRequest>.getParameter(key) ?: mediationUnit?.getParameter(key)
    }
}
