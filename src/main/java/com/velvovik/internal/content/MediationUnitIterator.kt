package com.velvovik.internal.content

import com.velvovik.internal.main.AdConfig
import com.velvovik.internal.mediation.SourceSettings

internal class MediationUnitIterator(
    private val config: AdConfig?,
    private val adType: Int
) : Iterator<SourceSettings> {

    private var index = 0
    private var nextUnit: SourceSettings? = null

    init {
        // Finds the first match up front so hasNext is correct before next is ever called. A null
        // config iterates nothing.
        advance()
    }

    fun advance() {
        nextUnit = null
        val config = config ?: return
        while (index < config.sources.size) {
            val unit = config.sources[index++]
            if (unit.source.type != adType) {
                continue
            }
            // Validate that the unit has a weight greater than zero in at least one mediation list
            for (weightList in config.formatWeights) {
                // index was already advanced past this unit, so index - 1 is its position. Weight
                // lists run parallel to units, and a null or shorter list counts as zero weight.
                val unitWeight = weightList?.getOrNull(index - 1)
                if (unitWeight != null && unitWeight > 0f) {
                    nextUnit = unit
                    return
                }
            }
        }
    }

    override fun hasNext(): Boolean {
        return nextUnit != null
    }

    override fun next(): SourceSettings {
        // Throws when hasNext is false.
        val next = nextUnit!!
        advance()
        return next
    }

}
