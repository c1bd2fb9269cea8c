package com.velvovik.internal.mediation

import com.velvovik.adapters.exchange.ExchangeAdapter
import com.velvovik.internal.content.AdInitializer
import com.velvovik.mediation.core.MediationAdapter
import org.json.JSONObject

/**
 * An ad network source: type is the adapter kind, id its place in the registry. The adapter is
 * created on demand; a source whose adapter is not in the build gets InvalidMediationAdapter.
 */
internal class AdSource(val type: Int, val id: Int, val name: String, val priority: Int = 0) {

    /** The name the config's "net" value is matched against. */
    val identifier: String get() = name

    val label: String get() = name

    @Volatile
    var adapter: MediationAdapter? = null

    val adapterVersion: String get() = getAdapter(false).adapterVersion

    /**
     * Returns the adapter, made on first use; InvalidMediationAdapter when the source's adapter is
     * not in the build. Adapters in the build are always made, so create changes nothing here.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getAdapter(create: Boolean): MediationAdapter {
        adapter?.let { return it }
        synchronized(lock) {
            adapter?.let { return it }
            val created = newAdapter(type) ?: return InvalidMediationAdapter
            created.config.setAdapter(type, created)
            adapter = created
            return created
        }
    }

    fun getAdapterState(create: Boolean): AdapterState {
        val adapter = getAdapter(create)
        return when {
            adapter === InvalidMediationAdapter -> AdapterState.INVALID
            adapter.isInitialized() -> AdapterState.READY
            else -> AdapterState.NOT_INITIALIZED
        }
    }

    /** The adapter's settings store, with the parameters the config gave it. */
    fun getSettings(): AdInitializer = getAdapter(false).config

    override fun toString(): String = name

    companion object {
        val lock = Any()

        val MAIN = AdSource(33, 33, "Main")
        val ADMOB = AdSource(0, 0, "AdMob")
        val MAX = AdSource(5, 5, "AppLovin")
        val LAST_PAGE = AdSource(7, 7, "LastPage")
        val INMOBI = AdSource(10, 10, "InMobi")
        val ENDLESS = AdSource(13, 13, "Endless")
        val IRONSOURCE = AdSource(14, 14, "IronSource")
        val DIRECT = AdSource(31, 31, "Direct")
        val defaultSource = AdSource(32, 32, "Custom")

        /** The sources by id: the known networks, then those the config adds. */
        val sources: MutableList<AdSource?> = arrayOfNulls<AdSource>(34).also {
            for (source in listOf(
                ADMOB, MAX, LAST_PAGE, INMOBI, ENDLESS, IRONSOURCE, DIRECT, defaultSource, MAIN,
                AdSource(2, 2, "Exchange"), AdSource(23, 23, "Mintegral"),
                AdSource(24, 24, "Pangle"), AdSource(26, 26, "Exchange"),
                AdSource(30, 30, "DSPExchange")
            )) it[source.id] = source
        }.toMutableList()

        fun fromJson(json: JSONObject): AdSource = AdapterRegistry.obtainAdapter(json)

        /** The adapters in the build, by adapter type. */
        private fun newAdapter(type: Int): MediationAdapter? = when (type) {
            2, 26 -> ExchangeAdapter()
            7 -> LastPageAdapter()
            else -> null
        }
    }
}

internal enum class AdapterState { INVALID, NOT_INITIALIZED, READY }
