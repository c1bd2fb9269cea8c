/*
 * Adds an extension a() on MutableList that returns yh.a_5.a applied to the receiver.
 */
package com.chartboost.sdk.impl

fun <T> MutableList<T>.a() : List<T>{
    return yh.a_5.a(this)
}
