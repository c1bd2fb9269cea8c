/*
 * Inert manager that keeps only its id and a callback: loadAds does nothing and isEnabled always
 * reports true.
 */
package com.velvovik.internal.mediation

import ads.ManagerCallback
import ads.MediationManager
import com.velvovik.sdk.base.ObjectHolder

internal class PlaceholderManager(private val managerID: String) : MediationManager {

    var listener: ManagerCallback? = null

    fun setCallback(callback: ManagerCallback?) {
        listener = callback
    }

    fun loadAds() {}

    fun isEnabled() = true

    override fun getManagerId() = managerID

    val context: ObjectHolder<Any> = ObjectHolder<Any>()
}
