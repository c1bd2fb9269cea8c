/*
 * Keeps the process-wide table of ad sources in AdSource.sources, indexed by id, and hands out
 * entries by id or by identifier. obtainAdapter creates and stores missing entries under
 * AdSource.lock. disableAdapters swaps adapters for InvalidMediationAdapter. configureAdapters
 * clears every adapter's params and then merges per-adapter objects from a JSON array.
 * setMuteAdSounds pushes the mute state to initialized adapters and contains failures to the
 * adapter that threw them. Lookup by id falls back to the default source, while lookup by
 * identifier returns null.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.ExceptionUtils
import com.velvovik.internal.LogUtils
import com.velvovik.internal.JsonUtils
import com.velvovik.sdk.base.SdkExecutor
import config.SdkConfig
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

internal object AdapterRegistry {

    fun getDefaultAdapter(): AdSource {
        return AdSource.defaultSource
    }

    /**
     * Negative or out-of-range ids and empty slots all give the default source, never null.
     */
    fun findById(id: Int): AdSource {
        return AdSource.sources.getOrNull(id) ?: AdSource.defaultSource
    }

    /**
     * Compares identifier, not name, and skips null slots. The callers in this object hold
     * AdSource.lock around it.
     */
    fun findByName(name: String): AdSource? {
        return AdSource.sources.firstOrNull { it?.identifier == name }
    }

    /**
     * Everything runs under AdSource.lock, so two callers with the same id get the same stored
     * source.
     */
    fun obtainAdapter(json: JSONObject): AdSource {
        val id = json.optInt("id", -1)
        synchronized(AdSource.lock) {
            val result = AdSource.sources.getOrNull(id)
            if (result != null) {
                return result
            }

            val name = json.opt("net")?.toString()
            // A name match is tried only for negative ids, because a non-negative id reaching this
            // point has an empty slot.
            if (id < 0 && name != null) {
                val saved = findByName(name)
                if (saved != null) {
                    return saved
                }
            }
            val source = if (name == "AdMob") AdSource(30, id, "DSPExchange")
            else AdSource(32, id, name ?: "Custom")

            // Only non-negative ids are stored. A source for a negative id is returned unstored,
            // so a later call builds a new one unless findByName matches.
            if (id >= 0) {
                val list = AdSource.sources
                // Pads with nulls up to the id. For example, with size 3 and id 5, slots 3, 4 and
                // 5 are added and slot 5 is then set.
                while (list.size <= id) {
                    list.add(null)
                }
                list[id] = source
            }
            return source
        }
    }

    /**
     * Returns at once. The adapters are updated later on SdkExecutor.
     */
    fun muteAdSoundsAsync(muted: Boolean) {
        SdkExecutor.execute { setMuteAdSounds(muted) }
    }

    /**
     * Iterates without AdSource.lock. Null slots, sources without an adapter and uninitialized
     * adapters are skipped. A throw from one adapter is logged as a warning and the loop goes on
     * to the next.
     */
    fun setMuteAdSounds(muted: Boolean) {
        for (source in AdSource.sources) {
            val adapter = source?.adapter ?: continue
            try {
                if (adapter.isInitialized()) {
                    adapter.onMuteAdSoundsChanged(muted)
                }
            } catch (e: Throwable) {
                val details = ExceptionUtils.describe(e, StringBuilder(": "))
                Log.println(Log.WARN, "CAS.AI", adapter.logTag + ": Update mute sounds" + details)
            }
        }
    }

    /**
     * Names with no matching identifier are ignored.
     */
    fun disableAdapters(classNames: List<String>, disabledBy: String) {
        synchronized(AdSource.lock) {
            for (name in classNames) {
                val source = findByName(name) ?: continue
                if (SdkConfig.settings.debugMode) {
                    Log.println(Log.DEBUG, "CAS.AI", "Service: ${source.name} Adapter disabled by $disabledBy")
                }
                source.adapter = InvalidMediationAdapter
            }
        }
    }

    /**
     * Params are cleared for every adapter before merging, so an adapter missing from the new
     * array ends with null params. A null array stops after clearing.
     */
    fun configureAdapters(configs: JSONArray?) {
        synchronized(AdSource.lock) {
            for (source in AdSource.sources) {
                val adapter = source?.adapter ?: continue
                adapter.config.params = null
            }
        }
        if (configs == null) return

        for (i in 0 until configs.length()) {
            try {
                val mediatorParams = configs.optJSONObject(i) ?: continue
                // An entry without "id" becomes -1 and resolves to the default source.
                val source = findById(mediatorParams.optInt("id", -1))
                val adapter = source.getAdapter(false)
                if (adapter === InvalidMediationAdapter) continue

                synchronized(adapter.config.lock) {
                    val oldParams = adapter.config.params
                    // A second entry for the same adapter merges into the first. Its keys are
                    // lowercased and overwrite equal keys already in the map.
                    if (oldParams != null) {
                        val iterator = mediatorParams.keys()
                        while (iterator.hasNext()) {
                            val key = iterator.next()
                            oldParams[key.lowercase(Locale.ROOT)] = mediatorParams[key]
                        }
                    } else {
                        adapter.config.params = JsonUtils.toMap(mediatorParams)
                    }
                }
            } catch (e: Throwable) {
                LogUtils.log(
                    "Service: Configure adapter",
                    ExceptionUtils.describe(e, StringBuilder(": ")),
                    Log.ERROR,
                    "CAS.AI"
                )
            }
        }
    }
}
