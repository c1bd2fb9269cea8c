// Stand-in for the exchange's rendering library: AdapterException, the base of its errors.
package com.velvovik.adapters.exchange.api.exceptions

/**
 * Base of the library's errors.
 */
open class AdapterException(message: String) : Exception(message)
