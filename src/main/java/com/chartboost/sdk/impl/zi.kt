/*
 * Internal subclass of wi that passes message and code to its constructor.
 */
package com.chartboost.sdk.impl

internal class zi(message: String, code: Int): wi(message, code)
