package ads

import com.velvovik.internal.mediation.AdapterRegistry

/** Network names by source id. */
object AdNetwork {
    fun getName(sourceId: Int): String = AdapterRegistry.findById(sourceId).name
}
