// Stand-in for the exchange's rendering library: DisplayHelper, dp to pixel conversion.
package com.velvovik.adapters.exchange.rendering.utils.helpers

import android.content.Context

object DisplayHelper {

    /**
     * dp times the screen density, rounded to whole pixels.
     */
    fun dpToPx(dp: Int, context: Context): Int =
        Math.round(dp * context.resources.displayMetrics.density)
}
