// Stand-in for the exchange's rendering library: BaseVideoView, the receiver of a video
// renderer's load result.
package com.velvovik.adapters.exchange.rendering.views.video

import com.velvovik.adapters.exchange.api.exceptions.ExchangeException
import com.velvovik.adapters.exchange.api.rendering.AdRenderingUtils
import com.velvovik.adapters.exchange.rendering.models.AdDetails

/**
 * Receives the load result of an AdRenderingUtils, on the main
 * thread: exactly one of the two calls per load.
 */
abstract class BaseVideoView {
    abstract fun onVideoComplete(view: AdRenderingUtils, adDetails: AdDetails)

    abstract fun onVideoError(view: AdRenderingUtils, error: ExchangeException)
}
