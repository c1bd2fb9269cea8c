/*
 * Load failure error with code 0, whose text appends the described cause after the base
 * description.
 */
package com.velvovik.internal.content

import ads.AdError
import com.velvovik.internal.ExceptionUtils

internal class LoadException(title: String, val cause: Throwable)
    : AdError(0, title) {

    override fun toString(): String {
        val builder = StringBuilder().append(super.describe()).append("\nCause: ")
        return ExceptionUtils.describe(cause, builder)
    }
}
