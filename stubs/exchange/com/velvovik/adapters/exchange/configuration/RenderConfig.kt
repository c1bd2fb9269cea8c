// Stand-in for the exchange's rendering library: RenderConfig, the settings of one rendering.
package com.velvovik.adapters.exchange.configuration

import android.util.Size
import com.velvovik.adapters.exchange.api.data.AdType

/**
 * Settings of one rendering. The plain renderers only carry them.
 * extras is opaque publisher data, passed through as given.
 */
class RenderConfig {
    var adType: AdType? = null
    var size: Size? = null
    var rewarded: Boolean = false
    var closable: Boolean = false
    var extras: Any? = null
}
