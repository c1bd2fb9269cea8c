// Stand-in for the exchange's rendering library: AdDetails, passed with the end events.
package com.velvovik.adapters.exchange.rendering.models

/**
 * Details passed when an ad closes or a video loads.
 * Callers read nothing from it, so it carries nothing.
 */
class AdDetails
