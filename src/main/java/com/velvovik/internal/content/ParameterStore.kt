/*
 * Keeps ad parameters in a map with lower-cased keys under one lock, filled lazily by the
 * loadParameters hook whenever the map is still null. Typed getters convert raw values, and
 * removing a value (or setting null) never triggers loading.
 */
package com.velvovik.internal.content

import com.velvovik.mediation.core.AdExtras
import java.util.HashMap

internal abstract class ParameterStore(var params: HashMap<String, Any>?) : AdExtras {

    @JvmField
    val lock = Object()

    final override fun getStringParameter(key: String): String? =
        getParameter(key)?.toString()

    override fun getParameter(key: String): Any? = synchronized(lock) {
        if (params == null) loadParameters()
        params?.get(key.lowercase())
    }

    final override fun setParameter(key: String, value: Any?) {
        val k = key.lowercase()
        if (value == null) {
            synchronized(lock) {
                params?.remove(k)
            }
            return
        }
        synchronized(lock) {
            if (params == null) loadParameters()
            if (params == null) params = HashMap()
            params?.put(k, value)
        }
    }

    override fun getParameterKeys(): Set<String> = synchronized(lock) {
        if (params == null) loadParameters()
        // Returns the map's live key view, not a copy.
        params?.keys ?: emptySet()
    }

    final override fun getIntParameter(key: String, defaultValue: Int): Int {
        val value = getParameter(key) ?: return defaultValue
        // Numbers are truncated (2.9 gives 2), strings are parsed as doubles ("3.7" gives 3), and
        // anything unparsable gives defaultValue.
        return when (value) {
            is Int -> value
            is Number -> value.toInt()
            is String -> {
                try {
                    value.toDouble().toInt()
                } catch (e: NumberFormatException) {
                    defaultValue
                }
            }
            else -> defaultValue
        }
    }

    fun isEnabled(key: String): Boolean {
        // A missing key reads as -1, so it counts as enabled; only 0 disables.
        val value = getIntParameter(key, -1)
        return value != 0
    }

    open fun loadParameters() {}

    fun removeParameter(key: String): Any? {
        synchronized(lock) {
            return params?.remove(key.lowercase())
        }
    }

    fun getBooleanParameter(key: String): Boolean? {
        // Missing keys and negative values give null; otherwise any non-zero value is true.
        val value = getIntParameter(key, -1)
        return if (value < 0) null
        else value != 0
    }
}
