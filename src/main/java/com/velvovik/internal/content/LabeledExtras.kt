/*
 * Parameter store that also carries a unit label, a mediation name and an ad source.
 */
package com.velvovik.internal.content

import com.velvovik.internal.mediation.AdSource
import java.util.HashMap

internal class LabeledExtras(
    map: HashMap<String, Any>?,
    val unitLabel: String,
    val mediation: String,
    val source: AdSource
) : ParameterStore(map)
